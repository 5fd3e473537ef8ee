/*
 * Checks that HtmlToText2.convert renders an HTML mail body as plain text. The style block is
 * dropped, entities are decoded, paragraphs and <br> become CRLF, and text with umlauts comes back
 * unchanged under an ISO-8859-1 charset.
 */
package email40.app.html;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HtmlToText2Test {

    @Test
    public void htmlMailIsShownAsText() {
        String html = "<html><head><style>p{color:red}</style></head><body>"
                + "<p>Hello &amp;\r\nwelcome</p>Price&nbsp;&lt;10&gt; &#65;<br>"
                + "<a href=\"http://x\">link</a></body></html>";
        // The CRLF inside the paragraph becomes one space, &nbsp; becomes a space and &#65;
        // becomes A. After <br>, the link text follows CRLF and a space, and trim only strips the
        // two ends.
        assertEquals("Hello & welcome\r\nPrice <10> A\r\n link", HtmlToText2.convert(html, "UTF-8").trim());
        // text outside any tag is kept, also at the end of the body
        assertEquals("Hello", HtmlToText2.convert("Hello", "UTF-8"));
        assertEquals("Hi\r\nbye", HtmlToText2.convert("<p>Hi</p>bye", "UTF-8").trim());
    }

    @Test
    public void charsetOfTheBodyIsKept() {
        assertEquals("Grüße", HtmlToText2.convert("<b>Grüße</b>", "ISO-8859-1"));
    }
}
