/*
 * Keeps a per-user cache of files on a JSR-75 file system under basePath/rep_email/. A top-level
 * cds.sys lists cache directories (cds00, cds01, ...) with the user name, secret, account id and a
 * timestamp. Each cache directory has its own cds.sys that maps keys to ResourceEntry files, and
 * one CacheIndex object carries both lists. open() has to succeed before openStream, readBytes,
 * getEntryLabel, replaceEntry, saveIndex or getEntries can do anything useful, since it sets
 * activeDir and index. File access goes through openConnection and closeConnection, which record
 * live connections in a static table keyed by URL, and an index that cannot be read is deleted and
 * rewritten rather than repaired.
 */
package email40.app.index;

import email40.app.account3.MailStore;
import email40.app.resource2.ResourceEntry;
import email40.app.file.Jsr75File;
import email40.app.io.BufferedInput;
import email40.app.io.BufferedOutput;
import email40.app.registry.ServiceRegistry;
import email40.app.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ProfileStore {
  /**
   * Root directory URI; open() creates it, and the rep_email repository below it, when they are
   * missing.
   */
  private final String basePath;
  /**
   * When true, replaceEntry writes the directory index at once; when false the caller has to call
   * saveIndex to persist renames.
   */
  private final boolean syncOnSave;
  /**
   * Identity recorded by open() and used to pick or create this user's cache directory.
   */
  private String userName;
  private String userSecret;
  private String accountId;
  /**
   * URI of the current user's cache directory; null until open() succeeds, which the public
   * readers check before doing anything.
   */
  private String activeDir;
  /**
   * Holds both the directory list read from the repository cds.sys and the file entries of
   * activeDir.
   */
  private CacheIndex index;
  /**
   * Connections opened by openConnection, keyed by their URL and shared by all instances;
   * closeConnection removes an entry after closing it.
   */
  private static Hashtable openConnections = new Hashtable(10);
  /**
   * Cached result of loadClass for the MailStore lookup in replaceEntry.
   */
  private static Class settingsClass;

  /**
   * Touches no files; the directories are created by open().
   */
  public ProfileStore(String _basePath, boolean _synch) {
    basePath = _basePath;
    syncOnSave = _synch;
  }

  private static String joinPath(String parent, String child) {
    if (parent == null || child == null) {
      return null;
    }
    else {
      return parent.charAt(parent.length() - 1) == '/'
          ? parent + child
          : parent + "/" + child;
    }
  }

  /**
   * Like joinPath, but the result always ends with '/', e.g. ("root", "cds03") gives
   * "root/cds03/", which is the form FileConnection uses for directory URLs. Neither argument is
   * null-checked, and dirPath must not be empty.
   */
  private static String joinDirPath(String dirPath, String dirName) {
    return dirPath.charAt(dirPath.length() - 1) == '/'
        ? dirPath + dirName + "/"
        : dirPath + "/" + dirName + "/";
  }

  /**
   * Always returns null, so a caller can write fc = closeConnection(fc). The table entry is only
   * removed when close() succeeds; a failed close is swallowed.
   */
  private static FileConnection closeConnection(
      FileConnection connection) {
    if (connection == null) {
      return null;
    }
    try {
      connection.close();
      openConnections.remove(connection.getURL());
    }
    catch (IOException e) {
    }
    return null;
  }

  /**
   * Reads the directory list (dirs true) or the file index (dirs false) from uri into ctx,
   * creating a CacheIndex when ctx is null. It returns ctx only if the read method reports
   * success. A path that exists but is a directory or fails to parse is deleted; a missing path or
   * a failed open just gives null.
   */
  private static CacheIndex loadIndex(CacheIndex ctx, String uri,
                                      boolean dirs) {
    FileConnection fc = null;
    if ( (fc = openConnection(uri)) == null) {
      return null;
    }
    else {
      if (fc.exists()) {
        if (!fc.isDirectory()) {
          if (ctx == null) {
            ctx = new CacheIndex();
          }
          InputStream in = null;
          BufferedInput buffIn = null;
          try {
            in = fc.openInputStream();
            buffIn = new BufferedInput(in);
            if (dirs) {
              if (ctx.readDirs(buffIn)) {
                return ctx;
              }
            }
            else {
              if (ctx.readIndex(buffIn)) {
                return ctx;
              }
            }
          }
          catch (Exception e) {}
          finally {
            // The stream, buffer and connection are closed here on every path, including the
            // successful returns of ctx.
            try {
              if (buffIn != null) {
                buffIn.close();
              }
            }
            catch (IOException ex4) {
            }
            try {
              if (in != null) {
                in.close();
              }
            }
            catch (IOException ex5) {
            }
            try {
              if (fc != null) {
                fc.close();
              }
            }
            catch (IOException ex6) {
            }
          }
        }
        // ez azt jelenti h nem sikerult kiolvasni az indexet
        closeConnection(fc);
        // Removes the damaged index file, or a directory sitting where the index should be, so a
        // later store can create the file again.
        deleteRecursive(uri, true);
      }
      else {
        closeConnection(fc);
        return null;
      }
    }
    return null;
  }

  /**
   * Returns an open connection to the directory, which the caller must close. A missing directory
   * is created and set visible, writable and readable; an existing one is returned as it is.
   */
  private static FileConnection openDirectory(String basePath, boolean hidden,
                                              boolean readable, boolean writable) {
    FileConnection fc = null;
    if ( (fc = openConnection(basePath)) == null) {
      // couldn't open file connection
      return null;
    }
    if (!fc.exists()) {
      try {
        fc.mkdir();
      }
      catch (IOException e) {
        // couldn't create directory
        closeConnection(fc);
        return null;
      }
      try {
        fc.setHidden(false);
        fc.setWritable(true);
        fc.setReadable(true);
      }
      catch (IOException e) {
        // A directory whose attributes could not be set is removed again, so a later call retries
        // the creation.
        try {
          fc.delete();
        }
        catch (IOException ex) {
        }
        // couldn't set attributes
        return null;
      }
    }
    return fc;
  }

  /**
   * Any exception from Connector.open, e.g. for a malformed URI, is turned into null, and every
   * caller treats that as a failed step.
   */
  private static FileConnection openConnection(String uri) {
    FileConnection fc = null;
    try {
      fc = (FileConnection) Connector.open(uri);
      openConnections.put(fc.getURL(), fc);
    }
    catch (Exception e) {
      // couldn't open connection
      return null;
    }
    return fc;
  }

  /**
   * Deletes each subdirectory of parent whose name starts with prefix. For example, with prefix
   * "cds" the entry "cds03/" is cut to "cds03", and parent/cds03/ is removed with its contents. A
   * missing or non-directory parent counts as success; only a listing error returns false, and the
   * results of the single deletes are ignored.
   */
  private static boolean purgeSubfolders(String parent, String prefix) {
    FileConnection fc = null;
    if ( (fc = openConnection(parent)) == null) {
      return true;
    }
    if (!fc.exists()) {
      closeConnection(fc);
      return true;
    }
    if (!fc.isDirectory()) {
      closeConnection(fc);
      return true;
    }
    Enumeration listEnum = null;
    try {
      for (listEnum = fc.list(); listEnum.hasMoreElements(); ) {
        String path = (String) listEnum.nextElement();
        if (path.endsWith("/") && path.startsWith(prefix)) {
          deleteRecursive(joinDirPath(parent,
                                      path.substring(0, path.indexOf("/"))),
                          true);
        }
      }
    }
    catch (IOException e) {
      closeConnection(fc);
      return false;
    }
    closeConnection(fc);
    return true;
  }

  /**
   * Deletes the contents of dirUri depth first and, if deleteDir is true, the directory itself; a
   * plain file at dirUri is deleted whatever deleteDir says. Nothing to delete returns true. An
   * I/O error or a failed subdirectory stops the walk with false, and whatever was removed before
   * that stays deleted.
   */
  private static boolean deleteRecursive(String dirUri, boolean deleteDir) {
    FileConnection fc = null;
    if ( (fc = openConnection(dirUri)) == null) {
      return true;
    }
    if (fc.exists()) {
      if (fc.isDirectory()) {
        Enumeration listEnum = null;
        try {
          listEnum = fc.list();
          // The listing is taken first and the directory connection closed before the children are
          // opened and deleted.
          closeConnection(fc);
          while (listEnum.hasMoreElements()) {
            String path = (String) listEnum.nextElement();
            if (path.endsWith("/")) {
              // Subdirectory names from list() end in '/', so they are recursed into through
              // joinDirPath.
              if (!deleteRecursive(joinDirPath(dirUri, path), true)) {
                return false;
              }
            }
            else {
              FileConnection fc2 = openConnection(joinPath(dirUri, path));
              if (fc2 != null) {
                if (fc2.exists()) {
                  fc2.delete();
                }
              }
              closeConnection(fc2);
            }
          }
          if (deleteDir) {
            FileConnection fc2 = openConnection(dirUri);
            if (fc2 != null) {
              if (fc2.exists()) {
                fc2.delete();
              }
            }
            closeConnection(fc2);
          }
          return true;
        }
        catch (IOException e) {
          return false;
        }
      }
      try {
        fc.delete();
      }
      catch (IOException ex3) {
        closeConnection(fc);
        return false;
      }
      closeConnection(fc);
    }
    else {
      closeConnection(fc);
    }
    return true;
  }

  /**
   * Finds or creates this user's cache directory and loads its indexes. A missing or unreadable
   * repository index wipes all cds* directories and starts over with cds00. Otherwise a matching
   * directory is reused. A new user gets a new directory, and when countDirs reports more than two
   * the oldest one is evicted first, so three become two before the new one is added. Returns
   * false if any directory or index cannot be created or written.
   */
  public final boolean open(String userName, String userSecret,
                            String accountId) {
    this.userName = userName;
    this.userSecret = userSecret;
    this.accountId = accountId;
    FileConnection fc = null;
    if ( (fc = openDirectory(basePath, false, true, true)) == null) {
      // nem sikerult megnyitni a tarolokonyvtarat
      return false;
    }
    closeConnection(fc);
    // All cache directories live below basePath/rep_email/.
    String repPath = joinDirPath(basePath, "rep_email");
    if ( (fc = openDirectory(repPath, false, true, true)) == null) {
      // nem lehet megnyitni vagy letrehozni repository konyvtarat
      return false;
    }
    closeConnection(fc);
    CacheIndex ctx = null;
    // dirs is true, so only the directory list is read at this step.
    if ( (ctx = loadIndex(null, joinPath(repPath, "cds.sys"), true)) ==
        null) {
      // nem sikerult a konyvtar indexet olvasni hibasnak vesszuk az egesz cachet
      return purgeSubfolders(repPath, "cds")
          && createEntry(null, repPath, this.userName, this.userSecret,
                         this.accountId);
    }
    else {
      // megprobalunk celpont irast talalni ugyanehhez a felhasznalohoz
      String dir = ctx.findDirName(this.userName, this.userSecret,
                                   this.accountId);
      if (dir == null) {
        if (ctx.countDirs() > 2) {
          // Element 0 is the directory URI; elements 1 to 3 are what removeDir takes.
          String[] de = ctx.oldestDir();
          if ( (fc = openConnection(de[0])) != null && fc.exists()) {
            // TOVABBI KAPCSOLATOK MEGSZAKITASA
            closeConnection(fc);
            if (!deleteRecursive(de[0], true)) {
              return false;
            }
            ctx.removeDir(de[1], de[2], de[3]);
            return createEntry(ctx, repPath, this.userName, this.userSecret,
                               this.accountId);
          }
          else {
            // The oldest directory no longer exists on disk, so only its entry is dropped and the
            // repository index rewritten.
            closeConnection(fc);
            ctx.removeDir(de[1], de[2], de[3]);
            if (!storeIndex(joinPath(repPath, "cds.sys"), ctx, true)) {
              return false;
            }
            return createEntry(ctx, repPath, this.userName, this.userSecret,
                               this.accountId);
          }
        }
        else {
          return createEntry(ctx, repPath, this.userName, this.userSecret,
                             this.accountId);
        }
      }
      else {
        if ( (fc = openDirectory(dir, false, true, true)) == null) {
          // nem lehet megnyitni target konyvtarat
          return false;
        }
        else {
          closeConnection(fc);
          String indexUri = joinPath(dir, "cds.sys");
          // Reuses the same ctx, so the file entries are read into the object that already holds
          // the directory list.
          if (loadIndex(ctx, indexUri, false) == null) {
            // ha az indexet nem lehet kiolvasni akkor minden bizonnyal
            // hozzaillesztettuk az uj profilt ehhez a konyvtarhoz embert
            // lehet kell probalnunk torolni, de mindenkeppen ujraindexeljuk
            // az uj adatokkal
            deleteRecursive(indexUri, false);
            if (!storeIndex(indexUri, ctx, false)) {
              // NEM LEHET UJRAINDEXELNI
              return false;
            }
          }
          // Records the directory again with the current time before the repository index is
          // saved.
          ctx.putDir(dir, this.userName, this.userSecret, this.accountId,
                     System.currentTimeMillis());
          if (!storeIndex(joinPath(repPath, "cds.sys"), ctx, true)) {
            // NEM SIKERULT LEMENTENI AZ INDEXET
            return false;
          }
          else {
            this.index = ctx;
            this.activeDir = dir;
            return true;
          }
        }
      }
    }
  }

  /**
   * Returns an open stream to the file mapped to key. It returns null if open() has not succeeded,
   * the key is unknown, or the file is missing or a directory. A failed open is retried once after
   * 750 ms. The connection is closed before returning; the stream stays readable, and the caller
   * must close it.
   */
  public final InputStream openStream(String key) {
    if (activeDir == null || index == null) {
      // hiba, nem volt meghivva az open metodus?
      return null;
    }
    ResourceEntry entry = null;
    if ( (entry = index.getFile(key)) == null) {
      // hiba, nem talalom az adott erforrast
      return null;
    }
    String uri = joinPath(activeDir, entry.getName());
    FileConnection fc = openConnection(uri);
    if (fc == null || !fc.exists() || fc.isDirectory()) {
      // hiba
      closeConnection(fc);
      return null;
    }
    InputStream in = null;
    try {
      in = fc.openInputStream();
    }
    catch (IOException e) {
      try {
        try {
          Thread.sleep(750);
        }
        catch (Exception ex4) {
        }
        in = fc.openInputStream();
      }
      catch (IOException ex1) {
        if (in != null) {
          try {
            in.close();
          }
          catch (IOException ex2) {
          }
          in = null;
        }
      }
    }
    finally {
      try {
        if (fc != null) {
          fc.close();
        }
      }
      catch (IOException ex) {
      }
    }
    return in;
  }

  /**
   * Reads the whole file for key into memory in chunks of the BufferedInput capacity. An empty
   * file gives an empty array, and an unknown key or any read error gives null.
   */
  public final byte[] readBytes(String key) {
    byte[] data = null;
    InputStream in = null;
    BufferedInput buffIn = null;
    ByteArrayOutputStream out = null;
    try {
      if ( (in = openStream(key)) == null) {
        // nem sikerult megnyitni
        return null;
      }
      buffIn = new BufferedInput(in);
      out = new ByteArrayOutputStream();
      byte[] buff = new byte[buffIn.getCapacity()];
      int read = 0;
      // A read result of 0 ends the loop just as -1 does.
      for (; (read = buffIn.read(buff)) > 0; ) {
        out.write(buff, 0, read);
        out.flush();
      }
      out.flush();
      return out.toByteArray();
    }
    catch (Exception e) {
      return null;
    }
    finally {
      try {
        if (out != null) {
          out.close();
        }
      }
      catch (Exception ex6) {
      }
      try {
        if (buffIn != null) {
          buffIn.close();
        }
      }
      catch (Exception ex7) {
      }
      try {
        if (in != null) {
          in.close();
        }
      }
      catch (Exception ex8) {
      }
    }
  }

  /**
   * Returns the path stored with the entry for key, or null before open() or for an unknown key.
   */
  public final String getEntryLabel(String key) {
    if (activeDir == null || index == null) {
      // hiba, nem volt meghivva az open metodus?
      return null;
    }
    ResourceEntry entry = null;
    if ( (entry = index.getFile(key)) == null) {
      // hiba, nem talalom az adott erforrast
      return null;
    }
    return entry.getPath();
  }

  /**
   * Moves the cached file of key to newKey without renaming anything on disk. Any file already
   * under newKey is deleted and dropped from the index, then newKey gets key's name and path.
   * Returns false before open(), for an unknown key, or when the file is missing or the old file
   * cannot be deleted.
   */
  public final boolean replaceEntry(String key, String newKey) {
    if (activeDir == null || index == null) {
      // hiba, nem volt meghivva az open metodus?
      return false;
    }
    ResourceEntry entry = null;
    if ( (entry = index.getFile(key)) == null) {
      // hiba, nem talalom az adott erforrast
      return false;
    }
    String uri = joinPath(activeDir, entry.getName());
    FileConnection fc = null;
    if ( (fc = openConnection(uri)) != null && fc.exists() && !fc.isDirectory()) {
      // Each String key in MailStore.extras that equals the parent path of key, read as a file
      // path, is pointed at the cached file's URL.
      String internal = fc.getURL();
      String external = key;
      MailStore ks = (MailStore) ServiceRegistry.getService(
          (settingsClass == null ?
           (settingsClass = loadClass("email40.app.account3.MailStore")) :
           settingsClass));
      Hashtable table = ks.extras;
      if (!StringUtils.isEmpty(external) && !StringUtils.isEmpty(internal)) {}
      Enumeration enumeration = table.keys();
      while (enumeration.hasMoreElements()) {
        Object keyObject = enumeration.nextElement();
        String oldFile = (keyObject instanceof String) ?
            (String) keyObject :
            null;
        Jsr75File of = new Jsr75File(external);
        if (of.getParentPath().equals(oldFile)) {
          table.put(keyObject, internal);
        }
      }

    }
    // Also covers a null connection, so a failed open or a missing file ends the method here.
    if (fc == null || !fc.exists() || fc.isDirectory()) {
      // hiba
      closeConnection(fc);
      return false;
    }
    ResourceEntry oldEntry = null;
    if ( (oldEntry = index.getFile(newKey)) != null) {
      String oldUri = joinPath(activeDir, oldEntry.getName());
      if (!deleteRecursive(oldUri, true)) {
        closeConnection(fc);
        return false;
      }
      index.removeFile(newKey);
    }
    closeConnection(fc);
    index.removeFile(key);
    index.putFile(newKey, entry.getName(), entry.getPath());
    // Without syncOnSave, the index change lives only in memory until saveIndex is called.
    return syncOnSave ?
        storeIndex(joinPath(activeDir, "cds.sys"), index, false) : true;
  }

  /**
   * Writes the file index of activeDir. Before open() activeDir is null, so joinPath returns null,
   * the open fails, and this returns false.
   */
  public final boolean saveIndex() {
    return storeIndex(joinPath(activeDir, "cds.sys"), index, false);
  }

  /**
   * Overwrites uri with either the directory list (writeDirs true) or the file index of ctx. An
   * existing file is truncated to zero, a missing one is created, and a directory at uri fails.
   * Returns false if the connection cannot be opened, ctx is null, or a step throws an
   * IOException.
   */
  private static boolean storeIndex(String uri, CacheIndex ctx,
                                    boolean writeDirs) {
    FileConnection fc = null;
    if ( (fc = openConnection(uri)) == null || ctx == null) {
      return false;
    }
    if (fc.exists()) {
      if (fc.isDirectory()) {
        closeConnection(fc);
        return false;
      }
      try {
        fc.truncate(0);
      }
      catch (IOException e) {
        try {
          if (fc != null) {
            fc.close();
          }
        }
        catch (IOException ex1) {
        }
        return false;
      }
    }
    else {
      try {
        fc.create();
      }
      catch (IOException e) {
        try {
          if (fc != null) {
            fc.close();
          }
        }
        catch (IOException ex3) {
        }
        return false;
      }
    }
    OutputStream out = null;
    BufferedOutput buffOut = null;
    try {
      // The literal "cds" is an interned string, so this lock is shared by every index write in
      // the process.
      synchronized ("cds") {
        out = fc.openOutputStream(0);
        buffOut = new BufferedOutput(out);
        if (writeDirs) {
          ctx.writeDirs(out);
        }
        else {
          ctx.writeIndex(out);
        }
        buffOut.flush();
      }
    }
    catch (IOException e) {
      return false;
    }
    finally {
      try {
        if (buffOut != null) {
          buffOut.close();
        }
      }
      catch (Exception ex6) {
      }
      try {
        if (out != null) {
          out.close();
        }
      }
      catch (Exception ex7) {
      }
      try {
        if (fc != null) {
          fc.close();
        }
      }
      catch (Exception ex8) {
      }
    }
    return true;
  }

  /**
   * Creates the next cache directory, registers it in ctx with the user's identity and the current
   * time, writes both the repository index and the new directory's index, then makes it active.
   * The name is cds00 when there is no ctx; otherwise it is cds plus getNextDirId, padded to two
   * digits below 10, e.g. 7 gives cds07 and 12 gives cds12.
   */
  private boolean createEntry(CacheIndex ctx, String repPath, String userName,
                              String userSecret, String accountId) {
    int dirId;
    String dir = joinDirPath(repPath,
                             (ctx == null) ? "cds00" :
                             ( ((dirId = ctx.getNextDirId()) < 10) ? ("cds0" +
        Integer.toString(dirId)) : ("cds" +
        Integer.toString(dirId))));
    FileConnection fc = openDirectory(dir, false, true, true);
    if (fc == null) {
      return false;
    }
    closeConnection(fc);
    if (ctx == null) {
      ctx = new CacheIndex();
    }
    ctx.putDir(dir, userName, userSecret, accountId, System.currentTimeMillis());
    if (!storeIndex(joinPath(repPath, "cds.sys"), ctx, true)) {
      return false;
    }
    if (!storeIndex(joinPath(dir, "cds.sys"), ctx, false)) {
      return false;
    }
    activeDir = dir;
    index = ctx;
    return true;
  }

  /**
   * Needs a successful open(), since index is null before that.
   */
  public final ResourceEntry[] getEntries() {
    return index.listFiles();
  }

  /**
   * Turns a missing class into NoClassDefFoundError, the same error a failed static link would
   * raise.
   */
  private static Class loadClass(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
