/*
 * Builds an outgoing message and streams it as text. compose fills a new instance: sender and
 * recipient headers go into a map from header name to a list of values, the typed body becomes the
 * first part, and attachments found in the sync-state cache follow as base64 parts. writePart then
 * writes the headers, the parts between boundary lines and a closing line with a single dot when
 * the composer has no parent, and only the bounded parts when it is nested. Boundaries come from
 * one static counter shared by all instances.
 */
package email40.app.config;

import email40.app.account3.AttachmentCache;
import email40.app.account3.FileInfo;
import email40.app.account3.HeaderInfo;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.encoding.MimeHeaderParser;
import email40.app.file.Jsr75File;
import email40.app.html.EmailLogic;
import email40.app.mail.MailUtil;
import email40.app.request.ClientRequest;
import email40.app.request2.EmailClientRequest;
import email40.app.util.AppUtil;
import email40.app.util.DateTemplate;
import email40.app.util.StringUtils;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public final class MessageComposer extends MailAttachment{
	private Vector parts=new Vector(4);
	private Hashtable headers=new Hashtable(2);
	private String subject,importance,dateHeader;
	private boolean receipt;
	private static final Object lock=new Object();
	/**
	 * Seeded from the clock at class load and advanced under lock, so each composer in the process
	 * gets a distinct boundary.
	 */
	private static long idCounter=System.currentTimeMillis();
	private String boundary=nextBoundary();

	private static String nextBoundary(){
		synchronized(lock){
			String s=String.valueOf(idCounter++);
			return s;
		}
	}

	public MessageComposer(){
		super(null,null,null,null,null);
	}

	/**
	 * Null values are ignored. CR and LF become spaces so a value cannot end its header line
	 * early, and repeated names collect their values in call order. Always returns true.
	 */
	private boolean addHeader(String name,String value){
		if(value!=null){
			value=value.replace('\r',' ');
			value=value.replace('\n',' ');
			value=value.trim();
			String key=null;
			Vector vector=null;
			if(headers.containsKey(name)){
				vector=(Vector)headers.get(name);
				vector.addElement(value);
			}else{
				vector=new Vector();
				vector.addElement(value);
			}
			headers.put(name,vector);
		}
		return true;
	}

	private void addPart(MailAttachment a){
		a.setParent(this);
		parts.addElement(a);
	}

	/**
	 * Returns a copy of the values in insertion order, or null for a name never added.
	 */
	private String[] getHeaderValues(String name){
		if(headers.containsKey(name)){
			Vector vetor=(Vector)headers.get(name);
			String[] names=new String[vetor.size()];
			vetor.copyInto(names);
			return names;
		}else{
			return null;
		}
	}

	/**
	 * A composer with no parent is the whole message. With one part it writes the headers and that
	 * part directly, with no MIME-Version or multipart header; with several it adds a
	 * multipart/mixed header naming the boundary, a blank line, then the bounded parts. Both cases
	 * end with the dot line, while a nested composer writes only its bounded parts.
	 */
	protected final void writePart(ClientRequest r){
		boolean multi=getParent()==null;
		if(multi){
			if(parts.size()==1){
				MailAttachment mimePart=(MailAttachment)parts.elementAt(0);
				writeHeaders();
				mimePart.writePart(r);
				writeTerminator();
			}else{
				writeHeaders();
				StringBuffer stringbuffer2=new StringBuffer();
				stringbuffer2.append("MIME-Version: 1.0").append(StringUtils.NEWLINE);
				stringbuffer2.append("Content-Type: ");
				stringbuffer2.append("multipart/mixed; ");
				stringbuffer2.append("boundary=").append(boundary);
				stringbuffer2.append(StringUtils.NEWLINE);
				writeString(stringbuffer2.toString());
				writeString(StringUtils.NEWLINE);
				writeBody(r);
				writeTerminator();
			}
		}else{
			writeBody(r);
		}
	}

	// end-of-data marker: a line holding a single dot
	private void writeTerminator(){
		StringBuffer stringbuffer=new StringBuffer();
		stringbuffer.append(StringUtils.NEWLINE);
		stringbuffer.append(".");
		stringbuffer.append(StringUtils.NEWLINE);
		writeString(stringbuffer.toString());
	}

	/**
	 * Writes Date only when set, From and To always even when empty, and Cc and Bcc only when
	 * non-empty. Importance "1" becomes High and "5" Low, and any other value writes no header.
	 * One trailing newline is stripped from the subject.
	 */
	private void writeHeaders(){
		String from=headerText("from");
		String to=headerText("to");
		String cc=headerText("cc");
		String bcc=headerText("bcc");
		String date=dateHeader;
		String subject=this.subject!=null?this.subject:"";
		String importance=this.importance;
		if(StringUtils.hasValue(date)){
			writeBytes(MimeHeaderParser.encodeField("Date",date,"UTF-8"));
		}
		writeBytes(MimeHeaderParser.encodeField("From",from,"UTF-8"));
		writeBytes(MimeHeaderParser.encodeField("To",to,"UTF-8"));
		if(StringUtils.hasValue(cc)){
			writeBytes(MimeHeaderParser.encodeField("Cc",cc,"UTF-8"));
		}
		if(StringUtils.hasValue(bcc)){
			writeBytes(MimeHeaderParser.encodeField("Bcc",bcc,"UTF-8"));
		}
		if(StringUtils.hasValue(importance)){
			if(StringUtils.compareValue(importance,"1")==0){
				writeBytes(MimeHeaderParser.encodeField("Importance","High",null));
			}else if(StringUtils.compareValue(importance,"5")==0){
				writeBytes(MimeHeaderParser.encodeField("Importance","Low",null));
			}
		}
		// a read receipt goes back to the sender
		if(receipt){
			writeBytes(MimeHeaderParser.encodeField("Disposition-Notification-To",from,null));
		}
		if(subject.endsWith("\n")){
			subject=subject.substring(0,subject.length()-1);
		}
		writeBytes(MimeHeaderParser.encodeField("Subject",subject,"UTF-8"));
	}

	/**
	 * For from, the first value or an empty string; for other names, all values joined by a comma
	 * and a space. For example, to values a and b give "a, b", and a name with no values gives an
	 * empty string.
	 */
	private String headerText(String name){
		if("from".equalsIgnoreCase(name)){
			String values[];
			if((values=getHeaderValues("from"))!=null&&values.length>0){
				return values[0];
			}else{
				return "";
			}
		}else{
			StringBuffer buffer=new StringBuffer();
			String values[]=getHeaderValues(name);
			for(int i=0;values!=null&&i<values.length;i++){
				if(i>0){
					buffer.append(", ");
				}
				buffer.append(values[i]);
			}
			return buffer.toString();
		}
	}

	/**
	 * Each part is preceded by a "--" boundary line, and the list closes with the boundary
	 * followed by "--"; with no parts nothing is written. A null element still gets its boundary
	 * line, and r must be an EmailClientRequest.
	 */
	private void writeBody(ClientRequest r){
		MessageComposer composer=this;
		MailAttachment mimeparts[]=new MailAttachment[composer.parts.size()];
		composer.parts.copyInto(mimeparts);
		mimeparts=mimeparts;
		if(mimeparts.length>0){
			int x=mimeparts.length-1;
			((EmailClientRequest)r).timeout=x;
			String text;
			for(int i=0;i<mimeparts.length;i++){
				StringBuffer stringbuffer1=new StringBuffer();
				stringbuffer1.append("--").append(boundary).append(StringUtils.NEWLINE);
				text=stringbuffer1.toString();
				writeString(text);
				MailAttachment mimepart=mimeparts[i];
				if(mimepart!=null){
					mimepart.writePart(r);
				}
			}
			StringBuffer stringbuffer2=new StringBuffer();
			stringbuffer2.append("--").append(boundary).append("--");
			stringbuffer2.append(StringUtils.NEWLINE);
			text=stringbuffer2.toString();
			writeString(text);
		}
	}

	/**
	 * Recipients for to, cc and bcc come from senderName, snippet and charset, each split on
	 * semicolons. Any exception is passed on as a RuntimeException, so that no message goes out
	 * with only the headers and parts added before it.
	 */
	public static MessageComposer compose(String key,short mode,HeaderInfo inMessage,String body,String from){
		MessageComposer md=new MessageComposer();
		try{
			md.addHeader("from",from);
			Vector addrs=new Vector();
			if(StringUtils.hasValue(inMessage.to)){
				Vector list=MailUtil.splitByString(inMessage.to,";",true,null,(short)0);
				addrs=list;
			}
			int i;
			for(i=0;i<addrs.size();i++){
				md.addHeader("to",(String)addrs.elementAt(i));
			}
			addrs.removeAllElements();
			if(StringUtils.hasValue(inMessage.cc)){
				Vector list=MailUtil.splitByString(inMessage.cc,";",true,null,(short)0);
				addrs=list;
			}
			for(i=0;i<addrs.size();i++){
				md.addHeader("cc",(String)addrs.elementAt(i));
			}
			addrs.removeAllElements();
			if(StringUtils.hasValue(inMessage.bcc)){
				Vector list=MailUtil.splitByString(inMessage.bcc,";",true,null,(short)0);
				addrs=list;
			}
			for(i=0;i<addrs.size();i++){
				md.addHeader("bcc",(String)addrs.elementAt(i));
			}
			// Seconds are always written as 00, followed by the zone offset from DateTemplate.
			md.dateHeader=DateTemplate.formatDate((new Date()).getTime(),"<EEE>, <dd> <MMM> <yyyy> <HH>:<mm>:00")+" "+DateTemplate.getTimeZoneOffset();
			md.subject=inMessage.subject;
			// The priority number is kept as text; writeHeaders maps "1" to High and "5" to Low.
			md.importance=String.valueOf(inMessage.priority);
			// asked only where the provider offers read receipts, as the compose screen's toggle is
			md.receipt=inMessage.urgent&&((AccountDescriptor)MailStore.getInstance().findItemById(SyncManager.getInstance().getStore().findAccountByName(key).providerId)).readReceipts;
			String encoding="UTF-8";
			String forward=null;
			// For an answered message, a preview built by EmailLogic from the referenced message
			// is appended to the body.
			if(inMessage.answeredFlag){
				EmailLogic logic=EmailLogic.getInstance();
				forward=logic.buildPreview(key,mode,inMessage.contentType,inMessage.transferEncoding);
			}
			if(StringUtils.hasValue(forward)){
				body=body+forward;
			}
			// A null body becomes an empty text part, which is added before any attachment and so
			// is always the first part.
			byte bytes[]=body!=null?body.getBytes(encoding):"".getBytes(encoding);
			md.addPart(new MailAttachment(bytes,"text/plain","cid:user:composed","inmemory",encoding));
			String keys[];
			// Attachments flagged 1 on this message come first; when answering with encoding 3,
			// those of the referenced message found in the index store follow.
			addStoredFiles(md,inMessage.namesWithFlag((short)1),mode);
			if(inMessage.answeredFlag){
				if(inMessage.encoding==3){
					SyncManager mgr=SyncManager.getInstance();
					HeaderInfo replyTo=mgr.getIndexStore().findMessageIn(mode,inMessage.contentType,inMessage.transferEncoding);
					if(replyTo!=null){
						keys=replyTo.namesWithFlag((short)1);
						addStoredFiles(md,keys,mode);
					}
				}
			}
		}catch(Exception ioexception){
			throw new RuntimeException(ioexception.toString());
		}
		return md;
	}

	/**
	 * For each key, finds its index in the sync-state cache and then its FileInfo. Entries without
	 * a location are skipped, and a NumberFormatException skips just that key. The path is
	 * location plus file name, the MIME type comes from the display name, and the data is left
	 * null with base64 as the transfer encoding.
	 */
	private static void addStoredFiles(MessageComposer composer,String keys[],short mode){
		SyncManager cacheManager=SyncManager.getInstance();
		AttachmentCache cache=cacheManager.getSyncState();
		for(int i=0;keys!=null&&i<keys.length;i++){
			String key=keys[i];
			int k = 0;
			try{
				k=cache.indexOfItem(mode,key);
				FileInfo fileInfo=null;
				if(cache!=null){
					fileInfo=cache.getItem(mode,k);
				}
				if(fileInfo!=null&&StringUtils.hasValue(fileInfo.location)){
					String filePath=fileInfo.location+fileInfo.fileName;
					Jsr75File file=new Jsr75File(filePath);
					String fileName=fileInfo.displayName;
					String extension=file.getExtension();
					String mimeType=AppUtil.mimeTypeOf(fileName);
					composer.addPart(new MailAttachment(null,mimeType,fileName,filePath,"base64"));
				}
			}catch(NumberFormatException nfe){
			}
		}
	}
}
