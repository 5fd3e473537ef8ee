/*
 * Keeps an in-memory index of cached resources, download timings and cache directories, and loads
 * and saves it as plain "prefix.N.key=value" text lines. readIndex and writeIndex round-trip the
 * file and download tables, while readDirs and writeDirs round-trip the directory table. Directory
 * records are found through dirs by integer id, and dirKeys keeps their insertion order for
 * writing and removal. The get, put and remove methods edit these same tables between a read and a
 * write.
 */
package email40.app.index;

import email40.app.resource2.ResourceEntry;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/* This class holds the following 3 sets of data:
 *
 * 1) Cached resource index:
 * map of resource id => file name and hash.
 *
 * 2) Downloads statistics:
 * download properties (update time and failure time for each download id).
 *
 * 3) Cache directories: directory name and last access time for each
 * unique combination of application version, IMSI and network id.
 */
public final class CacheIndex {
    /**
     * Directory id to a five-slot record: name, app version, IMSI, context (saved as networkid)
     * and last-access millis as a decimal string.
     */
    private Hashtable dirs = new Hashtable(5);
    /**
     * Ids of dirs in insertion order; writeDirs and removeDir walk this rather than the hashtable,
     * so it must gain and lose ids together with dirs.
     */
    private Vector dirKeys = new Vector(5);
    /**
     * Resource id (URL) to ResourceEntry; readIndex adds to this table without clearing it first.
     */
    private Hashtable files = new Hashtable(50);
    /**
     * Only carried through: parsed by readIndex and written back first by writeIndex.
     */
    private int fileIndex;
    /**
     * Download id to Long[2] of update time and failure time, either of which may be null.
     */
    private Hashtable downloads = new Hashtable(5);
    /**
     * Next id to hand out; putDir increments it, removeDir never lowers it, and readDirs resets it
     * to the number of valid records loaded.
     */
    private int dirCount;

    /**
     * Slot order here is the order every other method indexes: 0 name, 1 to 3 the lookup key, 4
     * the time.
     */
    private static String[] createDirRecord(String dirName,
                                              String appVersion,
                                              String imsi,
                                              String context,
                                              long lastAccessed)
    {
	String[] dir_record = new String[5];

	dir_record[0] = dirName;
	dir_record[1] = appVersion;
	dir_record[2] = imsi;
	dir_record[3] = context;
	dir_record[4] = Long.toString(lastAccessed);

	return dir_record;
    }

    public final ResourceEntry getFile(String url) {
	return (ResourceEntry) files.get(url);
    }

    /**
     * Replaces any entry already stored under the same url.
     */
    public final void putFile(String url, String path, String hash) {
	files.put(url, new ResourceEntry(path, hash));
    }

    public final void removeFile(String url) {
	files.remove(url);
    }

    /**
     * Returns the id the next new directory will get, without reserving it.
     */
    public  final int getNextDirId() {
        return dirCount;
    }

    /**
     * Linear scan for the record whose app version, IMSI and context all match exactly; returns
     * its name, or null if none matches. String.compareTo throws on a null argument, so the keys
     * passed in must be non-null.
     */
    public final String findDirName(String appVersion,
                                    String imsi,
                                    String context)
    {
        if (dirs == null) {
            return null;
        }

        Enumeration e = dirs.keys();
        String name = null;
        String[] dir;

        while (name == null && e.hasMoreElements()) {
            Integer dirId = (Integer) e.nextElement();
            dir = (String[]) dirs.get(dirId);
            if (dir[1].compareTo(appVersion) == 0
                    && dir[2].compareTo(imsi) == 0
                    && dir[3].compareTo(context) == 0)
            {
                name = dir[0];
            }
        }

        return name;
    }

