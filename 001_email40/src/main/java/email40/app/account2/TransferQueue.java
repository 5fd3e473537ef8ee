/*
 * Validates files picked for the compose screen and appends them to the attachment list of its
 * request params, storing errors and prompts in the compose screen's pending fields. A file chosen
 * in the browser that startUpload opens goes through addItem to sendItems. sendItems drops
 * directories, unreadable files and oversized non-images, and pauses on an oversized image until
 * finishSending receives the user's size choice. processBatch applies the per-file, total-size and
 * count limits. It may also hand an oversized image to the Handler service for conversion, holding
 * the batch until onValueChanged reports back.
 */
package email40.app.account2;

import java.util.Vector;

import email40.app.account4.Account;
import email40.app.account4.Callback;
import email40.app.account4.Handler;
import email40.app.avatar.FileBrowser;
import email40.app.avatar.FileEntry;
import email40.app.icons.PhoneInfo;
import email40.app.lang.LocalizedStrings;
import email40.app.message.Envelope;
import email40.app.message.NavigationController;
import email40.app.registry.ServiceRegistry;
import email40.app.util.AppUtil;
import email40.app.util.StringUtils;
import email40.app.codec.AppStorage;

public final class TransferQueue implements Callback {


  private ComposeScreen owner_2;

  /**
   * Batch held while waiting for a size choice or a conversion; finishSending and onUploadResult
   * take it and reset it to null.
   */
  private Vector pendingItems;

  /**
   * Oversized image that paused sendItems; finishSending passes it on as the allowed item when the
   * original size is kept.
   */
  private FileEntry currentItem;

  /**
   * Image currently out for conversion; onValueChanged swaps it for the converted entry inside
   * pendingItems.
   */
  private FileEntry currentAttachment;

  private BaseScreen listener_2;

  /**
   * Guards pendingItems and currentAttachment between sending a conversion request and its
   * callback.
   */
  private Object lock;


  public TransferQueue(ComposeScreen owner, BaseScreen listener) {
    owner_2 = owner;
    pendingItems = null;
    currentItem = null;
    currentAttachment = null;
    lock = new Object();
    listener_2 = listener;
  }


  /**
   * Resets attachCounter to 0 so every index of this one-file batch can be converted in
   * processBatch.
   */
  protected final boolean addItem(FileEntry file) {
    Vector files;
    (files = new Vector(1)).addElement(file);
    owner_2.attachCounter = 0;
    return sendItems(files);
  }


  /**
   * Returns true only when processBatch appended the batch. Sizes of the items already attached
   * are summed first, so the total-size check covers old and new files together. Each removal is
   * followed by --index, so the element that slid into the freed slot is checked next.
   */
  protected final boolean sendItems(Vector files) {
    ProfileData profile = (ContactSaveRequest) owner_2.getParams();
    owner_2.errorPending = false;
    files.size();
    int attachedCount = 0;
    if (profile.items != null) {
      attachedCount = profile.items.size();
    }
    int totalSize = 0;
    for (int index = 0; index < attachedCount; ++index) {
      totalSize = (int) ((long) totalSize + ((FileEntry) profile.items.elementAt(index)).getSize());
    }
    for (int index = 0; index < files.size(); ++index) {
      FileEntry file;
      if (!(file = (FileEntry) files.elementAt(index)).isDirectory()) {
        if (file.isAccessible() && file.getSize() != -1L) {
          boolean tooLarge = isTooLarge(file, null);
          boolean image = AppUtil.isImageFile(file.getPath());
          if (tooLarge && !image) {
            owner_2.errorPending = true;
            owner_2.pendingCode = 1114674;
            owner_2.pendingTitle = LocalizedStrings.getStringWithArgs((short) 198, new String[]{Integer.toString(owner_2.quotaMid)});
            owner_2.pendingText = LocalizedStrings.getString((short) 778);
            owner_2.pendingHint = null;
            owner_2.pendingExtra = 7;
            files.removeElement(file);
            --index;
          }
          else {
            // An oversized image stops the scan. The whole batch and this file are stored and
            // resumePending is set, leaving the rest to finishSending.
            if (tooLarge) {
              owner_2.resumePending = true;
              owner_2.pendingCode = 1114674;
              owner_2.pendingTitle = LocalizedStrings.getString((short) 196);
              owner_2.pendingText = LocalizedStrings.getString((short) 827);
              owner_2.pendingHint = LocalizedStrings.getString((short) 777);
              owner_2.pendingExtra = 3;
              pendingItems = files;
              currentItem = file;
              return false;
            }
            totalSize = (int) ((long) totalSize + file.getSize());
          }
        }
        else {
          owner_2.errorPending = true;
          owner_2.pendingCode = 1114674;
          owner_2.pendingTitle = LocalizedStrings.getString((short) 194);
          owner_2.pendingText = LocalizedStrings.getString((short) 778);
          owner_2.pendingHint = null;
          owner_2.pendingExtra = 7;
          files.removeElement(file);
          --index;
        }
      }
      else {
        files.removeElement(file);
        --index;
      }
    }
    // Integer division truncates to whole KB: 1,049,599 bytes gives 1024, which passes when
    // quotaHigh is 1024.
    if (totalSize / 1024 > owner_2.quotaHigh) {
      owner_2.errorPending = true;
      owner_2.pendingCode = 1114674;
      owner_2.pendingTitle = LocalizedStrings.getString((short) 201);
      owner_2.pendingText = LocalizedStrings.getString((short) 778);
      owner_2.pendingHint = null;
      owner_2.pendingExtra = 7;
      return false;
    }
    else {
      if (files.size() > 0) {
        return processBatch(files, null);
      }
      return false;
    }
  }


