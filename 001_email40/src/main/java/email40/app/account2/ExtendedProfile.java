package email40.app.account2;

/**
 * Params of the account list and account choice screens: the account to open again, with the
 * password to retry, and a notice to show once.
 */
public final class ExtendedProfile extends ProfileData {
	public boolean locked2;
	public boolean visible;
	public boolean isDefault;
	public String originalLabel;
	public String displayLabel;
	public ProfileData parent;
}
