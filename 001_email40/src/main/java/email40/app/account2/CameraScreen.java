/*
 * Runs a camera screen in four modes, held in alertId and mirrored to the ServerConfig
 * sessionMode: 1 is the live preview, 2 views the captured image, 3 picks a resolution and 4 shows
 * an error alert. showView builds the form for the current mode and computeSize adds its commands,
 * so after every mode switch both run again, and then setActive shows the camera or the alert. A
 * capture writes the photo to the pictures folder, records it in errorInfo and hands it to an
 * ImageScaler handler. The handler's onValueChanged callback loads the result and switches to the
 * viewer, while the chosen resolution is kept as a width/height pair in ClientConfig.pairCounts
 * and saved through MailStore.
 */
package email40.app.account2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import email40.app.account3.LruTableCache;
import email40.app.account3.MailStore;
import email40.app.account4.Account;
import email40.app.account4.Callback;
import email40.app.account4.Handler;
import email40.app.camera.CameraCapture;
import email40.app.config.ClientConfig;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.html.BaseController;
import email40.app.file.Jsr75File;
import email40.app.icons.IconCache;
import email40.app.imageproc.ImageScaler;
import email40.app.lang.LocalizedStrings;
import email40.app.codec.AppStorage;
import email40.app.registry.ServiceRegistry;
import email40.app.storage.DataFile;
import email40.app.ui.DisplayManager;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.RadioGroup;
import email40.app.ui.Rect;
import email40.app.ui.ScrollIndicatorItem;
import email40.app.ui.Size;
import email40.app.ui.TextItem2;
import email40.app.util.StringUtils;

public final class CameraScreen extends BaseScreen implements FormListener, Callback
{
    /**
     * Flat list of supported resolutions as width, height pairs. It is fetched from the camera
     * once and reused by every later resolution dialog.
     */
    private int[] resolutions;
    private ScrollIndicatorItem previewCanvas;
    private ItemScreen resolutionForm;
    private RadioGroup resolutionList;
    private CameraCapture cameraSupport;
    private Image previewImage;

    /**
     * Resolution entries keyed by their pair index as a string ("0", "1", ...). Each is a
     * Hashtable holding the int[] size and its "WxH" label, and the apply command looks up the
     * selected radio index here.
     */
    private LruTableCache resolutionCache = new LruTableCache(10, 10, 1);

    private Command applyCommand;
    private Command backCommand4;
    private Command cancelCommand3;
    private Command saveCommand;
    private Command settingsCommand;

    /**
     * Area the camera preview covers, set each time mode 1 becomes active. Its width and height
     * are also passed to the image handler after a capture, so the save command depends on
     * setActive having run first.
     */
    private Rect viewport;
    /**
     * Created on the first capture and reused afterwards. This screen registers as its listener,
     * so its results arrive in onValueChanged.
     */
    private Handler imageWriter;

    public CameraScreen(IntMap params, IntMap owner)
    {
        super(22, params, owner);
        // The starting mode comes from the parameters, so a rebuilt screen resumes in the mode
        // that createBounds last stored.
        alertId = ((ServerConfig)this.params).sessionMode;
        showView();
        computeSize();
    }

    /**
     * Writes the current mode back into the parameters so that a recreated screen starts in the
     * same mode.
     */
    public final void createBounds()
    {
        ServerConfig config = (ServerConfig)this.params;
        config.sessionMode = alertId;
    }

