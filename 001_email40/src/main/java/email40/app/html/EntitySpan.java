package email40.app.html;

/**
 * Byte positions of a span, or a marker when start equals end at -1 or -2. For an entity, value is
 * its replacement char, and it is 0 when the entity is unknown or already used.
 */
final class EntitySpan
{
    int start;
    int end;
    char value = 0;
    
    // entity names and their replacement characters, one row pair per entity length
    private static String[][] entityPairs = {{"&gt;", "&lt;"}, {">", "<"},
                                             {"&amp;"}, {"&"},
                                             {"&nbsp;", "&quot;"}, {" ", "\""},
                                             {"&ndash;", "&lsquo;", "&rsquo;"},
                                             {"-", "'", "'"}
    											};

    EntitySpan(int start, int end)
    {
        this.value = 0;
        this.start = start;
        this.end = end;
    }

    /**
     * Any exception while decoding, such as a length outside the table, leaves value 0.
     */
    EntitySpan(byte[] content, int start, int end, boolean amp)
    {
        this.start = start;
        this.end = end;
        try
        {
            decode(content, start, end);
        }
        catch (Exception e)
        {
            // unknown entity
            this.value = 0;
        }
    }

    private void decode(byte[] content, int start, int end)
    {
        // Numeric form: "&#65;" gives the digits between # and ;, here 'A'. A body that is not
        // decimal leaves 0.
        if ( content[start + 1] == 35 && content[end-1] >= '0' && content[end-1] <= '9')
        {
        	// numeric entity, the character code is in the text
        	try
            {
        		String str = new String(content, start + 2,
                        end - (start + 2));
                int code = Integer.parseInt(str);
                this.value = code <= Character.MAX_VALUE ? (char)code : 0;
                return;
            }
            catch (Exception e)
            {
                // not a number
                this.value = 0;
                return;
            }
        }
        
        // start and end included
        String str = new String(content, start, end - start + 1);
        
        // the entity length minus four, doubled, selects the row of names
        int index = (end - start + 1 - 2 - 2) << 1;
        int max = entityPairs[index].length;

        for (int i = 0; i < max; ++i)
        {
            if (str.equals(entityPairs[index][i])) {
                this.value = entityPairs[index + 1][i].charAt(0);
                break;
            }
        }
    }
}
