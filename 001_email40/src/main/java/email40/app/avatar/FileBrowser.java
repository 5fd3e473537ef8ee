package email40.app.avatar;

import email40.app.account2.TransferQueue;
import email40.app.account4.Handler;
import email40.app.html.BaseController;
import email40.app.lang.LocalizedStrings;
import email40.app.log2.Log;
import email40.app.registry.ServiceRegistry;
import email40.app.ui.DisplayManager;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.TextInputItem;
import email40.app.ui.TextItem2;
import email40.app.util.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;

/**
 * This class provides a ui for navigating the file system.
 * 
 */
public final class FileBrowser implements FormListener 
{

    /** The parent. */
    private FileBrowser parent;

    /** The listener. */
    private TransferQueue listener;

    /** The display path. */
    private String basePath = null;

    /** The screen. */
    private ItemScreen screen;

    /** The file types. */
    private int[] fileTypes;

    /** The header items. */
    private String[] headerItems;

    /** The show menu. */
    private boolean showMenu;

    /** The input field. */
    private FormItem inputField;

    /** The input value. */
    private String inputValue;

    /** The header mode. */
    private boolean headerMode = false;

    /** The select mode. */
    private boolean selectMode;

    /** The skipped any. */
    private boolean skippedAny;

    /** The added any. */
    private boolean addedAny;

    /** The first item. */
    private AvatarItem firstItem = null;

    /** The item count. */
    private int itemCount = 0;

    /** The cancelled. */
    private boolean cancelled = false;

    /** The loader. */
    private Thread loader = null;

    /** The paused. */
    private boolean paused = false;

    /** The refresh pending. */
    private boolean refreshPending = false;

    /** The refresh timer. */
    private Timer refreshTimer = null;

    /** The timer lock. */
    private Object timerLock = new Object();

    /** The loaded. */
    private boolean loaded = false;

    /** The next tap time. */
    private long nextTapTime = -1L;

    /** The root path. */
    private String rootPath;

    /** The root only. */
    private boolean rootOnly = false;

    /** The history. */
    private static FileCache history = new FileCache();

    /** The cache. */
    private Hashtable cache = new Hashtable();

    /** The name cache. */
    protected Hashtable nameCache = new Hashtable();

    /** The cache lock. */
    private static Object cacheLock = new Object();

    /** The clear requested. */
    private boolean clearRequested = false;

    /** The clearing. */
    private boolean clearing = false;

    /** The select command. */
    private Command selectCommand;

    /** The open command. */
    private Command openCommand;

    /** The cancel command. */
    private Command cancelCommand;

    /** The back command. */
    private Command backCommand;

    /** The choose command. */
    private Command chooseCommand;

    /**
     * Instantiates a new file browser.
     * 
     * @param listener the listener
     * @param path the path
     * @param parent the parent
     * @param fileTypes the file types
     * @param showMenu the show menu
     * @param inputValue the input value
     * @param rootOnly the root only
     * @param selectMode the select mode
     * @param headerItems the header items
     * @param headerMode the header mode
     * @param basePath the base path
     */
    private FileBrowser(TransferQueue listener, String path, FileBrowser parent,
            int[] fileTypes, boolean showMenu, String inputValue,
            boolean rootOnly, boolean selectMode, String[] headerItems,
            boolean headerMode, String basePath)
    {
        this(listener, null, null, path, parent, fileTypes, showMenu,
                inputValue, rootOnly, selectMode, headerItems, headerMode,
                basePath);
    }

    /**
     * Instantiates a new file browser.
     * 
     * @param listener the listener
     * @param pathRoots the path roots
     * @param labels the labels
     * @param fileTypes the file types
     * @param showMenu the show menu
     * @param selectMode the select mode
     */
    public FileBrowser(TransferQueue listener, String[] pathRoots,
            String[] labels, int[] fileTypes, boolean showMenu, boolean selectMode)
    {
        this(listener, pathRoots, labels, null, null, fileTypes, false, null,
                true, false, null, true, null);
    }

