/*
 * Plain holder of a name, a value and a kind, with empty and zero defaults.
 */
package email40.app.account3;

public final class Setting {
    public String name = "";
    public String value = "";
    public int kind = 0;
}
