/*
 * Parses a parenthesised IMAP body structure string into a tree of BodyPart objects and answers
 * questions about each node. parse starts parseMultipart, which uses splitTokens to break the
 * outer list into tokens. A list whose second character is '(' becomes a container whose child
 * lists are parsed recursively; anything else becomes a leaf whose tokens are stored raw. The
 * getters strip quotes or pull quoted values out of those tokens on demand. Leaf getters answer
 * only while invalid is false, and getPartCount and getPart answer only while it is true, so
 * callers check isInvalid to know which set applies.
 */
package email40.app.imap;

import java.util.Hashtable;
import java.util.Vector;

public final class BodyPart {

    /**
     * Set to true by parseMultipart for a container list and to false for a leaf; it decides which
     * getters return data.
     */
    private boolean invalid = false;

    private String mediaType = null;
    private String mediaSubtype = null;
    private String parameters = null;
    private String encoding = null;
    private String size = null;

    private String id = null;
    private String description = null;
    private String disposition = null;

    /**
     * Child parts in list order, created only for a container; children whose parse fails are left
     * out.
     */
    private Vector subParts = null;

    private String multipartSubtype = null;

    /**
     * Dotted section number such as "2.1"; a leaf parsed with no number gets "1".
     */
    private String partNumber = null;
    /**
     * Holds the form code handed to parseMultipart: 1 from parse, or the code a parent's subtype
     * switch chose for this child.
     */
    private int lines = 0;

    /**
     * Maps upper-case container subtype names to the codes switched on in parseMultipart; names
     * not in the table give 0 and take the default branch.
     */
    private static Hashtable multipartSubtypes = null;

    static {
        BodyPart.multipartSubtypes = new Hashtable();

        BodyPart.multipartSubtypes.put("MIXED", new Integer(1));
        BodyPart.multipartSubtypes.put("ALTERNATIVE", new Integer(2));
        BodyPart.multipartSubtypes.put("RELATED", new Integer(3));
        BodyPart.multipartSubtypes.put("DIGEST", new Integer(4));
        BodyPart.multipartSubtypes.put("PARALLEL", new Integer(5));

        BodyPart.multipartSubtypes.put("REPORT", new Integer(6));
    }

    public final int getLines() {
        return this.lines;
    }

    public final boolean isInvalid() {
        return this.invalid;
    }

    public final String getEncoding() {
        String resultStr = null;
        // The stored token still carries its quotes, so the first and last characters are dropped;
        // "BASE64" in quotes gives BASE64, and tokens shorter than two characters give null.
        if ((!this.invalid) && (this.encoding != null) && (this.encoding.length() >= 2)) {
            resultStr = this.encoding.substring(1, this.encoding.length() - 1);
        }
        return resultStr;
    }

    public final String getPartNumber() {
        return this.partNumber;
    }

    public final String getMediaType() {
        String mTyp = null;
        if (!invalid) {
            mTyp = this.mediaType;

            mTyp = BodyPart.unquote(mTyp);
        }

        return mTyp;
    }

    public final String getMediaSubtype() {
        String mSubtyp = null;
        if (!this.invalid) {
            mSubtyp = this.mediaSubtype;

            mSubtyp = BodyPart.unquote(mSubtyp);
        }

        return mSubtyp;
    }

    public final String getCharset() {
        String charSet = null;
        if ((!this.invalid) && (this.parameters != null)) {

            // Upper-casing lets one search find any spelling, but the returned charset is upper
            // case too. Example: ("CHARSET" "utf-8") finds CHARSET at 2, searches for a quote from
            // 2+7+2=11, finds it at 11 and returns UTF-8.
            String params = this.parameters.toUpperCase();

            int idx = params.indexOf("CHARSET");

            if (idx > 0) {

                idx = params.indexOf("\"", idx + "CHARSET".length() + 1 + 1);

                charSet = BodyPart.quotedAt(params, idx);
            }
        }

        return charSet;
    }

    public final String getFileName() {
        String name = null;
        if (!this.invalid) {

            String luName = null;
            int idx = 0;

            // The id, description and disposition tokens are joined into one string so a single
            // search covers all three.
            StringBuffer info = new StringBuffer();

            if (this.id != null) {
                info.append(this.id);
            }
            if (this.description != null) {
                info.append(this.description);
            }
            if (this.disposition != null) {
                info.append(this.disposition);
            }

            luName = info.toString();

            if ((luName != null) && (luName.length() > 0)) {
                // Only all-capital or all-lowercase spellings are found. For ("filename" "a.pdf")
                // the name is at 2, the search for the value's opening quote starts at 2+8+2=12,
                // and quotedAt returns a.pdf.
                idx = luName.indexOf("FILENAME");
                if (idx < 0) {
                    idx = luName.indexOf("filename");
                }

                if (idx > 0) {
                    idx = luName.indexOf("\"", idx + "FILENAME".length() + 1 + 1);
                    name = BodyPart.quotedAt(luName, idx);
                }
            }

            if (name == null) {

                // Falls back to a NAME entry in the content parameters, searched the same way.
                luName = this.parameters;
                if (luName != null) {

                    idx = luName.indexOf("NAME");
                    if (idx < 0) {
                        idx = luName.indexOf("name");
                    }

                    if (idx > 0) {
                        idx = luName.indexOf("\"", idx + "NAME".length() + 1 + 1);
                        name = BodyPart.quotedAt(luName, idx);
                    }
                }
            }

            if (name == null) {
                // Last resort builds a name from the part number and unquoted subtype, e.g. part
                // "2" with subtype PDF gives attachment2PDF.
                name = new StringBuffer().append("attachment").append(this.partNumber).append(getMediaSubtype()).toString();
            }
        }

        return name;
    }

