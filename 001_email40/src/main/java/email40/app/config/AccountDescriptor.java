/*
 * Holds the settings of one mail provider account and stores them as a record. read and write move
 * most fields, in one order, behind the 2314 tag, and create acts as the factory for the type name
 * that getNames reports. The entries list carries ServerEntry records, and updateSlots turns their
 * protocol values into entries of the slots array through MailStore. The allowed list is stored
 * with each string passed through Transformer, and isAllowed checks it. MessageComposer reads
 * readReceipts from the descriptor of an account when it builds a message.
 */
package email40.app.config;

import email40.app.account3.AbstractItem;
import email40.app.account3.DataReader;
import email40.app.account3.MailStore;
import email40.app.account3.ObjectWriter;
import email40.app.account3.Record;
import email40.app.account3.Transformer;
import email40.app.factory.ObjectFactory;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class AccountDescriptor extends AbstractItem implements Record,ObjectFactory{
	/**
	 * The one type name this class answers to; getNames returns it, and create builds an instance
	 * only for an equal string.
	 */
	private static final String[] typeNames= {"ProviderInfo2314"};

	public String accountKey="";

    public boolean autoSync=false;
    public short weight=250;
	/**
	 * Indexed by ServerEntry protocol value in updateSlots, which fills only indexes 0, 3 and 4.
	 */
	public final short[] slots=new short[6];
	public String services="";
    public int connectTimeout=300;
    public int readTimeout=300;
    public int writeTimeout=300;

	public boolean bypassCds;
	public boolean notifyEnabled;

	private boolean hidden;
	public boolean visible;
	private int pageSize=0;
	private boolean locked;
	private boolean paused;
	public int retries=0;
	public boolean readOnly;
	/**
	 * Which mail handler serves the provider: IMAP (primary), POP3 (secondary), none (tertiary).
	 */
	public boolean primaryType;
	public boolean secondaryType;
	public boolean tertiaryType;
	private boolean syncOnStart;
	public boolean verifyCert;
	public boolean forceReload;
	public boolean loaded;
	public int limit=0;
	public int maxItems=0;
	public boolean confirmed=false;
	public int maxLoginLength=80;
	public int maxPasswordLength=80;
	/** Settings of a manually set-up account: TLS only, a password is kept, legacy login, an outgoing server. */
	public boolean tlsOnly;
	public boolean hasPassword;
	public boolean legacy;
	public boolean hasOutgoing;
	/** Certificate check of the incoming server: 0 none, 1 pending, 2 passed. */
	public int validationState=0;
	/** 1 puts OK on the left soft key of the provider's terms. */
	public int softkeyOrder=0;
	public String server;
	public String login;
	public String keyName;
	public String port;
	public String token=null;
	public boolean listed=true;
	private int batchSize=0;
	public String host="";
	public String path="";
	public String endpoint="";
	/** Contact server: the e-mail and phone types a contact holds, "type=n;...;MAX=n". */
	public String emailTypeList="work=5;personal=5;other=5;MAX=5";
	public String phoneTypeList="home=5;work=5;personalmobile=5;workmobile=5;other=5;MAX=5";
	/** Contact server: a contact's name is sent as one full name. */
	public boolean useFullName;
	public String realm="";
	public String scope="";
	public String domain="";
    public String region="";
    public String locale="";
	public String timeZone="";
	/**
	 * ServerEntry records; stays null until read meets a positive count or other code sets it, and
	 * updateSlots and write treat null as empty.
	 */
	public Vector entries=null;
	
	public String description="";
	public int queueDepth=10;
	public int chunkSize=2048;
	public int bufferSize=10240;
	public String alias="";
	public String secondAlias="";
	public short mode=0;
	private boolean queued=true;
	
	public boolean starred=false;
	public boolean archived=false;
	public boolean spam=false;
    public int colorIndex=15;
	public boolean pinned=false;
	public boolean muted=false;
	public boolean flagged=false;
	
	private boolean strict=false;
	private String note;
	private int idleTimeout=120000;
	public boolean delivered=false;
	public boolean markedRead=false;
	public boolean deleted=false;
	public String subjectLine="";
	public String bodyLine="";
	public boolean remote=false;
	private boolean mergeFlag;
	public boolean syncable;
	public boolean exportable;
	public boolean shareable;
	private boolean indexed;
	public boolean trusted;
	/**
	 * Filled by read without duplicates; isAllowed tests membership with equals.
	 */
	public Vector allowed=new Vector();

	// Provider data from the provider server's replies.
	public boolean preferred;
	/**
	 * Of this provider block only template, urlPartA to urlPartC, testAddress, readReceipts and
	 * allowFlag are part of the stored record; read and write leave the others alone.
	 */
	public String providerDomain;
	public String emailText;
	public String passwordText;
	public String instructionText;
	public String resourceUrl;
	public String serviceProviderTitle;
	public String serviceProviderName;
	public String serviceProviderDomain;
	public String serviceProviderCode;
	public boolean oviAccount;
	public String template;
	public String urlPartA;
	public String urlPartB;
	public String urlPartC;
	public boolean manual;
	public boolean pendingConfig;
	public boolean autoConfig;
	public String credentials;
	public boolean generic;
	public boolean syncEnabled;
	public boolean usesOauth;
	public String testAddress;
	public boolean externalAccessEnabled;
	public boolean smtpSecure;
	public boolean smtpEnabled;
	public String inboundHost;
	public int inboundPort;
	/**
	 * isSecure counts any nonzero value as secure.
	 */
	public int inboundSecurity;
	public String outboundHost;
	public int outboundPort;
	public int outboundSecurity;
	public String smtpHost;
	public int smtpPort;
	public int smtpSecurity;
	public int smtpAuth;
	public String providerIconPath;
	public String providerIconMimeType;
	private boolean needsSync=false;
	public boolean simpleStatus;
	public boolean readToggleOnly;
	public boolean allowFlag;
	public boolean composeEnabled=true;
	public boolean contactsSubmenu;
	public boolean fullAttachments;
	/**
	 * MessageComposer.compose asks for a read receipt only when this is true for the account's
	 * provider and the message is urgent.
	 */
	public boolean readReceipts;
	/** Body styles offered when composing: 8 text size, 16 alignment. */
	public int formatFlags=0;
	public int fieldLength=1000;
	public boolean compactLayout;
	public boolean useFlagIcon;

	private static AccountDescriptor[] cache=null;

	public AccountDescriptor(){
        super();
        new Hashtable(2);
        // Every slot starts at -1, so indexes 1, 2 and 5 keep -1 unless code other than
        // updateSlots writes them.
        for(int i=0;i<6;i++){
            slots[i]=-1;
        }
	}

	public final boolean isSecure(){
		return inboundSecurity!=0;
	}

	public final String getTypeName(){
		return "ProviderInfo2314";
	}

	public final String[] getNames(){
		return typeNames;
	}

	/**
	 * Returns null for any other type name. For a match it reads the new instance at once, so an
	 * IOException from read reaches the caller and no partly read object is returned. A record
	 * whose leading tag is not 2314 still yields an instance, holding only defaults.
	 */
	public final Record create(String typeName,DataReader reader) throws IOException{
		AccountDescriptor a=null;
		if("ProviderInfo2314".equals(typeName)){
			a=new AccountDescriptor();
			a.read(reader);
		}
		return a;
	}

	public final void computeSignature(){
		super.computeSignature();
	}

    /**
     * For each ServerEntry with protocol 0, 3 or 4, the slot of the same index gets MailStore's
     * lookupShort for that number. Other protocols are ignored, and two entries with the same
     * protocol just repeat the same lookup. With entries null or empty nothing changes, and every
     * element must be a ServerEntry or the cast fails.
     */
    public final void updateSlots(){
		ServerEntry se;
		int size;
		if(entries!=null&&(size=entries.size())>0){
			for(int i=0;i<size;i++){
				if((se=(ServerEntry)entries.elementAt(i)).protocol==0){
					slots[0]=MailStore.getInstance().lookupShort((short)0);
				}else if(se.protocol==3){
					slots[3]=MailStore.getInstance().lookupShort((short)3);
				}else if(se.protocol==4){
					slots[4]=MailStore.getInstance().lookupShort((short)4);
				}
			}
		}
	}

	// splits the semicolon-separated service list, skipping blank items
	public final String[] getServiceNames(){
		// Returns null, not an empty array, when services is empty or holds only blanks. Example:
		// " a ; ;b;c " gives "a", then the blank item is dropped, then "b". The tail "c " after
		// the last semicolon is trimmed to "c", so the result is {"a","b","c"}.
		String s=services;
		Vector v=new Vector();
		String[] names=null;
		int index;
		while(s.length()>0&&(index=s.indexOf(';'))>=0){
			String item=s.substring(0,index);
			String item2=item.trim();
			if(item2.length()>0){
				v.addElement(item2);
			}
			s=s.substring(index+1);
		}
		// The text after the last semicolon, or the whole string if there is none, is taken as a
		// final item.
		s=s.trim();
		if(s.length()>0){
			v.addElement(s);
		}
		int l=v.size();
		if(l>0){
			names=new String[l];
			for(int i=0;i<l;i++){
				String service=(String)v.elementAt(i);
				names[i]=service;
			}
		}
		return names;
	}

	public final boolean isAllowed(String entry){
		return allowed.contains(entry);
	}

	/**
	 * Reads fields in exactly the order write emits them; a change to one side must be made to the
	 * other, or every later field is read from the wrong place. If the tag does not match, only
	 * that int is consumed and the object keeps its current values.
	 */
	public final void read(DataReader p) throws IOException{
		{
			int d;
			// 2314 is the record format tag
			if((d=p.readInt())==2314){
				signature=p.readString();
				baseKey=p.readString();
				extraKey=p.readString();
				services=p.readString();
				accountKey=p.readString();
				sourceUrl=p.readString();
				description=p.readString();
				version=p.readInt();
				connectTimeout=p.readInt();
				readTimeout=p.readInt();
				writeTimeout=p.readInt();
				ready=p.readBoolean();
				bypassCds=p.readBoolean();
				notifyEnabled=p.readBoolean();
				hidden=p.readBoolean();
				visible=p.readBoolean();
				errorCode=p.readInt();
				pageSize=p.readInt();
				locked=p.readBoolean();
				paused=p.readBoolean();
				retries=p.readInt();
				readOnly=p.readBoolean();
				syncOnStart=p.readBoolean();
				verifyCert=p.readBoolean();
				forceReload=p.readBoolean();
				loaded=p.readBoolean();
				limit=p.readInt();
				maxItems=p.readInt();
				confirmed=p.readBoolean();
				server=p.readString();
				login=p.readString();
				keyName=p.readString();
				port=p.readString();
				token=p.readString();
				listed=p.readBoolean();
				autoSync=p.readBoolean();
				state=p.readInt();
				batchSize=p.readInt();
				retryCount=p.readInt();
				prefix=p.readString();
				queueDepth=p.readInt();
				chunkSize=p.readInt();
				bufferSize=p.readInt();
				alias=p.readString();
				secondAlias=p.readString();
				weight=p.readShort();
				strict=p.readBoolean();
				note=p.readString();
				mode=p.readShort();
				queued=p.readBoolean();
				starred=p.readBoolean();
				archived=p.readBoolean();
				spam=p.readBoolean();
                colorIndex=p.readInt();
				pinned=p.readBoolean();
				muted=p.readBoolean();
				flagged=p.readBoolean();
				needsSync=p.readBoolean();
				idleTimeout=p.readInt();
				delivered=p.readBoolean();
				markedRead=p.readBoolean();
				deleted=p.readBoolean();
				subjectLine=p.readString();
				bodyLine=p.readString();
				remote=p.readBoolean();
				mergeFlag=p.readBoolean();
				syncable=p.readBoolean();
				exportable=p.readBoolean();
				shareable=p.readBoolean();
				indexed=p.readBoolean();
				trusted=p.readBoolean();
				enabled=p.readBoolean();
				dirty=p.readBoolean();
				// ready is read a second time because write emits it twice; the later value wins.
				ready=p.readBoolean();
				// Allowed strings are decoded through Transformer and appended without duplicates;
				// strings already in the list are kept, not cleared.
				int size=p.readInt();
				for(int i=0;i<size;i++){
					String s=p.readEncryptedString(Transformer.getInstance());
					if(!allowed.contains(s)){
						allowed.addElement(s);
					}
				}
				label=p.readString();
				host=p.readString();
				path=p.readString();
				endpoint=p.readString();
				realm=p.readString();
				scope=p.readString();
				domain=p.readString();
				region=p.readString();
				locale=p.readString();
				timeZone=p.readString();
				int n;
				// A positive count reuses or creates the list and empties it first; a count of
				// zero leaves any existing entries untouched. Each element is read as an object
				// and cast to ServerEntry.
				if((n=p.readInt())>0){
					if(entries==null){
						entries=new Vector();
					}
					entries.removeAllElements();
				}
				for(int i=0;i<n;i++){
					ServerEntry se=(ServerEntry)p.readObject();
					entries.addElement(se);
				}
				primaryType=p.readBoolean();
				secondaryType=p.readBoolean();
				tertiaryType=p.readBoolean();
				template=p.readString();
				urlPartA=p.readString();
				urlPartB=p.readString();
				urlPartC=p.readString();
				testAddress=p.readString();
				readReceipts=p.readBoolean();
				allowFlag=p.readBoolean();
			}
		}
	}

	/**
	 * Writes the record that read expects, starting with the 2314 tag; strings go out through
	 * writeObject and read takes them back with readString.
	 */
	public final void write(ObjectWriter p) throws IOException{
		try{
			p.writeInt(2314);
			p.writeObject(signature);
			p.writeObject(baseKey);
			p.writeObject(extraKey);
			p.writeObject(services);
			p.writeObject(accountKey);
			p.writeObject(sourceUrl);
			p.writeObject(description);
			p.writeInt(version);
			p.writeInt(connectTimeout);
			p.writeInt(readTimeout);
			p.writeInt(writeTimeout);
			p.writeBoolean(ready);
			p.writeBoolean(bypassCds);
			p.writeBoolean(notifyEnabled);
			p.writeBoolean(hidden);
			p.writeBoolean(visible);
			p.writeInt(errorCode);
			p.writeInt(pageSize);
			p.writeBoolean(locked);
			p.writeBoolean(paused);
			p.writeInt(retries);
			p.writeBoolean(readOnly);
			p.writeBoolean(syncOnStart);
			p.writeBoolean(verifyCert);
			p.writeBoolean(forceReload);
			p.writeBoolean(loaded);
			p.writeInt(limit);
			p.writeInt(maxItems);
			p.writeBoolean(confirmed);
			p.writeObject(server);
			p.writeObject(login);
			p.writeObject(keyName);
			p.writeObject(port);
			p.writeObject(token);
			p.writeBoolean(listed);
			p.writeBoolean(autoSync);
			p.writeInt(state);
			p.writeInt(batchSize);
			p.writeInt(retryCount);
			p.writeObject(prefix);
			p.writeInt(queueDepth);
			p.writeInt(chunkSize);
			p.writeInt(bufferSize);
			p.writeObject(alias);
			p.writeObject(secondAlias);
			p.writeShort(weight);
			p.writeBoolean(strict);
			p.writeObject(note);
			p.writeShort(mode);
			p.writeBoolean(queued);
			p.writeBoolean(starred);
			p.writeBoolean(archived);
			p.writeBoolean(spam);
			p.writeInt(colorIndex);
			p.writeBoolean(pinned);
			p.writeBoolean(muted);
			p.writeBoolean(flagged);
			p.writeBoolean(needsSync);
			p.writeInt(idleTimeout);
			p.writeBoolean(delivered);
			p.writeBoolean(markedRead);
			p.writeBoolean(deleted);
			p.writeObject(subjectLine);
			p.writeObject(bodyLine);
			p.writeBoolean(remote);
			p.writeBoolean(mergeFlag);
			p.writeBoolean(syncable);
			p.writeBoolean(exportable);
			p.writeBoolean(shareable);
			p.writeBoolean(indexed);
			p.writeBoolean(trusted);
			p.writeBoolean(enabled);
			p.writeBoolean(dirty);
			// The size is taken before ready is written, but the count is emitted after it,
			// matching read's order of ready then count.
			int size=allowed.size();
			p.writeBoolean(ready);
			p.writeInt(size);
			for(int i=0;i<size;i++){
				p.writeEncryptedString((String)allowed.elementAt(i),Transformer.getInstance());
			}
			p.writeObject(label);
			p.writeObject(host);
			p.writeObject(path);
			p.writeObject(endpoint);
			p.writeObject(realm);
			p.writeObject(scope);
			p.writeObject(domain);
			p.writeObject(region);
			p.writeObject(locale);
			p.writeObject(timeZone);
			// A null or empty entries list is written as a count of 0, which read turns into no
			// change to its own list.
			if(entries!=null&&(size=entries.size())>0){
				p.writeInt(size);
				for(int i=0;i<size;i++){
					p.writeObject((ServerEntry)entries.elementAt(i));
				}
			}else{
				p.writeInt(0);
			}
			p.writeBoolean(primaryType);
			p.writeBoolean(secondaryType);
			p.writeBoolean(tertiaryType);
			p.writeObject(template);
			p.writeObject(urlPartA);
			p.writeObject(urlPartB);
			p.writeObject(urlPartC);
			p.writeObject(testAddress);
			p.writeBoolean(readReceipts);
			p.writeBoolean(allowFlag);
		}catch(IOException e){
			throw e;
		}
	}

	/**
	 * Each call replaces the static cache with a new zero-length array and returns it.
	 */
	public static AbstractItem[] newArray(){
		cache=new AccountDescriptor[0];
		return cache;
	}

	public final String toString(){
		return super.toString();
	}
}
