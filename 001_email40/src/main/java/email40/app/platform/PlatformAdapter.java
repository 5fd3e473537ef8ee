/*
 * Declares an adapter that attaches to and detaches from targets, takes bounds, starts and stops,
 * loads byte ranges by name, reports availability flags, and reads or sets values by key.
 */
package email40.app.platform;

public interface PlatformAdapter {
    void attach(Object target);

    void detach(Object target);

    void setBounds(int x, int y, int width, int height);

    int[] getPrimaryValues();

    int[] getSecondaryValues();

    void start();

    void stop();

    byte[] loadData(String name, int offset, int length);

    boolean isAvailable();

    boolean isEnabled();

    boolean isActive();

    String getName();

    int[] getValues(short key);

    void setValue(int x, int y, short value);

    int getCount(boolean flag);

    int getCount(int index, boolean flag);
}
