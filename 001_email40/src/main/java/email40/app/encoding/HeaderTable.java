package email40.app.encoding;

import java.util.Hashtable;

/**
 * Header fields of each mime part, terminated by ("\r\n\r\n")
 * for example:
 * <p>
 * Content-Type: multipart/alternative;
 * <p>
 * Header field implemented as java.util.Hashtable
 */
public final class HeaderTable {
        
    /** header fields keyed by lowercase field name */
    private Hashtable   headers = null;
    
    /** the end of header fields flag for parsing MIME message */
    private boolean complete = false;

    public HeaderTable() {
        headers= new Hashtable ();
    }

    public final Hashtable getHeaders() {
        return headers;
    }
    
    // for parsing MIME message starting points
    public final int parseHeaders(byte[] header, int offset) {
        // Stores every field under its lowercased name; a repeated name keeps the last value.
        // Returns the bytes consumed from the start of header.
        int len = 0;
        int nOffset = offset;        
        String name = null;
        String value= null;
            
        len = MimeHeaderParser.parseField(header,nOffset);
        // This local only stops the loop; the field of the same name is set separately.
        boolean complete = false;
        while ((len > 0) && !complete) {            
            name = MimeHeaderParser.getHeaderName();            
            value= MimeHeaderParser.getHeaderValue();
            headers.put(name.toLowerCase() , value);                
            nOffset += len;
            if (MimeHeaderParser.isHeadersComplete()) {
                this.complete = true;
                complete = true;
                break;
            }
            len = MimeHeaderParser.parseField(header, nOffset);
        }        
        // parseField can report the end of headers while returning -1 for a last line with no
        // colon; the table still counts as complete.
        if (MimeHeaderParser.isHeadersComplete()) {
            this.complete = true;
        }
        
        return nOffset;
    }
    
    public final void markComplete() {
        this.complete = true;
    }
    public final boolean isComplete() {
        return complete;
    }
    
    public final String getHeader(String name) {
        // Returns null until the headers are complete; name must be lowercase to match a stored
        // key.
        if (complete) {
            return (String) headers.get(name);
        } else {
            return null;
        }
    }
}
