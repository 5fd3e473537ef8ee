/*
 * Describes one server connection of an account, stored as a record: read and write move the ten
 * fields in the same order, and create builds an instance for the one type name that getNames
 * reports. AccountDescriptor keeps these in its entries list and maps protocol values 0, 3 and 4
 * to its slots.
 */
package email40.app.config;

import email40.app.account3.DataReader;
import email40.app.account3.ObjectWriter;
import email40.app.account3.Record;
import email40.app.factory.ObjectFactory;

import java.io.IOException;

public final class ServerEntry implements Record,ObjectFactory{
	private static final String[] typeNames={"CommunicationChannel5643"};

	public short type=1;
	public String host="";
	public int port=0;
	public short preferred=1;
	public short protocol=3;
	public short status=1;
	public short auth=1;
	public short spa=0;
	public short ssl=0;
	public short extra=0;

	public ServerEntry(){
	}

	public final String getTypeName(){
		return "CommunicationChannel5643";
	}

	/**
	 * The field order must stay the same as in write, since the stream carries no field names.
	 */
	public final void read(DataReader p) throws IOException{
		type=p.readShort();
		host=p.readString();
		port=p.readInt();
		preferred=p.readShort();
		protocol=p.readShort();
		status=p.readShort();
		auth=p.readShort();
		spa=p.readShort();
		ssl=p.readShort();
		extra=p.readShort();
	}

	public final void write(ObjectWriter p) throws IOException{
		p.writeShort(type);
		p.writeObject(host);
		p.writeInt(port);
		p.writeShort(preferred);
		p.writeShort(protocol);
		p.writeShort(status);
		p.writeShort(auth);
		p.writeShort(spa);
		p.writeShort(ssl);
		p.writeShort(extra);
	}

	public final String[] getNames(){
		return typeNames;
	}

	/**
	 * Returns null for other type names. A read failure is passed on to the caller.
	 */
	public final Record create(String typeName,DataReader reader) throws IOException{
		ServerEntry s=null;
		if("CommunicationChannel5643".equals(typeName)){
			s=new ServerEntry();
			s.read(reader);
		}
		return s;
	}

	public final String buildUrl(){
		StringBuffer buffer=new StringBuffer();
		buffer.append(ssl==1?"ssl":"socket").append("://");
		buffer.append(host).append(":").append(port);
		return buffer.toString();
	}

	public final String toString(){
		StringBuffer buffer=new StringBuffer();
		buffer.append("CommunicationChannel [mChannelType=").append(type).append(", mServer=").append(host).append(", mPort=").append(port);
		buffer.append(", mPreferred=").append(preferred).append(", mProtocol=").append(protocol).append(", mStatus=").append(status);
		buffer.append(", mAuth=").append(auth).append(", mSpa=").append(spa).append(", mSSl=").append(ssl).append("]");
		return buffer.toString();
	}
}