  /**
   * Opens a file browser over the two root lists from the session listener, passing this queue as
   * the browser's callback.
   */
  protected final void startUpload() {
    String[][] roots = ((PhoneInfo) owner_2.session.getListener()).listRootDirs();
    owner_2.createBounds();
    int[] icons = {1122864, 1122865, 1122866};
    FileBrowser browser;
    (browser = new FileBrowser(this, roots[0], roots[1], icons, true, true)).showScreen();
  }


  protected final void showWarning() {
    ServerConfig request = new ServerConfig();
    owner_2.navigator.navigateWithParams(22, request);
  }


  protected final void showErrorAlert() {
    owner_2.showAlert(1114674, LocalizedStrings.getString((short) 266), LocalizedStrings.getString((short) 722), LocalizedStrings.getString((short) 728), 2);
  }


  /**
   * Attachment items sit in the form from index 10 onward, so subtracting 10 gives the position in
   * the request list. Focus then moves to the item now in that slot, or to the one before it when
   * the last item was removed: with 3 items, removing position 2 focuses field 11. An emptied list
   * becomes null, its form item is removed and focus goes to field 4.
   */
  protected final void removeCurrentItem(boolean confirmed) {
    if (confirmed) {
      ProfileData profile = (ContactSaveRequest) owner_2.getParams();
      int index = owner_2.indexOfItem(owner_2.currentItem) - 10;
      profile.items.removeElementAt(index);
      if (profile.items.size() == 0) {
        profile.items = null;
        owner_2.currentForm.removeItem(owner_2.attachmentList, false);
        owner_2.focusField(4);
      }
      else {
        if (profile.items.size() == index) {
          --index;
        }
        owner_2.focusField(index + 10);
      }
      owner_2.currentForm.removeItem(owner_2.currentItem, true);
      owner_2.createBounds();
    }
  }


  /**
   * Takes and clears the stored batch and the paused image first, so a choice that is not
   * confirmed drops the batch. Keeping the original size passes the paused image as the allowed
   * item, which raises its limit from 70 KB to quotaMid KB. Any other choice leaves
   * selectedSizeIndex set for the conversion request.
   */
  protected final void finishSending(boolean confirmed) {
    Vector files = pendingItems;
    pendingItems = null;
    FileEntry largeItem = currentItem;
    currentItem = null;
    Object[] values = owner_2.listScreen.collectValues();
    String[] labels = (String[]) owner_2.listScreen.getUserData();
    owner_2.clearForm(true);
    owner_2.getSecondaryCommand();
    if (confirmed) {
      // the size options follow the labelled values; take the first checked one
      int index = values.length - (labels.length + 1);
      // With 6 values and 3 labels the scan starts at index 2; if no Boolean from there on is
      // true, the index is -1.
      int checkedIndex;
      while (true) {
        if (index >= values.length) {
          checkedIndex = -1;
          break;
        }
        if (values[index] instanceof Boolean && ((Boolean) values[index]).booleanValue()) {
          checkedIndex = index;
          break;
        }
        index++;
      }
      owner_2.selectedSizeIndex = checkedIndex;
      int keepOriginal = owner_2.sizeChoice == owner_2.selectedSizeIndex ? 1 : 0;
      FileEntry allowedItem = null;
      if (keepOriginal != 0) {
        allowedItem = largeItem;
        owner_2.selectedSizeIndex = -1;
      }
      if (processBatch(files, allowedItem)) {
        owner_2.computeCacheKey();
        return;
      }
      if (owner_2.errorPending) {
        owner_2.computeCacheKey();
        return;
      }
      else {
        String[] lines = new String[]{LocalizedStrings.getString((short) 913)};
        owner_2.showForm(DialogFactory.createProgressDialog((short) 2, null, owner_2, false, lines));
        return;
      }
    }
  }