    public final int getSize() {
        // -1 means there is no size token, or the token is not a plain integer, such as NIL.
        int sizeInBytes = -1;
        if ((!this.invalid) && (this.size != null)) {
            try {
                sizeInBytes = Integer.parseInt(this.size);
            } catch (NumberFormatException e) {
                sizeInBytes = -1;
            }
        }
        return sizeInBytes;
    }

    /**
     * Returns the text between the quote at openIdx and the next quote, or null when either quote
     * is missing, so callers can pass an indexOf result straight in.
     */
    private static String quotedAt(String str, int openIdx) {
        if (openIdx < 0) {
            return null;
        }
        int closeIdx = str.indexOf("\"", openIdx + 1);
        if (closeIdx < 0) {
            return null;
        }
        return str.substring(openIdx + 1, closeIdx);
    }

    public final int getPartCount() {
        int count = 0;
        // Children are reported only for a container, which is when invalid is true; otherwise the
        // count is 0.
        if ((this.invalid) && (this.subParts != null)) {
            count = this.subParts.size();
        }
        return count;
    }

    public final BodyPart getPart(int idx) {
        BodyPart subPart = null;
        if (this.invalid) {
            // An index at or past the child count gives null; a negative index reaches
            // Vector.elementAt, which throws.
            if ((this.subParts != null) && (this.subParts.size() > idx)) {
                subPart = (BodyPart) this.subParts.elementAt(idx);
            }
        }
        return subPart;
    }

    final PartIterator createCursor() {
        return new PartIterator(this, this);
    }

    /**
     * Increments the last dotted component and keeps the prefix: "1.2" gives "1.3", "4" gives "5".
     * A non-numeric last component throws NumberFormatException from Integer.parseInt.
     */
    private String nextPartNumber(String part) {
        int sepIdx = part.lastIndexOf('.');
        if (sepIdx == -1) {
            return String.valueOf(Integer.parseInt(part) + 1);
        }

        return new StringBuffer().append(part.substring(0, sepIdx + 1)).append(nextPartNumber(part.substring(sepIdx + 1))).toString();
    }

