/*
 * Checks that the link detector finds e-mail addresses, URLs and phone numbers in a page's text
 * and records each one as an action item. describe writes each item as kind@start+length:label and
 * joins them with |.
 */
package email40.app.util;

import static org.junit.Assert.assertEquals;

import email40.app.account3.ActionItem;
import email40.app.account3.BodyPage;
import email40.app.account3.PagedBody;

import org.junit.Test;

public class LinkDetectorTest {

    private static String describe(BodyPage page) {
        StringBuffer found = new StringBuffer();
        for (int i = 0; i < page.items.size(); i++) {
            ActionItem item = (ActionItem) page.items.elementAt(i);
            found.append(found.length() > 0 ? "|" : "").append(item.kind).append('@').append(item.argument)
                    .append('+').append(item.priority).append(':').append(item.label);
        }
        return found.toString();
    }

    @Test
    public void findsUrlsAddressesAndPhoneNumbersInOrder() {
        BodyPage page = new BodyPage();
        // "Mail " is five characters, so the address starts at 5 and, being 25 characters long,
        // ends before the comma.
        page.title = "Mail john.doe@mail.example.com, see http://example.com/a?b=1 or www.test.org, call +44 2071234567.";
        LinkDetector.getInstance().annotate(new PagedBody(), page, 0);

        // kinds: 3 e-mail, 1 URL, 2 phone; argument is the start, priority the length
        assertEquals("3@5+25:john.doe@mail.example.com|1@36+24:http://example.com/a?b=1"
                + "|1@64+12:www.test.org|2@83+14:+44 2071234567", describe(page));
    }

    @Test
    public void adjacentLinksAreSeparatedByALineBreak() {
        BodyPage page = new BodyPage();
        page.title = "a@b.com+44 123";
        LinkDetector.getInstance().annotate(new PagedBody(), page, 0);

        assertEquals("3@0+7:a@b.com|2@9+7:+44 123", describe(page));
        // A line break is inserted between the address and the phone number, so the number's start
        // moves from 7 to 9.
        assertEquals("a@b.com\r\n+44 123", page.title);
    }
}