  public final void onItemSelected(FileEntry file) {
    if (file != null) {
      addItem(file);
    }
    owner_2.computeCacheKey();
  }


  /**
   * Resumes the stored batch with the result as the allowed item, so the returned file is held to
   * quotaMid KB instead of 70 KB.
   */
  protected final void onUploadResult(Object result) {
    Vector files = pendingItems;
    FileEntry file = (FileEntry) result;
    pendingItems = null;
    currentAttachment = null;
    if (processBatch(files, file)) {
      owner_2.computeCacheKey();
      return;
    }
    if (owner_2.errorPending) {
      owner_2.computeCacheKey();
    }
  }


  /**
   * Returns true only when every remaining file was appended. On false, either an error is pending
   * or a conversion request is out and the batch waits in pendingItems.
   */
  private boolean processBatch(Vector files, FileEntry allowedItem) {
    ProfileData profile = (ContactSaveRequest) owner_2.getParams();
    int attachedCount = 0;
    if (profile.items != null) {
      attachedCount = profile.items.size();
    }
    int totalSize = 0;
    for (int index = 0; index < attachedCount; ++index) {
      totalSize = (int) ((long) totalSize + ((FileEntry) profile.items.elementAt(index)).getSize());
    }
    for (int index = 0; index < files.size(); ++index) {
      FileEntry file;
      file = (FileEntry) files.elementAt(index);
      if (isTooLarge(file, allowedItem)) {
        if (file == allowedItem) {
          owner_2.errorPending = true;
          owner_2.pendingCode = 1114674;
          owner_2.pendingTitle = LocalizedStrings.getString((short) 201);
          owner_2.pendingText = LocalizedStrings.getString((short) 778);
          owner_2.pendingHint = null;
          owner_2.pendingExtra = 7;
          files.removeElement(file);
          --index;
          continue;
        }
        // A too-large file below attachCounter is neither counted nor removed, and it is appended
        // in the final loop.
        if (index >= owner_2.attachCounter) {
          synchronized (lock) {
            this.pendingItems = files;
            this.currentAttachment = file;
            Handler handler;
            if ((handler = (Handler) ServiceRegistry.getService(ComposeScreen.classRef == null ? (ComposeScreen.classRef = ComposeScreen.classForName("email40.app.account4.Handler")) : ComposeScreen.classRef)) != null) {
              try {
                Account request;
                (request = new Account()).incomingPort = 2;
                request.host = file.getPath();
                int targetSize = 50;
                // Options 1, 2 and 3 give a target of 50, 150 and 300, and any other index keeps
                // 50. The index is reset so the choice is used only once.
                switch (owner_2.selectedSizeIndex) {
                  default:
                    break;
                  case 1:
                    targetSize = 50;
                    break;
                  case 2:
                    targetSize = 150;
                    break;
                  case 3:
                    targetSize = 300;
                    break;
                }
                request.encryption = targetSize;
                owner_2.selectedSizeIndex = -1;
                request.callback = this;
                handler.addAccount(request);
                return false;
              }
              catch (Exception ex) {
              }
            }
            // When no service is registered or the request throws, the callback runs at once with
            // result 0 and no value, which posts the unconverted file.
            onValueChanged(0, null);
          }
          return false;
        }
      }
      else if (file.isAccessible() && file.getSize() != -1L) {
        totalSize = (int) ((long) totalSize + file.getSize());
      }
      else {
        owner_2.errorPending = true;
        owner_2.pendingCode = 1114674;
        owner_2.pendingTitle = LocalizedStrings.getString((short) 201);
        owner_2.pendingText = LocalizedStrings.getString((short) 778);
        owner_2.pendingHint = null;
        owner_2.pendingExtra = 7;
        files.removeElement(file);
        --index;
      }
    }
    if (totalSize / 1024 > owner_2.quotaHigh) {
      owner_2.errorPending = true;
      owner_2.pendingCode = 1114674;
      owner_2.pendingTitle = LocalizedStrings.getString((short) 201);
      owner_2.pendingText = LocalizedStrings.getString((short) 778);
      owner_2.pendingHint = null;
      owner_2.pendingExtra = 7;
      return false;
    }
    else {
      if (profile.items == null) {
        profile.items = new Vector(files.size());
      }
      for (int index = 0; index < files.size(); ++index) {
        FileEntry file;
        file = (FileEntry) files.elementAt(index);
        // Appending stops at quotaLow items with an error, and files added earlier in the batch
        // stay attached: with quotaLow 5 and 4 items attached, a 3-file batch adds one file and
        // then returns false.
        if (profile.items.size() < owner_2.quotaLow) {
          profile.items.addElement(file);
        }
        else {
          owner_2.errorPending = true;
          owner_2.pendingCode = 1114674;
          owner_2.pendingTitle = LocalizedStrings.getString((short) 201);
          owner_2.pendingText = LocalizedStrings.getString((short) 778);
          owner_2.pendingHint = null;
          owner_2.pendingExtra = 7;
          return false;
        }
      }
      return true;
    }
  }