    private void showView()
    {
        ServerConfig config = (ServerConfig)this.params;

        switch(alertId)
        {
            case 1:
            {
                // The camera service is looked up in the registry and is created and registered on
                // first use, so later screens share one instance. If it reports not visible,
                // construction fails with a RuntimeException.
                cameraSupport = (CameraCapture)ServiceRegistry.getService(CameraCapture.class);

                if(cameraSupport == null)
                {
                    cameraSupport = new CameraCapture();
                    ServiceRegistry.register(CameraCapture.class, cameraSupport);
                }

                if(cameraSupport == null || !cameraSupport.isVisible()) throw new RuntimeException("No runtime support for camera!");

                currentForm = new ItemScreen(this, "CameraCanvas");
                currentForm.enableWrap(true);
                currentForm.addItem(FormItem2.createImageItem(currentForm, 1119232, "", false));
                
                // Only an enabled camera is attached to the display canvas and gets a preview
                // item. Otherwise the form holds just the header image, and setActive places the
                // viewport below it.
                if(cameraSupport.isEnabled())
                {
                    cameraSupport.attach(DisplayManager.getInstance().getCanvas());
                    cameraSupport.detach(MailStore.getInstance().getListener());

                    previewCanvas = new ScrollIndicatorItem(currentForm, IconCache.getIcon(1129472));

                    currentForm.enableWrap(true);
                    currentForm.addItem(previewCanvas);

                    previewCanvas.setVisible2(true);
                }
                break;
            }
            case 2:
            {
                // A form left over from the preview mode loses its commands and is removed from
                // the display before the viewer form replaces it.
                if(currentForm != null)
                {
                    currentForm.clearCommands();
                    DisplayManager.getInstance().remove(currentForm);
                }

                currentForm = new ItemScreen(this, "ImageViewer");
                currentForm.enableWrap(true);
                currentForm.addItem(FormItem2.createImageItem(currentForm, 1119232, "", false));
                
                // previewImage is already set when onValueChanged decoded the handler's result;
                // otherwise the saved photo is read from the file named in errorInfo. On a read
                // failure, showError switches to mode 4 and the method returns without an image
                // item, so setActive later shows the alert.
                if(previewImage == null)
                {
                    Connection connection = null;

                    try
                    {
                        FileConnection fileConnection = (FileConnection)Connector.open(config.errorInfo.getName());
                        connection = fileConnection;
                        InputStream stream = fileConnection.openInputStream();
                        previewImage = Image.createImage(stream);
                        stream.close();
                        connection.close();
                    }
                    catch(IOException e)
                    {
                        showError(1114674, LocalizedStrings.getString(((short)331)), LocalizedStrings.getString(((short)778)), null);
                        return;
                    }
                    finally
                    {
                        if(connection != null)
                        {
                            try
                            {
                                connection.close();
                            }
                            catch(IOException e)
                            {
                            }
                        }
                    }
                }

                FormItem2 imageItem = FormItem2.createBitmapItem(currentForm, previewImage, null, true);
                currentForm.addItem(imageItem);
                break;
            }
        }
    }

    /**
     * In mode 1, save is the right command and settings is offered only for an enabled camera;
     * mode 2 gets just a back command. Modes 3 and 4 get no commands here.
     */
    protected final void computeSize()
    {
        switch(alertId)
        {
            case 1:
            {
                saveCommand = currentForm.createCommand(LocalizedStrings.getString(((short)729)));
                currentForm.setRightCommand(saveCommand);
                currentForm.addExtraObject(saveCommand);

                if(cameraSupport.isEnabled())
                {
                    settingsCommand = currentForm.createCommand(LocalizedStrings.getString(((short)727)));
                    currentForm.addExtraObject(settingsCommand);
                }

                currentForm.setLeftCommand(ItemScreen.cmdAction);
                break;
            }
            case 2:
            {
                backCommand4 = currentForm.createCommand(LocalizedStrings.getString(((short)723)));
                currentForm.setRightCommand(backCommand4);
                currentForm.setLeftCommand(ItemScreen.cmdAction);
                break;
            }
        }
    }

    protected final void onStart(IntMap event)
    {
    }

    public final boolean handleEvent(Envelope event)
    {
        return true;
    }