    private boolean parseMultipart(String mSTR, int start, int end, String partNumber, int sequential) {

        // Requires parentheses at index 0 and at end, with end inside the string.
        if ((mSTR.length() < 2) || (end < 1) || (end >= mSTR.length()) || (mSTR.charAt(0) != '(') || (mSTR.charAt(end) != ')')) {
            return false;
        }

        this.lines = sequential;

        // A '(' right after the outer one means the list opens with a nested part, so this node is
        // a container.
        if (mSTR.charAt(1) == '(') {
            this.invalid = true;
            this.partNumber = partNumber;

            this.subParts = new Vector(3);

            int idx = -1;

            String adjustPartNumber = partNumber;

            String startPartNumber = null;

            // Top-level children are numbered 1, 2, ...; children of part 2 are 2.1, 2.2, ...
            if (adjustPartNumber == null) {
                startPartNumber = "1";
            } else {
                startPartNumber = new StringBuffer().append(adjustPartNumber).append(".1").toString();
            }

            // Tokens between the outer parentheses: first the child lists, then the subtype, then
            // optional extension tokens.
            Vector parts = BodyPart.splitTokens(mSTR, 1, mSTR.length() - 2);

            for (int i = 0; i < parts.size(); i++) {
                String p = (String) parts.elementAt(i);
                if ((p.startsWith("(") == false)) {
                    idx = i;
                    break;
                }
            }

            // idx above 0 means at least one child list came before the subtype; with no children
            // or no subtype token the parse fails.
            if (idx > 0) {
                if (parts.size() > idx) {
                    this.multipartSubtype = ((String) parts.elementAt(idx++));

                    this.multipartSubtype = BodyPart.unquote(this.multipartSubtype);
                }

                if (parts.size() > idx + 1) {
                    String params = (String) parts.elementAt(idx++);
                }

                String tempPartNumber = startPartNumber;

                Integer mpsInteger = (Integer) multipartSubtypes.get(this.multipartSubtype.toUpperCase());

                int multipartType = 0;

                if (mpsInteger != null) {
                    multipartType = mpsInteger.intValue();
                }

                for (int i = 0; i < idx; i++) {
                    String p = (String) parts.elementAt(i);

                    int subparseForm = sequential;
                    // Codes 0, 2 and 3 pass down unchanged. Any other code, such as 1 from parse,
                    // is set per child: RELATED gives 1 to the first child and 2 to the rest,
                    // ALTERNATIVE and PARALLEL keep the parent's code, and every other subtype
                    // gives 1 to the first child and 3 to the rest.
                    if ((sequential != 0) && (sequential != 2) && (sequential != 3)) {
                        switch (multipartType) {
                            case 3:
                                if (i == 0) {
                                    subparseForm = 1;
                                } else {
                                    subparseForm = 2;
                                }
                                break;
                            case 2:
                                break;
                            case 5:
                                break;
                            default:
                                if (i == 0) {
                                    subparseForm = 1;
                                } else {
                                    subparseForm = 3;
                                }
                        }
                    }

                    BodyPart sub = new BodyPart();

                    // A child that fails to parse is dropped, but the number still advances below,
                    // so numbers keep matching positions in the list.
                    if (sub.parseMultipart(p, 0, p.length() - 1, tempPartNumber, subparseForm)) {
                        this.subParts.addElement(sub);
                    }

                    tempPartNumber = nextPartNumber(tempPartNumber);
                }

                return true;
            }

            return false;
        }

        // Leaf: tokens are kept raw, quotes included, and the getters strip them.
        this.invalid = false;
        if (partNumber == null) {
            this.partNumber = "1";
        } else {
            this.partNumber = partNumber;
        }

        Vector parts = BodyPart.splitTokens(mSTR, 1, mSTR.length() - 2);
        // With fewer than seven tokens, false is returned before any media field is set.
        if (parts.size() < 7) {
            return false;
        }
        this.mediaType = ((String) parts.elementAt(0));
        this.mediaSubtype = ((String) parts.elementAt(1));
        this.parameters = ((String) parts.elementAt(2));

        String temp;
        // Tokens 3 and 4 are read but not stored; encoding and size come from tokens 5 and 6.
        temp = (String) parts.elementAt(3);

        temp = (String) parts.elementAt(4);

        this.encoding = ((String) parts.elementAt(5));
        this.size = ((String) parts.elementAt(6));

        if (parts.size() >= 8) {
            String lines = (String) parts.elementAt(7);
        }

        // Optional tokens 8, 9 and 10 fill id, description and disposition, which getFileName
        // searches for a file name.
        if (parts.size() >= 9) {
            this.id = ((String) parts.elementAt(8));
        }
        if (parts.size() >= 10) {
            this.description = ((String) parts.elementAt(9));
        }
        if (parts.size() >= 11) {
            this.disposition = ((String) parts.elementAt(10));
        }

        return true;
    }

    private static String unquote(String mIME) {
        String unquoted = mIME;
        // Strips the first and last characters only when the token is longer than two and starts
        // with a quote, so an empty quoted pair stays as it is and bare tokens such as NIL pass
        // through; a null token throws.
        if ((mIME.length() > 2) && (mIME.charAt(0) == '"')) {
            unquoted = mIME.substring(1, mIME.length() - 1);
        }
        return unquoted;
    }

    public final boolean parse(String efficient) {
        // Top-level entry: no part number and form code 1, so container children get their codes
        // from the subtype switch.
        return parseMultipart(efficient, 0, efficient.length() - 1, null, 1);
    }

    // splits on blanks outside quotes, keeping parenthesised groups as one token
    private static Vector splitTokens(String str, int start, int end) {
        Vector vec = new Vector(8);

        int parenDepth = 0;
        boolean openQuote = false;

        int tempStart = -1;
        int tempEnd = -1;

        // A ')' that brings the depth back to 0 ends the token at once, so "(a)(b)" gives two
        // tokens with no blank between. Example: scanning just inside ("TEXT" "PLAIN" ("CHARSET"
        // "US-ASCII") NIL) gives "TEXT", "PLAIN", the whole charset group, and NIL.
        for (int idx = start; idx <= end; idx++) {
            char ch = str.charAt(idx);
            if ((ch == ' ') || (ch == '\t')) {

                if (!openQuote) {
                    if ((tempStart >= 0) && (tempEnd >= tempStart) && (parenDepth == 0)) {
                        vec.addElement(str.substring(tempStart, tempEnd + 1));
                        tempStart = -1;
                        tempEnd = -1;
                    }
                }
            } else {
                if (tempStart < 0) {
                    tempStart = idx;
                }
                tempEnd = idx;
                if (ch == '"') {
                    openQuote = !openQuote;
                } else if ((ch == '(') && (!openQuote)) {
                    parenDepth++;
                } else if ((ch == ')') && (!openQuote)) {
                    parenDepth--;
                    if ((parenDepth == 0) && (!openQuote)) {
                        vec.addElement(str.substring(tempStart, tempEnd + 1));
                        tempStart = -1;
                        tempEnd = -1;
                    }
                }
            }
        }

        // Flushes a trailing token; one left inside unbalanced parentheses is dropped.
        if ((tempStart >= 0) && (tempEnd >= tempStart) && (parenDepth == 0)) {
            vec.addElement(str.substring(tempStart, tempEnd + 1));
        }
        return vec;
    }
}
