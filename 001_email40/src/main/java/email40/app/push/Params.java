/*
 * Plain mutable holder. bits defaults to 8, and offset and length default to zero.
 */
package email40.app.push;

public final class Params {
    public short tag;

    public String charset = "";

    public short bits = 8;

    public int offset = 0;

    public int length = 0;

    public String value;
}
