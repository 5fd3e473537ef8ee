package email40.app.avatar;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import email40.app.util.AppUtil;
import email40.app.util.StringUtils;

/**
 * A file or directory entry.
 * 
 */
public final class FileEntry
{
    /** The name. */
    private String name;

    /** The path. */
    private String path;

    /** The parent path. */
    private String parentPath;

    /** The size. */
    private long size;

    /** The directory. */
    private boolean directory;

    /** The accessible. */
    private boolean accessible;

    /** The label. */
    private String label = null;
    
    /**
     * Creates a new file entry.
     * 
     * @param name The filename
     * @param path The full pathname
     * @param size The content size
     * @param directory Directory flag
     * @param accessible Accessibility flag
     */
    public FileEntry(String name, String path, long size, boolean directory,
            boolean accessible)
    {
        this.name = name;
        this.path = path;
        this.size = size;
        this.directory = directory;
        this.accessible = accessible;

        // Get the parent directory path.
        if (this.path != null)
        {
            int sep = this.path.lastIndexOf('/');

            if (sep == -1)
            {
                // Backslash is tried only when the path holds no forward slash at all.
                sep = this.path.lastIndexOf('\\');
            }

            // Check if we found something else than the root.
            if (sep != -1)
            {
                // With no separator found, parentPath stays null.
                this.parentPath = this.path.substring(0, sep + 1);
            }
        }
    }

    /**
     * Returns the name.
     * 
     * @return the name
     */
    public final String getName()
    {
    	if (directory) {
    		String dirPath = path;
    		if (path.startsWith("file:///")) {
    			dirPath = path.substring("file:///".length());
    		}
    		if (dirPath.charAt(dirPath.length() - 1) == '/') {
    			dirPath = dirPath.substring(0, dirPath.length() - 1);
    		}
    		
    		String dirName = System.getProperty("com.nokia.dir.name:" + dirPath); 
    		// An empty or missing property falls back to the stored name.
    		if (StringUtils.isNotEmpty(dirName)) {
    			return dirName;
    		}
    	}
    	
        return name;
    }

    /**
     * Returns the path.
     * 
     * @return the path
     */
    public final String getPath()
    {
        return path;
    }

    /**
     * Returns the mime type named by the file's extension.
     */
    public final String getMimeType()
    {
        return AppUtil.mimeTypeOf(name);
    }

    /**
     * Reads the whole file; null when it cannot be read.
     */
    public final byte[] getContent()
    {
        FileConnection conn = null;
        DataInputStream in = null;
        try
        {
            conn = (FileConnection) Connector.open(StringUtils.encodeUrl(path), Connector.READ);
            byte[] data = new byte[(int) conn.fileSize()];
            in = conn.openDataInputStream();
            in.readFully(data);
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Returns the parent path.
     * 
     * @return the parent path
     */
    public final String getParentPath()
    {
        return parentPath;
    }

    /**
     * Returns the size.
     * 
     * @return the size
     */
    public final long getSize()
    {
        return size;
    }

    /**
     * Returns the directory flag.
     * 
     * @return true is the entry is a directory
     */
    public final boolean isDirectory()
    {
        return directory;
    }

    /**
     * Returns the accessibility flag.
     * 
     * @return true is the entry is accessible
     */
    public final boolean isAccessible()
    {
        return accessible;
    }

    /**
     * Sets the label of the entry.
     * 
     * @param label The label
     */
    public final void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * Returns the label of the entry.
     * 
     * @return the label
     */
    public final String getLabel()
    {
        return label;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public final boolean equals(Object obj)
    {
        if (obj instanceof FileEntry)
        {
            // Equality compares paths only; name, size, flags and label are ignored.
            return this.path.equals(((FileEntry) obj).path);
        }
        return false;
    }

}