    /**
     * Direction 1 means the screen is becoming active; any other value, such as 0 from
     * setFocused(false), only hides the camera preview.
     */
    protected final void setActive(int direction, boolean animate)
    {
        ServerConfig config = (ServerConfig)this.params;
        super.setActive(direction, animate);

        switch(direction)
        {
            case 1:
            {
                switch(alertId)
                {
                    case 1:
                    {
                        try
                        {
                            if(cameraSupport != null)
                            {
                                int top = 0;
                                int width = 0;
                                int height = 0;

                                // An enabled camera covers the whole usable screen. Otherwise the
                                // viewport starts below the form's items and fills the rest of its
                                // height: a 320-high form with 60 px of items gives a 260-high
                                // viewport at y 60.
                                if(cameraSupport.isEnabled())
                                {
                                    width = DisplayManager.getInstance().getUsableSize().width;
                                    height = DisplayManager.getInstance().getUsableSize().height;
                                }
                                else
                                {
                                    top = currentForm.getTotalHeight();
                                    width = currentForm.getBounds().width;
                                    height = currentForm.getBounds().height - top;
                                }

                                viewport = new Rect(0, top, width, height);
                                cameraSupport.attach(DisplayManager.getInstance().getCanvas());
                                cameraSupport.setBounds(viewport.x, viewport.y, viewport.width, viewport.height);
                                cameraSupport.show();
                            }

                            // On success this break leaves the switch. Only an exception reaches
                            // the lines below, where showError has just filled the config fields
                            // that showAlert displays.
                            break;
                        }
                        catch(Exception e)
                        {
                            showError(1114674, LocalizedStrings.getString(((short)328)), LocalizedStrings.getString(((short)778)), null);
                        }

                        super.showAlert(config.retries, config.serverHost, config.userName, config.secret, 4);
                        break;
                    }
                    case 4:
                    {
                        // Mode 4 shows the alert built from the fields that showError stored.
                        super.showAlert(config.retries, config.serverHost, config.userName, config.secret, 4);
                        break;
                    }
                }

                break;
            }
            default:
            {
                if(cameraSupport != null) cameraSupport.hide();
                break;
            }
        }
    }

    protected final void destroy()
    {
        // The preview is hidden before the base cleanup runs. The handler is touched only if a
        // capture ever created it.
        if(cameraSupport != null) cameraSupport.hide();

        super.destroy();

        if(imageWriter != null)
        {
            imageWriter.start2();
            imageWriter.disconnect();
        }
    }

