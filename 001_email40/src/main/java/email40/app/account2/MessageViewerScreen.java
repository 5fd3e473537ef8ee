/*
 * Shows one mail message on an ItemScreen form. initView reads the header from the index store and
 * splits the address fields. It then builds the header (buildHeader), the status icons and subject
 * (updateFooter), the date and the attachment rows (buildAttachments). startBody then asks for the
 * body, and renderPages turns stored pages into form items after tailItem, followed by the loader
 * items. The anchor fields contentStart, separatorItem, firstAnchor, subjectItem and tailItem mark
 * where each region starts and ends, so a toggle or an event can remove and rebuild one region
 * without touching the others. Engine events arrive in handleEvent, user commands in onCommand and
 * per-item menus in getCommands, while viewState records which fetch or dialog is in progress and
 * so which commands are offered.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import email40.app.account3.AccountInfo;
import email40.app.account3.AttachmentCache;
import email40.app.account3.PagedBody;
import email40.app.account3.BodyPage;
import email40.app.account3.FileInfo;
import email40.app.account3.FolderInfo;
import email40.app.account3.HeaderInfo;
import email40.app.account3.FolderManager;
import email40.app.account3.MailStore;
import email40.app.account3.StoreHandle;
import email40.app.account3.SyncManager;
import email40.app.account4.Account;
import email40.app.account4.Callback;
import email40.app.account4.Handler;
import email40.app.pim.ContactSyncWorker;
import email40.app.cache.CacheCursor;
import email40.app.comm2.CommunicationManager;
import email40.app.config.AccountDescriptor;
import email40.app.contacts.Contact2;
import email40.app.file.Jsr75File;
import email40.app.html.AccountStore;
import email40.app.html.BaseController;
import email40.app.html.EmailLogic;
import email40.app.html.EmailUtils;
import email40.app.icons.PhoneInfo;
import email40.app.imageproc.ImageScaler;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.mail.MailUtil;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.request.ClientRequest;
import email40.app.request2.EmailClientRequest;
import email40.app.ui.AnimatedIconItem;
import email40.app.ui.DisplayManager;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.HeaderItem;
import email40.app.ui.ItemScreen;
import email40.app.ui.StatusItem;
import email40.app.ui.TextInputItem;
import email40.app.ui.TextItem;
import email40.app.ui.TextItem2;
import email40.app.ui.Widget;
import email40.app.util.AppUtil;
import email40.app.util.QuotaTable;
import email40.app.util.StringUtils;

/**
 * Serves as the FormListener of its own form and of every dialog it opens, and as the Callback of
 * the image scaler, whose result comes back through onValueChanged.
 */
