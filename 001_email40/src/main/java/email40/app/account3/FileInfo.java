package email40.app.account3;

import email40.app.util.AppUtil;
import email40.app.util.StringUtils;
import email40.app.factory.ObjectFactory;
import java.io.IOException;

/**
 * Describes a file item: where its local copies are stored, its name and mime
 * type, and helpers to delete or validate those copies.  Serialized under the
 * type name "FileInfo3212".
 */
public final class FileInfo extends ContentInfo implements Record, ObjectFactory {

    // Not yet determined whether the item is an image.
    private byte unknownState = -1;

    // Known to be an image.
    private byte okState = 0;

    // Known not to be an image.
    private byte badState = 1;

    // Cached result of isImage().
    private byte imageState = unknownState;

    /**
     * The folder of the local file.
     */
    public String location = "";

    /**
     * Indicates the file was downloaded.
     */
    public boolean downloadSuccess = false;

    /**
     * Indicates the file is corrupted or unreadable.
     */
    private boolean corrupted = false;

    /**
     * The duration of the content in seconds.
     */
    private int durationSeconds = 0;

    /**
     * The name of the codec of the content.
     */
    public String codecName = "";

    /**
     * The name of the local file.
     */
    public String fileName = "";

    /**
     * The mime type of this file.
     */
    public String mimeType = "";

    /**
     * The uri of this file.
     */
    private String uri = "";

    /**
     * The file type.
     */
    private short fileType = 0;

    /**
     * The estimated size of the content.
     */
    public int estimatedSize = -1;

    /**
     * The size of the local file in bytes, once it is written.
     */
    public int size = 0;

    /**
     * The expiration time.
     */
    private long expireTime = -1;

    /**
     * Indicates this content may be downloaded.
     */
    public boolean downloadable = false;

    /**
     * Set when the mime type of the file is known.
     */
    public boolean hasMimeType = false;

    /**
     * The bytes of a file attached to an outgoing message, when they were read in.
     */
    public byte[] content = null;
    public boolean hasContent = false;

    private boolean pinned = false;

    public boolean locked = false;

    public boolean hidden = false;

    public boolean active = false;

    /**
     * The name of the stored copy.
     */
    public String storeName = null;

    /**
     * The folder of the stored copy.
     */
    public String storeFolder = null;

    public String originId = null;

    /**
     * Set while a temp copy exists.
     */
    public boolean cached = false;

    /**
     * The path of the temp copy.
     */
    public String tempPath = null;

    /**
     * A descriptive name for the item.
     */
    public String displayName = null;

