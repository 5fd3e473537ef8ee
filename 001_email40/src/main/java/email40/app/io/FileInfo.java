/*
 * Describes a file or directory: its path, name, parent path, size, times, MIME type and access
 * rights. listFiles and resolveChild let a caller walk a directory tree.
 */
package email40.app.io;

public abstract interface FileInfo {

	public abstract FileInfo resolveChild(String name);

	public abstract String getPath();

	public abstract String getName();

	public abstract boolean isDirectory();

	public abstract FileInfo[] listFiles();

	public abstract long getLength();

	public abstract boolean canRead();

	public abstract boolean canWrite();

	public abstract String getParentPath();

	public abstract String getMimeType();

	public abstract long getLastModified();

	public abstract long getCreationTime();

}