    /**
     * Removes the first record in insertion order that matches all three keys from both dirs and
     * dirKeys; returning right after the removal keeps the Vector from changing mid-enumeration.
     * False means nothing matched.
     */
    public final boolean removeDir(String appVersion,
                                   String imsi,
                                   String context)
    {
        if (dirs == null) {
            return true;
        }

        Enumeration e = dirKeys.elements();
        String[] dir;

        while (e.hasMoreElements()) {
            Integer dirId = (Integer) e.nextElement();
            dir = (String[]) dirs.get(dirId);
            if (dir[1].compareTo(appVersion) == 0
                    && dir[2].compareTo(imsi) == 0
                    && dir[3].compareTo(context) == 0)
            {
                dirs.remove(dirId);
                dirKeys.removeElement(dirId);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the stored record array itself, so changes to it change the index. The strict
     * comparison keeps the first of equal times in hashtable order; with no records it returns
     * null.
     */
    public final String[] oldestDir() {
        if (dirs == null) {
            return null;
        }

        Enumeration e = dirs.keys();
        Integer n = null;
        String[] dir = null;
        String[] oldest = null;
        long time = Long.MAX_VALUE;

        while (e.hasMoreElements()) {
            n = (Integer) e.nextElement();
            dir = (String[]) dirs.get(n);
            if (time > Long.parseLong(dir[4])) {
                oldest = dir;
                time = Long.parseLong(oldest[4]);
            }
        }

        return oldest;
    }

    /**
     * A record with the same three keys is updated in place with the new name and time and keeps
     * its id; otherwise a new record gets id dirCount, so after ids 0 and 1 were handed out the
     * next is 2 even if 0 was removed.
     */
    public final void putDir(String dirName,
                             String appVersion,
                             String imsi,
                             String context,
                             long lastAccessed)
    {
        Integer dirId;
        String[] dir;

        if (dirs == null) {
            dirs = new Hashtable(5);
            dirId = new Integer(dirCount++);
            dir = createDirRecord(dirName, appVersion, imsi, context,
                                  lastAccessed);
            dirs.put(dirId, dir);
            dirKeys.addElement(dirId);
            return;
        }

        Enumeration e = dirs.keys();

        while (e.hasMoreElements()) {
            dirId = (Integer) e.nextElement();
            dir = (String[]) dirs.get(dirId);
            if (dir[1].compareTo(appVersion) == 0
                    && dir[2].compareTo(imsi) == 0
                    && dir[3].compareTo(context) == 0)
            {
                dir[0] = dirName;
                dir[4] = Long.toString(lastAccessed);
                return;
            }
        }

        dir = createDirRecord(dirName, appVersion, imsi, context, lastAccessed);
        dirId = new Integer(dirCount++);
        dirs.put(dirId, dir);
        dirKeys.addElement(dirId);
    }

    /**
     * Parses download.N.key=value and file.N.key=value lines, grouping them by N so one entry's
     * keys may come in any order. Unknown keys, such as the update_date lines writeIndex adds, are
     * skipped. Always returns true; a malformed number or a prefixed line with no second dot
     * throws instead.
     */
    public final boolean readIndex(InputStream in) {
	InputStreamReader reader = new InputStreamReader(in);
	String line = readLine(reader);
	Hashtable aux = new Hashtable(10);
	Vector auxKeys = new Vector(10);
	Hashtable auxFiles = new Hashtable(5);
	Vector auxFileKeys = new Vector(5);

	while (line != null) {
	    // For "download.3.update_time=170", sl is 8, i finds the dot at 10, and n parses "3".
	    if (line.startsWith("download")) {
		int sl = "download".length(),
		    i = line.indexOf('.', sl + 1),
		    n = Integer.parseInt(line.substring(sl + 1, i)),
		    e;
		String[] download;
		Integer dl = new Integer(n);

		if (aux.get(dl) == null) {
		    aux.put(dl, download = new String[3]);
		    auxKeys.addElement(dl);
		} else {
		    download = (String[]) aux.get(dl);
		}

		if (line.startsWith("id", i + 1)) {
		    e = i + 1 + "id".length();
		    // The value is everything after the first '=' past the key, trimmed, so values may
		    // themselves contain '='.
		    download[0] = line.substring(line.indexOf('=', e) + 1).trim();
		} else if (line.startsWith("update_time", i + 1)) {
		    e = i + 1 + "update_time".length();
		    download[1] = line.substring(line.indexOf('=', e) + 1).trim();
		} else if (line.startsWith("failure_time", i + 1)) {
		    e = i + 1 + "failure_time".length();
		    download[2] = line.substring(line.indexOf('=', e) + 1).trim();
		}
	    } else if (line.startsWith("file_index")) {
		int e2 = "file_index".length();

		fileIndex = Integer.parseInt(
			line.substring(line.indexOf('=', e2) + 1).trim());
	    } else if (line.startsWith("file")) {
		int sl = "file".length(),
		    i = line.indexOf('.', sl + 1),
		    n = Integer.parseInt(line.substring(sl + 1, i)),
		    e;
		String[] file;
		Integer fl = new Integer(n);

		if (auxFiles.get(fl) == null) {
		    auxFiles.put(fl, file = new String[3]);
		    auxFileKeys.addElement(fl);
		} else {
		    file = (String[]) auxFiles.get(fl);
		}

		if (line.startsWith("id", i + 1)) {
		    e = i + 1 + "id".length();
		    file[0] = line.substring(line.indexOf('=', e) + 1).trim();
		} else if (line.startsWith("name", i + 1)) {
		    e = i + 1 + "name".length();
		    file[1] = line.substring(line.indexOf('=', e) + 1).trim();
		} else if (line.startsWith("hash", i + 1)) {
		    e = i + 1 + "hash".length();
		    file[2] = line.substring(line.indexOf('=', e) + 1).trim();
		}
	    }

	    line = readLine(reader);
	}

	Long[] downloadTime;
	Enumeration e = auxKeys.elements();
	String[] download;

	// Downloads are replaced wholesale, unlike files below, which are merged into the existing
	// table.
	downloads = new Hashtable(aux.size());

	while (e.hasMoreElements()) {
	    download = (String[]) aux.get((Integer) e.nextElement());
	    downloadTime = new Long[2];
	    // A missing time line leaves null here, matching the null checks writeIndex uses to skip
	    // it.
	    downloadTime[0] = (download[1] == null)
			      ? (Long) null
			      : new Long(Long.parseLong(download[1]));
	    downloadTime[1] = (download[2] == null)
			      ? (Long) null
			      : new Long(Long.parseLong(download[2]));
	    downloads.put(download[0], downloadTime);
	}

	e = auxFileKeys.elements();

	while (e.hasMoreElements()) {
	    download = (String[]) auxFiles.get((Integer) e.nextElement());
	    files.put(download[0], new ResourceEntry(download[1], download[2]));
	}

	try {
	    reader.close();
	} catch (IOException ignored) {}

        return true;
    }

    /**
     * Same N-grouping parser as readIndex, for dir.N.key lines, then rebuilds dirs with fresh ids
     * 0, 1, 2 in file order. Loading stops at the first record lacking any of the four non-name
     * fields: earlier records are kept, later ones dropped, and false is returned.
     */
    public final boolean readDirs(InputStream in) {
	InputStreamReader reader = new InputStreamReader(in);
	String line = readLine(reader);
        Hashtable aux = new Hashtable(5);
        Vector auxKeys = new Vector(5);
        String[] dir;

	while (line != null) {
	    if (line.startsWith("dir")) {
		int sl = "dir".length(),
		    i = line.indexOf('.', sl + 1),
		    n = Integer.parseInt(line.substring(sl + 1, i)),
		    e;
		Integer fl = new Integer(n);

		if (aux.get(fl) == null) {
		    // A missing name stays an empty string; other missing fields stay null.
		    dir = new String[] { "", null, null, null, null };
		    aux.put(fl, dir);
		    auxKeys.addElement(fl);
		} else {
		    dir = (String[]) aux.get(fl);
		}

		if (line.startsWith("name", i + 1)) {
		    e = i + 1 + "name".length();
		    dir[0] = line.substring(line.indexOf('=', e) + 1).trim();
		} else if (line.startsWith("appversion", i + 1)) {
		    e = i + 1 + "appversion".length();
		    dir[1] = line.substring(line.indexOf('=', e) + 1).trim();
		} else if (line.startsWith("imsi", i + 1)) {
		    e = i + 1 + "imsi".length();
		    dir[2] = line.substring(line.indexOf('=', e) + 1).trim();
		} else if (line.startsWith("networkid", i + 1)) {
		    e = i + 1 + "networkid".length();
		    dir[3] = line.substring(line.indexOf('=', e) + 1).trim();
		} else if (line.startsWith("last_accessed", i + 1)) {
		    e = i + 1 + "last_accessed".length();
		    dir[4] = line.substring(line.indexOf('=', e) + 1).trim();
		}
	    }

	    line = readLine(reader);
	}

        Enumeration e = auxKeys.elements();
        Integer dirId;
        boolean invalid = false;
        int i = 0;

        dirs = new Hashtable(aux.size());
        // Cleared together with dirs so the two stay in step.
        dirKeys.removeAllElements();

        while (e.hasMoreElements() && !invalid) {
	    dir = (String[]) aux.get((Integer) e.nextElement());
            if (dir[1] == null || dir[2] == null || dir[3] == null
                    || dir[4] == null) {
                invalid = true;
            } else {
                dirId = new Integer(i++);
                dirs.put(dirId, dir);
                dirKeys.addElement(dirId);
            }
        }
        // With the first two records valid and the third incomplete, i ends at 2, so new
        // directories start at id 2.
        dirCount = i;

	try {
	    reader.close();
	} catch (IOException ignored) {}

        if (invalid) {
            return false;
        }

        return true;
    }

    /**
     * Writes file_index, then one block per download and per file, each numbered from 1 in
     * hashtable order, so N is only a grouping tag and may differ between saves. Returns false if
     * the PrintStream recorded any write error.
     */
    public final boolean writeIndex(OutputStream out) {
	PrintStream p = new PrintStream(out);
	Enumeration e = downloads.keys();
	int dls = 1;

        p.print("file_index");
        p.print('=');
        p.println(fileIndex);
        p.println();

	while (e.hasMoreElements()) {
	    StringBuffer srb = new StringBuffer(30);
	    srb.append("download");
	    srb.append('.');
	    srb.append(Integer.toString(dls++));
	    srb.append('.');
	    String prefix = srb.toString();
	    String download = (String) e.nextElement();
	    Long[] downloadTime = (Long[]) downloads.get(download);

	    p.print(prefix);
	    p.print("id");
	    p.print('=');
	    p.println(download);

            if (downloadTime[0] != null) {
                p.print(prefix);
                p.print("update_time");
                p.print('=');
                p.println(downloadTime[0].toString());
                p.print(prefix);
                p.print("update_date");
                p.print('=');
                // Human-readable copy of the time; readIndex does not read it back.
                p.println(new Date(downloadTime[0].longValue()).toString());
            }

            if (downloadTime[1] != null) {
                p.print(prefix);
                p.print("failure_time");
                p.print('=');
                p.println(downloadTime[1].toString());
                p.print(prefix);
                p.print("failure_date");
                p.print('=');
                p.println(new Date(downloadTime[1].longValue()).toString());
            }

            p.println();
	}

        e = files.keys();
        dls = 1;

        while (e.hasMoreElements()) {
	    StringBuffer srb = new StringBuffer(30);
	    srb.append("file");
	    srb.append('.');
	    srb.append(Integer.toString(dls++));
	    srb.append('.');
	    String prefix = srb.toString();
	    String url = (String) e.nextElement();
	    ResourceEntry entry = (ResourceEntry) files.get(url);

	    p.print(prefix);
	    p.print("id");
	    p.print('=');
            p.println(url);
	    p.print(prefix);
	    p.print("name");
	    p.print('=');
            // The entry's name and path go under the name and hash keys, which readIndex passes
            // back to the ResourceEntry constructor in that order.
            p.println(entry.getName());
	    p.print(prefix);
	    p.print("hash");
	    p.print('=');
            p.println(entry.getPath());
            p.println();
            }

	// PrintStream swallows IOExceptions; checkError flushes and reports whether any earlier print
	// failed.
	boolean done = !p.checkError();

	p.flush();

	if (!done) {
	    return false;
	}

	return true;
    }

    /**
     * Emits records in dirKeys order, numbered from 1, plus a date_translated line that readDirs
     * skips; slot 4 must parse as a long here or this throws.
     */
    public final boolean writeDirs(OutputStream out) {
	PrintStream p = new PrintStream(out);
	Enumeration e = dirKeys.elements();
	int dls = 1;

	while (e.hasMoreElements()) {
	    Object k = e.nextElement();
            String[] dir = (String[]) dirs.get(k);
	    StringBuffer srb = new StringBuffer(100);
	    srb.append("dir");
	    srb.append('.');
	    srb.append(Integer.toString(dls++));
	    srb.append('.');
	    String prefix = srb.toString();

	    p.print(prefix);
	    p.print("name");
	    p.print('=');
            p.println(dir[0]);
	    p.print(prefix);
	    p.print("appversion");
	    p.print('=');
            p.println(dir[1]);
	    p.print(prefix);
	    p.print("imsi");
	    p.print('=');
            p.println(dir[2]);
            p.print(prefix);
            p.print("networkid");
            p.print('=');
            p.println(dir[3]);
            p.print(prefix);
            p.print("last_accessed");
            p.print('=');
            p.println(dir[4]);
	    p.print(prefix);
            p.print("date_translated");
	    p.print('=');
            p.println(new Date(Long.parseLong(dir[4])).toString());
	    p.println();
	}

	boolean done = !p.checkError();

	p.flush();

	if (!done) {
	    return false;
	}

	return true;
    }

    public final int countDirs() {
        return dirs.size();
    }

    /* Returns the next '\n'-terminated line without '\r' characters, or null
     * at end of stream (an unterminated last line is dropped) or on error. */
    private static String readLine(InputStreamReader reader) {
	StringBuffer sb = new StringBuffer(50);

	try {
	    int i = reader.read();

	    while (i != -1) {
		// Carriage returns are dropped wherever they appear, so CRLF and LF files read the same.
		if (i == '\r') {
		    i = reader.read();
		    continue;
		}
		if (i == '\n') {
		    return sb.toString();
		}
		sb.append((char) i);
		i = reader.read();
	    }
	} catch (IOException ignored) {
	    return null;
	}

	return null;
    }

    /**
     * Builds a fresh array holding one new entry per file, pairing each resource id with the
     * stored entry's path; the order follows hashtable enumeration.
     */
    public final ResourceEntry[] listFiles() {
        ResourceEntry[] entries = new ResourceEntry[files.size()];
        Enumeration e = files.keys();
        String key;
        ResourceEntry entry;
        int i = 0;

        while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            entry = (ResourceEntry)files.get(key);
            entries[i++] = new ResourceEntry(key, entry.getPath());
        }

        return entries;
    }
}