public final class MessageViewerScreen
    extends BaseScreen
    implements FormListener, Callback {

    /**
     * The static focusTarget of 1 makes the next updateCommands call focus the header toggle and
     * then clear it. The modified flag set after initView is read by the first renderPages, which
     * drops the focus, selects replyCommand and clears the flag again.
     */
    public MessageViewerScreen(IntMap params, IntMap state) {
        super(5, params, state);

        focusTarget = 1;

        initView();

        updateCommands(true);
        ((ProfileData) this.params).modified = true;
    }

    /* Event queue key of the pending body fetch */
    private static final Short keyThree = new Short((short) 3);

    /**
     * Filled by initView from the message date and time zone; the date row is added only when this
     * is non-empty.
     */
    private String dateText = null;

    /**
     * Chooses which progress text showPendingDownload puts in its dialog and whether an extra line
     * with the estimated size is added; it is worked out again on each call.
     */
    private boolean showSize = false;

    /**
     * Lets updateCommands build its command objects once, or again when it is called with modified
     * set to true.
     */
    private boolean commandsBuilt = false;

    /**
     * Set by startBody when a page is already stored or a request is pending but no thread was
     * started; the next item event 256 starts the SettingsSyncThread and clears it.
     */
    private boolean retryOnFail = false;

    /**
     * Set when page 0 was requested during initView; item event 256 then shows the progress dialog
     * with a cancel command. A body event that ends loading clears it.
     */
    private boolean showAlertOnDone = false;

    /**
     * Replaced on every showImage; the old viewer is cleared and dropped first, so at most one
     * viewer and its image items are held.
     */
    private ItemScreen imageViewer;

    /**
     * Back from this viewer returns to detailsAnchor, or rebuilds the whole view when the anchor
     * is the main form.
     */
    private ItemScreen detailsViewer;

    /**
     * Save-name dialog; its user data is the attachment title. While it exists, getCommands stops
     * offering replyCommand as the fallback menu entry.
     */
    private ItemScreen editScreen;

    /**
     * Overwrite confirmation opened by renameAttachment when the target file already has a size;
     * its user data is the attachment title.
     */
    private ItemScreen renameScreen;

    /**
     * Download confirmation for a locked or hidden image that is not cached yet.
     */
    private ItemScreen sizeDialog;

    /**
     * Link of the last attachment row acted on; it is put back as title text when the image or
     * details viewer is left.
     */
    private String selectedPath;

    /**
     * Text field of the save dialog holding the base name; its link holds the extension, which
     * renameAttachment appends again.
     */
    private TextInputItem nameField;

    /**
     * Confirm command of the overwrite dialog; it makes renameAttachment copy with force set.
     */
    private Command renameCommand;

    /**
     * Created lazily by the first image viewer and reused by later viewers.
     */
    private Command imageSaveCommand;

    private Command imageLoadCommand;

    private Command spareCommand;

    /**
     * Created anew for each save dialog and matched with the dialog as sender in onCommand.
     */
    private Command saveNameCommand;

    /**
     * Screen to return to from the details viewer.
     */
    private Widget detailsAnchor;

    /**
     * Screen to return to from the save dialog; when it is the main form, back rebuilds the view
     * instead.
     */
    private Widget saveAnchor;

    /**
     * Also the form's default command when the focused item is not visible, and the command
     * selected after the first render.
     */
    private Command replyCommand;

    private Command replyAllCommand;

    private Command forwardCommand;

    /**
     * Labelled with the DELETE string; it sends requestWithArray for this message, after a
     * confirmation when session.confirmDelete is set, and then goes back.
     */
    private Command moveCommand;

    /**
     * Bound to key 5 and listed only while the message's folder is visible.
     */
    private Command markCommand;

    /**
     * Created lazily by renderPages once more pages remain, and offered only on bottomLoader.
     */
    private Command loadNextCommand;

    /**
     * Created lazily when renderPages first drops an older page, and offered only on topLoader.
     */
    private Command loadPrevCommand;

    private Command spareCommand2;

    private Command addContactCommand;

    private Command openFolderCommand;

    /**
     * Labelled MARK_READ; used in read-toggle-only mode and sets readState 1.
     */
    private Command addEmailContactCommand;

    /**
     * Labelled MARK_UNREAD; used in read-toggle-only mode and sets readState 0.
     */
    private Command addPhoneContactCommand;

    private Command prevMessageCommand;

    private Command nextMessageCommand;

    private Command saveAttachmentCommand;

    private Command openAttachmentCommand;

    private Command viewAttachmentCommand;

    /**
     * Made anew for each download popup; the popup's user data holds the attachment title that
     * onCommand downloads.
     */
    private Command confirmCommand;

    /**
     * Cancel command of the download popups, made anew each time a popup is built.
     */
    private Command closeCommand;

    /**
     * Created once per instance in initView and shared by the header toggle and the attachment
     * toggle; reset keeps it.
     */
    private Command expandCommand;

    private Command collapseCommand;

    private Command editDraftCommand;

    private Command moveToCommand;

    private Command markSeenCommand;

    private Command markNewCommand;

    private Command markStarredCommand;

    /**
     * StatusItem placed right after tailItem once renderPages has dropped the oldest page from
     * view.
     */
    private FormItem topLoader = null;

    /**
     * Kept as the last item of the form while the body has more pages or is still incomplete.
     */
    private FormItem bottomLoader = null;

    /**
     * Index of the last page rendered or requested; it steps back by one when a page fetch is
     * cancelled or fails.
     */
    private int pageIndex = 0;

    /**
     * While false, cancelling a dialog outside states 4 and 6 also leaves the screen;
     * showPendingDownload and message navigation set it.
     */
    private boolean closedByUser = false;

    /**
     * Set when a page fetch is cancelled, so the next renderPages focuses bottomLoader instead of
     * the new content.
     */
    private boolean restoreFocus = false;

    /**
     * When true the header lists every sender and recipient group on its own rows; when false it
     * shows one fitted line.
     */
    private boolean showMultiple;

    private FormItem multipleToggle;

    /**
     * When a message has several attachments, their rows are listed only while this is true.
     */
    private boolean multipleExpanded = false;

    private FormItem multipleToggleBottom;

    /**
     * Values set here: 0 idle, 1 delete confirmation open, 2 folder list open, 4 page fetch
     * running with cancel, 5 reload from page 0, 6 download dialog open.
     */
    private short viewState = 0;

    /**
     * Static, so it is shared by all instances: 1 focuses the header toggle and 2 the attachment
     * toggle on the next updateCommands call, which then sets it back to 0.
     */
    private static int focusTarget = 0;

    /**
     * These are passed as alert ids to showAlert and compared with alertId or pendingId when
     * the alert or list is answered. They are not viewState values.
     */
    private static short VSTATE_NONE = 0;

    /**
     * Compared with pendingId; in that state showPendingDownload checks whether the focused list
     * item's link equals activeIdValue.
     */
    private static short VSTATE_EDIT = 1;

    /**
     * Alert id of the timed error alerts from events 427 and 428; answering one rebuilds the view.
     */
    private static short VSTATE_ERROR = 2;

    /**
     * Alert id of the body size notice from event 472; a positive answer marks the body stale and
     * fetches page 0 again.
     */
    private static short VSTATE_RETRY = 5;

    /**
     * Compared with the focused list item's link when pendingId is VSTATE_EDIT.
     */
    private String activeIdValue = "1";

    /**
     * ImageScaler created by the first startFetch and reused; it reports through onValueChanged.
     */
    private Handler downloadHandler = null;

    /**
     * Attachment being scaled; onValueChanged fills in its stored copy and clears it, so only one
     * scale can be tracked at a time.
     */
    private FileInfo pendingFile = null;

    /**
     * Set by buildHeader: the linked sender or recipient line in the compact header, or the first
     * group label in the expanded one. It is the fallback focus and the reply-to-sender item for
     * cmdTertiary.
     */
    private FormItem bodyItem;

    /**
     * Copied from the account descriptor's contactsSubmenu; when true, address items get a submenu
     * with three commands instead of a single add command.
     */
    private boolean canReply = false;

    /**
     * First item after the footer (the date row, the first attachment row or tailItem);
     * updateFooter's removal loop stops there.
     */
    private FormItem firstAnchor = null;

    /**
     * Item the header is inserted after; removing everything between it and separatorItem clears
     * the header.
     */
    private FormItem contentStart = null;

    /**
     * Separator between header and footer; footer items are inserted after it.
     */
    private FormItem separatorItem = null;

    /**
     * Last item before the attachment rows: the date row, or the last footer item when there is no
     * date.
     */
    private FormItem subjectItem = null;

    /**
     * Separator after the attachment rows; body pages, topLoader and bottomLoader come after it.
     */
    private FormItem tailItem = null;

    /**
     * Positional list with 11 entries in the order initView appends them and buildHeader reads
     * them by index 0 to 10; the two must be kept in the same order.
     */
    private Vector viewData = new Vector();

    /**
     * Each entry is an Object[2] holding the first and last form item of one rendered page;
     * renderPages keeps no more than two.
     */
    private Vector pageSections = new Vector();

    /**
     * Title of the attachment most recently downloaded or handed to the save dialog.
     */
    private String lastPath;

    /**
     * Records a page's bounds so renderPages can later remove that page with
     * removeItemsAfter(first.child, last.parent).
     */
    private void addSection(FormItem first, FormItem second) {
        Object[] section = new Object[2];
        section[0] = first;
        section[1] = second;
        pageSections.addElement(section);
    }

    /**
     * Rebuilds the header after contentStart from viewData. In expanded mode it adds a toggle,
     * then a labelled address group for the sender (or the recipients when the folder is sent),
     * to, cc and bcc. In compact mode it adds one fitted line after the toggle.
     */
    private void buildHeader() {
        viewData.elementAt(0);
        HeaderInfo message = (HeaderInfo) viewData.elementAt(1);
        boolean sentFlag = ((Boolean) viewData.elementAt(2)).booleanValue();
        Vector fromAddresses = (Vector) viewData.elementAt(3);
        Vector fromNames = (Vector) viewData.elementAt(4);
        Vector toAddresses = (Vector) viewData.elementAt(5);
        Vector toNames = (Vector) viewData.elementAt(6);
        Vector ccAddresses = (Vector) viewData.elementAt(7);
        Vector ccNames = (Vector) viewData.elementAt(8);
        Vector bccAddresses = (Vector) viewData.elementAt(9);
        Vector bccNames = (Vector) viewData.elementAt(10);

        // All header items are inserted after this anchor, which is the form's last item before
        // the header was first built.
        FormItem viewport = this.contentStart;

        if (showMultiple) {
            FormItem2 toggle;
            // labelWidth is the width of the toggle icon; it sizes the spacer in front of each
            // later group and each wrapped address row, so they line up after the toggle.
            int labelWidth = ((FormItem) (toggle = FormItem2.createIconCommandItem(currentForm, this,
                    collapseCommand, 1120768, "", false, 1129984))).computeSize().width;
            multipleToggle = toggle;
            // insertAfter places each new item right after the given one, so every later insert
            // names the item just added to keep the order.
            currentForm.insertAfter(viewport, toggle, false);

            // In a sent folder the first group holds the recipients, so it takes label 462, which
            // the to group uses for received mail.
            String label = sentFlag
                    ? LocalizedStrings.getString((short) 462)
                    : LocalizedStrings.getString((short) 426);
            TextItem fromGroup = FormItem2.newTextItemColored(
                    currentForm, label, false, true, 0, false, false);
            currentForm.insertAfter(toggle, fromGroup, false);
            bodyItem = fromGroup;

            /* Missing display names are filled with the addresses */
            int max = Math.max(0, fromAddresses.size() - Math.min(fromAddresses.size(), fromNames.size()));
            for (int i = 0; i < max; i++) {
                fromNames.insertElementAt(fromAddresses.elementAt(i), i);
            }
            // Returns the last item it inserted, which becomes the anchor for the next group.
            FormItem anchor = joinAddresses(fromGroup, fromAddresses, fromNames,
                    currentForm, fromGroup, labelWidth);

            // In a sent folder the first group already shows these recipients, so the to group is
            // added only for received mail.
            if (!sentFlag && toAddresses != null && toAddresses.size() > 0) {
                TextItem toGroup = FormItem2.newTextItemColored(currentForm,
                        LocalizedStrings.getString((short) 462), false, true, 0, false, false);
                // Spacer of toggle width in front of the group label keeps it under the first
                // group's label rather than under the toggle.
                FormItem2 separatorGroup = FormItem2.createWidthSpacer(currentForm, labelWidth, true);
                currentForm.insertAfter(anchor, separatorGroup, false);
                currentForm.insertAfter(separatorGroup, toGroup, false);
                max = Math.max(0, toAddresses.size() - Math.min(toAddresses.size(), toNames.size()));
                for (int i = 0; i < max; i++) {
                    toNames.insertElementAt(toAddresses.elementAt(i), i);
                }
                anchor = joinAddresses(toGroup, toAddresses, toNames, currentForm, toGroup, labelWidth);
            }

            if (ccAddresses != null && ccAddresses.size() > 0) {
                TextItem ccGroup = FormItem2.newTextItemColored(currentForm,
                        LocalizedStrings.getString((short) 411), false, true, 0, false, false);
                FormItem2 separatorGroup = FormItem2.createWidthSpacer(currentForm, labelWidth, true);
                currentForm.insertAfter(anchor, separatorGroup, false);
                currentForm.insertAfter(separatorGroup, ccGroup, false);
                max = Math.max(0, ccAddresses.size() - Math.min(ccAddresses.size(), ccNames.size()));
                for (int i = 0; i < max; i++) {
                    ccNames.insertElementAt(ccAddresses.elementAt(i), i);
                }
                anchor = joinAddresses(ccGroup, ccAddresses, ccNames, currentForm, ccGroup, labelWidth);
            }

            if (bccAddresses != null && bccAddresses.size() > 0) {
                TextItem bccGroup = FormItem2.newTextItemColored(currentForm,
                        LocalizedStrings.getString((short) 410), false, true, 0, false, false);
                FormItem2 separatorGroup = FormItem2.createWidthSpacer(currentForm, labelWidth, true);
                currentForm.insertAfter(anchor, separatorGroup, false);
                currentForm.insertAfter(separatorGroup, bccGroup, false);
                max = Math.max(0, bccAddresses.size() - Math.min(bccAddresses.size(), bccNames.size()));
                for (int i = 0; i < max; i++) {
                    bccNames.insertElementAt(bccAddresses.elementAt(i), i);
                }
                // The bcc group is the last one, so its returned anchor is not kept.
                joinAddresses(bccGroup, bccAddresses, bccNames, currentForm, bccGroup, labelWidth);
            }
            return;
        }

        // Compact layout: the usable width less 7 bounds the single line that follows the toggle.
        int availableWidth = DisplayManager.getInstance().getUsableSize().width - 7;

        FormItem aGroup = FormItem2.createIconCommandItem(currentForm, this,
                expandCommand, 1121024, "", false, 1129984);
        multipleToggle = aGroup;
        currentForm.insertAfter(viewport, aGroup, false);

        FormItem anchor = aGroup;
        // The toggle's width is taken from the line width before the text is fitted.
        int labelWidth = aGroup.computeSize().width;
        String fromLine = AppUtil.joinNames(fromNames, fromAddresses, ';');
        String toLine = AppUtil.joinNames(toNames, toAddresses, ';');

        // Recipients are shown comma separated: "a;b" becomes "a,b".
        String mergedTo = toLine.replace(';', ',');

        // Bold variant of the bold font with the same face and size, used only to measure the
        // fitted text.
        Font boldFont = Font.getFont(ItemScreen.boldFont.getFace(),
                ItemScreen.boldFont.getStyle() | Font.STYLE_BOLD,
                ItemScreen.boldFont.getSize());

        String cutText;
        // Sent mail shows caption 462 followed by the recipients, fitted to the width left after
        // the caption and the toggle; received mail shows only the sender names, fitted after the
        // toggle.
        if (sentFlag) {
            TextItem toCap = FormItem2.newTextItemColored(currentForm,
                    LocalizedStrings.getString((short) 462), false, false, 2105504, false, false);
            currentForm.insertAfter(anchor, toCap, false);
            anchor = toCap;
            cutText = ItemScreen.fitText(boldFont, mergedTo,
                    availableWidth - toCap.computeSize().width - labelWidth);
        } else {
            cutText = ItemScreen.fitText(boldFont, fromLine, availableWidth - labelWidth);
        }

        bodyItem = FormItem2.newTextItemColored(currentForm, cutText, true, true, 2105504, true, false);
        // Type 12 marks an address item: getCommands offers contact commands for it, and onCommand
        // treats bodyItem as the reply-to-sender target.
        bodyItem.setLink(message.fromAddress);
        bodyItem.setType((short) 12);

        currentForm.insertAfter(anchor, bodyItem, false);
    }

    /**
     * Adds attachment entries to the message view.
     */
    private void buildAttachments() {
        ProfileData data = (ProfileData) params;

        // The attachment list is read again from the index store on every rebuild.
        HeaderInfo msg = store.getIndexStore().findMessageIn((short) 0, data.folderId, data.messageId);

        FormItem anchor = this.subjectItem;
        String[] filenames;

        if ((filenames = msg.namesWithFlag((short) 1)) != null) {
            // With several attachments a toggle row and a label with the count come first, so a
            // rebuild can hide or show the rows.
            boolean group = filenames.length > 1;

            if (group) {
                // The toggle icon follows multipleExpanded, so after a toggle the icon shows the
                // new state.
                int typeStyle = multipleExpanded ? 1120768 : 1121024;
                FormItem2 aGroup = FormItem2.createIconCommandItem(currentForm, this,
                        expandCommand, typeStyle, "", false, 1129984);

                // firstAnchor may still point at the toggle row the caller has just removed; it is
                // moved to the new row so updateFooter's loop, which stops at firstAnchor, still
                // meets it.
                if (this.firstAnchor == this.multipleToggleBottom) {
                    this.firstAnchor = aGroup;
                }
                this.multipleToggleBottom = aGroup;
                currentForm.insertAfter(anchor, aGroup, false);

                // For 3 files the label reads string 398 followed by " (3)".
                String label = new StringBuffer().append(LocalizedStrings.getString((short) 398))
                        .append(" (").append(filenames.length).append(")").toString();
                TextItem fromGroup = FormItem2.newTextItemColored(
                        currentForm, label, false, true,
                        ItemScreen.infoColor, true, false);

                currentForm.insertAfter(aGroup, fromGroup, false);

                anchor = fromGroup;
            }

            // A single attachment is always listed; several are listed only while multipleExpanded
            // is true.
            if (!group || multipleExpanded) {
                addFileItems(anchor, filenames);
            }
        }
        // Rebuilt after the view is up: the footer now ends where the attachments begin.
        if (this.tailItem != null) {
            // During initView tailItem is still null, so this runs only on rebuilds; initView sets
            // firstAnchor itself after adding tailItem.
            this.firstAnchor = this.subjectItem.parent;
        }
    }

    private void initView() {
        // Both toggle commands survive reset, because only destroy sets them to null.
        if (expandCommand == null) {
            expandCommand = new Command(LocalizedStrings.getString((short) 754),
                    LocalizedStrings.getString((short) 519), 8, 0);
        }

        if (collapseCommand == null) {
            collapseCommand = new Command(LocalizedStrings.getString((short) 735),
                    LocalizedStrings.getString((short) 498), 8, 0);
        }

        // On a rebuild from reset the old form loses its commands and items before a new
        // ItemScreen replaces it.
        if (currentForm != null) {
            currentForm.clearCommands();
            currentForm.clearItems();
        }

        currentForm = new ItemScreen(this, "EmailViewerScreenUI");

        LocalizedStrings.getCurrentString(LanguageStrings.SERVICE_NAME);
        ProfileData data = (ProfileData) params;

        currentForm.visible = true;

        // Looked up by data.accountId here, while updateFooter and updateCommands use
        // store.getAccountName().
        AccountInfo cfg = store.getStore().findAccountByName(data.accountId);

        AccountDescriptor body = (AccountDescriptor) session.findItemById(cfg.providerId);

        HeaderInfo message = store.getIndexStore().findMessageIn((short) 0, data.folderId, data.messageId);

        // The folder counts as sent only when its description compares equal to "sent"; this
        // choice moves the recipients into the sender slot.
        boolean sentFlag = store.getIndexStore().findFolderByName((short) 0, data.folderId)
                .description.compareTo("sent") == 0;
        int folderIndex = store.getIndexStore().indexOfFolder((short) 0, data.folderId);

        // Asks for the message to be marked as read unless readState is already 1; the only other
        // case skipped is a sent folder that is at SENT_INDEX.
        if (message.readState != 1 && (!sentFlag || folderIndex != FolderInfo.SENT_INDEX)) {
            EmailLogic.getInstance().requestWithFlags(
                    data.accountId, data.folderId, message.id, (short) 0, true, false);
        }

        dateText = AppUtils.formatDate(String.valueOf(message.date), message.timeZone, false, true);

        Vector toAddresses = new Vector();
        Vector toNames = new Vector();
        Vector ccNames = new Vector();
        Vector ccAddresses = new Vector();
        Vector bccNames = new Vector();
        Vector bccAddresses = new Vector();

        if (StringUtils.isNotEmpty(message.toAddresses)) {
            // Every "<|" is removed before splitting on "|>", so "<|a|><|b|>" becomes "a|>b|>".
            String str = StringUtils.replaceAll(message.toAddresses, "<|", "");
            toAddresses = MailUtil.splitByString(str, "|>", true, null, (short) 0);
        }

        /* Name lists keep a leading empty entry */
        if (StringUtils.isNotEmpty(message.toNames)) {
            String str = StringUtils.replaceAll(message.toNames, "<|", "");
            // Example: "<||>Bob|>" becomes "|>Bob|>" after the replace, and then "|>|>Bob|>", so
            // the empty first name keeps a slot before Bob.
            if (str.startsWith("|>")) {
                str = "|>" + str;
            }
            toNames = MailUtil.splitByString(str, "|>", true, null, (short) 0);
        }
        if (StringUtils.isNotEmpty(message.ccAddresses)) {
            String str = StringUtils.replaceAll(message.ccAddresses, "<|", "");
            ccAddresses = MailUtil.splitByString(str, "|>", true, null, (short) 0);
        }
        if (StringUtils.isNotEmpty(message.ccNames)) {
            String str = StringUtils.replaceAll(message.ccNames, "<|", "");
            if (str.startsWith("|>")) {
                str = "|>" + str;
            }
            ccNames = MailUtil.splitByString(str, "|>", true, null, (short) 0);
        }
        if (StringUtils.isNotEmpty(message.bccAddresses)) {
            String str = StringUtils.replaceAll(message.bccAddresses, "<|", "");
            bccAddresses = MailUtil.splitByString(str, "|>", true, null, (short) 0);
        }
        if (StringUtils.isNotEmpty(message.bccNames)) {
            String str = StringUtils.replaceAll(message.bccNames, "<|", "");
            if (str.startsWith("|>")) {
                str = "|>" + str;
            }
            bccNames = MailUtil.splitByString(str, "|>", true, null, (short) 0);
        }

        Vector fromNames = new Vector();
        Vector fromAddresses = new Vector();
        // For sent mail the recipients fill the sender slot, so buildHeader shows them in the
        // first group or the compact line.
        if (sentFlag) {
            fromNames = toNames;
            fromAddresses = toAddresses;
        } else {
            fromNames.addElement(message.fromName);
            fromAddresses.addElement(message.fromAddress);
        }

        // Taken before anything is added, so the header goes right after the form's existing tail;
        // a form with no item yet gets an empty spacer for the header to follow.
        if (currentForm.lastItem == null) {
            currentForm.addItem(FormItem2.createWidthSpacer(currentForm, 0, true), false);
        }
        this.contentStart = currentForm.lastItem;
        // Appended, so viewData must be empty here; reset puts in a new Vector before calling
        // initView.
        this.viewData.addElement(body);
        this.viewData.addElement(message);
        this.viewData.addElement(new Boolean(sentFlag));
        this.viewData.addElement(fromAddresses);
        this.viewData.addElement(fromNames);
        this.viewData.addElement(toAddresses);
        this.viewData.addElement(toNames);
        this.viewData.addElement(ccAddresses);
        this.viewData.addElement(ccNames);
        this.viewData.addElement(bccAddresses);
        this.viewData.addElement(bccNames);

        // The header goes after contentStart, while the separator is appended at the end of the
        // form, after the header items.
        buildHeader();

        this.separatorItem = FormItem2.createSeparator(currentForm);
        currentForm.addItem(this.separatorItem);

        // false: nothing exists after the separator yet, so there is nothing to remove.
        updateFooter(false);

        // The last footer item; after tailItem is added it is moved one link forward, to the first
        // item past the footer.
        this.firstAnchor = currentForm.getLastItem();

        if (StringUtils.isNotEmpty(dateText)) {
            // Fitted to the content width less 8, so a long date is cut rather than wrapped.
            String date = ItemScreen.fitText(this.dateText, currentForm.getContentWidth() - 8);
            TextItem dateSect = FormItem2.newTextItemColored(currentForm, date,
                    false, true, ItemScreen.infoColor, false, false);
            currentForm.addItem(dateSect);
        }

        // The date row, or the last footer item when no date row was added; attachments are
        // inserted after it.
        subjectItem = currentForm.lastItem;

        buildAttachments();

        tailItem = FormItem2.createSeparator(currentForm);
        currentForm.addItem(tailItem);

        // The item following the last footer item: the date row, the first attachment row or
        // tailItem.
        this.firstAnchor = this.firstAnchor.parent;

        currentForm.setFocus((FormItem) null);

        if (body.contactsSubmenu) {
            canReply = true;
        }

        // Scrolling moves by half of the usable screen height.
        currentForm.setPageSize(DisplayManager.getInstance().getUsableSize().height / 2);

        // fetch is true here, so startBody only sets retryOnFail or showAlertOnDone, and any
        // dialog or thread waits for item event 256.
        startBody(true, false);
    }

    /**
     * With rebuild false, adds the status icons and subject after separatorItem. With rebuild
     * true, first removes the old footer, from the item after separatorItem up to firstAnchor, and
     * fixes subjectItem if it was among the removed items.
     */
    private void updateFooter(boolean rebuild) {
        ProfileData data = (ProfileData) params;

        AccountInfo cfg = store.getStore().findAccountByName(store.getAccountName());
        AccountDescriptor mailbox = (AccountDescriptor) session.findItemById(cfg.providerId);
        HeaderInfo msg = store.getIndexStore().findMessageIn((short) 0, data.folderId, data.messageId);

        if (rebuild) {
            FormItem next;
            // Walks parent links forward from the item after the separator; the null check stops
            // the walk at the end of the chain if firstAnchor is never met.
            for (FormItem temp = this.separatorItem.parent;
                 temp != firstAnchor && temp != null; temp = next) {
                next = temp.parent;
                currentForm.removeItem(temp, false);
            }
        }

        FormItem anchor = this.separatorItem;
        int usedWidth = 0;
        int stateLabel = 0;

        // Simple status shows only a read icon, and only when bit 4 of colorIndex is set; it is
        // placed last, through stateLabel.
        if (mailbox.simpleStatus) {
            if ((mailbox.colorIndex & 4) == 4) {
                // readState 1 or 2 picks one icon and every other state the other.
                stateLabel = msg.readState != 1 && msg.readState != 2 ? 1051937 : 1051936;
            }
        } else {
            if ((mailbox.colorIndex & 8) == 8) {
                // Delivery state 1 and 5 get their own icons; every other state gets 1051185,
                // which the check further down skips, so no icon is added.
                stateLabel = msg.deliveryState == 1 ? 1051186
                        : msg.deliveryState == 5 ? 1051184 : 1051185;
            }

            if ((mailbox.colorIndex & 4) == 4) {
                int label;
                // Three read states normally, or two in read-toggle-only mode, where only
                // readState 0 differs.
                if (!mailbox.readToggleOnly) {
                    label = msg.readState == 1 ? 1050929 : msg.readState == 2 ? 1050930 : 1050928;
                } else {
                    label = msg.readState == 0 ? 1051937 : 1051936;
                }

                // Only two of the four possible read icons are added: readState 1 in the
                // three-state mode and any non-zero readState in toggle mode.
                if (label == 1050929 || label == 1051936) {
                    FormItem2 fromGroup;
                    ((FormItem) (fromGroup = FormItem2.createImageItem(this.currentForm,
                            label, "", true))).rememberFocusable(false);
                    if (label == 1050929) {
                        fromGroup.onRepaint(1);
                        ((FormItem) fromGroup).layoutStyle = 3;
                    } else if (label == 1051936) {
                        fromGroup.onRepaint(1);
                        ((FormItem) fromGroup).layoutStyle = 3;
                    }

                    currentForm.insertAfter(anchor, fromGroup, false);
                    anchor = fromGroup;

                    // The width used so far starts with this icon, so the subject gets what the
                    // icons leave.
                    usedWidth = 0 + fromGroup.computeSize().width;
                }
            }

            // Importance 1, 2 and 3 map to their own icons and any other value to a default icon;
            // an icon is always added while bit 0x10 is set.
            if ((mailbox.colorIndex & 0x10) == 16) {
                int labelId = msg.importance == 1 ? 1051457
                        : msg.importance == 2 ? 1051458
                        : msg.importance == 3 ? 1051459 : 1051456;

                FormItem fromGroup;
                (fromGroup = FormItem2.createImageItem(this.currentForm, labelId, "", true)).rememberFocusable(false);

                currentForm.insertAfter(anchor, fromGroup, false);
                anchor = fromGroup;

                usedWidth += fromGroup.computeSize().width;
            }
        }

        // The delivery or simple-status icon comes last, after the read and importance icons.
        if (stateLabel != 0 && stateLabel != 1051185) {
            FormItem fromGroup;
            (fromGroup = FormItem2.createImageItem(this.currentForm, stateLabel, "", true)).rememberFocusable(false);
            ((FormItem2) fromGroup).onRepaint(5);
            fromGroup.layoutStyle = 3;

            currentForm.insertAfter(anchor, fromGroup, false);
            anchor = fromGroup;

            usedWidth += fromGroup.computeSize().width;
        }

        Object[] result = new Object[2];
        result[0] = anchor;
        result[1] = new Integer(usedWidth);

        int width = ((Integer) result[1]).intValue();

        anchor = (FormItem) result[0];

        if (StringUtils.isNotEmpty(msg.subject)) {
            int textWidth = DisplayManager.getInstance().getUsableSize().width - 7;

            // For example, with a text width of 233 and two icons 32 wide in total, the single
            // subject line is fitted to 201.
            int remainingWidth = textWidth - width;

            Font boldFont = Font.getFont(ItemScreen.plainFont.getFace(),
                    ItemScreen.plainFont.getStyle() | Font.STYLE_BOLD,
                    ItemScreen.plainFont.getSize());

            // Expanded mode wraps the whole subject across rows. The vector starts with the anchor
            // so addText continues after it, and the anchor is taken out again before the new
            // items are inserted.
            if (showMultiple) {
                Vector v = new Vector();
                v.addElement(anchor);

                FormItem2.addText(currentForm, v, boldFont, msg.subject, false,
                        0, true, true, false, width, false,
                        textWidth, '\0', false);
                v.removeElementAt(0);
                FormItem[] items = new FormItem[v.size()];
                v.copyInto(items);
                currentForm.insertItems(anchor, items, false);
            } else {
                String fittedText = ItemScreen.fitText(boldFont, msg.subject, remainingWidth);

                TextItem fromGroup = FormItem2.newTextItemColored(
                        currentForm, fittedText, false, true, 0, true, false);
                currentForm.insertAfter(anchor, fromGroup, false);
            }
        }
        if (rebuild) {
            // The attachments follow the new footer when the old one ended it.
            if (this.subjectItem.parent == null) {
                // When dateText was empty, subjectItem was the old subject line that the loop just
                // removed; the item before firstAnchor is then the new last footer item.
                this.subjectItem = this.firstAnchor.child;
            }
            currentForm.relayout();
        }
    }

    /**
     * Lays out the given addresses as linked items after the anchor,
     * showing the display name where one is known.
     */
    private static FormItem joinAddresses(
                                          FormItem anchor,
                                          Vector carriers,
                                          Vector samples,
                                          ItemScreen display,
                                          FormItem separator,
                                          int prefixWidth) {
        // Rows wrap at the usable screen width less 7.
        int availableWidth = DisplayManager.getInstance().getUsableSize().width - 7;
        FormItem item = null;

        // Only pairs present in both lists are shown; buildHeader pads the names beforehand, so
        // the lists match.
        int cutoff = Math.min(carriers.size(), samples.size());

        Vector temp = new Vector();
        int next = 1;
        // The separator is put first so addTextItems continues after it; next indexes the first
        // item not yet given a link.
        temp.addElement(separator);

        for (int index = 0; index < cutoff; index++) {
            String string = (String) samples.elementAt(index);
            String carrier = (String) carriers.elementAt(index);

            // The display name is shown when present, otherwise the address.
            String carrierString = !StringUtils.isNotEmpty(string) ? carrier : string;

            FormItem2.addTextItems(display, temp, ItemScreen.plainFont,
                    carrierString.toString(), true, 2105504,
                    index == cutoff - 1, false, true, false, prefixWidth, false,
                    availableWidth, '\ue001', index == 0, true, true);

            // One address can wrap into several items; each one gets the address as link, the name
            // (possibly empty) as user data and type 12, so any of its rows offers the address
            // commands.
            for (; next < temp.size(); next++) {
                ((TextItem) (item = (FormItem) temp.elementAt(next))).setSelected(false);
                item.setLink(carrier);
                item.setUserData(string);
                item.setType((short) 12);
            }

            // Addresses are separated by a ";" item; the last item of the final address becomes a
            // focus stop.
            if (index != cutoff - 1) {
                FormItem2.addTextContinued(display, temp, ItemScreen.plainFont,
                        String.valueOf(';'), false, 0, false, false, false,
                        prefixWidth, true, availableWidth, '\0', true, true);
            } else {
                item.rememberFocusable(true);
            }
        }

        // The seed separator is dropped, so only new items are inserted.
        temp.removeElementAt(0);

        FormItem[] items = new FormItem[temp.size()];
        temp.copyInto(items);

        // Focus stops at each ";" and at the last item, so moving down skips between addresses
        // rather than between wrapped rows.
        for (int it = 0; it < items.length; it++) {
            if (it == items.length - 1 || ((TextItem) items[it]).getText().equals(";")) {
                items[it].rememberFocusable(true);
            }
        }

        // Items are inserted only when prefixWidth is above 0; each non-";" item gets a spacer of
        // that width before it. With 0 nothing is inserted and the anchor comes back unchanged.
        if (prefixWidth > 0) {
            for (int it = 0; it < items.length; it++) {
                if (((TextItem) items[it]).getText().equals(";")) {
                    display.insertAfter(anchor, items[it], false);
                } else {
                    FormItem2 lead = FormItem2.createWidthSpacer(display, prefixWidth, true);
                    display.insertAfter(anchor, lead, false);
                    display.insertAfter(lead, items[it], false);
                }

                anchor = items[it];
                ((TextItem) items[it]).setSelected(false);
            }
        }

        // Emptied so the items are held only by the form.
        temp.removeAllElements();

        return anchor;
    }

    /**
     * fetch is true only from initView, where dialogs wait for item event 256; reload is true from
     * loadPrevCommand and sets viewState 5 instead of 4.
     */
    private final void startBody(boolean fetch, boolean reload) {
        ProfileData data = (ProfileData) params;

        PagedBody bodyInfo;
        if ((bodyInfo = (PagedBody) store.getSyncState().fetchItem((short) 0, 0,
                data.messageId, data.folderId)) != null) {
            int pageCount;

            // No page stored yet: page 0 is requested, and showAlertOnDone is set only when
            // fetchPart returned a request.
            if ((pageCount = bodyInfo.getPageCount()) == 0) {
                pendingData = fetchPart(0);
                if (pendingData == null) {
                    return;
                }
                showAlertOnDone = fetch;
            } else {
                // The wanted page is already stored or a request is pending. For example, with 3
                // pages and pageIndex 1 nothing is fetched over the network; the
                // SettingsSyncThread is started now, or deferred through retryOnFail when fetch is
                // true.
                if (bodyInfo == null || pageIndex < pageCount || this.cache.containsKey(keyThree)) {
                    retryOnFail = fetch;
                    if (!fetch) {
                        if (reload) {
                            this.viewState = 5;
                        } else {
                            if (cancelCommand == null) {
                                cancelCommand = new Command(LocalizedStrings.getString((short) 728), 1, 1);
                            }
                            this.viewState = 4;
                        }

                        updateCommands(false);
                        SettingsSyncThread syncThread = new SettingsSyncThread(this);
                        syncThread.start();
                    }
                    return;
                }

                // Offline: the loaders go back to mode 1 and an alert is shown; pageIndex stays
                // where the caller moved it.
                if (CommunicationManager.isOffline()) {
                    restoreLoaders();
                    showAlert(1123648, LocalizedStrings.getString((short) 318),
                            LocalizedStrings.getString((short) 778), null, -1);
                } else {
                    if (cancelCommand == null) {
                        cancelCommand = new Command(LocalizedStrings.getString((short) 728), 1, 1);
                    }
                    // State 4 reduces the commands to cancel while page pageIndex is requested.
                    this.viewState = 4;
                    updateCommands(false);
                    pendingData = fetchPart(pageIndex);
                }
            }
            return;
        }
        // Reached only when the sync state has no body entry for this message.
        throw new IllegalStateException(
                "EmailViewerScreenUI::prepareBody(): bodyInfo is null, this should never occurs!");
    }

    /**
     * With no recorded sections, lays out the body from page 0. Otherwise adds page pageIndex
     * after the current content and drops the oldest section once two are shown. Then places the
     * loaders and sets the focus.
     */
    private final void renderPages() {
        ProfileData data = (ProfileData) params;
        PagedBody bodyInfo;
        int pageCount = (bodyInfo = (PagedBody) store.getSyncState().fetchItem((short) 0, 0,
                data.messageId, data.folderId)).getPageCount();
        FormItem first = null;
        boolean modified = false;

        // First render: pages are scanned from 0, empty ones skipped; after the second non-empty
        // page the loop stops at the next non-empty one, leaving pageIndex on the last page added.
        if (pageSections.size() == 0) {
            for (int index = 0; index < pageCount; index++) {
                StringBuffer buffer = new StringBuffer();

                BodyPage page = bodyInfo.getPage(data.accountId, index);

                // A page that is still loading stops rendering; the next body event calls this
                // method again, which shows the pages from the start, so those shown are removed.
                if (bodyInfo.loading) {
                    currentForm.removeItemsAfter(tailItem);
                    pageSections.removeAllElements();
                    return;
                }

                // The page's title and items become one text, with links built in.
                buffer.append((Object) AppUtils.buildLinkedText(page.title, page.items));

                if (StringUtils.isNotEmpty(buffer.toString())) {
                    /* At most two pages are shown at once */
                    if (pageSections.size() >= 2) {
                        break;
                    }

                    StringBuffer fill = new StringBuffer();
                    StringUtils.appendFill(fill, '\ue003', (short) 0);
                    fill.append((Object) buffer);

                    FormItem[] items = AppUtils.buildItems(currentForm,
                            fill.toString().toCharArray(), false, false, ItemScreen.plainFont);
                    // Bounds are recorded before the items are added, so the section covers
                    // exactly this page's items.
                    addSection(items[0], items[items.length - 1]);
                    currentForm.addItems(items, false);

                    pageIndex = index;
                }
            }
        } else {
            // Incremental render: only page pageIndex is added.
            StringBuffer buffer = new StringBuffer();

            BodyPage page = bodyInfo.getPage(data.accountId, pageIndex);

            if (bodyInfo.loading) {
                return;
            }

            buffer.append((Object) AppUtils.buildLinkedText(page.title, page.items));

            // The item just before bottomLoader is the last body item; it may be merged with the
            // new page's start.
            if (bottomLoader != null) {
                first = bottomLoader.child;
            } else {
                first = currentForm.getFocusItem();
            }

            if (StringUtils.isNotEmpty(buffer.toString())) {
                StringBuffer fill = new StringBuffer();
                StringUtils.appendFill(fill, '\ue003', (short) 0);

                // When the previous page is not complete, its section is removed and rebuilt from
                // the stored page with its last item in bold, and the merge below is skipped by
                // setting first to null.
                if (pageSections.size() >= 1 && pageIndex >= 1) {
                    BodyPage previousPage = bodyInfo.getPage(data.accountId, pageIndex - 1);

                    if (bodyInfo.loading) {
                        return;
                    }

                    /* A continued previous page is rebuilt as a whole */
                    if (!previousPage.complete) {
                        Object last = pageSections.elementAt(pageSections.size() - 1);
                        pageSections.removeElementAt(pageSections.size() - 1);
                        if (last != null) {
                            FormItem sectionStart = (FormItem) ((Object[]) last)[0];
                            FormItem sectionEnd = (FormItem) ((Object[]) last)[1];
                            currentForm.removeItemsAfter(sectionStart.child, sectionEnd.parent);
                        }

                        StringBuffer lastBuffer = new StringBuffer();
                        lastBuffer.append((Object) AppUtils.buildLinkedText(previousPage.title, previousPage.items));
                        StringBuffer lastFill = new StringBuffer();
                        StringUtils.appendFill(lastFill, '\ue003', (short) 0);
                        lastFill.append((Object) lastBuffer);

                        FormItem[] items = AppUtils.buildItems(currentForm,
                                lastFill.toString().toCharArray(), false, false,
                                ItemScreen.plainFont);
                        ((TextItem) items[items.length - 1]).setBold(true);
                        addSection(items[0], items[items.length - 1]);
                        currentForm.addItems(items, false);
                        first = null;
                    }
                }

                // The last rendered text item is removed and its text put in front of the new
                // page, so a line split across two pages is laid out as one; the section's end
                // moves back by one link to the item before it.
                if (first instanceof TextItem) {
                    fill.append(((TextItem) first).getText());
                    if (pageSections.size() > 0) {
                        Object[] section = (Object[]) pageSections.elementAt(pageSections.size() - 1);
                        section[1] = ((FormItem) section[1]).child;
                    }

                    currentForm.removeItem(first, false);
                    first = null;
                }

                fill.append((Object) buffer);

                FormItem[] items = AppUtils.buildItems(currentForm,
                        fill.toString().toCharArray(), false, false, ItemScreen.plainFont);

                // Two sections already shown: the oldest is removed before the new one is added,
                // which keeps two on screen and makes topLoader appear.
                if (pageSections.size() >= 2) {
                    Object section = null;
                    if (pageSections.size() > 0) {
                        section = pageSections.elementAt(0);
                        pageSections.removeElementAt(0);
                    }

                    if (section != null) {
                        FormItem sectionStart = (FormItem) ((Object[]) section)[0];
                        FormItem sectionEnd = (FormItem) ((Object[]) section)[1];
                        currentForm.removeItemsAfter(sectionStart.child, sectionEnd.parent);
                        modified = true;
                    }
                }

                // Focus goes to the first item of the new page unless the merge left a focus item.
                if (first == null) {
                    first = items[0];
                }
                addSection(items[0], items[items.length - 1]);
                currentForm.addItems(items, false);
            } else if (first == null) {
                first = currentForm.getLastItem();
            }
        }

        // topLoader exists only after an older page was dropped; a first render or a render that
        // drops nothing removes it.
        if (modified) {
            if (topLoader == null) {
                if (loadPrevCommand == null) {
                    loadPrevCommand = currentForm.createCommand(LocalizedStrings.getString((short) 883));
                }

                int accIndex = SyncManager.getInstance().getIndexStore()
                        .indexOfFolder((short) 0, data.folderId);

                topLoader = StatusItem.create(currentForm, (short) 2, accIndex);
                ((StatusItem) topLoader).setMode((short) 1);
                currentForm.insertAfter(tailItem, topLoader, false);
            }
        } else if (topLoader != null) {
            currentForm.removeItem(topLoader, false);
            topLoader = null;
        }

        // Complete body with the last page shown: bottomLoader is removed from the form, though
        // the field keeps the item.
        if (bodyInfo.isComplete() && pageIndex >= pageCount - 1) {
            if (bottomLoader != null) {
                currentForm.removeItem(bottomLoader, false);
            }
        } else {
            if (loadNextCommand == null) {
                loadNextCommand = currentForm.createCommand(LocalizedStrings.getString((short) 413));
            }
            if (bottomLoader == null) {
                int accIndex = SyncManager.getInstance().getIndexStore()
                        .indexOfFolder((short) 0, data.folderId);

                bottomLoader = StatusItem.create(currentForm, (short) 3, accIndex);
                ((StatusItem) bottomLoader).setMode((short) 1);
            } else {
                // Removed and added again at the end, so the loader always follows the newest
                // items.
                currentForm.removeItem(bottomLoader, false);
            }

            FormItem tail = currentForm.getLastItem();
            // The last body item becomes a focus stop just above the loader.
            tail.rememberFocusable(true);

            currentForm.addItem(bottomLoader, false);
        }

        currentForm.relayout();

        // After a cancelled fetch the focus goes back to the loader; otherwise to the new content,
        // or to bodyItem when there is none.
        if (!restoreFocus) {
            if (first != null) {
                currentForm.setFocus(currentForm.findSelectable(first));
                currentForm.scrollIntoView(first);
                DisplayManager.getInstance().repaint2(null, null);
            } else {
                currentForm.setFocus(bodyItem);
            }
        } else {
            currentForm.setFocus(bottomLoader);
        }

        restoreFocus = false;
        // First render after construction or reset: no focused item, with replyCommand selected.
        if (data.modified) {
            currentForm.setFocus((FormItem) null);
            currentForm.setCommand(replyCommand);
            data.modified = false;
        }
    }

    /**
     * Rebuilds the form's commands and key bindings for the current viewState, the read state and
     * the folder. modified makes new command objects; otherwise those from the first call are
     * reused.
     */
    public final void updateCommands(boolean modified) {
        ProfileData data = (ProfileData) params;

        currentForm.clearCommands();

        // While a page fetch runs, cancel is the only command; in reload state 5 there are none.
        if (this.viewState == 4) {
            currentForm.setLeftCommand(cancelCommand);
            return;
        }
        if (this.viewState == 5) {
            return;
        }

        currentForm.setLeftCommand(ItemScreen.cmdBack, false);

        if (modified || !commandsBuilt) {
            replyCommand = ItemScreen.createCommand(
                    LocalizedStrings.getString((short) 801),
                    LocalizedStrings.getString((short) 560), 2);
            editDraftCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 551), 3);
            replyAllCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 558), 4);
            saveAttachmentCommand = ItemScreen.createBackCommand(
                    LocalizedStrings.getCurrentString(LanguageStrings.SAVE_ATTACHMENT), 7);
            openAttachmentCommand = ItemScreen.createBackCommand(LocalizedStrings.getString((short) 802), 7);
            viewAttachmentCommand = currentForm.createBackCommand(
                    LocalizedStrings.getString((short) 755),
                    LocalizedStrings.getString((short) 520));
            addContactCommand = ItemScreen.createBackCommand(
                    LocalizedStrings.getString((short) 763),
                    LocalizedStrings.getString((short) 531), 27);
            moveCommand = ItemScreen.createCommand(LocalizedStrings.getCurrentString(LanguageStrings.DELETE), 9);
            forwardCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 526), 12);
            markCommand = ItemScreen.createCommand(LocalizedStrings.getCurrentString(LanguageStrings.MARK), 21);
            markNewCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 525), 23);
            markSeenCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 523), 24);
            markStarredCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 524), 25);
            prevMessageCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 552), 13);
            nextMessageCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 553), 14);
            addEmailContactCommand = ItemScreen.createBackCommand(
                    LocalizedStrings.getCurrentString(LanguageStrings.MARK_READ), 10);
            addPhoneContactCommand = ItemScreen.createBackCommand(
                    LocalizedStrings.getCurrentString(LanguageStrings.MARK_UNREAD), 11);
            moveToCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 542), 22);
            openFolderCommand = ItemScreen.createCommand(LocalizedStrings.getCurrentString(LanguageStrings.FOLDERS), 26);

            commandsBuilt = true;
        }

        Vector defaultCommand = new Vector();

        // A new command of type 8 heads the compose group on every call, followed by reply, edit
        // draft and reply all.
        defaultCommand.addElement(ItemScreen.createCommand(
                LocalizedStrings.getString((short) 801),
                LocalizedStrings.getString((short) 559), 8));
        defaultCommand.addElement(replyCommand);
        defaultCommand.addElement(editDraftCommand);
        defaultCommand.addElement(replyAllCommand);
        currentForm.addExtraObject(defaultCommand, false);

        currentForm.addExtraObject((Object) moveCommand, false);

        AccountInfo cfg = store.getStore().findAccountByName(store.getAccountName());
        AccountDescriptor controller;
        // Bit 4 of the account's colorIndex enables the read-state commands.
        if (((controller = (AccountDescriptor) session.findItemById(cfg.providerId)).colorIndex & 4) == 4) {
            HeaderInfo header = store.getIndexStore().findMessageIn((short) 0, data.folderId, data.messageId);

            // Toggle mode offers one command: MARK_READ when readState is 0, MARK_UNREAD
            // otherwise.
            if (controller.readToggleOnly) {
                currentForm.addExtraObject(header.readState == 0
                        ? (Object) addEmailContactCommand
                        : (Object) addPhoneContactCommand, false);
            } else {
                // The three mark commands are removed, then only those leading away from the
                // current state are added: 0 offers seen (and starred with allowFlag), 1 offers
                // new (and starred), 2 offers new and seen.
                currentForm.removeExtraObject(markSeenCommand, false);
                currentForm.removeExtraObject(markNewCommand, false);
                currentForm.removeExtraObject(markStarredCommand, false);

                switch (header.readState) {
                    case 0:
                        currentForm.addExtraObject((Object) markSeenCommand, false);
                        if (controller.allowFlag) {
                            currentForm.addExtraObject((Object) markStarredCommand, false);
                        }
                        break;
                    case 1:
                        currentForm.addExtraObject((Object) markNewCommand, false);
                        if (controller.allowFlag) {
                            currentForm.addExtraObject((Object) markStarredCommand, false);
                        }
                        break;
                    case 2:
                        currentForm.addExtraObject((Object) markNewCommand, false);
                        currentForm.addExtraObject((Object) markSeenCommand, false);
                        break;
                    default:
                        break;
                }
            }
        }
        currentForm.addExtraObject((Object) forwardCommand, false);

        FolderManager index = store.getIndexStore();

        int accountIndex = index.indexOfFolder((short) 0, data.folderId);

        CacheCursor cursor;
        HeaderInfo header;
        // One cursor serves both checks: the previous message is offered unless the open one is
        // the first, the next unless it is the last.
        if ((cursor = index.getMessageCursor((short) 0, accountIndex, true)) != null && cursor.hasNext()
                && (header = (HeaderInfo) cursor.current()) != null
                && !header.id.equals(data.messageId)) {
            currentForm.addExtraObject((Object) prevMessageCommand, false);
            // Bound to key 6; the next command is bound to key 4.
            currentForm.bindKey(prevMessageCommand, '6', 1121733);
        }

        HeaderInfo nextHeader;
        if (cursor != null && cursor.hasPrevious()
                && (nextHeader = (HeaderInfo) cursor.current()) != null
                && !nextHeader.id.equals(data.messageId)) {
            currentForm.addExtraObject((Object) nextMessageCommand, false);
            currentForm.bindKey(nextMessageCommand, '4', 1121731);
        }

        // Second group: a new command of type 30, then mark and move-to while the folder is
        // visible, with move-to only when there are more than SYSTEM_COUNT folders, then open
        // folder and add contact.
        Vector moveTargets = new Vector();
        moveTargets.addElement(ItemScreen.createCommand(LocalizedStrings.getString((short) 540), 30));

        FolderInfo mailbox;
        if ((mailbox = index.findFolderByName((short) 0, data.folderId)) != null && mailbox.visible) {
            moveTargets.addElement(markCommand);
            if (index.countFolders((short) 0) > FolderInfo.SYSTEM_COUNT) {
                moveTargets.addElement(moveToCommand);
            }
        }
        moveTargets.addElement(openFolderCommand);
        moveTargets.addElement(addContactCommand);

        // The focus asked for by the constructor or a toggle is applied once and then cleared.
        if (focusTarget == 2) {
            currentForm.setFocus(multipleToggleBottom);
        } else if (focusTarget == 1) {
            currentForm.setFocus(multipleToggle);
        }
        focusTarget = 0;
        // Keys: 0 reply, * edit draft, # forward, 9 the DELETE-labelled command, 7 reply all, and
        // 5 mark when the folder is visible.
        currentForm.bindKey(replyCommand, '0', 1121737);
        currentForm.bindKey(editDraftCommand, '*', 1121738);
        currentForm.bindKey(forwardCommand, '#', 1121739);
        currentForm.bindKey(moveCommand, '9', 1121736);
        currentForm.bindKey(replyAllCommand, '7', 1121734);
        if (mailbox != null && mailbox.visible) {
            currentForm.bindKey(markCommand, '5', 1121732);
        }

        currentForm.bindKey((Command) null, '|');
        currentForm.addExtraObject(moveTargets);
    }

    public final void onStart(IntMap state) {
    }

    private void onClose() {
        // Deactivates the base screen's popup and then disposes every dialog this screen built.
        super.setActive(1, false);

        disposeDialogs();
    }

    /**
     * Returns true only for event types 200, 201, 104 and 106; alerts for the other types are
     * still shown, but the event is reported as not matched.
     */
    public final boolean handleEvent(Envelope event) {
        boolean filterMatched = false;
        ClientRequest body = null;
        EmailClientRequest bodyPartsInfo = null;

        if (event.payload != null && event.payload instanceof ClientRequest) {
            body = (ClientRequest) event.payload;
        }

        if (event.payload != null && event.payload instanceof EmailClientRequest) {
            bodyPartsInfo = (EmailClientRequest) event.payload;
        }

        /* Ignore updates for other messages */
        if (bodyPartsInfo != null) {
            ProfileData data = (ProfileData) params;
            boolean sameContent = false;
            boolean found = false;

            // sameContent is set only when the request lists message ids and a message is open;
            // found records whether the open message is among them.
            if (data != null && bodyPartsInfo.messageIds != null
                    && bodyPartsInfo.messageIds.size() > 0 && data.messageId != null) {
                sameContent = true;
                Vector c = bodyPartsInfo.messageIds;
                for (int i = 0; i < c.size(); i++) {
                    Object key;
                    if ((key = c.elementAt(i)) != null && key instanceof String
                            && key.equals(data.messageId)) {
                        found = true;
                        break;
                    }
                }
            }

            boolean sameAccount = false;
            // Trace: ids ["a","b"] with messageId "c" in the same folder returns false; the same
            // ids with a different folderId clear sameContent and the event is processed; a null
            // folderId with ids listed returns false.
            if (sameContent && data != null && data.folderId != null
                    && !(sameAccount = data.folderId.equals(bodyPartsInfo.folderId))) {
                sameContent = false;
            }
            if (sameContent && (!found || !sameAccount)) {
                return false;
            }
        }

        if (event.payload != null) {
            ProfileData data = (ProfileData) params;
            switch (event.type) {
                case 469:
                    showMessageById(50038);
                    break;
                case 470:
                    showMessageById(50039);
                    break;
                case 471:
                    if (event.payload instanceof String) {
                        showAlert(1123648,
                                LocalizedStrings.getStringWithArgs((short) 342, new String[]{String.valueOf(5)}),
                                LocalizedStrings.getString((short) 778), null, -1);
                    }
                    break;
                case 472:
                    if (event.payload instanceof String) {
                        // The payload serves as the message id for the body lookup in the current
                        // folder.
                        String path = (String) event.payload;
                        FolderManager index = store.getIndexStore();
                        int accountIndex = index.indexOfFolder((short) 0, data.folderId);
                        FolderInfo mailbox = index.getFolderAt((short) 0, accountIndex);

                        // Size in KB by integer division: 5120 bytes give 5.
                        long size = ((PagedBody) SyncManager.getInstance().getSyncState()
                                .fetchItem((short) 0, 0, path, mailbox.name)).getTotalLength() / 1024L;

                        String clippedMessage = LocalizedStrings.getStringWithArgs((short) 262,
                                new String[]{String.valueOf(size)});
                        String sizeText = String.valueOf(size);
                        // The replace removes the space after the number, so "5 " in the text
                        // becomes "5".
                        showAlert(1123648,
                                StringUtils.replaceAll(clippedMessage,
                                        new StringBuffer().append(sizeText).append(" ").toString(), sizeText),
                                LocalizedStrings.getString((short) 827),
                                LocalizedStrings.getString((short) 777), VSTATE_RETRY);
                    }
                    break;
                default:
                    break;
            }
        }

        if (event.type == 427) {
            // getDefaultCommand runs before the alert is shown.
            getDefaultCommand();
            showTimedAlert(1114672, (String) event.payload, 2, VSTATE_ERROR);
        } else if (event.type == 428) {
            getDefaultCommand();
            showTimedAlert(1114672, LocalizedStrings.getString((short) 349), 2, VSTATE_ERROR);
        } else if (event.type == 200) {
            filterMatched = true;

            // Count 3 is the body update. Attachment rows are rebuilt unless a page fetch is
            // running, pages are rendered, and once the body is not loading the state goes idle,
            // the pending key is dropped, the loaders are reset and the dialog is cleared.
            if (event.count == 3) {
                if (body != null && body.status != 15) {
                    if (this.viewState != 4) {
                        currentForm.removeItemsAfter(this.subjectItem, this.tailItem);
                        buildAttachments();
                    }
                    ProfileData data = (ProfileData) params;
                    PagedBody bodyInfo = (PagedBody) store.getSyncState()
                            .fetchItem((short) 0, 0, data.messageId, data.folderId);
                    renderPages();
                    if (!bodyInfo.loading) {
                        this.viewState = 0;
                        this.cache.remove(keyThree);
                    }
                    updateCommands(false);
                    if (!bodyInfo.loading) {
                        restoreLoaders();
                        clearForm(true);
                        // A body that arrives before the form is first shown needs no notice.
                        showAlertOnDone = false;
                    }
                }
            } else if (event.count == 15) {
                // Count 15 ends an attachment download: an image is scaled without a progress
                // dialog, any other file goes to the save dialog.
                this.viewState = 0;

                FileInfo fileInfo;
                if (body != null && (fileInfo = (FileInfo) body.attributes.get("5")) != null) {
                    lastPath = fileInfo.title;
                    if (fileInfo.isImage()) {
                        startFetch(fileInfo, false);
                    } else if (StringUtils.isNotEmpty(lastPath)) {
                        openSaveDialog(lastPath, this.currentForm);
                    }
                }
            } else if (event.count == 29) {
                // Count 29 rebuilds the whole view.
                reset();
            }
        } else if (event.type == 201) {
            filterMatched = true;

            if (event.count == 3) {
                // Dropping the pending key lets the next fetchPart send a new request.
                this.cache.remove(keyThree);
                restoreLoaders();
            } else if (event.count == 15) {
                this.viewState = 0;
            }

            // Except for password errors, the dialog is cleared; a running page fetch steps
            // pageIndex back, not below 0, and the state goes idle before the error is shown.
            if (!BaseScreen.isPasswordError(event)) {
                clearForm(true);

                if (this.viewState == 4) {
                    if (pageIndex > 0) {
                        pageIndex--;
                    }
                    this.viewState = 0;
                    updateCommands(false);
                }

                showErrorFor(event);
            }
        } else if (event.type == 104) {
            filterMatched = true;

            if (body != null && isCacheable()) {
                // The progress bar uses progressLabel as set by showPendingDownload.
                updateProgress("PBAR", body.timestamps, progressLabel, true);
            }
        } else if (event.type == 106) {
            filterMatched = true;
        }
        return filterMatched;
    }

    /**
     * Starts downloading the attachment titled progressKey after checking cache space, and shows a
     * progress dialog. incomplete skips reactivating the main form and its 300 ms pause; pendingId
     * is cleared at the end in every case.
     */
    private void showPendingDownload(String progressKey, boolean incomplete) {
        ProfileData data = (ProfileData) params;

        AttachmentCache cache = store.getSyncState();

        // Set so that cancelling the download dialog later does not leave the screen.
        closedByUser = true;

        boolean matchesPending = false;
        if (pendingId == VSTATE_EDIT && listScreen.getFocusItem() != null
                && listScreen.getFocusItem().getLink() != null) {
            matchesPending = listScreen.getFocusItem().getLink().equals(activeIdValue);
        }

        if (!incomplete) {
            // The main form is made active first, and the pause gives the display time to switch
            // before the dialog opens.
            BaseController.activeController.setData(currentForm);

            try {
                Thread.sleep(300L);
            } catch (Exception ex) {
            }
        }

        if (progressKey != null && data != null) {
            AccountInfo cfg = store.getStore().findAccountByName(data.accountId);

            this.lastPath = progressKey;
            FileInfo fileInfo;

            if ((fileInfo = cache.getItem((short) 0,
                    cache.indexOfItem((short) 0, this.lastPath))) != null && cfg != null) {
                this.showSize = fileInfo.isImage();

                boolean canFetch = true;

                if (pendingId == VSTATE_EDIT) {
                    this.showSize = !matchesPending;
                }

                if (incomplete) {
                    this.showSize = false;
                }
                this.showSize = false;

                long expectedSize;

                // Images with neither the locked nor the hidden flag count with partialSize;
                // everything else counts with size.
                if (fileInfo.isImage() && (fileInfo.locked || fileInfo.hidden)) {
                    expectedSize = fileInfo.size;
                } else if (fileInfo.isImage() && !fileInfo.locked && !fileInfo.hidden) {
                    expectedSize = fileInfo.estimatedSize;
                } else {
                    expectedSize = fileInfo.size;
                }

                // Example: currentMax 5,000,000 gives a threshold of 3,976,000; used 3,500,000
                // plus 600,000 fits the maximum but passes the threshold, so the cache is flushed,
                // then MailStore is reset, and message 50025 is shown if it still does not fit.
                // Over the maximum, message 50026 is shown at once; -1 skips the checks.
                if (expectedSize > -1L) {
                    long usedSpace = cache.totalSize((short) 0);

                    long currentMax;
                    long threshold = (currentMax = AttachmentCache.currentSize()) - 1024000L;
                    boolean triggerRequireSpaceError = true;

                    if (currentMax > -1L && usedSpace + expectedSize > currentMax) {
                        showMessageById(50026);
                        canFetch = false;
                        triggerRequireSpaceError = false;
                    }

                    if (triggerRequireSpaceError && currentMax > -1L && usedSpace + expectedSize > threshold) {
                        cache.flushItems((short) 0);
                        if (cache.totalSize((short) 0) + expectedSize > threshold) {
                            MailStore.getInstance().reset();

                            if (cache.totalSize((short) 0) + expectedSize > threshold) {
                                showMessageById(50025);
                                canFetch = false;
                            }
                        }
                    }
                }

                if (canFetch) {
                    // The name is fitted to 70% of the usable width.
                    String clippedMessageText = ItemScreen.fitText(ItemScreen.plainFont,
                            fileInfo.getDisplayName(),
                            DisplayManager.getInstance().getUsableSize().width * 7 / 10);

                    String messageText;

                    if (this.showSize) {
                        messageText = LocalizedStrings.getStringWithArgs((short) 428,
                                new String[]{"\n " + clippedMessageText});
                    } else {
                        messageText = LocalizedStrings.getStringWithArgs((short) 399,
                                new String[]{"\n " + clippedMessageText});
                    }

                    // Kept in a field because event 104 reuses it to update the progress bar.
                    progressLabel = messageText + "\n ";
                    ItemScreen disposable = DialogFactory.createSimpleProgressDialog("PBAR", progressLabel, this);

                    if (this.showSize) {
                        disposable.addItem(FormItem2.newTextItemColored(disposable,
                                LocalizedStrings.getStringWithArgs((short) 432,
                                        new String[]{AppUtils.formatFileSize((long) fileInfo.estimatedSize)}),
                                false, false, ItemScreen.detailColor, false, false));
                    }

                    if (cancelCommand == null) {
                        cancelCommand = new Command(LocalizedStrings.getString((short) 728), 1, 1);
                    }

                    disposable.setLeftCommand(cancelCommand);
                    // The dialog is shown and state 6 set only when createEntry returned a
                    // request.
                    pendingData = EmailLogic.getInstance().createEntry(cfg.sessionId, (short) 0,
                            data.folderId, data.messageId, fileInfo.title, null, true, true);

                    if (pendingData != null) {
                        showForm(disposable);
                        this.viewState = 6;
                    }
                }
            }
        }
        pendingId = 0;
    }

    /**
     * Handles commands of the main form and of every dialog. Base-class alert answers come first,
     * then pendingId and viewState dialogs, then back, cancel and dialog commands, then the menu
     * commands, and last the two toggles. Every branch that acts returns.
     */
    public final void onCommand(Command command, FormItem item, ItemScreen sender) {
        ProfileData parameters = (ProfileData) this.params;
        FolderManager index = store.getIndexStore();
        AttachmentCache cache = store.getSyncState();
        AccountInfo cfg = store.getStore().findAccountByName(parameters.accountId);
        AccountDescriptor ctrl = (AccountDescriptor) session.findItemById(cfg.providerId);
        HeaderInfo message = index.findMessageIn((short) 0, parameters.folderId, parameters.messageId);
        FolderInfo mailbox = index.findFolderByName((short) 0, parameters.folderId);
        int accountIndex = index.indexOfFolder((short) 0, parameters.folderId);

        /* Composing commands need the capability */
        if (command != editDraftCommand && command != replyCommand && command != replyAllCommand
                && command != forwardCommand && command != ItemScreen.cmdTertiary
                || ctrl == null || ctrl.composeEnabled) {
            boolean[] result;

            // When result[0] is set, alertId decides what follows: 3 reopens the save dialog,
            // VSTATE_RETRY retries the body, VSTATE_ERROR rebuilds the view.
            if ((result = super.handleCommand(command))[0]) {
                if (command == null) {
                    this.nameField.setScreen((ItemScreen) null);
                    DisplayManager.getInstance().remove(editScreen);
                    editScreen.clearItems();
                    editScreen.clearCommands();
                    this.nameField.setScreen((ItemScreen) null);
                    editScreen = null;
                    onClose();
                    return;
                }

                String contentValue = null;
                boolean reopenSaveDialog = false;
                // Alert 3 comes from renameAttachment's invalid name; its user data is the
                // attachment title, so the save dialog opens again for it.
                if (alertId == 3) {
                    reopenSaveDialog = true;
                    contentValue = (String) alertForm.getUserData();
                }
                if (reopenSaveDialog) {
                    if (StringUtils.isNotEmpty(contentValue)) {
                        getDefaultCommand();
                        openSaveDialog(contentValue, this.currentForm);
                    }
                    return;
                }

                /* Retry loading the body */
                if (alertId == VSTATE_RETRY && result[1]) {
                    // stale is set on the body entry and any pending request is dropped, so
                    // fetchPart sends a new request for page 0.
                    HeaderInfo selected = index.findMessage((short) 0, accountIndex, parameters.messageId);
                    ((PagedBody) store.getSyncState().fetchItem((short) 0, 0,
                            selected.id, mailbox.name)).stale = true;

                    if (this.cache.containsKey(keyThree)) {
                        this.cache.remove(keyThree);
                    }

                    pendingData = fetchPart(0);

                    if (pendingData != null) {
                        showAlertOnDone = true;
                    }

                    // The progress dialog is shown even when fetchPart returned nothing.
                    showForm(DialogFactory.createProgressDialog((short) 2, null, this, true,
                            new String[]{LocalizedStrings.getString((short) 910)}));
                }

                if (alertId == VSTATE_ERROR) {
                    // modified makes the rebuilt view's first render select replyCommand.
                    parameters.modified = true;
                    getDefaultCommand();
                    reset();
                } else {
                    getDefaultCommand();
                }
            }

            if (pendingId == VSTATE_EDIT) {
                // OK downloads the attachment whose link is on the focused list item.
                if (command == okCommand) {
                    showPendingDownload(listScreen.getFocusItem().getLink(), false);
                } else if (command == cancelCommand) {
                    getSecondaryCommand();
                }
            }

            // State 1 is the delete confirmation: when result[1] is set the message is deleted and
            // the screen goes back; either way the state is reset.
            if (this.viewState == 1) {
                if (result[1]) {
                    navigateAfterRequest();
                }
                resetState();
                return;
            }

            // State 2 is the folder list: anything but OK closes it; OK moves the message to the
            // folder whose name is the focused item's link, then goes back.
            if (this.viewState == 2) {
                if (command != okCommand) {
                    resetState();
                    return;
                }

                FolderInfo targetFolder;
                if ((targetFolder = index.findFolderByName((short) 0, sender.getFocusItem().getLink())) != null) {
                    moveToFolder(targetFolder);
                    navigator.goBack();
                    return;
                }
            } else if (command == ItemScreen.cmdBack) {
                if (sender == currentForm) {
                    navigator.goBack();
                    return;
                }
                // Leaving the image viewer rebuilds the whole view, so attachment icons show the
                // new download state.
                if (sender == imageViewer) {
                    parameters.modified = true;
                    reset();
                    ItemScreen.setTitleText(selectedPath);
                    return;
                }
                if (sender == detailsViewer) {
                    if (detailsAnchor == currentForm) {
                        parameters.modified = true;
                        reset();
                        ItemScreen.setTitleText(selectedPath);
                        return;
                    }
                    BaseController.activeController.setData(detailsAnchor);
                    return;
                }
                if (sender == editScreen) {
                    if (saveAnchor == currentForm) {
                        reset();
                        return;
                    }
                    BaseController.activeController.setData(saveAnchor);
                    return;
                }
                // Back from the overwrite dialog returns to the save dialog and marks its text
                // field for layout again.
                if (sender == renameScreen) {
                    BaseController.activeController.setData(editScreen);
                    if (editScreen.getFocusItem() instanceof TextInputItem) {
                        ((TextInputItem) editScreen.getFocusItem()).markLayoutDirty(true);
                        return;
                    }
                }
            } else {
                // Cancel during a page fetch moves pageIndex back and focuses the loader. During a
                // download (state 6) it only ends the state. Otherwise the dialog is cleared and
                // the screen is left unless closedByUser is set.
                if (command == cancelCommand) {
                    commitPending();
                    this.cache.remove(keyThree);
                    if (this.viewState == 4) {
                        restoreFocus = true;
                        pageIndex--;
                        restoreLoaders();
                    } else if (this.viewState != 6) {
                        restoreLoaders();
                        clearForm(true);
                        if (!this.closedByUser) {
                            navigator.goBack();
                            return;
                        }
                    }
                    this.viewState = 0;
                    updateCommands(false);
                    DisplayManager.getInstance().repaint2(null, null);
                    return;
                }

                if (command == closeCommand) {
                    onClose();
                    return;
                }

                if (command == imageSaveCommand && sender == this.imageViewer) {
                    String text;
                    if (StringUtils.isNotEmpty(text = (String) sender.getUserData())) {
                        openSaveDialog(text, this.imageViewer);
                    }
                    return;
                }

                if (command == saveNameCommand && sender == editScreen) {
                    String text;
                    if (StringUtils.isNotEmpty(text = (String) sender.getUserData())) {
                        renameAttachment(text, false);
                    }
                    return;
                }

                // The save dialog is shown again and, after a 300 ms pause, the copy runs with
                // force set.
                if (command == renameCommand && sender == renameScreen) {
                    BaseController.activeController.setData(editScreen);

                    try {
                        Thread.sleep(300L);
                    } catch (Exception ex) {
                    }

                    String text;
                    if (StringUtils.isNotEmpty(text = (String) sender.getUserData())) {
                        renameAttachment(text, true);
                    }
                    return;
                }

                if (command != expandCommand && command != collapseCommand) {
                    // cmdTertiary composes a message to the item's address (screen 7). bodyItem
                    // uses reply-to or the sender, or in a sent folder all recipients joined by
                    // ";"; itemText returns the item's link, so other address items use that link.
                    if (command == ItemScreen.cmdTertiary) {
                        ContactSaveRequest temp = new ContactSaveRequest();
                        temp.name = parameters.accountId;
                        temp.accountName = parameters.accountName;

                        if (item == bodyItem) {
                            if (mailbox.description.compareTo("sent") != 0) {
                                if (StringUtils.isNotEmpty(message.replyTo)) {
                                    temp.recipient = message.replyTo;
                                } else {
                                    temp.recipient = message.fromAddress;
                                }
                            } else {
                                String toAddresses = StringUtils.replaceAll(message.toAddresses, "<|", "");
                                temp.recipient = AppUtil.joinNames(null,
                                        MailUtil.splitByString(toAddresses, "|>", true, null, (short) 0), ';');
                            }
                        } else {
                            temp.recipient = itemText(item);
                            if (!EmailUtils.isValidAddress(temp.recipient)) {
                                temp.recipient = item.getLink();
                            }

                            if (item.getLink() != null && temp.recipient != null
                                    && item.getLink().length() > temp.recipient.length()) {
                                temp.recipient = item.getLink();
                            }
                        }
                        this.navigator.navigateWithParams(7, temp);
                        return;
                    }

                    // Opens screen 10 with two fixed strings as folder name and alias.
                    if (command == addContactCommand) {
                        ProfileData temp = new ProfileData();
                        temp.folderName = LocalizedStrings.getString((short) 382);
                        temp.alias = LocalizedStrings.getString((short) 375);
                        this.navigator.navigateWithParams(10, temp);
                        return;
                    }

                    // Opens screen 11 with a new contact filled from the focused item. An address
                    // item (type 12) adds its link to emails, and takes a display name from user
                    // data or text when the text has no "@"; any other item adds its trimmed link
                    // to phones.
                    if (command == ItemScreen.addEmailCommand || command == ItemScreen.addPhoneCommand) {
                        AccountStore.getInstance().openAccount(parameters.accountId);

                        ProfileData temp = new ProfileData();
                        temp.mode = 5;
                        temp.accountId = parameters.accountId;
                        temp.accountName = parameters.accountName;
                        // The address book finds the account by this name.
                        temp.name = parameters.accountId;
                        temp.allowEdit = false;

                        String typeList;
                        String carriers;

                        if (command == ItemScreen.addEmailCommand) {
                            temp.itemType = 4;
                            temp.emailField = true;
                            temp.caption = LocalizedStrings.getCurrentString(LanguageStrings.ADD_EMAIL_TITLE);
                            typeList = "home=5;work=5;personalmobile=5;workmobile=5;other=5;MAX=5";
                            carriers = ContactSyncWorker.capacityInfo;
                        } else {
                            temp.itemType = 8;
                            temp.phoneField = true;
                            String[] params = {LocalizedStrings.getCurrentString(LanguageStrings.SERVICE_NAME)};
                            temp.caption = LocalizedStrings.getStringWithArgs(LanguageStrings.ADD_PHONE_TITLE, params);
                            typeList = ctrl.phoneTypeList;
                            carriers = ctrl.emailTypeList;
                        }
                        // The address book takes the book, the target, the title and the screen to
                        // go back to under its own names: the phone book for an address, the
                        // online book for a number.
                        temp.authType = (short) temp.itemType;
                        temp.dirty = temp.emailField;
                        temp.requiresAuth = temp.phoneField;
                        temp.domain = temp.caption;
                        temp.returnScreen = temp.mode;

                        temp.contact = new Contact2(carriers, typeList);

                        QuotaTable list;
                        String alterType;
                        String value;

                        if (item.getType() == 12) {
                            list = temp.contact.emails;
                            alterType = Contact2.EMAIL_TYPES[2];
                            if (!EmailUtils.isValidAddress(value = itemText(item))) {
                                value = item.getLink();
                            }

                            if (((TextItem) item).getText().indexOf('@') < 0) {
                                String name;
                                if (item.getUserData() instanceof String) {
                                    name = (String) item.getUserData();
                                } else {
                                    name = ((TextItem) item).getText();
                                }
                                temp.contact.displayName = name;
                                temp.contact.parseName();
                            }
                        } else {
                            list = temp.contact.phones;
                            alterType = Contact2.PHONE_TYPES[2];
                            value = StringUtils.trim(itemTextAlt(item));
                        }

                        list.clear();
                        list.add(alterType, value);

                        this.navigator.navigateWithParams(11, temp);
                        return;
                    }

                    // The popup's user data is the attachment title; dialogs are closed before the
                    // download starts.
                    if (command == confirmCommand) {
                        cache.getItem((short) 0, cache.indexOfItem((short) 0, (String) sender.getUserData()));
                        onClose();
                        showPendingDownload((String) sender.getUserData(), false);
                        return;
                    }

                    // A null command with a sender starts the download in incomplete mode, without
                    // reactivating the main form.
                    if (command == null) {
                        showPendingDownload((String) sender.getUserData(), true);
                        return;
                    }

                    if (command != saveAttachmentCommand && command != openAttachmentCommand
                            && command != viewAttachmentCommand && command != imageLoadCommand) {
                        // When the loader's getIconAreaWidth() returns 1, the next page is
                        // requested; otherwise the fetch is treated as cancelled, pageIndex steps
                        // back and the pending key is dropped.
                        if (command == loadNextCommand) {
                            if (((StatusItem) this.bottomLoader).getIconAreaWidth() == 1) {
                                pageIndex++;
                                refreshLoaders(true);
                                startBody(false, false);
                                return;
                            }
                            this.viewState = 0;
                            pageIndex--;
                            this.cache.remove(keyThree);
                            restoreLoaders();
                            commitPending();
                            return;
                        }

                        // Reload from page 0: sections are forgotten and topLoader removed, and
                        // startBody runs in reload mode, which sets state 5.
                        if (command == loadPrevCommand) {
                            refreshLoaders(false);
                            pageIndex = 0;
                            pageSections.removeAllElements();
                            currentForm.removeItem(this.topLoader, true);
                            startBody(false, true);
                            return;
                        }

                        if (command == markSeenCommand || command == markNewCommand
                                || command == markStarredCommand || command == addEmailContactCommand
                                || command == addPhoneContactCommand) {
                            // seen and MARK_READ give 1, starred gives 2, new and MARK_UNREAD give
                            // 0.
                            int state = command != addEmailContactCommand && command != markSeenCommand
                                    ? command == markStarredCommand ? 2 : 0
                                    : 1;
                            if (message != null) {
                                // The server is told only while the folder is visible, but
                                // readState changes locally in every case, followed by the footer
                                // and the commands.
                                if (mailbox.visible) {
                                    EmailLogic.getInstance().sendWithCodes(parameters.accountId,
                                            parameters.folderId, message.id, (short) 0,
                                            (short) state, message.readState);
                                }
                                message.readState = (short) state;
                            }
                            updateFooter(true);
                            updateCommands(false);
                            return;
                        }

                        if (command == editDraftCommand) {
                            ContactSaveRequest temp = new ContactSaveRequest();
                            temp.editExisting = false;
                            temp.originalName = parameters.messageId;
                            temp.originalId = parameters.folderId;
                            temp.name = parameters.accountId;
                            temp.canReply = true;
                            temp.composeType = 2;
                            this.navigator.navigateWithParams(21, temp);
                            return;
                        }

                        // Compose types: 2 reply, 4 reply all, 3 forward; each opens screen 7 with
                        // the folder and message as source.
                        if (command == replyCommand || command == replyAllCommand || command == forwardCommand) {
                            ContactSaveRequest temp = new ContactSaveRequest();
                            temp.originalId = parameters.folderId;
                            temp.originalName = parameters.messageId;
                            temp.name = parameters.accountId;
                            temp.editExisting = false;
                            if (command == replyCommand) {
                                temp.composeType = 2;
                            } else if (command == replyAllCommand) {
                                temp.composeType = 4;
                            } else {
                                temp.composeType = 3;
                            }
                            this.navigator.navigateWithParams(7, temp);
                            return;
                        }

                        if (command == moveCommand) {
                            // Not offered for the "logs" and "outbox" folders; with confirmDelete
                            // the alert with id 1 opens and state 1 waits for the answer.
                            if (mailbox != null && !mailbox.description.equals("logs")
                                    && !mailbox.description.equals("outbox")) {
                                if (session.confirmDelete) {
                                    this.viewState = 1;
                                    showAlert(1123649, LocalizedStrings.getString((short) 258),
                                            LocalizedStrings.getString((short) 778),
                                            LocalizedStrings.getString((short) 728), 1);
                                    return;
                                }
                                navigateAfterRequest();
                                return;
                            }
                        } else {
                            if (command == moveToCommand) {
                                showMoveTargets(false);
                                return;
                            }

                            if (command == markCommand) {
                                // Sends a flag request only when readState is not 0.
                                if (message.readState != 0) {
                                    EmailLogic.getInstance().requestWithFlags(parameters.accountId,
                                            mailbox.name, message.id, (short) 0, false, true);
                                    return;
                                }
                            } else {
                                // Only while isCacheable() is false. The cursor is set on the open
                                // message and moved; the new id replaces messageId, page state
                                // resets, and reset rebuilds the view for it.
                                if (command == prevMessageCommand && !isCacheable()) {
                                    CacheCursor cursor;
                                    HeaderInfo messageHeader;
                                    if ((cursor = index.getMessageCursor((short) 0, accountIndex, true)) != null
                                            && cursor.trySet(parameters.messageId)
                                            && (messageHeader = (HeaderInfo) cursor.movePrevious()) != null) {
                                        this.pageIndex = 0;
                                        parameters.messageId = messageHeader.id;
                                        this.cache.remove(keyThree);
                                        this.closedByUser = true;
                                        parameters.modified = true;
                                        reset();
                                    }
                                    return;
                                }

                                if (command == nextMessageCommand && !isCacheable()) {
                                    CacheCursor cursor;
                                    HeaderInfo currentHeader;
                                    if ((cursor = index.getMessageCursor((short) 0, accountIndex, true)) != null
                                            && cursor.trySet(parameters.messageId)
                                            && (currentHeader = (HeaderInfo) cursor.moveNext()) != null) {
                                        this.pageIndex = 0;
                                        parameters.messageId = currentHeader.id;
                                        this.cache.remove(keyThree);
                                        this.closedByUser = true;
                                        parameters.modified = true;
                                        reset();
                                    }
                                    return;
                                }

                                if (command == openFolderCommand) {
                                    ProfileData temp = new ProfileData();
                                    temp.token = parameters.accountId;
                                    this.navigator.navigateWithParams(26, temp);
                                }
                            }
                        }
                    } else {
                        // Attachment rows have type 21 and carry the attachment title as link.
                        if (item != null && item.getType() == 21) {
                            FileInfo fileInfo = cache.getItem((short) 0,
                                    cache.indexOfItem((short) 0, item.getLink()));

                            // The local branch handles view, a missing FileInfo, or a file already
                            // downloaded that still validates; anything else takes the download
                            // branch.
                            if (command != saveAttachmentCommand && command != openAttachmentCommand
                                    || fileInfo == null || fileInfo.downloadSuccess && fileInfo.validate()) {
                                if (fileInfo != null) {
                                    if (command != saveAttachmentCommand && command != openAttachmentCommand) {
                                        if (command == viewAttachmentCommand) {
                                            showDetails(fileInfo.title, this.currentForm);
                                        }
                                    } else {
                                        selectedPath = item.getLink();
                                        // An attachment already held in memory opens at once.
                                        if (AttachmentCache.isCached(fileInfo.title)) {
                                            showImage(fileInfo.title, true);
                                            return;
                                        }

                                        if (fileInfo.isImage()) {
                                            if (!fileInfo.cached) {
                                                startFetch(fileInfo, true);
                                                return;
                                            }

                                            // An index of 0 or below, or a stored copy that fails
                                            // validate, sends the image back through the scaler.
                                            int sourceIndex = -1;
                                            try {
                                                sourceIndex = cache.indexOfItem((short) 0, fileInfo.title);
                                            } catch (Exception ex) {
                                                clearForm(true);
                                                showMessageById(50024);
                                            }

                                            FileInfo cachedFile = new FileInfo();
                                            cachedFile.location = fileInfo.storeFolder;
                                            cachedFile.fileName = fileInfo.storeName;

                                            if (!cachedFile.validate() || sourceIndex <= 0) {
                                                startFetch(fileInfo, false);
                                                return;
                                            }
                                            showImage(fileInfo.title, true);
                                        } else if (StringUtils.isNotEmpty(fileInfo.location)) {
                                            // A non-image stored outside the temp directory opens
                                            // details; one in the temp directory opens the save
                                            // dialog.
                                            String downloadDirectory = MailStore.getInstance().getTempDir();

                                            if (!fileInfo.location.equals(downloadDirectory)) {
                                                showDetails(fileInfo.title, this.currentForm);
                                                return;
                                            }
                                            openSaveDialog(fileInfo.title, this.currentForm);
                                        }
                                    }
                                }
                            } else {
                                selectedPath = item.getLink();
                                // Without confirmDownload the download starts at once with no
                                // popup.
                                if (!session.confirmDownload) {
                                    showPendingDownload(fileInfo.title, false);
                                    return;
                                }

                                closeCommand = new Command(LocalizedStrings.getString((short) 728), 1, 1);

                                // Non-images, and images that are neither locked nor hidden, get a
                                // popup with the size. For an image, estimated 30000 with size
                                // 80000 shows 30000, and size -1 with no smaller estimate shows
                                // 10240.
                                if (!fileInfo.isImage() || !fileInfo.locked && !fileInfo.hidden) {
                                    int size;
                                    if (fileInfo.isImage()) {
                                        if (fileInfo.estimatedSize > -1 && fileInfo.estimatedSize < fileInfo.size) {
                                            size = fileInfo.estimatedSize;
                                        } else if (fileInfo.size <= -1) {
                                            size = 10240;
                                        } else {
                                            size = fileInfo.size;
                                        }
                                    } else {
                                        size = fileInfo.size;
                                    }

                                    String name = ItemScreen.fitText(ItemScreen.plainFont,
                                            fileInfo.getDisplayName(),
                                            DisplayManager.getInstance().getUsableSize().width * 6 / 10);
                                    String sizeText = AppUtils.formatFileSize((long) size);
                                    // For right-to-left layouts the size is wrapped in Unicode LRE
                                    // and PDF marks, so its digits and unit keep left-to-right
                                    // order.
                                    if (!ItemScreen.isLtrLayout()) {
                                        sizeText = new StringBuffer().append("\u202a").append(sizeText)
                                                .append("\u202c").toString();
                                    }

                                    ItemScreen dialog = DialogFactory.createPopUp(1114673, "",
                                            LocalizedStrings.getStringWithArgs((short) 259, new String[]{name, sizeText}),
                                            this, false, false, false, true);
                                    confirmCommand = dialog.createCommand(LocalizedStrings.getString((short) 778));
                                    dialog.addExtraObject((Object) confirmCommand, false);
                                    dialog.setLeftCommand(closeCommand);
                                    dialog.setUserData((Object) fileInfo.title);
                                    BaseController.activeController.setData(dialog);
                                    return;
                                }

                                // A locked or hidden image not yet cached gets the same popup,
                                // kept in sizeDialog.
                                if (!fileInfo.cached) {
                                    String name = ItemScreen.fitText(ItemScreen.plainFont,
                                            fileInfo.getDisplayName(),
                                            DisplayManager.getInstance().getUsableSize().width * 6 / 10);
                                    String sizeText = AppUtils.formatFileSize((long) fileInfo.size);
                                    if (!ItemScreen.isLtrLayout()) {
                                        sizeText = new StringBuffer().append("\u202a").append(sizeText)
                                                .append("\u202c").toString();
                                    }

                                    sizeDialog = DialogFactory.createPopUp(1114673, "",
                                            LocalizedStrings.getStringWithArgs((short) 259, new String[]{name, sizeText}),
                                            this, false, false, false, true);
                                    confirmCommand = sizeDialog.createCommand(LocalizedStrings.getString((short) 778));
                                    sizeDialog.addExtraObject((Object) confirmCommand, false);
                                    sizeDialog.setLeftCommand(closeCommand);
                                    sizeDialog.setUserData((Object) fileInfo.title);
                                    BaseController.activeController.setData(sizeDialog);
                                    return;
                                }

                                // A cached locked or hidden image is loaded into memory if needed,
                                // then shown, or scaled again when its stored copy fails validate.
                                if (!AttachmentCache.isCached(fileInfo.title)) {
                                    try {
                                        SyncManager.getInstance().getSyncState().loadIntoMemory((short) 0, fileInfo.title);
                                    } catch (Exception ex) {
                                    }
                                }

                                FileInfo cachedFile = new FileInfo();
                                cachedFile.location = fileInfo.storeFolder;
                                cachedFile.fileName = fileInfo.storeName;
                                if (!cachedFile.validate()) {
                                    startFetch(fileInfo, false);
                                    return;
                                }
                                showImage(fileInfo.title, true);
                            }
                            return;
                        }

                        if (command == imageLoadCommand && sender == imageViewer) {
                            String text;
                            if (StringUtils.isNotEmpty(text = (String) imageViewer.getUserData())) {
                                showDetails(text, imageViewer);
                            }
                            return;
                        }
                    }
                } else {
                    // The header toggle flips showMultiple, removes everything from contentStart
                    // up to separatorItem, rebuilds the header and then the footer, and keeps the
                    // focus on the new toggle.
                    if (item == this.multipleToggle) {
                        this.showMultiple = !this.showMultiple;
                        focusTarget = 1;
                        this.currentForm.removeItemsAfter(this.contentStart, this.separatorItem);
                        buildHeader();
                        updateFooter(true);
                        this.currentForm.relayout();
                        this.currentForm.setFocus(this.multipleToggle);
                    }

                    // The attachment toggle flips multipleExpanded and rebuilds only the rows
                    // between subjectItem and tailItem.
                    if (item == this.multipleToggleBottom) {
                        multipleExpanded = !multipleExpanded;
                        focusTarget = 2;
                        this.currentForm.removeItemsAfter(this.subjectItem, this.tailItem);
                        buildAttachments();
                        this.currentForm.relayout();
                        this.currentForm.setFocus(this.multipleToggleBottom);
                        return;
                    }
                }
            }
            return;
        }

        showAlert(1123648, LocalizedStrings.getString((short) 354),
                LocalizedStrings.getString((short) 778), null, -1);
    }

    /**
     * Hands the attachment file to the image scaler; fetch adds a progress dialog first.
     */
    private void startFetch(FileInfo itemInfo, boolean fetch) {
        if (fetch) {
            showForm(DialogFactory.createProgressDialog((short) 2, null, this, false,
                    new String[]{LocalizedStrings.getString((short) 912)}));
        }

        if (downloadHandler == null) {
            downloadHandler = new ImageScaler();
        }

        Account ai = new Account();
        ai.incomingPort = 1;
        // Account is used as the request record: host is the source path, and authType and
        // serverType carry 95% of the screen width and 65% of its height; a 240 by 320 screen
        // gives 228 and 208.
        ai.host = new StringBuffer().append(itemInfo.location).append(itemInfo.fileName).toString();
        ai.timeout = 4;
        ai.authType = DisplayManager.getInstance().getScreenSize().width * 95 / 100;
        ai.serverType = DisplayManager.getInstance().getScreenSize().height * 65 / 100;

        downloadHandler.attachListener(this);

        // A failing addAccount is ignored, but pendingFile is still set.
        try {
            downloadHandler.addAccount(ai);
        } catch (Exception e) {
        }
        pendingFile = itemInfo;
    }

    /**
     * Status 1 means the scaled file exists: it becomes the stored copy, and its bytes are
     * loaded into memory for the viewer. Any status opens the viewer and clears pendingFile.
     */
    public final void onValueChanged(int status, Object value) {
        if (status == 1) {
            String resultPath = ((Account) value).username;

            Jsr75File file;
            String fsPath = (file = new Jsr75File(resultPath)).getPath();
            pendingFile.storeName = file.getParentPath();

            pendingFile.storeFolder = new StringBuffer().append("file://")
                    .append(fsPath.substring(0, fsPath.length() - pendingFile.storeName.length()))
                    .toString();
            pendingFile.cached = true;
            pendingFile.downloadSuccess = true;
            // The length of the scaled file replaces the estimate, cast to int.
            pendingFile.estimatedSize = (int) file.getLength();
            try {
                AttachmentCache cache = SyncManager.getInstance().getSyncState();
                cache.loadIntoMemory((short) 0, pendingFile.title);
            } catch (Exception ex) {
            }
        }

        if (isCacheable()) {
            clearForm(true);
        }

        // Status 1 shows the image; any other status opens the viewer with an error text instead.
        showImage(pendingFile.title, status == 1);
        pendingFile = null;
    }

    private static String itemText(FormItem item) {
        // Returns the item's link rather than its text; onCommand's checks rely on this.
        return ((TextItem) item).getLink();
    }

    private static String itemTextAlt(FormItem item) {
        // Returns the link as well; the phone branch trims it.
        return ((TextItem) item).getLink();
    }

    /**
     * Returns command lists for specified items.
     *
     * @param item the item
     * @param sender the invoking component
     * @return vector of commands
     */
    public final Vector getCommands(FormItem item, ItemScreen sender) {
        Vector result = new Vector();

        // A visible item clears the default command; an item out of view makes replyCommand the
        // default and gets no menu, except during a page fetch.
        if (sender.isItemVisible(item)) {
            sender.setCommand((Command) null);
        } else {
            if (this.viewState != 4) {
                sender.setCommand(replyCommand);
                return result;
            }
            sender.setCommand((Command) null);
        }

        // The folder list and a page fetch get empty menus.
        if (this.viewState == 2) {
            return result;
        }
        if (this.viewState == 4) {
            return result;
        }

        // The toggles offer collapse when their region is expanded and expand otherwise.
        if (item == this.multipleToggleBottom) {
            if (multipleExpanded) {
                result.addElement(this.collapseCommand);
            } else {
                result.addElement(this.expandCommand);
            }
        } else if (item == this.multipleToggle) {
            if (showMultiple) {
                result.addElement(this.collapseCommand);
            } else {
                result.addElement(this.expandCommand);
            }
        }

        if (item != null && item.getType() == 12 || item.getType() == 11) {
            if (canReply) {
                Vector vector = new Vector();
                vector.addElement(ItemScreen.createCommand(LocalizedStrings.getString((short) 562), 1));
                vector.addElement(ItemScreen.addEmailCommand);
                vector.addElement(ItemScreen.addPhoneCommand);
                result.addElement(vector);
            } else {
                result.addElement(ItemScreen.addEmailCommand);
            }
        }

        // During reload state 5 the top loader offers nothing.
        if (item == this.topLoader) {
            if (this.viewState != 5) {
                result.addElement(this.loadPrevCommand);
            }
        } else if (item == this.bottomLoader) {
            result.addElement(loadNextCommand);
        }

        // replyCommand is the fallback for items with no menu, but not for attachment rows, nor
        // while a list is pending or the save dialog exists.
        if (result.size() == 0 && item.getType() != 21 && this.pendingId == 0 && this.editScreen == null) {
            result.addElement(replyCommand);
        }

        if (item != null && item.getType() == 21 && sender == currentForm) {
            AttachmentCache cache = SyncManager.getInstance().getSyncState();
            int sourceIndex = cache.indexOfItem((short) 0, item.getLink());

            FileInfo itemInfo;
            // Save for images and open for other files, only when the attachment is downloadable;
            // view is always offered.
            if ((itemInfo = cache.getItem((short) 0, sourceIndex)) != null && itemInfo.downloadable) {
                if (itemInfo.isImage()) {
                    result.addElement(this.saveAttachmentCommand);
                } else {
                    result.addElement(this.openAttachmentCommand);
                }
            }

            result.addElement(this.viewAttachmentCommand);
        }
        return result;
    }

    /**
     * Processes item state change
     *
     * @param item  the item
     * @param event the event
     */
    public final void onItemEvent(FormItem item, int event) {
        // Event 256 runs the work startBody deferred during initView: a progress dialog, with
        // cancel when page 0 was requested, and the sync thread when a page was already available.
        if (event == 256 && (retryOnFail || showAlertOnDone)) {
            ItemScreen temp = DialogFactory.createProgressDialog((short) 2, null, this, true,
                    new String[]{LocalizedStrings.getString((short) 910)});
            if (this.showAlertOnDone) {
                if (cancelCommand == null) {
                    cancelCommand = new Command(LocalizedStrings.getString((short) 728), 1, 1);
                }
                temp.setLeftCommand(cancelCommand);
            }

            showForm(temp);
            if (this.retryOnFail) {
                SettingsSyncThread retryThread = new SettingsSyncThread(this);
                retryThread.start();
            }
            this.retryOnFail = false;
            this.showAlertOnDone = false;
        }
    }

    /**
     * Forgets every anchor, the header data and the page sections, then rebuilds the view from the
     * current params. pageIndex is kept, so message navigation sets it to 0 first; onClose then
     * disposes the dialogs.
     */
    protected final void reset() {
        this.firstAnchor = null;
        this.contentStart = null;
        this.separatorItem = null;
        this.subjectItem = null;
        this.tailItem = null;
        this.topLoader = null;
        this.bottomLoader = null;

        this.viewData = new Vector();
        this.pageSections.removeAllElements();
        initView();
        updateCommands(false);
        onClose();
    }

    /**
     * Adds file entries to the current form.
     */
    private FormItem addFileItems(FormItem anchor, String[] paths) {
        // Each title is looked up in the attachment cache; titles not found add no row. Returns
        // the last row inserted.
        AttachmentCache cache = SyncManager.getInstance().getSyncState();

        for (int index = 0; index < paths.length; index++) {
            FileInfo itemInfo;

            if ((itemInfo = cache.getItem((short) 0, cache.indexOfItem((short) 0, paths[index]))) != null) {
                // The icon depends on whether the attachment was downloaded.
                int attachStyle = itemInfo.downloadSuccess ? 1128720 : 1122048;

                String shortTitle = itemInfo.getDisplayName();

                HeaderItem item = new HeaderItem(itemInfo, attachStyle, this.currentForm);
                item.setLink(itemInfo.title);

                this.currentForm.insertAfter(anchor, item, false);

                anchor = item;
            }
        }

        return anchor;
    }

    /**
     * Shows specified image on the overlay.
     */
    private void showImage(String path, boolean incomplete) {
        // Opens a new viewer for the attachment at path, dropping any previous one. incomplete
        // true shows the image item and false an error text; running out of memory shows message
        // 50024.
        clearForm(true);

        AttachmentCache cache = SyncManager.getInstance().getSyncState();

        int sourceIndex = cache.indexOfItem((short) 0, path);
        FileInfo itemInfo = cache.getItem((short) 0, sourceIndex);

        if (this.imageViewer != null) {
            this.imageViewer.clearItems();
            this.imageViewer = null;
            System.gc();
        }

        this.imageViewer = new ItemScreen(this, "EmailImageViewer");

        this.imageViewer.setUserData((Object) path);
        // Activated before its commands and items are added, and again once they are.
        BaseController.activeController.setData(this.imageViewer);

        if (imageSaveCommand == null) {
            imageSaveCommand = this.imageViewer.createCommand(LocalizedStrings.getString((short) 802));
        }
        if (imageLoadCommand == null) {
            imageLoadCommand = this.imageViewer.createCommand(LocalizedStrings.getString((short) 749));
        }
        this.imageViewer.addExtraObject((Object) imageSaveCommand, false);
        this.imageViewer.addExtraObject(imageSaveCommand);
        this.imageViewer.addExtraObject((Object) imageLoadCommand, false);
        this.imageViewer.setLeftCommand(ItemScreen.cmdBack);

        try {
            String title = ItemScreen.fitText(ItemScreen.plainFont, itemInfo.getDisplayName(),
                    DisplayManager.getInstance().getUsableSize().width * 7 / 10);

            AnimatedIconItem item;
            (item = AnimatedIconItem.create(this.imageViewer, title, 2, null, true)).priority = 1;
            this.imageViewer.addItem(item);

            if (incomplete) {
                FormItem2 image;
                ((FormItem) (image = FormItem2.createIconItem(this.imageViewer, path, "",
                        true, false, true))).priority = 1;
                this.imageViewer.addItem(image);
            } else {
                FormItem2 separator = FormItem2.createSpacer(this.imageViewer, 20, true);

                this.imageViewer.addItem(separator);

                String bodyText = LocalizedStrings.getString((short) 872);
                FormItem[] childItems = FormItem2.splitTextLines(this.imageViewer, bodyText,
                        false, true, true, ItemScreen.errorColor, false, 0, false);

                this.imageViewer.addItems(childItems);
            }

            BaseController.activeController.setData(this.imageViewer);
        } catch (OutOfMemoryError memoryError) {
            showMessageById(50024);
        } catch (Exception anyOtherException) {
            showMessageById(50034);
        }
    }

    /**
     * Opens details (name and size) for the cached attachment at path; nothing opens when the
     * cache has no entry. Back returns to c.
     */
    private void showDetails(String path, Widget c) {
        if (this.detailsViewer != null) {
            this.detailsViewer.clearItems();
            this.detailsViewer = null;
            System.gc();
        }

        AttachmentCache cache = SyncManager.getInstance().getSyncState();
        int sourceIndex = cache.indexOfItem((short) 0, path);
        FileInfo itemInfo;

        if ((itemInfo = cache.getItem((short) 0, sourceIndex)) != null) {
            this.detailsViewer = new ItemScreen(this, "DetailsViewer");
            detailsAnchor = c;

            this.detailsViewer.addItem(TextItem2.create(this.detailsViewer,
                    LocalizedStrings.getString((short) 184), 2));

            int maxWidth = this.detailsViewer.getContentWidth();
            FileInfo info = itemInfo;
            String itemText;

            if (itemInfo == null) {
                itemText = "";
            } else {
                String title = info.getDisplayName();
                String metaPath = info.title;
                String chosen;
                // The display name is used, else the title, else an empty string.
                itemText = !StringUtils.isNotEmpty(chosen = StringUtils.isNotEmpty(title) ? title : metaPath)
                        ? "" : chosen;
            }

            String clippedText = ItemScreen.fitText(ItemScreen.plainFont, itemText, maxWidth);
            TextItem item = FormItem2.newTextItemStyled(this.detailsViewer, clippedText,
                    0, false, true, 0, false, false);
            this.detailsViewer.addItem(item);

            this.detailsViewer.addItem(FormItem2.createSpacer(this.detailsViewer, 5, true));

            this.detailsViewer.addItem(FormItem2.createSpacer(this.detailsViewer, 5, true));

            this.detailsViewer.addItem(FormItem2.newTextItemColored(this.detailsViewer,
                    LocalizedStrings.getString((short) 425), false, true,
                    ItemScreen.infoColor, false, false));

            this.detailsViewer.addItem(FormItem2.newTextItemColored(this.detailsViewer,
                    AppUtils.formatFileSize((long) itemInfo.size), false, true, -1, false, false));

            this.detailsViewer.setLeftCommand(ItemScreen.cmdBack);
            BaseController.activeController.setData(this.detailsViewer);
        }
    }

    /**
     * Returns the save root and the folder shown to the user.
     */
    private static String[] resolveFolderPaths(boolean hiddenStore) {
        // Returns the save root and the folder name shown to the user.
        String path;
        String folder;

        if (MailStore.getInstance().getListener() != null) {
            path = ((PhoneInfo) MailStore.getInstance().getListener()).getMemoryCardDir();
            folder = ((PhoneInfo) MailStore.getInstance().getListener()).getMemoryCardName();

            boolean context = false;

            // The memory card is used only when its directory can be read; otherwise images go to
            // the pictures folder and other files to the received folder.
            if (StringUtils.isNotEmpty(path)) {
                Jsr75File test = new Jsr75File(path);
                context = test.canRead();
            }

            if (!context) {
                if (hiddenStore) {
                    path = MailStore.getInstance().getListener().getPicturesFolder();
                    folder = ((PhoneInfo) MailStore.getInstance().getListener()).getPhotosName();
                } else {
                    path = ((PhoneInfo) MailStore.getInstance().getListener()).getReceivedDir();
                    folder = ((PhoneInfo) MailStore.getInstance().getListener()).getReceivedName();
                }
            }

            // A blank path falls back to the store's base URL; without a listener the base URL is
            // used with fixed gallery folder names.
            if (StringUtils.isBlank(path)) {
                path = MailStore.getInstance().getBaseUrl();
            }
        } else {
            folder = hiddenStore ? "/Gallery/Images" : "/Gallery/Received Files";
            path = MailStore.getInstance().getBaseUrl();
        }

        return new String[]{path, folder};
    }

    /**
     * Opens the dialog used to get attachment save name from the user.
     */
    private void openSaveDialog(String path, Widget anchor) {
        // Keeps the previous dialog, so it can be disposed after the new one is active.
        ItemScreen f = this.editScreen;

        this.saveAnchor = anchor;

        AttachmentCache cache = SyncManager.getInstance().getSyncState();
        int sourceIndex = cache.indexOfItem((short) 0, path);
        FileInfo itemInfo = cache.getItem((short) 0, sourceIndex);

        if (isCacheable()) {
            clearForm(true);
        }

        if (itemInfo != null) {
            String[] segments = StringUtils.split(itemInfo.getDisplayName(), ".");

            String baseName = "";
            String suffixName = "";

            // Example: "report.final.pdf" splits into three parts, giving base "report.final" and
            // suffix "pdf"; "readme" keeps base "readme" with no suffix; a one-part name starting
            // with "." keeps an empty base.
            if (segments.length == 1) {
                if (!itemInfo.getDisplayName().startsWith(".")) {
                    baseName = itemInfo.getDisplayName();
                }
            } else if (segments.length >= 2) {
                boolean more = true;
                int index = 0;

                while (more) {
                    baseName = new StringBuffer().append(baseName).append(segments[index]).toString();
                    if (index < segments.length - 2) {
                        baseName = new StringBuffer().append(baseName).append(".").toString();
                    } else {
                        more = false;
                    }
                    index++;
                }

                suffixName = segments[segments.length - 1];
            }

            this.editScreen = new ItemScreen(this, "EditSaveDlg");
            BaseController.activeController.setData(this.editScreen);
            this.editScreen.setTag(33);
            this.editScreen.setUserData((Object) path);

            String[] attr = resolveFolderPaths(itemInfo.isImage());

            String root = attr[0];
            String folder;

            if ((folder = attr[1]).startsWith("/")) {
                folder = folder.substring(1);
            }

            // Limits the whole path to 255 characters: a 20-character root and suffix "pdf" leave
            // 255 - 20 - 4 = 231 for the base name.
            int maxLength = 255 - (StringUtils.isNotEmpty(root) ? root.length() : 0);
            int suffixLength = StringUtils.isNotEmpty(suffixName) ? suffixName.length() + 1 : 0;

            this.nameField = (TextInputItem) FormItem2.createItemWithMode(this.editScreen,
                    LocalizedStrings.getString((short) 400),
                    baseName, 0, maxLength - suffixLength, true);
            if (suffixName != null) {
                ((FormItem) this.nameField).setLink(suffixName);
            } else {
                ((FormItem) this.nameField).setLink("");
            }

            this.editScreen.addItem(nameField);

            this.editScreen.addItems(FormItem2.splitText(this.editScreen,
                    LocalizedStrings.getString((short) 402),
                    false, true, -1, false, 0, false));
            this.editScreen.addItems(FormItem2.splitText(this.editScreen, folder,
                    false, true, -1, false, 0, false));

            saveNameCommand = new Command(LocalizedStrings.getString((short) 802), 4, 1);

            this.editScreen.addExtraObject((Object) saveNameCommand, false);
            this.editScreen.addExtraObject(saveNameCommand);
            this.editScreen.setLeftCommand(ItemScreen.cmdBack);
            BaseController.activeController.setData(this.editScreen);

            // The old dialog is removed only after the new one is shown.
            if (f != null) {
                DisplayManager.getInstance().remove(f);
                f.clearCommands();
                f.clearItems();
                System.gc();
            }
        }
    }

    /**
     * Handles renaming event.
     */
    private void renameAttachment(String name, boolean force) {
        // Copies the attachment titled name to the save folder under the name in nameField. An
        // existing target asks for confirmation unless force is set; an invalid name shows alert
        // 3, whose answer reopens the save dialog.
        AttachmentCache cache = SyncManager.getInstance().getSyncState();

        int sourceIndex = cache.indexOfItem((short) 0, name);
        FileInfo itemInfo = cache.getItem((short) 0, sourceIndex);

        if (this.nameField != null && itemInfo != null) {
            String inputName = this.nameField.getText();

            String inputSubtype = ((FormItem) this.nameField).getLink();

            if (StringUtils.isNotEmpty(inputName) && StringUtils.isValidFileName(inputName)) {
                if (StringUtils.isNotEmpty(inputSubtype)) {
                    // The extension is joined with a dot unless the input already ends with one:
                    // "notes" and "notes." both become "notes.txt".
                    if (inputName.endsWith(".")) {
                        inputName = new StringBuffer().append(inputName).append(inputSubtype).toString();
                    } else {
                        inputName = new StringBuffer().append(inputName).append(".")
                                .append(inputSubtype).toString();
                    }
                }

                String[] attr = resolveFolderPaths(itemInfo.isImage());
                String path = attr[0];
                String destinationId = new StringBuffer().append(path).append(inputName).toString();

                StoreHandle sourceSearchFile = MailStore.getInstance().openStream(
                        new StringBuffer().append(itemInfo.location).append(itemInfo.fileName).toString());
                StoreHandle destinationSearchFile = MailStore.getInstance().openStream(destinationId);

                // The destination is recorded for the title before the copy starts.
                AttachmentCache.rememberPath(name, destinationId);

                // A target whose size is -1 or below, or a forced save, starts the copy on its own
                // thread behind an alert.
                if (destinationSearchFile.getSize() <= -1L || force) {
                    showAlert(1114672, LocalizedStrings.getString((short) 915), null, null, 0);
                    TransferTask task = new TransferTask(this, sourceSearchFile, destinationSearchFile,
                            itemInfo, inputName, path);
                    new Thread(task).start();
                    return;
                }

                /* Ask before replacing an existing file */
                ItemScreen old = this.renameScreen;

                // A new confirm command is made for each overwrite dialog.
                this.renameCommand = new Command(LocalizedStrings.getString((short) 799), 1, 1);
                this.renameScreen = DialogFactory.createConfirmDialog(1114673,
                        LocalizedStrings.getStringWithArgs((short) 268, new String[]{inputName}),
                        this, this.renameCommand, ItemScreen.cmdBack, false);

                this.renameScreen.setUserData((Object) name);
                BaseController.activeController.setData(this.renameScreen);

                if (old != null) {
                    DisplayManager.getInstance().remove(old);
                    old.clearCommands();
                    old.clearItems();
                    System.gc();
                }
            } else {
                showAlert(1123651, LocalizedStrings.getString((short) 385),
                        LocalizedStrings.getString((short) 778), null, 3);
                // The title is kept on the alert, so onCommand can reopen the save dialog for it.
                this.alertForm.setUserData((Object) name);
            }
        }
    }

    private void navigateAfterRequest() {
        ProfileData data = (ProfileData) params;

        // Sends the request for the open message and leaves the screen without waiting for its
        // result.
        EmailLogic.getInstance().requestWithArray(data.accountId, data.folderId,
                new String[]{data.messageId}, (short) 0);

        navigator.goBack();
    }

    /**
     * Resets the dialog state by disposing UI and clearing internal states.
     */
    private void resetState() {
        // Closes whatever dialog state 1 or 2 opened and returns to idle.
        this.viewState = 0;
        setActive(1, false);
        listScreen = null;
        alertForm = null;
    }

    private void showMoveTargets(boolean direct) {
        // Lists every visible folder except the current one, with the folder name as each item's
        // link; onCommand reads that link in state 2.
        showList(1, false, LocalizedStrings.getString((short) 807),
                LocalizedStrings.getString((short) 728), -1);

        FolderManager indexStore;
        int index = (indexStore = SyncManager.getInstance().getIndexStore())
                .indexOfFolder((short) 0, ((ProfileData) params).folderId);
        FolderInfo targetFolder = indexStore.getFolderAt((short) 0, index);

        int[] style = {1050624};

        int[] flags = {2, 0};

        for (int i = 0; i < indexStore.countFolders((short) 0); i++) {
            FolderInfo folderInfo;
            if ((folderInfo = indexStore.getFolderAt((short) 0, i)) != null && folderInfo.visible
                    && targetFolder != null && !targetFolder.name.equals(folderInfo.name)) {
                FormItem2 item;
                ((FormItem) (item = FormItem2.createChoiceGroup(this.listScreen,
                        new String[]{folderInfo.visible ? folderInfo.name : AppUtils.getFolderName(folderInfo)},
                        style, flags, false, 4))).setLink(folderInfo.name);
                this.listScreen.addItem(item);
            }
        }

        setListVisible(true);
        this.viewState = 2;
    }

    /**
     * Moves message to specified target folder.
     */
    private void moveToFolder(FolderInfo targetFolder) {
        ProfileData parameters = (ProfileData) this.params;

        Vector messages = new Vector();

        messages.addElement(parameters.messageId);

        // The single id is sent with the target folder's name.
        if (messages.size() > 0 && targetFolder != null) {
            String[] keys = new String[messages.size()];
            messages.copyInto(keys);

            String targetKey = targetFolder.name;
            EmailLogic.getInstance().requestWithList(parameters.accountId, (short) 0,
                    parameters.folderId, keys, targetKey);
        }
    }

    private void disposeDialogs() {
        if (this.imageViewer != null) {
            this.imageViewer.clearItems();
            this.imageViewer.clearCommands();
            this.imageViewer = null;
        }

        if (this.detailsViewer != null) {
            this.detailsViewer.clearItems();
            this.detailsViewer.clearCommands();
            this.detailsViewer = null;
        }

        if (this.editScreen != null) {
            // The text field is detached before and after the dialog is removed.
            this.nameField.setScreen((ItemScreen) null);

            DisplayManager.getInstance().remove(editScreen);
            this.editScreen.clearItems();
            this.editScreen.clearCommands();
            this.nameField.setScreen((ItemScreen) null);

            this.editScreen = null;
        }

        if (this.renameScreen != null) {
            DisplayManager.getInstance().remove(renameScreen);
            this.renameScreen.clearItems();
            this.renameScreen.clearCommands();
            this.renameScreen = null;
        }

        if (this.sizeDialog != null) {
            DisplayManager.getInstance().remove(sizeDialog);
            this.sizeDialog.clearItems();
            this.sizeDialog.clearCommands();
            this.sizeDialog = null;
        }
    }

    /**
     * Destroys the form, preparing for garbage collection and releasing all
     * allocations.
     */
    protected final void destroy() {
        // Disposes the dialogs and then drops every command and item reference held in fields.
        super.destroy();
        disposeDialogs();

        this.nameField = null;
        this.renameCommand = null;
        this.imageSaveCommand = null;
        this.imageLoadCommand = null;
        this.spareCommand = null;
        this.saveNameCommand = null;
        this.detailsAnchor = null;
        this.saveAnchor = null;
        this.replyCommand = null;
        this.replyAllCommand = null;
        this.forwardCommand = null;
        this.moveCommand = null;
        this.markCommand = null;
        this.loadNextCommand = null;
        this.spareCommand2 = null;
        this.prevMessageCommand = null;
        this.nextMessageCommand = null;
        this.saveAttachmentCommand = null;
        this.openAttachmentCommand = null;
        this.viewAttachmentCommand = null;
        this.confirmCommand = null;
        this.closeCommand = null;
        this.expandCommand = null;
        this.collapseCommand = null;
        this.editDraftCommand = null;
        this.moveToCommand = null;
        this.markSeenCommand = null;
        this.markNewCommand = null;
        this.markStarredCommand = null;
        this.addEmailContactCommand = null;
        this.addPhoneContactCommand = null;
        this.topLoader = null;
        this.bottomLoader = null;
        this.selectedPath = null;
        this.multipleToggle = null;
        this.multipleToggleBottom = null;
        this.openFolderCommand = null;
    }

    /**
     * Bottom: when the loader's getIconAreaWidth() is not 1, a pending request is committed and
     * the loaders reset; otherwise the loader switches to mode 2. Top: switches to mode 2 only
     * when its value is 1.
     */
    private void refreshLoaders(boolean bottom) {
        if (bottom && this.bottomLoader instanceof StatusItem) {
            StatusItem item;
            if ((item = (StatusItem) this.bottomLoader).getIconAreaWidth() != 1) {
                if (commitPending()) {
                    restoreLoaders();
                }
                return;
            }
            item.setMode((short) 2);
        } else {
            StatusItem item;
            if (!bottom && this.topLoader instanceof StatusItem
                    && (item = (StatusItem) this.topLoader).getIconAreaWidth() == 1) {
                item.setMode((short) 2);
            }
        }
    }

    /**
     * Mode 1 for both loaders; used after a fetch ends, is cancelled or fails.
     */
    private void restoreLoaders() {
        if (this.bottomLoader instanceof StatusItem) {
            ((StatusItem) this.bottomLoader).setMode((short) 1);
        }
        if (this.topLoader instanceof StatusItem) {
            ((StatusItem) this.topLoader).setMode((short) 1);
        }
    }

    /**
     * Returns the pending request if one is stored and forgets it; otherwise sends a new request
     * and stores it, or a plain Object when the request is null, so the key marks a pending fetch
     * either way. Two calls in a row: the first requests, the second returns it.
     */
    private Object fetchPart(int part) {
        if (this.cache.containsKey(keyThree)) {
            Object fetch = this.cache.get(keyThree);
            this.cache.remove(keyThree);
            return fetch;
        }

        ProfileData parameters = (ProfileData) this.params;
        Object fetch = EmailLogic.getInstance().requestWithIndex(store.getAccountName(),
                parameters.folderId, parameters.messageId, part, (short) 0);

        this.cache.put(keyThree, fetch != null ? fetch : new Object());

        return fetch;
    }

    /* Accessors for helper classes of this package */

    static void renderPagesOf(MessageViewerScreen screen) {
        // Lets helper classes of this package render the stored pages.
        screen.renderPages();
    }

    static short clearViewState(MessageViewerScreen screen, short value) {
        // Returns the screen to idle view state and returns 0.
        screen.viewState = 0;
        return 0;
    }

    static void restoreLoadersOf(MessageViewerScreen screen) {
        screen.restoreLoaders();
    }

    /**
     * Same save root and folder as resolveFolderPaths.
     */
    static String[] folderPathsFor(MessageViewerScreen screen, boolean images) {
        return resolveFolderPaths(images);
    }
}
