package email40.app.html;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Converts HTML bytes to text in two passes. The first pass splits the bytes into text spans,
 * line-break markers (-1,-1), space markers (-2,-2) and entity spans. The second pass writes the
 * text with the entities replaced. The entity spans live in a static field for the length of one
 * call, so calls must not overlap.
 */
public final class HtmlToText2
{
    /**
     * Entity spans of the conversion in progress, in byte order. It is read by decodeRange and set
     * to null when a conversion ends.
     */
    private static Vector spans = new Vector();

    /**
     * Converts the html to plaintext.
     * @param html
     * @param charset
     * @return String
     */
    public static String convert( String html, String charset )
    {
        byte[] content = null;

        try
        {
            // A null or unsupported charset falls back to the platform default encoding here, and
            // the platform default is then also used for decoding.
            if ( charset != null )
                content = html.getBytes(charset);
        }
        catch (Exception e)
        {
        }

        if ( content == null )
        {
            content = html.getBytes();
            charset = null;
        }

        // getBytes returns a new array, so the in-place edits made by convertBytes never touch
        // html.
        return convertBytes( content, charset );
    }

    /**
     * Converts a byte array of HTML data to plain text.
     * @param content
     * @param charset
     * @return String
     */
    private static String convertBytes(byte[] content, String charset)
    {
        // have to parse the code into spans, and then parse the spans into text
        Vector spans = new Vector();
        // Entity spans go to the static field so decodeRange can see them; text and marker spans
        // stay in the local vector.
        HtmlToText2.spans = new Vector();


        // collect the text spans, the break markers and the entities
        final char LESS_THAN = (char) 60;
        final char GREATER_THAN = (char) 62;
        final char AMPERSAND = (char) 38;
        // Positions of the last pending <, > and &; -1 means none is pending.
        int lessThanMark = -1;
        int greaterThanMark = -1;
        int ampersandMark = -1;
        int nonTagTextStartIndex = 0;
        // The closing tag to wait for after <style> or <script>; bytes up to it produce no text.
        String inIgnoreTag = null;

        // one pass through the html should do it
        for (int i = 0; i < content.length; i++)
        {
            if ( content[i] == LESS_THAN )
            {
                // start of a non-text span
                lessThanMark = i;
            }
            else if ( lessThanMark != -1 && content[i] == GREATER_THAN )
            {
                // end of a non-text span
                greaterThanMark = i;
            }
            else if ( content[i] == AMPERSAND )
            {
                // possible start of an html entity
                ampersandMark = i;
                // An & never reaches the tag handling below, and a later & replaces the pending
                // one.
                continue;
            }
            else if ( ampersandMark != -1 && content[i] == 59 )
            {
                // end of an html entity
                // entities of 10 bytes or more are ignored
                if ( i - ampersandMark < 10 )
                {
                    // The span covers & through ;. For example, "&amp;" has ; four bytes after &
                    // and is kept, while ten or more bytes apart is left as raw text.
                    HtmlToText2.spans.addElement( new EntitySpan( content, ampersandMark, i,
                                                                  true ) );
                }
                ampersandMark = -1;
                continue;
            }
            else if ( i > 0 && content[i - 1] == 34 && content[i] == 34 )
            {
                // replace "" with " "
                content[i - 1] = 32;
                continue;
            }
            else if ( i >= 3 && content[i - 3] == 13 && content[i - 2] == 10 &&
                      content[i - 1] == 13 && content[i] == 10 )
            {
                // in \r\n\r\n replace the first \r\n with two spaces
                content[i - 3] = ( byte ) ' ';
                content[i - 2] = ( byte ) ' ';
                continue;
            }
            else
                continue; // no need to parse this

            // only here if a < or a > was found
            if ( inIgnoreTag != null && greaterThanMark > lessThanMark )
            {
                // Inside style or script, every complete tag is compared with the closing tag, and
                // no span is added for the text before it.
                if ( matchTag( content, lessThanMark, greaterThanMark, inIgnoreTag ) == true )
                {
                    // we found the matching close tag
                    inIgnoreTag = null;
                }
                nonTagTextStartIndex = greaterThanMark + 1;
                lessThanMark = -1;
                greaterThanMark = -1;
            }
            else if ( greaterThanMark < lessThanMark && greaterThanMark != -1 )
            {
                // the last > lies before the last <
                spans.addElement( new EntitySpan( nonTagTextStartIndex, lessThanMark ) );
                // The text up to the new < is emitted, and the new < starts the next text.
                nonTagTextStartIndex = lessThanMark;
                greaterThanMark = -1;
            }
            else if ( lessThanMark < greaterThanMark && greaterThanMark != -1 )
            {
                // the normal case... we found a < and a >
                EntitySpan span = null;
                // Adjacent tags leave empty text, which adds no span.
                if ( nonTagTextStartIndex < lessThanMark )
                    spans.addElement( new EntitySpan( nonTagTextStartIndex, lessThanMark ) );

                // see if we should start ignoring
                if ( matchTag( content, lessThanMark, greaterThanMark, "<style>" ) )
                    inIgnoreTag = "</style>";
                else if ( matchTag( content, lessThanMark, greaterThanMark, "<script>" ) )
                    inIgnoreTag = "</script>";
                else if ( matchTag( content, lessThanMark, greaterThanMark, "</p>" ) )
                    span = new EntitySpan( -1, -1 );
                else if ( matchTag( content, lessThanMark, greaterThanMark, "<a>" ) )
                    span = new EntitySpan( -2, -2 );
                else if ( matchTag( content, lessThanMark, greaterThanMark, "</a>" ) )
                    span = new EntitySpan( -2, -2 );
                else if ( matchTag( content, lessThanMark, greaterThanMark, "<p>" ) )
                    span = new EntitySpan( -1, -1 );
                else if ( matchTag( content, lessThanMark, greaterThanMark, "</li>" ) )
                    span = new EntitySpan( -1, -1 );
                else if ( matchTag( content, lessThanMark, greaterThanMark, "<tr>" ) )
                    span = new EntitySpan( -1, -1 );
                else if ( matchTag( content, lessThanMark, greaterThanMark, "<td>" ) )
                    span = new EntitySpan( -1, -1 );
                else if ( matchTag( content, lessThanMark, greaterThanMark, "</td>" ) )
                    span = new EntitySpan( -1, -1 );
                else if ( matchTag( content, lessThanMark, greaterThanMark, "<br>" ) )
                    span = new EntitySpan( -1, -1 );
                else if ( matchTag( content, lessThanMark, greaterThanMark, "<br/>" ) )
                    span = new EntitySpan( -1, -1 );
                else if ( matchTag( content, lessThanMark, greaterThanMark, "</div>" ) )
                    span = new EntitySpan( -1, -1 );
                else if ( matchTag( content, lessThanMark, greaterThanMark, "</title>" ) )
                    span = new EntitySpan( -1, -1 );
                else if ( matchTag( content, lessThanMark, greaterThanMark, "<table>" ) )
                    span = new EntitySpan( -1, -1 );
                else if ( matchTag( content, lessThanMark, greaterThanMark, "</table>" ) )
                    span = new EntitySpan( -1, -1 );
                // Unlisted tags add no marker, and neither do style or script openers. Their bytes
                // are dropped because nonTagTextStartIndex moves past the >.
                if ( span != null )
                {
                    // a spanned tag was found
                    spans.addElement( span );
                }
                nonTagTextStartIndex = greaterThanMark + 1;
                lessThanMark = -1;
                greaterThanMark = -1;
            }
        } //for (int i = 0; i < content.length; i++)

        // the text after the last tag
        if ( inIgnoreTag == null && nonTagTextStartIndex < content.length )
            spans.addElement( new EntitySpan( nonTagTextStartIndex, content.length ) );

        /* Now we have the spans.
           Convert each span to text, replacing the html entities
           that were collected above. All this text is added to
           one buffer and returned in the end.
         */
        StringBuffer newContent = new StringBuffer( 2048 );

        int lastTextHadReturn = 0; // counts consecutive line breaks, at most two are written
        int rangeStart = -1;
        int min2 = 0;
        try
        {
            for (int i2 = min2, max2 = spans.size(); i2 < max2; ++i2)
            {
                // A text span that is a single \n is dropped. Marker spans have start equal to
                // end, so content is never read for them.
                EntitySpan span;
                min2 = i2;

                // handle each span in this loop
                // the span may also be a line break (-1) or a space (-2) marker
                // only parse if the text is not just a newline
                if ( ( span = ( ( EntitySpan ) spans.elementAt( min2 ) ) ).end - span.start == 1 &&
                        ( char ) ( content[span.start] ) == '\n' )
                    continue;

                if ( span.start == span.end && span.end == -1 )
                {
                    // newline
                    if ( lastTextHadReturn < 2 )
                    {
                        // Three </p> in a row give only two \r\n. Any written text or space resets
                        // the count.
                        newContent.append("\r\n");
                        ++lastTextHadReturn;
                    }
                }
                else if ( span.start == span.end && span.end == -2 )
                {
                    // a space marker
                    boolean skipSpace = false;

                    // no space if another marker follows
                    if ( min2 + 1 < spans.size() )
                    {
                        EntitySpan nextSpan = ( EntitySpan ) spans.elementAt( min2 + 1 );
                        // A space marker followed by any marker writes nothing, so "</a></p>"
                        // yields only \r\n.
                        if ( nextSpan.start == -1 || nextSpan.start == -2 )
                        {
                            skipSpace = true;
                        }
                    }

                    if ( !skipSpace )
                    {
                        // add a space
                        newContent.append(" ");
                        lastTextHadReturn = 0;
                        skipSpace = false;
                    }
                }
                else
                {
                    // convert the text-span to a string
                    rangeStart = -1;
                    boolean lineBreak = false;
                    // Spaces, tabs and \r are dropped until a range starts, except for one space
                    // at the span start that is followed by a non-space. After that every byte is
                    // kept up to a \n (or \r\n), which flushes the range and becomes one space
                    // before the text that follows. For example, "  ab\r\n cd" gives "ab cd".
                    for (int i3 = span.start; i3 < span.end; ++i3)
                    {
                        // remove multiple spaces in a cluster
                        // remove \r's and \t's
                        // otherwise, keep the char
                        if ( ( i3 == span.start && i3 + 1 < span.end && content[i3] == 32 &&
                                content[i3 + 1] != 32 ) ||
                                ( content[i3] != 32 && content[i3] != 9 && content[i3] != 13 ) ||
                                rangeStart != -1 )
                        {
                            // the content is not a \r or a \t or a multiple space
                            // OR rangeStart was initialized
                            // this char is valid
                            if ( content[i3] == 10 )
                            {
                                // encountered a \n before the text ended!
                                if ( rangeStart != -1 )
                                {
                                    newContent.append( decodeRange( content, rangeStart,
                                            content[i3 - 1] == 13 ? i3 - 1 : i3, charset ) );
                                    lastTextHadReturn = 0;
                                    rangeStart = -1;
                                    lineBreak = true;
                                }
                            }
                            else
                            {
                                // here we arrive for a normal html character sequence!
                                if ( rangeStart == -1 )
                                {
                                    // a range was initialized
                                    if ( lineBreak )
                                        newContent.append( ' ' );
                                    rangeStart = i3;
                                }
                            }
                        }
                    }
                    // reached the end of the span,
                    // check if we should add decoded characters
                    if ( rangeStart != -1 && !(
                            span.end - rangeStart == 6 && content[rangeStart] == AMPERSAND &&
                            content[rangeStart + 1] == 110 && content[rangeStart + 2] == 98 &&
                            content[rangeStart + 3] == 115 && content[rangeStart + 4] == 112 &&
                            content[rangeStart + 5] == 59 ) )
                    {
                        // the range is not just a single &nbsp; entity
                        newContent.append( decodeRange( content, rangeStart, span.end, charset ) );
                        lastTextHadReturn = 0;
                    }
                }
            } // for (int i2 = min2, max2 = spans.size(); i2 < max2; ++i2)
        }
        catch (Exception e2) {}

        // Any exception in the second pass ends it early, and the text written so far is still
        // returned.
        HtmlToText2.spans = null;
        return newContent.toString();
    } // convertBytes