  /**
   * Conversion callback. Result 1 carries a request whose host is the converted path. The new
   * entry keeps the original base name with the returned path's extension and takes the old
   * entry's place in the batch. Result 0 first tries one resubmission and returns if that starts.
   * Otherwise the size choice is cleared and event 451 is posted with the current attachment.
   */
  public final void onValueChanged(int result, Object value) {
    synchronized (lock) {
      if (result == 1) {
        String extension = AppUtil.extensionOf(((Account) value).host, true);
        String baseName = AppUtil.fileNameOf(this.currentAttachment.getName(), true);
        FileEntry converted = FileBrowser.createEntry(new StringBuffer().append(baseName).append(extension).toString(), ((Account) value).host);
        this.pendingItems.setElementAt(converted, this.pendingItems.indexOf(this.currentAttachment));
        this.currentAttachment = converted;
      }
      else if (result == 0) {
        if (convertNrwToJpg(value)) {
          return;
        }
      }

      owner_2.selectedSizeIndex = -1;
      NavigationController.getInstance().postEvent(Envelope.ofValue(451, Integer.MIN_VALUE, this.currentAttachment));
    }
  }


  /**
   * An image is held to quotaMid KB when it is the allowed item and to 70 KB otherwise, except on
   * the listed client version, where no image is too large. A non-image is held to quotaMid KB.
   * Shifting left by 10 multiplies by 1024, so quotaMid 300 gives 307200 bytes.
   */
  private boolean isTooLarge(FileEntry file, FileEntry allowedItem) {
    if (AppUtil.isImageFile(file.getPath())) {
      if (AppStorage.getClientVersion().equalsIgnoreCase("RM698")) {
        return false;
      }
      if (file == allowedItem) {
        if (file.getSize() > (long) (owner_2.quotaMid << 10)) {
          return true;
        }
        return false;
      }
      else {
        // other images are limited to 70 KB
        if (file.getSize() > 71680L) {
          return true;
        }
        return false;
      }
    }
    else {

      if (file.getSize() > (long) (owner_2.quotaMid << 10)) {
        return true;
      }
      return false;
    }
  }


  /**
   * Resubmits a failed request once with its .nrw extension replaced by .jpg, and returns true
   * only when it did. retryCount goes from 0 to 1 on the first failure, which allows the retry,
   * and to 2 on the next, which does not. A non-Account value, an exception or no registered
   * service gives false.
   */
  private static boolean convertNrwToJpg(Object value) {
    Handler handler = (Handler) ServiceRegistry.getService(ComposeScreen.classRef == null ? (ComposeScreen.classRef = ComposeScreen.classForName("email40.app.account4.Handler")) : ComposeScreen.classRef);
    if (!(value instanceof Account)) {
      return false;
    }
    Account request;
    if (++(request = (Account) value).retryCount < 2) {
      try {
        if (request.host != null && request.host.endsWith(".nrw")) {
          request.host = StringUtils.replaceExtension(request.host, ".nrw", ".jpg");
          handler.addAccount(request);
          return true;
        }
      }
      catch (Exception ignored) {
      }
    }
    return false;
  }


  /**
   * Size of the paused oversized image; valid only while currentItem is set, between sendItems
   * pausing and finishSending.
   */
  static long getCurrentSize(TransferQueue queue) {
    return queue.currentItem.getSize();
  }
}