    public final void onCommand(Command command, FormItem item, ItemScreen form)
    {
        ServerConfig config = (ServerConfig)this.params;

        // The first element reports whether the base class handled the command. In the error mode,
        // that ends the screen with exit code 1 after the alert fields are cleared.
        boolean[] handled = super.handleCommand(command);

        if(handled[0])
        {
            switch(alertId)
            {
                case 4:
                {
                    config.retries = 0;
                    config.serverHost = null;
                    config.userName = null;
                    config.secret = null;
                    config.put("mExitCode", 1);
                    navigator.goBack();
                    break;
                }
            }
        }
        else
        {
            // Back and action leave with exit code 1, unlike the viewer's own back command, which
            // returns 0.
            if(command == ItemScreen.cmdBack || command == ItemScreen.cmdAction)
            {
                config.put("mExitCode", 1);
                navigator.goBack();
            }
            else if(command == saveCommand)
            {
                // A progress dialog covers the capture. After the handler starts, it is replaced
                // by one showing a status text.
                showForm(DialogFactory.createProgressDialog(((short)2), null, this, true, ""));

                try
                {
                    ClientConfig clientConfig = (ClientConfig)MailStore.getInstance().getOwner();
                    String encoding = cameraSupport.getEncoding();
                    String extension = encoding;
                    String separator = "=";
                    // For an encoding of "encoding=jpeg" the index is 8, and the substring from 9
                    // gives "jpeg". An encoding without "=" is used whole as the extension.
                    int separatorIndex = extension.indexOf(separator.charAt(0));

                    // keep only the part after "=" as the file extension
                    if(separatorIndex != -1) extension = extension.substring(separator.length() + separatorIndex);

                    int width = 0;
                    int height = 0;

                    // && binds tighter than ||. The fixed or screen size is used when the camera
                    // is not enabled or no resolution is stored (pairCounts null or both values
                    // 0).
                    if(!cameraSupport.isEnabled() || clientConfig.pairCounts == null || clientConfig.pairCounts[0] == 0 && clientConfig.pairCounts[1] == 0)
                    {
                        // Without a stored size, one specific client version gets fixed dimensions
                        // and every other version captures at the screen size.
                        if(AppStorage.getClientVersion().equalsIgnoreCase("RM698"))
                        {
                            width = 1944;
                            height = 2592;
                        }
                        else
                        {
                            Size screenSize = DisplayManager.getInstance().getScreenSize();
                            width = screenSize.width;
                            height = screenSize.height;
                        }
                    }
                    else
                    {
                        width = clientConfig.pairCounts[0];
                        height = clientConfig.pairCounts[1];
                    }

                    // The size is applied to the camera before readImage, which gets the same size
                    // and the full encoding string. A null result becomes an exception so the
                    // error path runs.
                    cameraSupport.setColor(width, height, ((short)1));

                    byte[] imageData = cameraSupport.readImage(encoding, width, height);
                    if(imageData == null) throw new Exception("image data is null");

                    String imageUrl = saveImage(imageData, extension);
                    // errorInfo names the saved file. Mode 2 reads it when no decoded image
                    // arrives from the handler.
                    config.errorInfo = new Jsr75File(imageUrl);

                    if(imageWriter == null) imageWriter = new ImageScaler();

                    // The request carries the saved file name in host and the viewport width and
                    // height in authType and serverType.
                    Account request = new Account();
                    request.incomingPort = 1;
                    request.host = config.errorInfo.getName();
                    request.authType = viewport.width;
                    request.serverType = viewport.height;

                    imageWriter.attachListener(this);
                    imageWriter.addAccount(request);

                    showForm(DialogFactory.createProgressDialog(((short)2), null, this, false, new String[]{LocalizedStrings.getString(((short)913))}));
                }
                catch(Exception e)
                {
                    showError(1114674, LocalizedStrings.getString(((short)329)), LocalizedStrings.getString(((short)778)), null);
                }
                finally
                {
                    // The preview is hidden whether the capture succeeded or failed.
                    cameraSupport.hide();
                }
            }
            else if(command == backCommand4)
            {
                // Leaving the viewer drops the decoded image and reports exit code 0.
                previewImage = null;
                config.put("mExitCode", 0);
                navigator.goBack();
            }
            else if(command == settingsCommand)
            {
                showResolutions();
            }
            else if(command == applyCommand)
            {
                if(cameraSupport != null && cameraSupport.isEnabled())
                {
                    // The selection is -1 when no picker was built, so nothing is applied.
                    short selected = resolutionList == null ? -1 : ((short)resolutionList.getSelectedIndex());

                    if(selected >= 0)
                    {
                        Hashtable entry = (Hashtable)resolutionCache.get(String.valueOf(selected));
                        int[] dimension = (int[])entry.get("CAMERA_RESOLUTION_DIMENSION");
                        int width = dimension[0];
                        int height = dimension[1];
                        ClientConfig clientConfig = (ClientConfig)MailStore.getInstance().getOwner();
                        // A stored size counts only when pairCounts exists and holds exactly two
                        // values. Saving happens only on a change: picking 1280x960 while 640x480
                        // is stored writes the cached array as pairCounts and saves, while picking
                        // 640x480 again skips the save.
                        int hasStored = clientConfig.pairCounts != null && clientConfig.pairCounts.length == 2 ? 1 : 0;
                        int storedWidth = hasStored == 0 ? 0 : clientConfig.pairCounts[0];
                        int storedHeight = hasStored == 0 ? 0 : clientConfig.pairCounts[1];

                        if(width != storedWidth || height != storedHeight)
                        {
                            clientConfig.pairCounts = dimension;
                            MailStore.getInstance().save();
                        }

                        // The camera receives the picked size whether or not it was saved, and the
                        // picker closes back to the preview.
                        cameraSupport.setColor(width, height, ((short)1));
                        returnToPreview();
                    }
                }
            }
            else if(command == cancelCommand3)
            {
                returnToPreview();
            }
        }
    }

    public final Vector getCommands(FormItem item, ItemScreen form)
    {
        return null;
    }

    /**
     * With an enabled camera, event code 128 hides the preview and 64 shows it again. Failures on
     * showing are ignored.
     */
    public final void onItemEvent(FormItem item, int eventType)
    {
        if(cameraSupport != null && cameraSupport.isEnabled())
        {
            if(eventType == 128)
            {
                cameraSupport.hide();
            }
            else if(eventType == 64)
            {
                try
                {
                    cameraSupport.show();
                }
                catch(Exception e)
                {
                }
            }
        }
    }

    /**
     * Displays nothing itself: it switches to mode 4 and stores the code, title and message in
     * retries, serverHost and userName, which setActive later passes to showAlert. The details
     * argument is unused, and secret is cleared.
     */
    private void showError(int errorCode, String title, String message, String details)
    {
        ServerConfig config = (ServerConfig)this.params;
        alertId = 4;
        config.retries = errorCode;
        config.serverHost = title;
        config.userName = message;
        config.secret = null;
    }

