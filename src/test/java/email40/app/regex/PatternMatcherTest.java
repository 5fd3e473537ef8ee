/*
 * Checks the regex matcher by collecting every successive match of a compiled pattern in a text as
 * start:text pairs. findAll compiles the pattern once and calls match repeatedly on the same
 * Segment. Each call continues after the previous match, and a false return ends the search.
 */
package email40.app.regex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PatternMatcherTest {

    /** Every match of pattern in text as "start:text", separated by '|', found one after another on one Segment. */
    private static String findAll(String pattern, String text) throws ParseException {
        Context program = new GrammarCompiler().compile(pattern);
        PatternMatcher matcher = new PatternMatcher();
        Segment segment = new Segment(text);
        StringBuffer found = new StringBuffer();
        while (matcher.match(segment, program)) {
            MatchResult result = matcher.getResult();
            found.append(found.length() > 0 ? "|" : "").append(result.getStart(0)).append(':').append(result.toString());
        }
        return found.toString();
    }

    @Test
    public void repeatedGroupsLoopAndBackTrack() throws ParseException {
        // (ab)+ takes the whole run at 0 and matches again at 7, after the space; the trailing x
        // gives no match.
        assertEquals("0:ababab|7:ab", findAll("(ab)+", "ababab ab x"));
        assertEquals("0:xy|3:xaby|8:xababy", findAll("x(ab)*y", "xy xaby xababy xaay"));
        assertEquals("0:a.b.cx|7:a.bx", findAll("(\\w+([-+.]\\w+)*)x", "a.b.cx a.bx"));
        // {2,} needs at least two repeats, so the lone "ab" at 7 is skipped and "abab" at 10 is
        // found.
        assertEquals("0:ababab|10:abab", findAll("(ab){2,}", "ababab ab abab"));
    }

    @Test
    public void classEscapesAndBoundedRepeats() throws ParseException {
        assertEquals("1:  |4:\t", findAll("\\s+", "a  b\tc1"));
        assertEquals("0:a|3:b1", findAll("\\S+", "a  b1"));
        assertEquals("2:123|7:123", findAll("\\d{3}", "1 1234 123"));
        // The character at index 3 lies in the excluded range, so it splits the text and the
        // second match starts at 4.
        assertEquals("0:xy|4:\u00e9z", findAll("[^\\s\u4e00-\u9fa5]+", "xy \u4e2d\u00e9z"));
        // \b on both sides rejects "food" at 0 and accepts foo at 5.
        assertEquals("5:foo", findAll("\\bfoo\\b", "food foo"));
    }
}