    /**
     * Instantiates a new file browser.
     * 
     * @param listener the listener
     * @param pathRoots the path roots
     * @param labels the labels
     * @param path the path
     * @param parent the parent
     * @param fileTypes the file types
     * @param showMenu the show menu
     * @param inputValue the input value
     * @param rootOnly the root only
     * @param selectMode the select mode
     * @param headerItems the header items
     * @param headerMode the header mode
     * @param basePath the base path
     */
    private FileBrowser(TransferQueue listener, String[] pathRoots,
            String[] labels, String path, FileBrowser parent, int[] fileTypes,
            boolean showMenu, String inputValue, boolean rootOnly,
            boolean selectMode, String[] headerItems, boolean headerMode, String basePath)
    {
        // The history cache is static and shared by every browser instance.
        history.requestFlush();
        this.parent = parent;
        this.listener = listener;
        this.fileTypes = fileTypes;
        this.showMenu = showMenu;
        this.inputValue = inputValue;
        this.rootOnly = rootOnly;
        this.rootPath = path;
        this.basePath = basePath;
        this.selectMode = selectMode;
        this.headerItems = headerItems;
        this.headerMode = headerMode;

        // Check if a list of available roots is requested.
        Vector roots = new Vector();
        if (pathRoots != null)
        {
            collectRoots(roots, pathRoots, labels);
            // A single usable root is opened directly: its path becomes rootPath and no root list
            // is shown, so back instead of cancel is offered.
            if (roots.size() == 1)
            {
                // If only one root is found use it directly.
                this.rootPath = ((FileEntry) roots.elementAt(0)).getPath();
                roots = new Vector();
            }
        }
        // The screen must exist before the loader starts, since loading inserts items into it.
        initScreen(roots);
        // Setup the loader thread.
        synchronized (timerLock) {
        if (loader == null || !loader.isAlive())
        {
            // A new instance has no loader yet, so every browser starts its own thread.
            loader = new InitThread(this);
            loader.start();
        }
        if (refreshTimer == null)
        {
            refreshTimer = new Timer();
            // Runs every 500 ms starting now; cancelled by onCommand or when loading finishes.
            refreshTimer.scheduleAtFixedRate(new ExpiryTask(this), 0, 500);
        }
        }
    }

    /**
     * Finish refresh.
     */
    private void finishRefresh()
    {
        screen.relayout(true);
        refreshPending = false;
    }

    /**
     * Adds the item.
     * 
     * @param entry the entry
     * @param getSizes the get sizes
     * @param append the append
     */
    private void addItem(FileEntry entry, boolean getSizes, boolean append)
    {
        // Check the entry.
        if (entry == null)
        {
            return;
        }

        // Create a new item.
        AvatarItem item = null;
        // All callers pass the entry's directory flag as getSizes: directories get the item built
        // without cache and history, files get the cached variant.
        if (getSizes)
        {
            item = new AvatarItem(entry, screen, fileTypes, false);
        }
        else
        {
            item = new AvatarItem(entry, screen, fileTypes, cache, history);
        }
        // Set the initial label.
        item.setLink(entry.getName().toUpperCase());

        // Check what to do with the new item.
        if (append)
        {
            // Append to the end.
            screen.addItem(item, false);
            itemCount++;
        }
        else
        {
            if (firstItem == null)
            {
                // This is the first one.
                screen.addItem(item, false);
                firstItem = item;
                itemCount++;
            }
            else
            {
                // Insert in a sorted order.
                FormItem pos = firstItem.child;
                // Skip over the leading directory items.
                if (!getSizes)
                {
                    // A file skips every leading directory, so files always sort after
                    // directories.
                    while (pos.parent != null
                            && pos.parent instanceof AvatarItem
                            && ((AvatarItem) pos.parent).getEntry()
                                    .isDirectory())
                    {
                        pos = pos.parent;
                    }
                }
                boolean found = false;
                while (!found)
                {
                    // Check if we found the position.
                    // Get the next position.
                    if (pos.parent != null && pos.parent instanceof AvatarItem)
                    {
                        if (getSizes)
                        {
                            // Only search among directories.
                            if (!((AvatarItem) pos.parent).getEntry()
                                    .isDirectory())
                            {
                                found = true;
                                continue;
                            }
                        }
                        // Keep searching the list.
                        AvatarItem next = (AvatarItem) pos.parent;
                        // Compare the filenames.
                        int cmp = item.getLink()
                                .compareTo(next.getLink());
                        if (cmp < 0)
                        {
                            found = true;
                        }
                        else
                        {
                            pos = pos.parent;
                        }
                    }
                    else
                    {
                        found = true;
                    }
                }
                // Check if we should put it at the first position.
                if (pos == firstItem.child)
                {
                    firstItem = item;
                }
                // Add the item.
                screen.insertAfter(pos, item, false);
                refreshPending = true;
                itemCount++;
                // Repaints once itemCount reaches 10, 20 and so on; the remainder is painted by
                // finishRefresh at load end or by pauseLoading. With 23 items the last 3 wait.
                if (itemCount % 10 == 0)
                {
                    finishRefresh();
                }
            }
        }
    }

