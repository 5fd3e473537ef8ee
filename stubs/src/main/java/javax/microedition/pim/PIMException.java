// Stand-in for the phone's PIM API (JSR-75 javax.microedition.pim): a failed PIM operation.
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