    /**
     * Decodes & reencodes a part of the html code to a normal
     * plain text code.
     * @param content
     * @param start
     * @param end
     * @param charset
     * @return String
     */
    private static String decodeRange(byte[] content, int start,
                                      int end, String charset)
        throws UnsupportedEncodingException
    {
        StringBuffer decoded = new StringBuffer(1024);

        // Each entity span lying wholly inside the range has its bytes replaced by its value, and
        // its value is then zeroed so it is used only once. Spans with value 0 stay as raw bytes.
        // For example, "a&amp;b" gives "a&b".
        for (int i = 0, max = spans.size(); i < max; i++)
        {
            EntitySpan span = (EntitySpan)spans.elementAt(i);
            if ( span.value == 0 || span.end < start )
                continue;
            // Relies on the spans being in byte order.
            if ( span.start > end )
                break; // we have found all the valid ones...
            if ( span.start < start || span.end > end )
                continue;
            decoded.append( charset == null ? new String( content, start, span.start - start )
                                            : new String( content, start, span.start - start, charset ) );
            decoded.append( span.value );
            // Continue after the ; of the entity.
            start = span.end + 1;
            span.value = 0;
        }

        // append the rest of the range after the last entity
        if ( start <= end )
            decoded.append( charset == null ? new String( content, start, end - start )
                                            : new String( content, start, end - start, charset ) );

        return decoded.toString();
    }


