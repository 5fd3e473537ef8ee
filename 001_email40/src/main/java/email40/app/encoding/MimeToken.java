/*
 * Public holder for a count and a text; the constructor ignores its argument.
 */
package email40.app.encoding;

// 内部数据类
public final class MimeToken {    
    public int    count = 0;
    public String text  = null;
    
    public MimeToken(TransferEncoding dummy) {
    }

}