    /**
     * Collect roots.
     * 
     * @param v the v
     * @param pathRoots the path roots
     * @param labels the labels
     */
    private void collectRoots(Vector v, String[] pathRoots, String[] labels)
    {
        // labels must have at least as many entries as pathRoots; labels[i] names pathRoots[i].
        // Missing, hidden or non-directory roots are dropped.
        for (int i = 0; i < pathRoots.length; i++)
        {
            String pathRoot = pathRoots[i];

            // Convert the pathname if necessary.
            if (!pathRoot.startsWith("file:///"))
            {
                pathRoot = "file:///" + pathRoot;
            }

            // Check if the path exists. Ignore hidden directories.
            if (isHiddenPath(pathRoot) == false)
                if (isDirectoryPath(pathRoot))
                {
                    // Accessible directory
                    FileEntry entry = createEntry(labels[i], pathRoot);
                    v.addElement(entry);
                }

        }
    }

    /**
     * Checks if is directory path.
     * 
     * @param path the path
     * @return true if the path is a directory
     */
    private static boolean isDirectoryPath(String path)
    {
        // Any failure, including a denied permission, yields false.
        boolean status = false;
        FileConnection conn = null;
        try
        {
            // Open the connection to the path.
            conn = (FileConnection) Connector.open(path);
            if (conn.exists())
            {
                if (conn.isDirectory())
                    status = true;
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            // Close the connection.
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }
        return status;
    }

    /**
     * Checks if is hidden path.
     * 
     * @param path the path
     * @return true, if is hidden path
     */
    private static boolean isHiddenPath(String path)
    {
        // Any failure yields false, so an unreadable path counts as visible.
        boolean status = false;
        FileConnection conn = null;
        try
        {
            // Open the connection to the path.
            conn = (FileConnection) Connector.open(path);
            if (conn.exists())
            {
                if (conn.isHidden())
                {
                    status = true;
                }
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            // Close the connection.
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }
        return status;
    }

    /**
     * Inits the screen.
     * 
     * @param roots the roots
     */
    private void initScreen(Vector roots)
    {
        screen = new ItemScreen(this, "FileBrowser");
        screen.reset();

        FormItem item = null;

        // Create the commands.
        String str = selectMode ? LocalizedStrings
                .getString((short) 779) : LocalizedStrings
                .getString((short) 807);
        // The open command's label differs in select mode.
        openCommand = new Command(str, Command.SCREEN, 1);
        cancelCommand = new Command(
                LocalizedStrings.getString((short) 728),
                Command.SCREEN, 1);
        backCommand = new Command(
                LocalizedStrings.getString((short) 725),
                Command.SCREEN, 1);
        selectCommand = new Command(
                LocalizedStrings.getString((short) 802),
                Command.SCREEN, 1);

        // Add the header items, or the current path in header mode.
        if (headerMode == false)
        {
            // Only the first two header items are shown; in header mode the base path takes their
            // place.
            if (headerItems != null)
            {
                if (headerItems.length > 0)
                {
                    item = TextItem2.create(screen, headerItems[0], 1);
                    screen.addItem(item);
                }
                if (headerItems.length > 1)
                {
                    item = FormItem2.newTextItem(screen, headerItems[1], false, false);
                    screen.addItem(item);
                }
            }
        }
        else
        {
            item = TextItem2.create(screen, basePath != null ? basePath : "", 2);
            screen.addItem(item);
        }

        // Check if we want to display the menubar.
        if (showMenu)
        {
            inputField = FormItem2.createInputItem(screen, null, inputValue, true,
                    false, openCommand);
            screen.addItem(inputField);
        }

        Log.getInstance().debug("FileBrowser: start.");

        // Check if we should list the available roots.
        for (int index = 0; index < roots.size(); index++)
        {
            FileEntry fe = (FileEntry) roots.elementAt(index);
            // Roots are inserted sorted, directories before files.
            addItem(fe, fe.isDirectory(), false);
        }

        String selectCommandLabel = LocalizedStrings
                .getString((short) 723);
        // chooseCommand is never added to the screen; getCommands offers it for files when
        // rootOnly is set.
        chooseCommand = new Command(selectCommandLabel,
                Command.SCREEN, 1);

        // Check if we should add the back / cancel command.
        if (rootPath == null)
        {
            // A browser without rootPath shows the root list and can only cancel; others go back.
            screen.addExtraObject(cancelCommand);
        }
        else
        {
            screen.addExtraObject(backCommand);
        }
    }

    /**
     * Show screen.
     */
    public final void showScreen()
    {
        DisplayManager.getInstance().show(screen);
    }

    /**
     * Clear cache.
     */
    private synchronized void clearCache()
    {
        // clearRequested is set even when a clear is already running; it is reset through
        // setClearing.
        clearRequested = true;
        if (clearing)
            return;
        clearing = true;

        // Lock order is this browser, then the static cacheLock, then cache.
        synchronized (cacheLock)
        {
            // The service class is resolved once and kept in the static cacheClass.
            Handler handler = (Handler) ServiceRegistry.getService(
                    cacheClass == null ? (cacheClass = loadClass("email40.app.account4.Handler")) : cacheClass);
            if (handler != null)
            {
                // A failing start2 is ignored so the cache is still cleared.
                try
                {
                    handler.start2();
                }
                catch (Exception e)
                {
                }
            }
            synchronized (cache)
            {
                cache.clear();
            }
            clearing = false;
        }
    }

    /* (non-Javadoc)
     * @see email40.app.ui.FormListener#onCommand(javax.microedition.lcdui
     * .Command, email40.app.ui.FormItem,
     * email40.app.ui.ItemScreen)
     */
    public final void onCommand(Command command, FormItem item, ItemScreen screen)
    {
        // Stop the loader.
        Thread currentLoader = loader;
        if (currentLoader != null && currentLoader.isAlive())
        {
            // Every command stops loading first: cancel, unpause and notify so a loader waiting in
            // loadDirectory wakes and leaves its loop.
            synchronized (currentLoader) {
            	cancelled = true;
            	paused = false;
            	currentLoader.notify();
			}
        }
        synchronized (timerLock)
        {
            // Cancelled and set to null under timerLock so only one caller cancels it.
            if (refreshTimer != null)
            {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
        clearCache();
        // Check the command type.
        if (command == backCommand)
        {
            // Go back to the previous screen.
            if (parent != null)
            {
                // A child browser returns to its parent, re-enabled and scrolled to the top; only
                // the outermost browser reports a null selection.
                parent.screen.setScrollOffset(0);
                parent.screen.relayout(true);
                parent.showScreen();
            }
            else
            {
                history.flushAsync(true);
                listener.onItemSelected(null);
            }
        }
        else if (command == cancelCommand)
        {
            // Nothing selected.
            history.flushAsync(true);
            listener.onItemSelected(null);
        }
        else if (command == openCommand || command == chooseCommand)
        {
            // Check if we have a text input.
            if (showMenu)
            {
                inputValue = ((TextInputItem) inputField).getText();
            }
            if (item instanceof AvatarItem)
            {
                AvatarItem avatarItem = (AvatarItem) item;
                FileEntry entry = avatarItem.getEntry();
                // Check the type.
                if (entry.isDirectory() && entry.isAccessible())
                {
                	// The child's base path extends this one, so "Images" plus "2010" gives
                	// "Images/2010"; without a base path it is just the name.
                	String str = (basePath != null) ? basePath + "/" : new String();
                	str += entry.getName();
                    new Thread(new ClearTask(this)).start();
                    // The child inherits every setting but starts at the directory's path with
                    // this browser as its parent.
                    FileBrowser fb = new FileBrowser(listener, entry.getPath(),
                            this, fileTypes, showMenu, inputValue, rootOnly, selectMode,
                            headerItems, headerMode, str);
                    fb.showScreen();
                }
                else
                {
                    // Use this file.
                    history.markStale(entry.getPath());
                    history.flushAsync(true);
                    listener.onItemSelected(entry);
                }
            }
            else
            {
                // Use the filename item.
                FileEntry entry = new FileEntry(inputValue, rootPath, 0, false,
                        true);
                history.flushAsync(true);
                listener.onItemSelected(entry);
            }
        }
        else if (command == selectCommand)
        {
            // getCommands offers selectCommand only for AvatarItem items, which this cast relies
            // on.
            AvatarItem avatarItem = (AvatarItem) item;
            FileEntry entry = avatarItem.getEntry();
            history.flushAsync(true);
            listener.onItemSelected(entry);
        }
        else
        {
            history.flushAsync(true);
            listener.onItemSelected(null);
        }
    }

    /* (non-Javadoc)
     * @see
     * email40.app.ui.FormListener#getCommands(email40.app.ui.FormItem
     * , email40.app.ui.ItemScreen)
     */
    public final Vector getCommands(FormItem item, ItemScreen screen)
    {
        Vector commands = new Vector();
        // Check the type of item.
        if (item instanceof AvatarItem)
        {
            AvatarItem ai = (AvatarItem) item;
            if (ai.getEntry().isDirectory())
            {
                commands.addElement(openCommand);
                if (selectMode)
                    commands.addElement(selectCommand);
            }
            else
            {
                if (rootOnly)
                {
                    commands.addElement(chooseCommand);
                }
                else
                {
                    // For files when rootOnly is off: select when nothing was added and either
                    // nothing was skipped or select mode is on; otherwise open.
                    if ((selectMode && skippedAny && !addedAny) || (!skippedAny && !addedAny))
                        commands.addElement(selectCommand);
                    else
                        commands.addElement(openCommand);
                }
            }
        }
        return commands;
    }

    /* (non-Javadoc)
     * @see email40.app.ui.FormListener#onItemEvent(email40.app.ui.FormItem
     * , int)
     */
    public final void onItemEvent(FormItem item, int event)
    {
        if (!(item instanceof AvatarItem))
        {
            return;
        }

        AvatarItem ai = (AvatarItem) item;

        // Check the event.
        if (event == 16)
        {
            // Pause the process.
            pauseLoading();
        }
        else if (event == 32)
        {
            // Check if we are loaded.
            if (loaded)
            {
                // Open the directory or select the file.
                openItem(ai);
            }
            else
            {
                // Pause the process.
                pauseLoading();

                // Set the last tap.
                nextTapTime = new Date().getTime() + 1500;
            }
        }
    }

    /**
     * Pause loading.
     */
    private void pauseLoading()
    {
        if (refreshPending)
        {
            // Pending inserts are painted first so the paused list is current.
            screen.relayout(false);
        }

        if (loader != null && loader.isAlive())
        {
            // paused is set only while a loader runs, so a finished load never leaves it set.
            paused = true;
        }
    }

    /**
     * Open item.
     * 
     * @param ai the ai
     */
    private void openItem(AvatarItem ai)
    {
        // Check the item.
        if (ai == null)
        {
            return;
        }

        // Get the first child.
        AvatarItem after = ai;
        // Work starts from the item's child when that is an AvatarItem, else from the item itself.
        if (ai.child != null && ai.child instanceof AvatarItem)
        {
            after = (AvatarItem) ai.child;
        }

        // Execute in a new thread.
        LoadTask task = new LoadTask(this, after);
        new Thread(task).start();
    }

    /**
     * Creates the entry.
     * 
     * @param name the name
     * @param path the path
     * @return the file entry
     */
    public static FileEntry createEntry(String name, String path)
    {
        FileConnection conn = null;
        long size = -1;
        boolean accessible = true;
        boolean directory = false;

        // Only the connection uses the URL-encoded path; the entry keeps the path as given.
        String testPath = StringUtils.encodeUrl(path);

        // A trailing slash is the fallback directory flag if the file cannot be opened; size then
        // stays -1.
        directory = testPath.charAt(testPath.length() - 1) == '/';
        try
        {
            // Open the connection to the path.
            conn = (FileConnection) Connector.open(testPath);
            directory = conn.isDirectory();
            // Directory size includes subdirectories.
            if (directory == true)
                size = conn.directorySize(true);
            else
                size = conn.fileSize();
        }
        catch (SecurityException se)
        {
            // Only a denied permission marks the entry inaccessible; other failures leave it
            // accessible.
            accessible = false;
        }
        catch (Exception ex)
        {
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }
        // Remove the tailing slash.
        if (name.charAt(name.length() - 1) == '/')
        {
            // Precondition: name is non-empty. "Music/" becomes "Music".
            name = name.substring(0, name.length() - 1);
        }

        return new FileEntry(name, path, size, directory, accessible);
    }

    /* (non-Javadoc)
     * @see email40.app.ui.FormListener#setFocused(boolean)
     */
    public final void setFocused(boolean focused)
    {
    }

    /**
     * Clear paused.
     * 
     * @param browser the browser
     * @param value ignored
     * @return false
     */
    static boolean clearPaused(FileBrowser browser, boolean value)
    {
        // Clears paused without notifying the loader; value is unused.
        browser.paused = false;
        return false;
    }

    /**
     * Load directory.
     * 
     * @param fileBrowser the file browser
     */
    static void loadDirectory(FileBrowser fileBrowser)
    {
		FileConnection conn = null;
		try
		{
		    // Check if a connection is available.
		    conn = (FileConnection) Connector
		            .open(fileBrowser.rootPath);
		    if ((conn == null) || !conn.exists())
		    {
		        return;
		    }

		    // Get the enumerator.
		    Enumeration files = conn.list();

		    // Reset before listing because getCommands reads both flags to choose between select
		    // and open.
		    fileBrowser.skippedAny = false;
		    fileBrowser.addedAny = false;

		    // At most 300 visible files are taken per directory; directories are never limited,
		    // and later files are dropped without notice.
		    int skipLimit = 300;

		    // Go through the list of files.
		    while (!fileBrowser.cancelled && (files != null)
		            && files.hasMoreElements())
		    {
		        // Waits on the loader's monitor while paused; resumeLoading and onCommand clear
		        // the flag and notify. cancelled is only checked at the top of the loop, so one
		        // more entry may be handled after a cancel.
		        synchronized (fileBrowser.loader)
		        {
		            // Check if we should wait.
		            while (fileBrowser.paused)
		            {
		                try
		                {
		                    fileBrowser.loader.wait();
		                }
		                catch (Exception ex)
		                {
		                }
		            }
		        }
		        String filename = (String) files.nextElement();
		        // rootPath must end with '/' because the listed name is appended directly;
		        // directory names from list() carry their own trailing slash.
		        String path = fileBrowser.rootPath + filename;
		        // Each entry opens the file three times: once here and once each for the directory
		        // and hidden checks below.
		        FileEntry fe = createEntry(filename,
		                path);
		        boolean isDirectory = isDirectoryPath(path);
		        boolean isHiddenPath = isHiddenPath(path);

		        // Skip hidden entries and files beyond the limit.
		        if (isHiddenPath == false && (isDirectory || 0 < skipLimit))
		        {
		            if (!isDirectory)
		            {
		                skipLimit--;
		                fileBrowser.skippedAny = true;
		            }
		            if (fileBrowser.selectMode)
		            {
		                if (isDirectory)
		                {
		                    // Only directories are listed in select mode.
		                    fileBrowser.addItem(fe, isDirectory, false);
		                    fileBrowser.addedAny = true;
		                }
		                else
		                {
		                    fileBrowser.skippedAny = true;
		                }
		            }
		            else
		            {
		                fileBrowser.addItem(fe, isDirectory, false);
		            }
		        }
		    }
		    // In select mode, when no directory was added, a ". . ." entry is appended at the end,
		    // unsorted, so the list has at least one item.
		    if (fileBrowser.selectMode && (fileBrowser.skippedAny && !fileBrowser.addedAny || (!fileBrowser.skippedAny && !fileBrowser.addedAny)))
		    {
		        // No directory was added; append a placeholder entry.
		        String name = ". . .";
		        FileEntry fe = createEntry(name, fileBrowser.rootPath + name);
		        fileBrowser.addItem(fe, fe.isDirectory(), true);
		    }
		}
		catch (Exception ex)
		{
		}
		finally
		{
		    // Close the connection.
		    if (conn != null)
		    {
		        try
		        {
		            conn.close();
		        }
		        catch (IOException ex)
		        {
		        }
		    }
		    // The finally block also runs on the early return for a missing path, so loaded, the
		    // timer and the enabled screen are settled in every case. The final repaint is skipped
		    // after a cancel.
		    if (!fileBrowser.cancelled)
		    {
		        fileBrowser.finishRefresh();
		    }
		    fileBrowser.loaded = true;
		    fileBrowser.loader = null;
		    synchronized (fileBrowser.timerLock) {
		    if (fileBrowser.refreshTimer != null)
		    {
		        // Stop the timer.
		        fileBrowser.refreshTimer.cancel();
		        fileBrowser.refreshTimer = null;
		    }
		    }
		    fileBrowser.screen.relayout(true);
		    // After loading, the item returned by findMediaItem, if it is an AvatarItem, is opened
		    // as if tapped.
		    FormItem item = fileBrowser.screen.findMediaItem();
		    if (item != null)
		    {
		        // Check if it is a AvatarItem and simulate a start event.
		        if (item instanceof AvatarItem)
		        {
		            fileBrowser.openItem((AvatarItem) item);
		        }
		    }
		}
    }

    /**
     * Gets the last tap time.
     * 
     * @param browser the browser
     * @return the last tap time
     */
    static long getLastTapTime(FileBrowser browser)
    {
        return browser.nextTapTime;
    }

    /**
     * Sets the last tap time.
     * 
     * @param browser the browser
     * @param time the time
     * @return the long
     */
    static long setLastTapTime(FileBrowser browser, long time)
    {
        browser.nextTapTime = time;
        return time;
    }

    /**
     * Resume loading.
     * 
     * @param browser the browser
     */
    static void resumeLoading(FileBrowser browser)
    {
        Thread currentLoader = browser.loader;
        if (currentLoader != null && currentLoader.isAlive())
        {
            // Flag cleared and notify sent under the loader's monitor, matching the wait in
            // loadDirectory.
            synchronized (currentLoader)
            {
                browser.paused = false;
                currentLoader.notify();
            }
        }
    }

    /**
     * Load class.
     * 
     * @param className the class name
     * @return the class
     */
    private static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // A missing class surfaces as an Error, not a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /** The cached service class. */
    private static Class cacheClass;

    /**
     * Gets the cache lock.
     * 
     * @return the cache lock
     */
    static Object getCacheLock()
    {
        return cacheLock;
    }

    /**
     * Resets the clear request flag.
     * 
     * @param browser the browser
     * @param value ignored
     * @return false
     */
    static boolean setClearing(FileBrowser browser, boolean value)
    {
        // Only resets clearRequested; value is unused and false is always returned.
        browser.clearRequested = false;
        return false;
    }

    /**
     * Checks if is clear requested.
     * 
     * @param browser the browser
     * @return true, if is clear requested
     */
    static boolean isClearRequested(FileBrowser browser)
    {
        return browser.clearRequested;
    }
}
