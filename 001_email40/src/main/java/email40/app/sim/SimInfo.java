/*
 * Supplies device and SIM details for an account. On a phone with more than one SIM, per-slot
 * values come from system properties keyed by the active slot; otherwise the PhoneInfo superclass
 * supplies them. Slot queries go through MultiSIMUtils while holding simLock, and slot numbers
 * other than 1 or 2 count as no slot. The class also copies a named resource into a file and reads
 * small files into memory through FileConnection.
 */
package email40.app.sim;

import com.nokia.mid.s40.sim.MultiSIMUtils;
import com.nokia.mid.ui.lcdui.LCDUIUtils;

import email40.app.icons.PhoneInfo;
import email40.app.registry.ServiceRegistry;
import email40.app.util.Account;
import email40.app.util.AppUtil;
import email40.app.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class SimInfo extends PhoneInfo
{
    public SimInfo(Account account)
    {
        super(account);
    }

    /**
     * Delegates entirely to AppUtil.getSystemInfo.
     */
    public final String[][] listRootDirs()
    {
        return AppUtil.getSystemInfo();
    }

    /**
     * Returns the superclass's private directory unchanged.
     */
    public final String getStorePath()
    {
        String s;
        return s = getPrivateDir();
    }

    public final boolean isConnected()
    {
        // Looks up the registered application object, casts it to MIDlet, and clears the current
        // displayable on its Display; the method then reports false on every call.
        LCDUIUtils.setCurrent(Display.getDisplay((MIDlet)(email40.app.contacts.AppPropertyProvider)ServiceRegistry.getService(screenClass == null ? (screenClass = loadClass("email40.app.contacts.AppPropertyProvider")) : screenClass)), null, null);
        return false;
    }

    /**
     * Copies the resource named by resourceId into filePath, replacing any existing file. Returns
     * true only when the whole copy finished and both streams closed; any exception gives false.
     */
    public final boolean matches(String resourceId, String filePath)
    {
        FileConnection fileConn = null;
        InputStream resourceStream = null;
        OutputStream outStream = null;
        boolean success = false;
        try
        {
            fileConn = (FileConnection)Connector.open(filePath);
            if(fileConn.exists())
                fileConn.delete();
            email40.app.resource2.ResourceLoader resourceLoader;
            // A registered ResourceLoader service takes precedence; without one, the resource is
            // read from this class's own resources.
            if((resourceLoader = (email40.app.resource2.ResourceLoader)ServiceRegistry.getService(resourceClass == null ? (resourceClass = loadClass("email40.app.resource2.ResourceLoader")) : resourceClass)) != null)
                resourceStream = resourceLoader.openStream(resourceId);
            else
                resourceStream = this.getClass().getResourceAsStream(resourceId);
            fileConn.create();
            outStream = fileConn.openOutputStream();
            byte buffer[] = new byte[1024];
            int amount;
            // Copies in 1024-byte chunks; the loop stops when read returns 0 or -1.
            while((amount = resourceStream.read(buffer)) > 0) 
                outStream.write(buffer, 0, amount);
            resourceStream.close();
            resourceStream = null;
            outStream.close();
            outStream = null;
            success = true;
        }
        catch(Exception ex) { }
        finally
        {
            // Streams set to null after a successful close are skipped here, so each is closed
            // once on success and still closed on failure.
            try
            {
                if(fileConn != null)
                    fileConn.close();
                if(resourceStream != null)
                    resourceStream.close();
                if(outStream != null)
                    outStream.close();
            }
            catch(Exception e) { }
        }
        return success;
    }

    /**
     * Reads a whole file into a byte array, or returns null for an empty path, a missing file, a
     * file of 25600 bytes or more, a short read, or any exception.
     */
    public final byte[] loadBytes(String filePath)
    {
        FileConnection fileConn = null;
        InputStream stream = null;
        byte contents[] = null;
        int bytesRead;
        if(!StringUtils.isNotEmpty(filePath))
            return contents;
        filePath = StringUtils.toFileUrl(filePath);
        try
        {
            fileConn = (FileConnection)Connector.open(filePath);
            // Example: a 1000-byte file is read, while a 30000-byte file leaves contents null.
            if(fileConn.exists() && fileConn.fileSize() < 25600L)
            {
                stream = fileConn.openInputStream();
                contents = new byte[(int)fileConn.fileSize()];
                // Takes a single read call; if it returns fewer bytes than the file size, the
                // partial array is discarded.
                if((bytesRead = stream.read(contents)) != fileConn.fileSize())
                    contents = null;
                stream.close();
            }
        }
        catch(Exception ex) { }
        finally
        {
            try
            {
                if(fileConn != null)
                    fileConn.close();
                if(stream != null)
                    stream.close();
            }
            catch(Exception e) { }
        }
        return contents;
    }

    /**
     * Returns the active SIM slot on a multi-SIM phone and 0 otherwise. An
     * IllegalArgumentException or SecurityException returns whatever slot value was last read,
     * which is 0 if none was read.
     */
    public final int getCount()
    {
        int simSlot = 0;
        try
        {
            boolean multipleSims = hasMultipleSims();
            if(multipleSims)
            {
                synchronized(simLock)
                {
                    // Example: a first read of 0 leads to the socket open and close, and a second
                    // read of 2 then returns 2; a first read of 1 or 2 returns at once.
                    if((simSlot = MultiSIMUtils.getActiveSIMSlot(4)) != 1 && simSlot != 2)
                    {
                        SocketConnection socketConn;
                        try
                        {
                            // Open and close a network connection, then read the active slot again
                            if((socketConn = (SocketConnection)Connector.open("socket://imap.yahoo.com:993", 3, true)) != null)
                                socketConn.close();
                        }
                        catch(IOException e) { }
                        // The value from this second read is returned even if it is still neither
                        // 1 nor 2.
                        simSlot = MultiSIMUtils.getActiveSIMSlot(4);
                    }
                }
            }
        }
        catch(IllegalArgumentException ex) { }
        catch(SecurityException ex) { }
        return simSlot;
    }

    /**
     * Unlike getCount, this maps a slot of 0 to 1 and returns 1 on a single-SIM phone, so the
     * result is never 0.
     */
    public final int getSlotIndex()
    {
        if(hasMultipleSims())
            synchronized(simLock)
            {
                int simSlot;
                return (simSlot = MultiSIMUtils.getActiveSIMSlot(4)) != 0 ? simSlot : 1;
            }
        return 1;
    }

    /**
     * Example: slot 2 builds the property key "com.nokia.multisim.imsi.sim2". An empty result, or
     * slot 0, stores "unassigned" in imsi; otherwise the superclass value is used and stored.
     */
    public final String getImsi()
    {
        if(hasMultipleSims() && isSet())
        {
            int simSlot = activeSimSlot(4);
            String value = null;
            if(simSlot != 0)
            {
                StringBuffer key;
                (key = new StringBuffer("com.nokia.multisim.")).append("imsi");
                key.append(".sim");
                key.append(simSlot);
                value = System.getProperty(key.toString());
            }
            imsi = value;
            // Replaces an empty value with the "unassigned" marker, so a caller can tell a missing
            // value from a real one.
            if(!StringUtils.isNotEmpty(imsi))
                imsi = "unassigned";
        } else
        {
            imsi = super.getImsi();
        }
        return imsi;
    }

    /**
     * In the multi-SIM branch the property value is returned as read, possibly null, with no
     * "unassigned" marker and without updating msisdn.
     */
    public final String getMsisdn()
    {
        if(hasMultipleSims() && isSet())
        {
            int simSlot = activeSimSlot(4);
            String value = null;
            if(simSlot != 0)
            {
                StringBuffer key;
                (key = new StringBuffer("com.nokia.multisim.")).append("msisdn");
                key.append(".sim");
                key.append(simSlot);
                value = System.getProperty(key.toString());
            }
            return value;
        }
        msisdn = super.getMsisdn();
        return msisdn;
    }

    /**
     * Like getImsi but for the "mnc" key: empty values become "unassigned", and both branches
     * store the result in mnc.
     */
    public final String getHomeNetworkId()
    {
        if(hasMultipleSims() && isSet())
        {
            int simSlot = activeSimSlot(4);
            String value = null;
            if(simSlot != 0)
            {
                StringBuffer key;
                (key = new StringBuffer("com.nokia.multisim.")).append("mnc");
                key.append(".sim");
                key.append(simSlot);
                value = System.getProperty(key.toString());
            }
            if(!StringUtils.isNotEmpty(value))
                value = "unassigned";
            mnc = value;
        } else
        {
            mnc = super.getHomeNetworkId();
        }
        return mnc;
    }

    /**
     * Like getHomeNetworkId for the "networkID" key, but the result is returned without being
     * stored in a field.
     */
    public final String getNetworkId()
    {
        if(hasMultipleSims() && isSet())
        {
            int simSlot = activeSimSlot(4);
            String value = null;
            if(simSlot != 0)
            {
                StringBuffer key;
                (key = new StringBuffer("com.nokia.multisim.")).append("networkID");
                key.append(".sim");
                key.append(simSlot);
                value = System.getProperty(key.toString());
            }
            if(!StringUtils.isNotEmpty(value))
                value = "unassigned";
            return value;
        }
        return super.getNetworkId();
    }

    /**
     * Returns 1 or 2 for an active slot and 0 for any other value or an IllegalArgumentException;
     * a SecurityException is not caught here.
     */
    private int activeSimSlot(int simIndex)
    {
        int simSlot;
        try
        {
            synchronized(simLock)
            {
                if((simSlot = MultiSIMUtils.getActiveSIMSlot(simIndex)) != 1 && simSlot != 2)
                    simSlot = 0;
            }
        }
        catch(IllegalArgumentException e)
        {
            simSlot = 0;
        }
        return simSlot;
    }

    /**
     * Turns a missing class into NoClassDefFoundError for the lazy service lookups that cache
     * their class in screenClass and resourceClass.
     */
    private static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Serialises every MultiSIMUtils.getActiveSIMSlot call made by this instance.
     */
    private Object simLock;
    private static Class screenClass;
    private static Class resourceClass;

    {
        simLock = new Object();
    }
}
