package email40.app.account;

import email40.app.util.StringUtils;

/**
 * Plain holder filled from the account reply; any field the reply omits stays null.
 */
public final class Account
{
    public String firstName;
    public String lastName;
    public String gender;
    public String country;
    public String dateOfBirth;
    public String language;
    public String username;
    public String phoneNumber;
    public String accountId;
    public String emailAddress;
    public String password;

    // true when a password is set and the user name equals the part of the e-mail address before '@'
    public final boolean isEmailUsername()
    {
        int i;

        // The && chain stops before substring whenever indexOf returns -1, so i is a valid index
        // there.
        return (StringUtils.hasText(password) &&
                StringUtils.hasText(emailAddress) &&
                StringUtils.hasText(username) &&
                (i = emailAddress.indexOf('@')) >= 0 &&
                username.equalsIgnoreCase(emailAddress.substring(0, i)));
    }
}
