/*
 * Describes one mail folder as a serializable record: read and write move the same fields in the
 * same order through a DataReader and ObjectWriter, so output from one can be rebuilt by the
 * other. As an ObjectFactory it claims a single type name and builds and fills a new instance only
 * for that name. parentIndex and position are neither read nor written, so they go back to -1
 * after a round trip.
 */
package email40.app.account3;

import email40.app.factory.ObjectFactory;
import java.io.IOException;

public final class FolderInfo implements Record, ObjectFactory {
    private static final String typeName = "FolderInfo4528";
    private static String[] typeNames = { FolderInfo.typeName }; 
    
    public static short KIND_NORMAL    = 0;
    public static short KIND_SYSTEM    = 1;
    public static short KIND_DRAFTS    = 2;
    public static short KIND_SENT      = 3;
    public static short KIND_TRASH     = 4;
    public static short KIND_SPAM      = 5;

    /**
     * Positions of the system folders, which come first in a folder list.
     */
    public static final int SENT_INDEX    = 1;
    public static final int OUTBOX_INDEX  = 2;
    public static final int DRAFTS_INDEX  = 3;
    public static final int LOGS_INDEX    = 4;
    public static final int SYSTEM_COUNT  = 5;
    
    public String			  name			 = "";
    public String         	  path           = "";
    public String         	  displayName    = "";
    public String         	  description    = "";
    public boolean			  hidden		 = false;
    public short			  unreadCount	 = 0;
    public short			  totalCount     = 0;
    private short   		  flags			 = 0;
    public boolean			  subscribed	 = false;
    public String 			  owner			 = "";
    public boolean			  visible		 = true;
    public boolean		 	  expandable	 = true;
    public String			  icon		 	 = "";
    /**
     * Nested record carried through serialization with readObject and writeObject; the shown code
     * only stores and writes it.
     */
    private Record   		  child;
    public short              parentIndex    = -1;
    public short              position       = -1;
    
    public String getTypeName() {
        return FolderInfo.typeName;
    }
    
    /**
     * Must read fields in exactly the order write emits them; a new field has to be added at the
     * same place in both methods, or stored data will be misread.
     */
    public void read(DataReader in) {
        name            = in.readString();
        path            = in.readString();
        displayName     = in.readString();
        description		= in.readString();
        hidden			= in.readBoolean();
        unreadCount		= in.readShort();
        totalCount		= in.readShort();
        flags           = in.readShort();
        subscribed		= in.readBoolean();
        owner			= in.readString();
        expandable		= in.readBoolean();
        icon			= in.readString();
        child           = (Record) in.readObject();
        visible			= in.readBoolean();
    }
    
    public void write(ObjectWriter out)
    throws IOException {
        out.writeString(name);
        out.writeString(path);
        out.writeString(displayName);
        out.writeString(description);
        out.writeBoolean(hidden);
        out.writeShort(unreadCount);
        out.writeShort(totalCount);
        out.writeShort(flags);
        out.writeBoolean(subscribed);
        out.writeString(owner);
        out.writeBoolean(expandable);
        out.writeString(icon);
        out.writeObject(this.child);
        out.writeBoolean(visible);
    }
    
    /**
     * Returns null for any other type name, so a caller can try several factories in turn.
     */
    public Record create(String moduleId, DataReader dr) {
        if (FolderInfo.typeName.equals(moduleId)) {
        	FolderInfo fi;
            (fi = new FolderInfo()).read(dr);
            return fi;
        }
        return null;
    }
    
    public String[] getNames() {
        return FolderInfo.typeNames;
    }
    
    /**
     * FolderInfo extends no class, so this gives Object's class-name-and-hash string, not folder
     * data.
     */
    public String toString() {
    	return super.toString();
    }
}
