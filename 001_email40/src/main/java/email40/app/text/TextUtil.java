/*
 * Lowercases only the ASCII letters A to Z and leaves every other character as it is. A null
 * argument throws at toCharArray.
 */
package email40.app.text;

public final class TextUtil
{
    public static String toLowerCase(String s)
    {
        boolean changed = false;
        char[] newChars = s.toCharArray();

        for (int i = 0; i != newChars.length; i++) {
            char ch = newChars[i];
            if ('A' <= ch && 'Z' >= ch)
            {
                changed = true;
                newChars[i] = (char)(ch - 'A' + 'a');
            }
        }

        // If no letter changed, the same String object is returned: "abc" comes back as itself,
        // while "aBc" yields a new "abc".
        return changed ? new String(newChars) : s;
    }
}