    /**
     * Answers whether the mime type starts with "image" and the file name looks
     * like an image file.  The result is remembered once determined.
     *
     * @return True if the item is an image.
     */
    public boolean isImage() {
        if (imageState == okState) {
            return true;
        }

        if (imageState == badState) {
            return false;
        }

        // A blank mime type answers false without caching, so the check runs again once a type is
        // set.
        if (StringUtils.hasText(mimeType)) {
            String s = mimeType.toLowerCase().trim();

            // Both the mime type prefix and the file name check must pass. Either failing caches a
            // negative answer.
            if (s.startsWith("image") && AppUtil.isImageFile(fileName)) {
                imageState = okState;
            } else {
                imageState = badState;
                return false;
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * Answers the best name for this item.
     *
     * @return The display name, or the file name if none is set.
     */
    public String getDisplayName() {
        return displayName != null ? displayName : fileName;
    }

    /**
     * Deletes the temp file if one exists.
     */
    public void deleteTemp() {
        // If sync throws, the handle is still closed, but cached and tempPath keep their values.
        if (StringUtils.hasText(tempPath)) {
            StoreHandle folderHandle = MailStore.getInstance().openStream(tempPath);
            try {
                folderHandle.sync();
            } finally {
                folderHandle.close();
            }

            cached = false;
            tempPath = null;
        }
    }

    /**
     * Deletes the local file if one exists.
     */
    public void deleteFile() {
        // Only the file is deleted. location and fileName keep their values.
        if (StringUtils.hasText(location) && StringUtils.hasText(fileName)) {
            StoreHandle folderHandle = MailStore.getInstance().openStream(location + fileName);
            try {
                folderHandle.sync();
            } finally {
                folderHandle.close();
            }
        }
    }

    /**
     * Deletes the stored copy if one exists.
     */
    public void deleteStore() {
        // Errors are swallowed here, unlike in deleteFile and deleteTemp. storeFolder is reset to
        // "" while storeName is kept, so the next call finds nothing to delete.
        if (StringUtils.hasText(storeFolder) && StringUtils.hasText(storeName)) {
            StoreHandle folderHandle = MailStore.getInstance().openStream(storeFolder + storeName);
            try {
                folderHandle.sync();
            } catch (Exception e) {
            } finally {
                try {
                    folderHandle.close();
                } catch (Exception e) {
                }
            }

            active = false;
            storeFolder = "";
        }
    }

    /**
     * Checks that the local file exists.  If it does not, the temp copy is
     * deleted and the local and stored file information is cleared.
     *
     * @return True if the local file exists.
     */
    public boolean validate() {
        boolean exists = false;
        // With a blank location or fileName this answers false without clearing anything.
        if (StringUtils.hasText(location) && StringUtils.hasText(fileName)) {
            StoreHandle folderHandle = MailStore.getInstance().openStream(location + fileName);

            try {
                // A size of 0 still counts as existing. Only -1 marks a missing file.
                exists = (folderHandle.getSize() > -1);
                if (!exists) {
                    deleteTemp();
                    downloadSuccess = false;
                    tempPath = "";
                    cached = false;
                    location = "";
                    active = false;
                    storeFolder = "";
                }
            } finally {
                folderHandle.close();
            }
        }

        return exists;
    }

    /**
     * Must match getTypeName and the name checked in create, or saved records cannot be recreated.
     */
    private static String[] typeNames = { "FileInfo3212" };

    /**
     * Answers the serialized type name of this item.
     *
     * @return The type name.
     */
    public String getTypeName() {
        return "FileInfo3212";
    }

    /**
     * Fills the members from the input.
     *
     * @param in the input from which to read the members.
     */
    public void read(DataReader in) throws IOException {
        // Field order must mirror write exactly. Reordering or inserting a field breaks reading
        // previously saved data.
        super.read(in);

        location = in.readString();
        durationSeconds = in.readInt();
        codecName = in.readString();
        downloadSuccess = in.readBoolean();
        corrupted = in.readBoolean();
        fileName = in.readString();
        mimeType = in.readString();
        uri = in.readString();
        cached = in.readBoolean();
        tempPath = in.readString();
        revision = in.readInt();
        estimatedSize = in.readInt();
        expireTime = in.readLong();
        originId = in.readString();
        downloadable = in.readBoolean();
        pinned = in.readBoolean();
        locked = in.readBoolean();
        hidden = in.readBoolean();
        active = in.readBoolean();
        displayName = in.readString();
    }

    /**
     * Writes the members to the output.
     *
     * @param out the output where the members will be written.
     */
    public void write(ObjectWriter out) throws IOException {
        // fileType, storeName and storeFolder are not written, so after a read they hold their
        // defaults of 0, null and null.
        super.write(out);

        out.writeObject(location);
        out.writeInt(durationSeconds);
        out.writeObject(codecName);
        out.writeBoolean(downloadSuccess);
        out.writeBoolean(corrupted);
        out.writeObject(fileName);
        out.writeObject(mimeType);
        out.writeObject(uri);
        out.writeBoolean(cached);
        out.writeObject(tempPath);
        // revision comes from ContentInfo but is written here, between tempPath and estimatedSize,
        // after super.write.
        out.writeInt(revision);
        out.writeInt(estimatedSize);
        out.writeLong(expireTime);
        out.writeObject(originId);
        out.writeBoolean(downloadable);
        out.writeBoolean(pinned);
        out.writeBoolean(locked);
        out.writeBoolean(hidden);
        out.writeBoolean(active);
        out.writeObject(displayName);
    }

    public String[] getNames() {
        return typeNames;
    }

    /**
     * Any other type name yields null rather than an exception.
     */
    public Record create(String typeName, DataReader input) throws IOException {
        FileInfo r = null;
        if ("FileInfo3212".equals(typeName)) {
            r = new FileInfo();
            r.read(input);
        }

        return r;
    }

    /**
     * Returns a string representation of this object.
     *
     * @return the string representation.
     */
    public String toString() {
        StringBuffer b = new StringBuffer();

        b.append("FileInfo");
        b.append("{mFileLocation='");
        b.append(location).append('\'');
        b.append(", mDownloadSuccess=");
        b.append(downloadSuccess);
        b.append(", mFileCorruptedOrUnreadable=");
        b.append(corrupted);
        b.append(", mContentDurationSeconds=");
        b.append(durationSeconds);
        b.append(", mCodecName='");
        b.append(codecName).append('\'');
        b.append(", mFileName='");
        b.append(fileName).append('\'');
        b.append(", mMimeType='");
        b.append(mimeType).append('\'');
        b.append(", mURI='");
        b.append(uri).append('\'');
        b.append(", mFileType=");
        b.append(fileType);
        b.append(", mEstimatedSize=");
        b.append(estimatedSize);
        b.append(", mExpireTime=");
        b.append(expireTime);
        b.append(", mIsDownloadable=");
        b.append(downloadable);
        b.append(", mDisplayName=");
        b.append(displayName);
        b.append('}');
        return b.toString();
    }
}
