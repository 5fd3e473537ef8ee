package email40.app.account2;

/**
 * Unsaved general settings of the settings screen.
 */
public final class OverrideSettings extends ProfileData {
	public Boolean roamingEnabled;
}