    // Writes the image to the first unused numbered file in the photo folder.
    private String saveImage(byte[] image, String extension) throws IOException
    {
        // A null or empty image returns null without touching the file system. Names are the
        // pictures folder plus a localized base name, a number from 1 to 1999 and the suffix, with
        // ".jpeg" used when there is no extension.
        if(image != null && image.length >= 1)
        {
            String savedUrl = null;
            String suffix = null;
            String prefix = session.getListener().getPicturesFolder();
            if(StringUtils.hasText(extension)) suffix = "." + extension;
            else suffix = ".jpeg";

            prefix = prefix + LocalizedStrings.getString(((short)598));

            for(int number = 1; number < 2000; ++number)
            {
                String fileUrl = prefix + Integer.toString(number) + suffix;
                FileConnection connection = null;
                OutputStream stream = null;

                try
                {
                    connection = (FileConnection)Connector.open(fileUrl);

                    // The continue still runs the finally block, so each probed connection is
                    // closed. A failure on one number is swallowed and the next number is tried.
                    if(connection.exists())
                    {
                        continue;
                    }
                    else
                    {
                        connection.create();
                        stream = connection.openOutputStream();
                        stream.write(image);
                        stream.flush();
                        // The URL reported by the connection is what gets returned and recorded in
                        // errorInfo.
                        savedUrl = connection.getURL();
                        break;
                    }
                }
                catch(Exception e)
                {
                }
                finally
                {
                    if(stream != null)
                    {
                        try
                        {
                            stream.close();
                        }
                        catch(Exception e)
                        {
                        }
                    }

                    if(connection != null)
                    {
                        try
                        {
                            connection.close();
                        }
                        catch(Exception e1)
                        {
                        }
                    }
                }
            }

            // When no number was free or every attempt failed, an IOException is thrown, which the
            // save command turns into the error alert.
            if(!StringUtils.hasText(savedUrl)) throw new IOException("Too many photos. Couldn\'t save file.");

            return savedUrl;
        }
        return null;
    }

    /**
     * Replaces the preview with a radio list of resolutions, preselecting the stored size. When
     * nothing matches, it picks a default and saves it first.
     */
    private void showResolutions()
    {
        if(cameraSupport != null && cameraSupport.isEnabled())
        {
            cameraSupport.hide();
            int selected = -1;

            if(cameraSupport.isEnabled())
            {
                ClientConfig clientConfig = (ClientConfig)MailStore.getInstance().getOwner();
                CameraCapture camera = (CameraCapture)ServiceRegistry.getService(CameraCapture.class);

                if(resolutions == null)
                {
                    // The camera is asked for its resolutions only once per screen.
                    resolutions = camera.getColors(((short)1));
                }

                int index = 0;
                int matchIndex = -1;

                // A list {640, 480, 1280, 960} gives key "0" labelled 640x480 and key "1" labelled
                // 1280x960. Existing keys are not replaced, so a repeated call keeps the entries
                // first stored.
                for(int position = 0; resolutions != null && position < resolutions.length; position += 2)
                {
                    int width = resolutions[position];
                    int height = resolutions[position + 1];
                    String label = width + "x" + height;

                    Hashtable entry = new Hashtable();
                    entry.put("CAMERA_RESOLUTION_DIMENSION", new int[]{width, height});
                    entry.put("CAMERA_RESOLUTION_DIMENSION_STR", label);

                    String key = String.valueOf(index);

                    if(!resolutionCache.containsKey(key)) resolutionCache.put(key, entry);

                    // If several pairs match the stored size, the last one wins.
                    if(clientConfig.pairCounts != null && clientConfig.pairCounts.length == 2 && (width == clientConfig.pairCounts[0] && height == clientConfig.pairCounts[1]))
                    matchIndex = index;

                    ++index;
                }

                // For the specific client version, the default is five entries from the end,
                // clamped to 0: seven entries give index 2, three give 0. Other versions take the
                // last entry, index 6 for seven. The default is saved at once.
                if(matchIndex < 0)
                {
                    if(AppStorage.getClientVersion().equalsIgnoreCase("RM698"))
                    {
                        matchIndex = resolutionCache.size() <= 0 ? 0 : resolutionCache.size() - 5;

                        if(matchIndex < 0) matchIndex = 0;

                        Hashtable entry = (Hashtable)resolutionCache.get(String.valueOf(matchIndex));
                        clientConfig.pairCounts = (int[])entry.get("CAMERA_RESOLUTION_DIMENSION");
                        MailStore.getInstance().save();
                    }
                    else
                    {
                        matchIndex = resolutionCache.size() <= 0 ? 0 : resolutionCache.size() - 1;
                        Hashtable entry = (Hashtable)resolutionCache.get(String.valueOf(matchIndex));
                        clientConfig.pairCounts = (int[])entry.get("CAMERA_RESOLUTION_DIMENSION");
                        MailStore.getInstance().save();
                    }
                }

                selected = matchIndex;
            }

            // Labels are read back by index from 0 up to the cache size, so the radio order
            // follows the pair order from the camera.
            String[] labels = new String[resolutionCache.size()];
            for(int position = 0; position < labels.length; ++position)
            {
                Hashtable entry = (Hashtable)resolutionCache.get(String.valueOf(position));
                labels[position] = (String)entry.get("CAMERA_RESOLUTION_DIMENSION_STR");
            }

            String[] descriptions = new String[labels.length];
            for(int position = 0; position < descriptions.length; ++position) descriptions[position] = "";

            // The picker becomes the active form while currentForm stays intact, so that
            // returnToPreview can restore it.
            alertId = 3;

            applyCommand = new Command(LocalizedStrings.getString(((short)807)), 1, 1);
            cancelCommand3 = new Command(LocalizedStrings.getString(((short)725)), 1, 1);
            resolutionForm = new SimpleEntryDataScreen(this, 2, false, null, cancelCommand3);
            resolutionForm.addExtraObject(applyCommand);

            resolutionForm.enableWrap(true);
            resolutionForm.addItem(FormItem2.createImageItem(resolutionForm, 1115136, "", false));

            TextItem2 title = TextItem2.create(resolutionForm, LocalizedStrings.getString(((short)840)), 2);
            resolutionForm.addItem(title);

            int[] icons = new int[]{1117250, 1117251};

            resolutionList = RadioGroup.create(resolutionForm, null, labels, descriptions, icons);
            resolutionList.setChecked(selected, true);

            resolutionForm.addItem(resolutionList);
            BaseController.activeController.setData(resolutionForm);
        }
    }