    /**
     * Matches a tag with bytes, return value true if the tag
     * matched.
     * @param content
     * @param start
     * @param end
     * @param tag
     * @return boolean
     */
    private static boolean matchTag(byte[] content, int start, int end, String tag)
    {
        // Compares tag bytes with content from start, never reading past end. A content byte may
        // equal the tag byte or the tag byte minus 32, so "<P>" matches "<p>". Spaces, '=', \r and
        // \n in the content are skipped. A space where the final > is expected counts as a match,
        // so "<a href=x>" matches "<a>".
        byte[] tagBytes = tag.getBytes();
        int offset = 0;
        for (int i = 0; i < tagBytes.length; ++i)
        {
            // compare the bytes, possibly with an offset if whitespace
            // was present in the tag
            if ( start + i + offset > end )
                return false;
            if ( content[start + offset + i] == tagBytes[i] ||
                    content[start + offset + i] == tagBytes[i] - 32 ) // match/ case-insensitive?
                continue; // it still matches
            if ( i == tagBytes.length - 1 && content[start + offset + i] == 32 )
                // a space in place of the closing >, e.g. attributes follow
                return true;
            else if ( content[start + offset + i] == 32 || content[start + offset + i] == '=' ||
                      content[start + offset + i] == '\r' || content[start + offset + i] == '\n' )
            {
                // white space in the tag?
                ++offset;
                // Decrementing i compares the same tag byte with the next content byte.
                --i;
                continue;
            }
            else
                return false;
        }
        return true;
    }

}
