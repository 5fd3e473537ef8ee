/*
 * Holds shared IMAP reader constants: two marker byte sequences, bare and quoted spellings of the
 * nil token, and a flag set by a static method.
 */
package email40.app.imap;

public abstract interface ImapConstants {

    /**
     * ResponseReader2.checkNotBye tests the start of each complete line against these two
     * sequences and throws IOException when either matches.
     */
    public static final byte[] byeMarker = {42, 32, 66, 89, 69};
    public static final byte[] byeLowerMarker = {42, 32, 98, 121, 101};

    public static final String[] nilTokens = {"NIL", "\"NIL\""};

    public static final boolean shortCodesChecked = initShortCodes();

    /**
     * Creates a series of Short values and always returns true, so shortCodesChecked is true once
     * the interface's fields are initialized.
     */
    static boolean initShortCodes() {
        Short c00 = new Short((short) 0);
        Short c01 = new Short((short) 1);
        Short c02 = new Short((short) 100);
        Short c03 = new Short((short) 101);
        Short c04 = new Short((short) 102);
        Short c05 = new Short((short) 103);
        Short c06 = new Short((short) 104);
        Short c07 = new Short((short) 105);
        Short c08 = new Short((short) 106);
        Short c09 = new Short((short) 107);
        Short c10 = new Short((short) 108);
        Short c11 = new Short((short) 109);
        Short c12 = new Short((short) 110);
        Short c13 = new Short((short) 111);
        Short c14 = new Short((short) 112);
        Short c15 = new Short((short) 113);
        Short c16 = new Short((short) 114);
        Short c17 = new Short((short) 115);
        Short c18 = new Short((short) 116);

        return true;
    }
}
