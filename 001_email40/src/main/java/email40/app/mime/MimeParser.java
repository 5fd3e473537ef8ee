package email40.app.mime;

import email40.app.account3.FileInfo;
import email40.app.account3.HeaderInfo;
import email40.app.account3.MailStore;
import email40.app.account3.PagedBody;
import email40.app.account3.StoreHandle;
import email40.app.account3.SyncManager;
import email40.app.comm2.CommunicationManager;
import email40.app.encoding.MimeHeaderParser;
import email40.app.encoding.TransferCodec;
import email40.app.html.HtmlToText2;
import email40.app.mailfetch.PartFactory;
import email40.app.util.StringUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final class MimeParser {

	static {
		new Integer(0);
		new Integer(1);
	}


	private final static int	_STATE_DECODE_HEADER = 0;
	private final static int	_STATE_DECODE_BODY	 = 1;
	private final static int	_STATE_DECODE_PART	 = 2;
	private final static int	_STATE_DECODE_MIME	 = 3;


	private final static int	_O_CT = 12;
	private final static int _O_CD = 24;

	/** Header names recognised by the parser. The index of a name in this table
	 * is the slot of its value in the header arrays.
	 */
	private static String[] HEADER_NAMES = {"reply-to:",
										   "from:",
										   "sender:",
										   "date:",
										   "to:",
										   "cc:",
										   "bcc:",
										   "message-id:",
										   "in-reply-to:",
										   "references:",
										   "subject:",
										   "mime-version:",
										   "content-type:",
										   "content-transfer-encoding:",
										   "priority:",
										   "importance:",
										   "x-priority:",										   
										   "x-spam-flag:",
										   "x-spam-status:",
										   "x-spam-level:",
										   "x-spam:",
										   "x-bogosity:",
                                           "x-spambayes-classification:",
                                           "x-spampal:",
										   "content-disposition:"};

    private final PagedBody headerInfo;

	private static int instanceCount = 0;
    private String[] headers = null;

    /** Header bytes collected until the end of the headers is found */
    private byte[] pendingBytes = null;
    
    /** Tracks the position in the buffer while processing headers */
    private int  headerStart = 0;
    
	/** Tracks a header name during parsing */
    private String headerName	  = null;
    
	/** Tracks a header value during parsing */
    private String headerValue  = null;
    
	/** Set once the final mime boundary is found */
    private boolean finalBoundary;
    
	/** Set once the mime boundary is found */
    private boolean boundaryFound;
    
	/** Set once the mail body has been processed */
    private boolean done = false;

    private final String name;

    private final short sessionId;

    private int state = _STATE_DECODE_HEADER;
    
    private int readCount = -1;
    
	/** read buffer */
    private byte[] buffer = new byte[2048];

    private boolean complete = false;
    private byte[] tailBuffer = new byte[6];
    
    private Stack boundaryStack;
    
/** Last line read */
    private String currentLine;
    
/** Line not yet terminated with a \n */
    private String partialLine = "";
    
    private int partIndex = 0;

/** Headers from the current mime part */
    private String[] savedHeaders;

    private Vector headerList;
    
    
    /** Tracks the number of bytes read thus far from the stream to update the part offsets */
    private long byteOffset;

	private byte[] carry = null;

	private boolean pendingFold = false;

    private String leftover = null;

	private InputStream input;

    private short progressId;


    /** A cached mime part id */
    private String partName = "";
    private String charset = "";
    private HtmlToText2 listener;
    /**
     * Text parts seen so far, so that a html body following a plain text
     * alternative can be recognised.
     */
    private Hashtable textParts = new Hashtable();

    private Hashtable fileHandles = new Hashtable();
    
    private Hashtable partInfos = new Hashtable();

    private Hashtable outputStreams = new Hashtable();
    
    private boolean isHtmlAlternative = false;
    private TextChunkDecoder decoder = null;


    /**
     * Constructs the parser for a message. The header info of the message must
     * already be stored in the index.
     */
    public MimeParser(String name, short sessionId, String user, String mailboxName) {
        this.name = name;
        this.sessionId = sessionId;
        instanceCount++;
        pendingBytes = null;
        PagedBody newPage;
        if ((newPage = (PagedBody)SyncManager.getInstance().getSyncState().fetchItem(sessionId, 0, user, mailboxName)) == null){
			HeaderInfo info;
			if ((info=SyncManager.getInstance().getIndexStore().findMessageIn(sessionId, mailboxName, user))==null) {
                throw new IllegalStateException("MimeParserDecoder() - HeaderInfo should have been created before parsing its received content!!");
            }
            newPage = new PagedBody();
            newPage.title = user;
            newPage.title2 = info.from;
            newPage.summary = info.subject;
            SyncManager.getInstance().getSyncState().saveItem(sessionId, (short) 0, mailboxName, newPage);
            // the pages go into the cache's own copy, so later reads of the message see them
            PagedBody cached = (PagedBody) SyncManager.getInstance().getSyncState().fetchItem(sessionId, 0, user, mailboxName);
            if (cached != null) {
                newPage = cached;
            }
        }
        headerInfo = newPage;
        initHeaders();
        headerList = null;
    }

    private void initHeaders() {
        headers = new String[HEADER_NAMES.length];
        for (int i = 0; i < headers.length; i++) headers[i] = "";
    }


    /**
     * Decodes a chunk of body data and passes it to the part file or the text
     * decoder. Returns the end of the decoded data.
     */
    private int decodeBody(byte buffer[], int offset, int limit, int partIndex, boolean onStore) {
        int end = decodeTransfer(buffer, offset, limit - offset,
                partIndex < headerList.size() / 8 ? (String) headerList.elementAt((partIndex << 3) + 4) : "");
        try {
            if (!StringUtils.isEmpty(partName)){
                writeOutput(partName, buffer, offset, end - offset);
            }else if (!isHtmlAlternative){
                if (decoder == null) {
                    if (StringUtils.isEmpty(charset)) charset = "US-ASCII";
                    decoder = new TextChunkDecoder(this, charset);
                }
                decoder.feed(buffer, offset, end, true);
            }

        } catch (Exception ex2) {
        }
        byteOffset+=end - offset;
        return end;
    }


    /**
     * Reads a header value including its folded continuation lines.
     */
    private static String readHeaderLine(byte[] b, int offs, int len) {
        int n=offs-1;
        int numb2 = b.length-1;
        do {
            n++;
        } while ( ( n=MimeTypes.indexOfChar(b, '\n', n, len)) != -1 && n < len && n < numb2 && (b[n+1] == ' ' || b[n+1] == '\t') );

		String str;
		if (n != -1 && n < len && offs<n)
			str = new String(b, offs, n-offs).trim();
		else {
			try {
				str = new String(b, offs, len-offs + 1);
			} catch (Exception e) {
				str = new String(b, offs, len-offs);
			}
		}
		return str;
    }

    // address headers (to, cc, bcc) are joined with ';'
    private static boolean isMultipartMarker(int index) {
    	if (index==6 || index==5 || index==4)
    		return true;
    	else
    		return false;
    }

    private static int headerIndex(String pos) {
        int val = -1;
        String head = pos.toLowerCase().trim();
        for (int i = 0; i < 25 && val == -1; i++) {
            if (head.startsWith(HEADER_NAMES[i])){
                val = i;
            }
        }
        return val;
    }

    /**
		* Decodes a subject in the MIME format of =?charset?encoding?encoded-text?=
		* if the subject is not in MIME format this subject will be returned.
		*
		* @return	The subjectToDecode in decoded form
		*/
	private static String decodeEncodedWords(final String subj, int numb){
		int start=0,i=0;
		String send=null;
        StringBuffer buf = new StringBuffer();
        TransferCodec.resetQp();
        TransferCodec.resetBase64();
		while ( (i=subj.indexOf("=?",start))!=-1 ) {
			if (i!=start) {
                String pass = subj.substring(start, i);
                buf.append(pass);
			}

			int next = subj.indexOf("?",i+2);                      // find second ?
			if (next == -1) {
				start = i;
				break;
			}
			String charset = subj.substring(i+2, next);     // get char set

			// find encoding type
			String encoding = subj.substring(next+1, next+2).toLowerCase();

			start = next+3;
			if ((next = subj.indexOf("?=", start)) >-1) {           // find termination
				String tmp=subj.substring(start, next);             // get text to decode
				int theCount2=0;
				byte [] ignored = null;
				if (encoding.indexOf("q") >-1){
					ignored = tmp.replace('_', ' ').getBytes();
					theCount2 = TransferCodec.decodeQp(ignored, 0, ignored.length);
				}else{
					ignored = tmp.getBytes();
					if (encoding.indexOf("b") >-1){
						theCount2 = TransferCodec.decodeBase64(ignored, 0, ignored.length);
					}else  theCount2=ignored.length;
				}

                try{
                    buf.append(new String(ignored, 0, theCount2, charset));
                }catch(Throwable theException){
                    theException.printStackTrace();
                    buf.append(new String(ignored, 0, theCount2));
                }
				start=next+2;
			}
		}
        if (buf.length()>0 && start<=subj.length()) { // add any text after the last encoded word
			buf.append(subj.substring(start,subj.length()));
			send = buf.toString();
        }else send = subj;

		return send;
    }

    /**
     * Sets up a mime content boundary. Identifies the boundary and pushes it
     * together with the index of the part that started it onto the stack.
     */
    private boolean parseBoundary(String[] mimeProperties, int numb) {
        boolean hasBoundary = false;
        String boundary  = MimeTypes.getHeaderParam("boundary=", mimeProperties[_O_CT].trim());
        if (boundary  != null && boundary.length() > 0) {
            hasBoundary = true;
            boundaryStack.push(boundary );

        //////////////////////////////////////////////////////////
            // The new part needs a mapping to the original boundary
            // that started it.
        //////////////////////////////////////////////////////////
            boundaryStack.push(new Integer(numb));
        }
        return hasBoundary;
    }

    private void updatePartIndex(String boundary, int index) {
        int mapping = boundaryStack.indexOf(boundary);
        // Remove the mapped mebership of the next index of this boundary and
        // update it to the new next mime-part number.
        if (mapping > -1){
            boundaryStack.removeElementAt(mapping+1);
            boundaryStack.insertElementAt(new Integer(index), mapping+1);
        }
    }

    /**
     * Called to parse for the ending mime part - the middle of two boundaries.
     * Returns the start of the boundary line or -1.
     */
    private int scanPartEnd(byte[] b, int offset, int numb) {
        String boundary = null;
        boolean searchForBoundary = false;
        int n = 0;

        if (boundaryStack.size() > 1){
            searchForBoundary = true;
            boundary = (String) boundaryStack.elementAt(boundaryStack.size()-2);
        }

        if (searchForBoundary){
            int end = offset+numb;
            int pos = offset;
            while (pos < end){
                n = MimeTypes.indexOfChar(b, '\n', pos, end);
                currentLine = "";
                if (n != -1) {
                    currentLine = partialLine + new String(b, pos, n - pos);
                    partialLine = "";
                }
                else{
                    n = end;
                    partialLine += new String(b, pos, end - pos);
                }
                boundaryFound = (currentLine .indexOf("--"+boundary)> -1);
                finalBoundary = boundaryFound && (currentLine.indexOf("--"+boundary+"--")> -1);

                if (!finalBoundary && !boundaryFound){
                    pos=n+1;
                    continue;
                }

                // Handle the last mime part and set the length of the part that
                // started the boundary
                if (finalBoundary){
                    if (boundaryStack.size()>0){
                        // The first element holds the part index and the other holds the boundary
                        int mapStart=0;
                        mapStart = ((Integer)boundaryStack.pop());
                        boundaryStack.pop(); // part separator
                        setPartLength(mapStart, byteOffset);
                    }
                }
                return pos;
            }

        }
        return -1;
    }


    /**
     * Finds the boundary string, which marks the start of the next part. Manages the boundarys
     * stack number is different from the index of the part. The number corresponds
     * to the number of terminating boundaries found. Hence its not marked by *index
     *
     */
    private int scanBoundary(byte b[], int offset, int numb) {
        boolean searchForBoundary = false;
        String boundary = "";
        if (boundaryStack == null) {
            boundaryStack = new Stack();
            partIndex = 0;
            storePartHeaders(headers, byteOffset);
            searchForBoundary = parseBoundary(headers, partIndex);
            if (searchForBoundary) boundary = (String) boundaryStack.elementAt(boundaryStack.size()-2);
        }else if (boundaryStack.size() > 1) {
            searchForBoundary = true;
            boundary = (String) boundaryStack.elementAt(boundaryStack.size()-2);
        }

        int n = 0;
        if (searchForBoundary) {
            int end = offset+numb;
            while (offset < end && !boundaryFound && !finalBoundary) {
                n = MimeTypes.indexOfChar(b, '\n', offset, end);
                currentLine = "";
                if (n != -1) {
                    currentLine = partialLine + new String(b, offset, n - offset);
                    partialLine = "";
                }
                else{
                    n = end;
                    partialLine += new String(b, offset, end - offset);
                }

                boundaryFound = (currentLine.indexOf("--"+boundary)> -1);
                finalBoundary = (currentLine .indexOf("--"+boundary+"--")> -1);

                if (finalBoundary) {
                    // Handle the last mime part and set the length of the part
                    // that started the boundary
					if (boundaryStack.size()>0){
                        int pbasePartIndex = ((Integer)boundaryStack.pop()).intValue();
                        boundaryStack.pop(); // part separator
                        // when boundary(end), identified, get its base part index and set final
                        setPartLength(pbasePartIndex, byteOffset);
                    }
                    savedHeaders = null;
                    offset = n + 1;
                }else if (boundaryFound) {
                    partIndex++;
                    updatePartIndex(boundary, partIndex);
                    return offset;
                }

                offset = n + 1;
            }
            return offset;
        }
        return -1;
    }



    /**
     * Decodes the binary data of the type specified. Binary encoding types
     * are currently quoted-printable, baset64 and unknown. Unknown will be retuned
     * unchanged.
     * Returns the end of the decoded octets, which are written back to the
     * original buffer.
     */
    private static int decodeTransfer(byte b[], int offset, int numb, String transferEnc) {
        int theNumbDecoded = 0;

        if (transferEnc.trim().toLowerCase().indexOf("base64")>-1) {
            theNumbDecoded = TransferCodec.decodeBase64(b, offset, offset+numb);
        } else if (transferEnc.trim().toLowerCase().indexOf("quoted-printable")>-1) {
            try{
                theNumbDecoded = TransferCodec.decodeQp(b, offset, offset+numb);
            }catch(Exception decodeError){
                theNumbDecoded = numb+offset;
                decodeError.printStackTrace();
            }
        }else{
            theNumbDecoded = numb+offset;
        }
        return theNumbDecoded;
    }


    /**
     * Sets the length of the given mime part from its start offset.
     */
    private void setPartLength(int pindex, long plen) {
        int psize = headerList.size()/8;
        if (pindex >= 0 && pindex <= psize) {
            int actualUserStart = pindex << 3;
            int theOffset = actualUserStart+6;
            Long startre = (Long) headerList.elementAt(theOffset);
            headerList.removeElementAt(theOffset+1);
            // length of the part up to the given offset
			long  temp = plen - startre.longValue();
            headerList.insertElementAt(new Long(temp), theOffset+1);
        }
    }


    /**
     * Adds info about a mime part to the fields list.
     */
    private void storePartHeaders(String[] heads,long offset){
        int endIndex = -1;
        // Extract MimeType
        String temp2 = heads[12];
        if ((endIndex = temp2.indexOf(';')) != -1) temp2 = temp2.substring(0, endIndex);
        if (temp2 == null || temp2 != null && temp2.length() == 0) temp2 = "text/plain";

        // extract the charset
        String charset = MimeTypes.getHeaderParam("charset", heads[12].trim());
        if (charset == null || charset != null && charset.length() == 0) charset = MimeTypes.getHeaderParam("charset", heads[_O_CD].trim());

        // extract name
        String name = MimeTypes.getHeaderParam("name=", heads[12].trim());
        if (name == null || name != null && name.length() == 0) name = MimeTypes.getHeaderParam("name=", heads[_O_CD].trim());

        // extract boundary
        String boundary = MimeTypes.getHeaderParam("boundary=", heads[12]);
        if (name != null && name.length() > 0) {
			name = decodeEncodedWords(name,10);
			String extension = MimeTypes.getFileExtension(name);
            if (extension == null || extension != null && extension.length() == 0) name += MimeTypes.findExtensionForMimeType(temp2);
        }

		// extract "content-transfer-encoding:"
		String disposition = heads[13].trim().toLowerCase();


        long uid = -1;
        String strName          = name == null ? "" : name;
        String strContentType   = temp2 == null ? "" : temp2;
        String strCharset       = charset == null ? "" : charset;
        String strDisposition   = disposition == null ? "" : disposition;
        String strBoundary      = boundary == null ? "" : boundary;
        long eofByteStart     = offset;

        if (headerList == null) headerList = new Vector();

        TransferCodec.resetBase64();
        TransferCodec.resetQp();

		String s = "0";
        headerList.addElement(s);
        headerList.addElement(strContentType);
        headerList.addElement(strCharset);
        headerList.addElement(strName);
        headerList.addElement(strDisposition);
        headerList.addElement(strBoundary);

        headerList.addElement(new Long(eofByteStart));
        headerList.addElement(new Long(uid));

    }


    /**
     * Parses headers into the given header array. Returns the position after the
     * blank line that ends the headers, or -1 if it has not been reached yet.
     */
    private int parseHeaders(byte[] b, int offset, int len, String[] heads) {
        char c;
        int len2 = offset+len;
        int os = offset;
        boolean headerScan = true;
        int n = -1;



        // the range must lie inside the buffer
        if (len2 > b.length) throw new IllegalArgumentException("Buffer length exceded");
        if (carry != null) {
            /////////////////////////////////////////////////
            // Concatenates the carry over bytes
            // with the start of the provided buffer in
            // order to search for headers that potentially cross
            // this buffers boundaries.
            // If the end of headers is found then the parsing mode
            // is discarded.
            /////////////////////////////////////////////////
            byte[] helperBlock = new byte[4];
            for (int i=0;i<carry.length;i++) helperBlock[i] = carry[i];

            int i=0;
            for (int j=carry.length;j<helperBlock.length;j++,i++)
                        helperBlock[j] = b[offset+i];

            carry = null;
            if (MimeTypes.indexOfIgnoreCase(helperBlock,"\r\n\r\n".getBytes(),0,helperBlock.length, true)>-1 ||
                MimeTypes.indexOfIgnoreCase(helperBlock,"\r\n\n".getBytes(),0,helperBlock.length, true)>-1){
                return offset+i;
            }
        }

        // scan the headers
        headerStart = 0;
        for (os = offset;headerScan && os < len2;os++) {
            c = (char) b[os];
            switch (c) {
                case '\n':
                    if (os + 1 < len2 && (b[os + 1] != '\r' || b[os + 1] != '\n' || b[os + 1] != ' ' || b[os + 1] != '\t')) {
                        if (headerName != null) {
                            if (pendingFold && (b[os+1] == ' ' || b[os+1] == '\t')) break;
                            int headIndex = headerIndex(headerName);
                            boolean ismultiPartHeader = isMultipartMarker(headIndex);

                            if (headerValue != null && headerStart == 0) {
                                headerValue = headerValue + new String(b, offset, os - offset);
                            }

                            if (headIndex > -1 && headerValue != null && headerValue.length() > 0) {
                                if (ismultiPartHeader) {
                                    if (heads[headIndex].length() > 0 && headerValue.charAt(0) != ';')
                                        appendHeader(heads, headIndex, ";" + headerValue);
                                    else
                                        appendHeader(heads, headIndex, headerValue);
                                } else if (heads[headIndex].indexOf(headerValue.trim()) == -1) {
                                    appendHeader(heads, headIndex, headerValue);
                                }
                            }
                        }
                        headerValue = null;
                        headerName = null;
                        headerStart = os;
                        pendingFold = false;
                    }

                    break;
                case ':':
                    if (!pendingFold) {
                        if (headerName == null)
                            headerName = "";

                        if (leftover != null){
                            headerName = leftover + headerName;
                            leftover = null;
                        }

                        headerName += new String(b, headerStart, os + 1 - headerStart);
                        headerValue  = readHeaderLine(b, os+1, len2);
                        os      += headerValue.length()+1;
                        headerStart = os;
                        pendingFold = (os == b.length);
                    }
                    break;
                case '\r':
                    ////////////////////////////////////////////////////////////////
                    // Is there an end sequence of headers for this buffer?
                    // yes, capture the header name and its value and then
                    // terminate the scan
                    // no, capture what remains and store it in carry
                    ////////////////////////////////////////////////////////////////

                    // Potential end of headers detected...
                    if ((os+3 < b.length && b[os+1] == '\n' && b[os+2] == '\r' && b[os+3] == '\n') ||
                        (os+2 < b.length && b[os+1] == '\n' && b[os+2] == '\n')) {
                        // Remember the position after the blank line as the end of the headers
                        headerScan = false;
                        n = os + (b[os + 2] == '\n' ? 3 : 4);

                        if (headerName != null) {
                            // Store the header still being collected
                            int headIndex = headerIndex(headerName);
                            boolean ismultiPartHeader = isMultipartMarker(headIndex);
                            if (headerValue  != null && headerStart < os) {
                                headerValue  = headerValue  + new String(b, headerStart, os - headerStart-1);
                            }

                            if (headIndex > -1 && headerValue != null && headerValue.length() > 0) {
                                if (ismultiPartHeader) {
                                    if (heads[headIndex].length() > 0 && headerValue.charAt(0) != ';')
                                        appendHeader(heads, headIndex, ";" + headerValue);
                                    else
                                        appendHeader(heads, headIndex, headerValue);
                                } else if (heads[headIndex].indexOf(headerValue.trim()) == -1) {
                                    appendHeader(heads, headIndex, headerValue);
                                }
                            }
                        }

                        headerValue  = null;
                        headerName = null;
                        headerStart = os;
                        pendingFold = false;
                    }
                    // Save the remaining bytes for the next read from the stream
                    else if (os+3 >= b.length || os+2 >= b.length){
                        int p =0;
                        carry = new byte[b.length-os];
                        for (int i=os;i<b.length;i++){
                            carry[p++] = b[i];
                        }
                        headerScan = false;
                    }
                    break;
            }
        }

        if (n==-1) {
            if (os < b.length && headerStart<os) {
                try{
                    leftover = new String(b, headerStart, os-headerStart+1);
                }catch(Exception ignore){
                }
                while (leftover.startsWith("\n") || leftover.startsWith("\r")) leftover = leftover.substring(1);
                System.out.println("!!!!!! LEFT OVERS !!!!!!");
                System.out.println(leftover);
            }
        }else leftover = null;
        return n;
    }

    /**
     *	Combines the passed value into the array of header values
     */
    private static void appendHeader(String[] heads, int index, String value) {
        heads[index] += value.trim();
    }


    /**
     * This method decodes the header values which may be contained in an RFC 2047
     * format.
     */
    private static void decodeHeaders(String[] heads) {
        for (int i = 0; i < heads.length; i++) {
			if (!StringUtils.isEmpty(heads[i]))
				heads[i] = MimeHeaderParser.decodeWords(heads[i]);
        }
    }

    private void closeOutput(String partIndex) {
        DataOutputStream dataOutput = (DataOutputStream) outputStreams.get(partIndex);
        StoreHandle handle = (StoreHandle) fileHandles.get(partIndex);
        if (dataOutput != null) {
            try{
                try{
                    dataOutput.flush();
                }finally{
                    try{
                        dataOutput.close();
                    }finally{
                        if (handle != null) handle.close();
                    }
                }
                FileInfo info = (FileInfo)partInfos.get(partIndex);
                int flen = (int)handle.getSize();
                info.size = flen;
                info.estimatedSize = flen;
            }catch(IOException wex){
                FileInfo failed = (FileInfo)partInfos.get(partIndex);
                if (failed != null) failed.downloadSuccess = false;
            }
        }
    }

    /**
     * Writes the decoded buffer data out to the part file.
     */
    private int writeOutput(String partName, byte b[], int offset, int len) {
        offset += len;
        DataOutputStream dataOutput = (DataOutputStream)outputStreams.get(partName);
        if (dataOutput != null){
            try{
                dataOutput.write(b, offset - len, len);
                dataOutput.flush();
            }catch(IOException wex){
                FileInfo info = (FileInfo)partInfos.get(partName);
                if (info != null) info.downloadSuccess = false;
            }
        }
        return offset;
    }

    /**
     * Prepares the charset and, for a named mime part, the output file of the
     * content that follows the current headers.
     */
    private void setupPartCharset(boolean mimePart) {
        String temporary = null;
        isHtmlAlternative = false;

        String currentContentType = null;
        if (mimePart && savedHeaders != null)
            currentContentType = savedHeaders[12];
        else
            currentContentType = headers[12];

        int pos = -1;
        if ((pos = currentContentType.indexOf(';')) != -1)
        		currentContentType = currentContentType.substring(0, pos);


        if (currentContentType == null) currentContentType = "";

        // Must handle the case of where the html version of an alternative
        // content part follows the plain body. The html part is then skipped
        // and the plain text body kept.
        if (currentContentType.equalsIgnoreCase("text/plain")){
            textParts.clear();
            textParts.put("text/plain", currentContentType);
        }else if (currentContentType.equalsIgnoreCase("text/html") && textParts.containsKey("text/plain")){
            isHtmlAlternative = true;
        }

        if (mimePart && savedHeaders != null) {

            charset = MimeTypes.getHeaderParam("charset", savedHeaders[12].trim());
            if (charset == null || charset != null && charset.length() == 0) charset = MimeTypes.getHeaderParam("charset", savedHeaders[_O_CD].trim());

            // extract name
            temporary = MimeTypes.getHeaderParam("name=", savedHeaders[12].trim());
            if (temporary == null || temporary != null && temporary.length() == 0) temporary = MimeTypes.getHeaderParam("name=", savedHeaders[_O_CD].trim());

            StoreHandle partHandle = null;

            if (!StringUtils.isEmpty(temporary)){
                temporary = toPlainFileName(temporary);
				String tmpDir = MailStore.getInstance().getTempDir();
                FileInfo info;
                if ((info = PartFactory.create(temporary, savedHeaders[12].trim())) != null){
                    partName = info.fileName;
                    info.downloadSuccess = true;

                    partInfos.put(partName, info);
                    partHandle = MailStore.getInstance().openStream(tmpDir + partName);
                    fileHandles.put(partName, partHandle);
                }
                partHandle  = (StoreHandle)fileHandles.get(partName);
                if (partHandle != null){
                    outputStreams.put(partName, partHandle.openOutput());
                }
            }else{
                partName = "";
            }

        } else{
            charset = MimeTypes.getHeaderParam("charset", headers[12].trim());
            if (charset == null || charset != null && charset.length() == 0) charset = MimeTypes.getHeaderParam("charset", headers[_O_CD].trim());
            partName = "";
        }

    }

    /**
     * Reduces an attachment name to a single file name within the temp dir.
     */
    private static String toPlainFileName(String fileName) {
        String plain = fileName.replace('/', '_').replace('\\', '_');
        if (plain.equals(".") || plain.equals("..")) plain = "_";
        return plain;
    }

    public final Vector getPartInfos(){
		Vector temp1 = new Vector();
		for ( Enumeration e1 = partInfos.elements(); e1.hasMoreElements() ;) {
			temp1.addElement(e1.nextElement());
		}
        return temp1;
    }

    /**
     * Detects the ending "\r\n.\r\n" of the mail message and sets the complete
     * flag once it has been seen.
     */
    private boolean checkEndMarker(byte[] b){
        int theIndex = MimeTypes.indexOfString(b, "\r\n.\r\n", 0, b.length-1);
        if (theIndex >-1) complete = true;
        return complete;
    }

    /**
     * called internally when the body is finished
     */
    private void finishBody(){
        if (isHtmlAlternative){
            isHtmlAlternative = false;
            decoder = null;
        }else if (StringUtils.isEmpty(partName) && decoder != null)
        {
            decoder.finish();
            decoder = null;
        }
    }

    /**
     * The main part of this method is to start and stop the mime part processing.
     * The sequence is by scan for headers from a start position. Process the headers
     * and prepare for data input.
     *
     * If there is a mime part we start decoding mime parts, setup the head and as we
     * progress keep doing so until there are no more parts.
     *
     * Once header is parsed, MIME parts are scanned for, their headers pased and their
     * contents are decoded as they stream by....
     *
     */
    public final void parse(InputStream in, short progressId) throws IOException {
        this.input     = in;
        this.progressId = progressId;
        int readNumb = 0;

        byte theCurrentBuffer[] = null;
        int n = 0,theBufferOffset=0,i=0,pos=0, numb=0,toRead=0,readCount=0, readSoFar=0;
        boolean lastBuffer = false;
        do {
            try {
                readNumb=0;
                readCount=0;
                complete = false;

                do{
                    i = Math.min(buffer.length-readCount ,4096);

                    // Main read occurrs here
                    readNumb = input.read(buffer, readCount, i);
                    if (readNumb == -1) throw new IOException("Connection closed before end of message");
                    readCount+=readNumb;
                    if (readNumb > tailBuffer.length){
                        System.arraycopy(buffer, readCount-tailBuffer.length, tailBuffer, 0, tailBuffer.length);
                    }else{

                        // Shift the buffer down by numb spaces
                        System.arraycopy(tailBuffer, readNumb, tailBuffer, 0, tailBuffer.length-readNumb );
                        // Append the new bytes back an the array.
                        System.arraycopy(buffer, readCount-readNumb, tailBuffer, tailBuffer.length-readNumb, readNumb);
                    }

                    CommunicationManager.getInstance().touchSession((int) progressId);

                }while(!checkEndMarker(tailBuffer) && readCount <buffer.length-1 );
                this.readCount = readCount;
            } catch (IOException ioExcNotX) {
                try{
                    if (!StringUtils.isEmpty(partName)) closeOutput(partName);
                    Vector sortedParts = getPartInfos();
                    for (i=0;i<sortedParts.size();++i){
						FileInfo thePart = (FileInfo)sortedParts.elementAt(i);
                        thePart.deleteFile();
                    }
                }catch(Exception ioExcNotX2){}

                throw ioExcNotX;
            }

            // Got the end marker, remove from the buffer
            if (lastBuffer = checkEndMarker(tailBuffer)) this.readCount-=3;

            // Start parsing contents
            theCurrentBuffer = buffer;
            n = 0;
            theBufferOffset = 0;
            numb = this.readCount;
            pos = 0;
            readSoFar = numb + theBufferOffset;
            while (pos < readSoFar) {
                switch (state) {
                    case _STATE_DECODE_HEADER: {
                        int toRead2 = readSoFar - pos;
                        int headerEnd = pos + toRead2;
                        if (headerEnd > theCurrentBuffer.length) throw new IllegalArgumentException("Buffer length exceded");
                        n = -1;
                        if (pendingBytes != null && pendingBytes.length > 3 && headerEnd > 1){
                            // The end of the headers may span the pending bytes and
                            // the current buffer, so check the bytes around the join
                            // for CRLFCRLF.
                               int diff = Math.min(headerEnd,4);
                               byte[] span = new byte[diff+3];
                               // Copy the existing bytes to the span array
                               System.arraycopy(pendingBytes, pendingBytes.length-3, span, 0, 3);
                               // Append the current buffer so check for the pattern
                               System.arraycopy(theCurrentBuffer, pos, span, 3, diff);
                               for (int j=0;j<span.length-4;++j){
                                if (span[j]=='\r' && span[j+1]=='\n' && span[j+2]=='\r' &&
                                   span[j+3]=='\n'){
                                            n=j+1;
                                        break;
                                   }
                               }
                        }
                        if (n == -1 && headerEnd > 4) {
                            // look for CRLFCRLF in the current buffer
                            for (int j = pos; j <= headerEnd - 4; j++) {
                                if (theCurrentBuffer[j]=='\r' && theCurrentBuffer[j+1]=='\n' && theCurrentBuffer[j+2]=='\r' &&
                                   theCurrentBuffer[j+3]=='\n'){
                                    n = j + 4;
                                    break;
                                }
                            }
                        }

                        toRead = (n == -1 ? toRead2 : n-pos);

                        if (pendingBytes == null){
                            pendingBytes = new byte[toRead];
                            System.arraycopy(theCurrentBuffer, pos, pendingBytes, 0, toRead);
                        }else {
                            byte backUp[] = new byte[pendingBytes.length+toRead];
                            System.arraycopy(pendingBytes, 0, backUp, 0, pendingBytes.length);
                            System.arraycopy(theCurrentBuffer, pos, backUp, pendingBytes.length, toRead);
                            pendingBytes = backUp;
                        }

                        // found end of headers
                        if (n != -1) {
                            parseHeaders(pendingBytes, 0, pendingBytes.length, headers);
                            state = _STATE_DECODE_BODY;
                            decodeHeaders(headers);
                            pendingBytes = null;
                        }
                        pos+=toRead;
                        break;
                    }
                    case _STATE_DECODE_BODY:
                        boundaryFound = false;
                        finalBoundary = false;
                        n = scanBoundary(theCurrentBuffer, pos, readSoFar-pos);
                        if (n != -1 ) pos = n;
                        if (n < theCurrentBuffer.length && (boundaryFound && boundaryStack.size() > 1 || boundaryStack.size() == 0 && (headerList.size()/8) == 1)) {
                            // This start when a first start boundary is detected
                            TransferCodec.resetBase64();
                            TransferCodec.resetQp();
                            state = _STATE_DECODE_MIME;
                            savedHeaders = null;
                        }else{
                            pos = readSoFar;
                        }

                        break;
                    case _STATE_DECODE_PART:
                        finalBoundary = false;
                        boundaryFound = false;
                        n = -1;
                        if (pos == 0 && !StringUtils.isEmpty(partialLine)) {
                            boolean searchForBoundary = false;
                            String bondary = null;
                            if (boundaryStack == null) {
                                boundaryStack = new Stack();
                                partIndex = 0;
                                storePartHeaders(headers,byteOffset);
                                searchForBoundary = parseBoundary(headers, partIndex);
                                if (searchForBoundary) bondary = (String) boundaryStack.elementAt(boundaryStack.size()-2);
                            } else if (boundaryStack.size() > 1) {
                                searchForBoundary = true;
                                bondary = (String) boundaryStack.elementAt(boundaryStack.size()-2);
                            }

                            if (searchForBoundary && (n = MimeTypes.indexOfChar(theCurrentBuffer, '\n', 0, readSoFar)) != -1) {
                                String line = partialLine + new String(theCurrentBuffer, 0, n);

                                if (line.indexOf("--"+bondary) != -1) {
                                    partIndex++;
                                    updatePartIndex(bondary, partIndex);
                                }else
                                    n = -1;
                            }
                        }

                        // A boundary completing the line left over from the
                        // previous chunk starts the next mime part
                        if (n != -1) {
                            pos = n;
                            TransferCodec.resetBase64();
                            TransferCodec.resetQp();
                            state = _STATE_DECODE_MIME;
                            savedHeaders = null;
                            break;
                        }

                        n = scanPartEnd(theCurrentBuffer, pos, readSoFar-pos);
                        if (n != -1) {
                            int b2decodeOffset = decodeBody(theCurrentBuffer, pos, n, partIndex, true);
                            setPartLength(partIndex, byteOffset);
                            pos = n;
                            state = _STATE_DECODE_BODY;
                            // Completion of a non discreet mime part
                            if (StringUtils.isEmpty(partName)){
                                finishBody();
                            }else{
                                closeOutput(partName);
                                partName = "";
                            }

                        }else{
                            int b2decodeOffset = decodeBody(theCurrentBuffer, pos, readSoFar, partIndex, true);
                            setPartLength(partIndex, byteOffset);
                            pos = readSoFar;
                            // End of stream, no multipart processing occurred
                            // must clean up now.
                            if (complete && StringUtils.isEmpty(partName)){
                                finishBody();
                            }
                        }
                        break;
                    case _STATE_DECODE_MIME:

                        // A single part message has no part headers to parse
                        if (boundaryStack.size() == 0 && (headerList.size()/8) == 1) {
                            state = _STATE_DECODE_PART;
                            setupPartCharset(false);
                            break;
                        }
                        n=-1;
                        if (savedHeaders == null) {
                            savedHeaders = new String[HEADER_NAMES.length];
                            for (int i2 = 0; i2 < savedHeaders.length; i2++) {
                                savedHeaders[i2] = "";
                            }
                        }

                        n = parseHeaders(theCurrentBuffer, pos, readSoFar-pos-1,savedHeaders);
                        if (n != -1) {
                            storePartHeaders(savedHeaders, byteOffset);
                            parseBoundary(savedHeaders, partIndex - 1);
                            pos = n;
                            decodeHeaders(savedHeaders);
                            state = _STATE_DECODE_PART;
                            setupPartCharset(true);
                        }else{
                            pos = readSoFar;
                        }
                        break;
                }

            }

        } while ( !lastBuffer );
    }

    /**
     * Convenience interface to check the status of the parser
     */
    static boolean isDone(MimeParser parser) {
        return parser.done;
    }

    /**
     * Returns the sampled header info
     */
    static PagedBody getHeaderInfo(MimeParser parser) {
        return parser.headerInfo;
    }

    /**
     * Returns the content type of the body or of the current mime part, without
     * its parameters.
     */
    static String getContentType(MimeParser parser, boolean mimePart) {

        String temporary = null;
        if (mimePart && parser.savedHeaders != null)
            temporary = parser.savedHeaders[12];
        else
            temporary = parser.headers[12];


        int pos = -1;
        if ((pos = temporary.indexOf(';')) != -1)
            temporary = temporary.substring(0, pos);

        if (temporary == null) temporary = "";
        if (temporary.equalsIgnoreCase("text/html"))
            temporary = "text/html";
        else if (temporary.equalsIgnoreCase("text/plain"))
            temporary = "text/plain";

        return temporary;
    }

    /**
     * Sets the state flag
     */
    static boolean setDone(MimeParser parser, boolean b) {
        return parser.done = b;
    }


    /**
     * @return Return the listener.
     */
    static HtmlToText2 getListener(MimeParser parser) {
        return parser.listener;
    }

    /**
     * Sets the listener.
     */
    static HtmlToText2 setListener(MimeParser parser, HtmlToText2 listener) {
        parser.listener = listener;
        return listener;
    }


    static String getName(MimeParser parser) {
        return parser.name;
    }
}
