package email40.app.account3;

import email40.app.factory.ObjectFactory;

import java.io.IOException;

/**
 * The common part of a stored content item (a message body, an attachment file): its key, its
 * revision and whether it is attached.
 */
public class ContentInfo implements Record, ObjectFactory {
    private static final String[] typeNames = { "ContentInfo" };

    public String title = "";
    public int revision = 0;
    public boolean attached = false;

    public String getTypeName() {
        return typeNames[0];
    }

    public String[] getNames() {
        return typeNames;
    }

    public Record create(String typeName, DataReader in) throws IOException {
        ContentInfo info = new ContentInfo();
        info.read(in);
        return info;
    }

    public void read(DataReader in) throws IOException {
        title = in.readString();
        attached = in.readBoolean();
    }

    public void write(ObjectWriter out) throws IOException {
        out.writeObject(title);
        out.writeBoolean(attached);
    }
}
