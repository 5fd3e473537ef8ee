/*
 * A ProfileData subtype that adds mode, title, text, flag and event fields.
 */
package email40.app.account2;

public final class SettingsState extends ProfileData
{
	public int mode = 1;
	public String title = null;
	public String text = null;
	public boolean enabled2 = false;
	public int profileEvent;
}