    /**
     * Closes the picker and resumes mode 1, showing the camera again and making the preview form
     * active. Failures on showing are ignored.
     */
    private void returnToPreview()
    {
        if(cameraSupport != null && cameraSupport.isEnabled())
        {
            DisplayManager.getInstance().remove(resolutionForm);
            alertId = 1;

            try
            {
                cameraSupport.show();
            }
            catch(Exception e)
            {
            }

            previewCanvas.setVisible2(true);
            BaseController.activeController.setData(currentForm);
        }
    }

    /**
     * Maps focus gain to setActive(1) and focus loss to setActive(0).
     */
    public final void setFocused(boolean focused)
    {
        if(focused)
        {
            setActive(1, false);
        }
        else
        {
            setActive(0, false);
        }
    }

    /**
     * Ignores anything except an Account whose username holds a non-blank path. After that, every
     * status switches to the viewer: createBounds saves mode 2, showView and computeSize rebuild,
     * and setActive displays it.
     */
    public final void onValueChanged(int status, Object event)
    {
        if(!(event instanceof Account)) return;

        Account account = (Account)event;
        String path = account.username;

        if(StringUtils.isBlank(path)) return;

        if(status == 1)
        {
            // Only status 1 loads the handler's file into previewImage. A decode failure is
            // ignored, leaving any earlier image, and a still-null image makes showView read the
            // errorInfo file.
            DataFile file = new DataFile(path);
            DataInputStream stream = file.openInput();
            // The buffer is sized from the file size cast to int, and readFully fills it
            // completely before decoding.
            byte[] data = new byte[((int)file.getSize())];

            try
            {
                stream.readFully(data);
                previewImage = Image.createImage(data, 0, data.length);
            }
            catch(Exception e)
            {
            }
            finally
            {
                if(stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch(IOException e)
                    {
                    }
                }

                file.close();
            }
        }

        try
        {
            clearForm(true);
        }
        catch(Exception e)
        {
        }

        alertId = 2;
        createBounds();
        showView();
        computeSize();
        setActive(1, false);
    }
}
