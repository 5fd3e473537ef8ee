/*
 * Static helpers that turn contact email and phone type keys into localized labels and back, for
 * selection, sort, search and option lists. The label lists are built from an account's type lists
 * and then passed through keepNonEmpty, so only enabled types appear, in a fixed order.
 * optionKeyForText maps the labels from selectedOptionTexts back to PHONE_TYPES keys, and
 * keyForLabel does the same for the email labels from selectedSearchTexts. mergeMissingEntries
 * copies values between QuotaTable instances and sends any overflow to a default type. The
 * findFirstUnsatisfied methods pick the first default type whose slot is still short of values.
 */
package email40.app.account2;

import email40.app.config.AccountDescriptor;
import email40.app.contacts.Contact2;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.util.QuotaTable;
import email40.app.util.StringUtils;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds no state: every method is static, so calls can come in any order.
 */
public final class OptionMatcher {

    public static String labelForSelection(String[] options, String selected, boolean forUrl) {
        if (forUrl) {
            return LocalizedStrings.getCurrentString(LanguageStrings.URL_TYPE_LABEL);
        }
        // Anything other than options[0] or options[1] keeps this default label. options needs at
        // least two entries, and selected must not be null, because compareTo on null throws
        // NullPointerException.
        String text = LocalizedStrings.getCurrentString(LanguageStrings.SELECTION_DEFAULT_LABEL);
        // options[0] is checked first, so if both options hold the same string, the option 0 label
        // is returned.
        if (selected.compareTo(options[0]) == 0) {
            text = LocalizedStrings.getCurrentString(LanguageStrings.SELECTION_OPTION_0_LABEL);
        } else if (selected.compareTo(options[1]) == 0) {
            text = LocalizedStrings.getCurrentString(LanguageStrings.SELECTION_OPTION_1_LABEL);
        }
        return text;
    }

    public static String labelForSort(String[] sortKeys, String selected, boolean forUrl) {
        if (forUrl) {
            return labelForUrlOption(sortKeys, selected);
        }
        return labelForEmailOption(sortKeys, selected);
    }

    private static String labelForEmailOption(String[] sortKeys, String selected) {
        // sortKeys needs at least six entries. The checks run in the order 0, 1, 4, 5, 3, and
        // sortKeys[2] is never compared, so a selection equal to sortKeys[2] gets this default
        // label. For example, with selected equal to sortKeys[4] the result is the SORT_KEY_4
        // label.
        String text = LocalizedStrings.getCurrentString(LanguageStrings.SORT_DEFAULT_LABEL);
        if (selected.compareTo(sortKeys[0]) == 0) {
            text = LocalizedStrings.getCurrentString(LanguageStrings.SORT_KEY_0_LABEL);
        } else if (selected.compareTo(sortKeys[1]) == 0) {
            text = LocalizedStrings.getCurrentString(LanguageStrings.SORT_KEY_1_LABEL);
        } else if (selected.compareTo(sortKeys[4]) == 0) {
            text = LocalizedStrings.getCurrentString(LanguageStrings.SORT_KEY_4_LABEL);
        } else if (selected.compareTo(sortKeys[5]) == 0) {
            text = LocalizedStrings.getCurrentString(LanguageStrings.SORT_KEY_5_LABEL);
        } else if (selected.compareTo(sortKeys[3]) == 0) {
            text = LocalizedStrings.getCurrentString(LanguageStrings.SORT_KEY_3_LABEL);
        }
        return text;
    }

    private static String labelForUrlOption(String[] sortKeys, String selected) {
        // For URLs, keys 4 and 5 share one extra label, and key 3 resolves to the same text as
        // this default.
        String text = LocalizedStrings.getCurrentString(LanguageStrings.URL_SORT_DEFAULT_LABEL);
        if (selected.compareTo(sortKeys[0]) == 0) {
            text = LocalizedStrings.getCurrentString(LanguageStrings.SORT_KEY_0_LABEL);
        } else if (selected.compareTo(sortKeys[1]) == 0) {
            text = LocalizedStrings.getCurrentString(LanguageStrings.SORT_KEY_1_LABEL);
        } else if (selected.compareTo(sortKeys[4]) == 0) {
            text = LocalizedStrings.getCurrentString(LanguageStrings.URL_SORT_EXTRA_LABEL);
        } else if (selected.compareTo(sortKeys[5]) == 0) {
            text = LocalizedStrings.getCurrentString(LanguageStrings.URL_SORT_EXTRA_LABEL);
        } else if (selected.compareTo(sortKeys[3]) == 0) {
            text = LocalizedStrings.getCurrentString(LanguageStrings.URL_SORT_DEFAULT_LABEL);
        }
        return text;
    }

    /**
     * For each source key, each value missing from the target under that key is added there. If
     * the target refuses it, the value goes to the first default type that accepts it, taken from
     * the email or phone type list according to isEmail. If no type accepts it, the value is not
     * stored.
     */
    public static void mergeMissingEntries(QuotaTable source, QuotaTable target, boolean isEmail) {
        Enumeration keys = source.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Vector values = source.get(key);
            int count = values.size();
            for (int i = 0; i < count; i++) {
                String value = (String) values.elementAt(i);
                // Read again for every value, so a value added earlier in this pass counts as
                // existing and a repeated source value is not added twice under the same key.
                Vector existing = target.get(key);
                if (existing == null || !existing.contains(value)) {
                    if (!target.add(key, value)) {
                        // key is full: put the value under the first type that still accepts it
                        String[] defaults = isEmail ? Contact2.DEFAULT_TYPES : Contact2.PHONE_TYPES;
                        int j = 0;
                        // The loop stops at the first add that returns true, which is where the
                        // value was placed. If it reaches defaults.length, every default type
                        // refused the value.
                        while (j < defaults.length && !target.add(defaults[j], value)) {
                            j++;
                        }
                    }
                }
            }
        }
    }

    public static String[] selectedSearchTexts(boolean forUrl, AccountDescriptor account) {
        if (forUrl) {
            // For URLs the list is just the single URL type label, and the account is not
            // consulted.
            return new String[] { LocalizedStrings.getCurrentString(LanguageStrings.URL_TYPE_LABEL) };
        }
        String work = "";
        String personal = "";
        String other = "";
        String[] defaults = Contact2.DEFAULT_TYPES;
        // A type counts as enabled when indexOf finds it in the account's email type list.
        // Disabled types keep an empty string, which keepNonEmpty drops.
        if (account.emailTypeList.indexOf(defaults[0]) >= 0) {
            work = LocalizedStrings.getCurrentString(LanguageStrings.EMAIL_TYPE_WORK);
        }
        if (account.emailTypeList.indexOf(defaults[1]) >= 0) {
            personal = LocalizedStrings.getCurrentString(LanguageStrings.EMAIL_TYPE_PERSONAL);
        }
        if (account.emailTypeList.indexOf(defaults[2]) >= 0) {
            other = LocalizedStrings.getCurrentString(LanguageStrings.EMAIL_TYPE_OTHER);
        }
        // Order is work, personal, other. A list holding only defaults[0] and defaults[2] yields
        // {work label, other label}.
        String[] result = new String[] { work, personal, other };
        return keepNonEmpty(result);
    }

    public static String findFirstUnsatisfied(Contact2 contact) {
        String firstUnsatisfied = null;
        String[] defaults = Contact2.DEFAULT_TYPES;
        // Types are tried in DEFAULT_TYPES order, and the first that fails either test is
        // returned. Returns null when every type has an entry with at least emailIndex(type)
        // values.
        for (int i = 0; i < defaults.length; i++) {
            Vector values = (Vector) contact.emails.get(defaults[i]);
            if (values == null) {
                firstUnsatisfied = defaults[i];
                break;
            }
            int required = contact.emailIndex(defaults[i]);
            // Example: if the type has one value and emailIndex returns 2, it is unsatisfied and
            // returned.
            if (values.size() < required) {
                firstUnsatisfied = defaults[i];
                break;
            }
        }
        return firstUnsatisfied;
    }

    public static String findFirstUnsatisfiedSecond(Contact2 contact) {
        String firstUnsatisfied = null;
        String[] defaults = Contact2.PHONE_TYPES;
        // Mirrors findFirstUnsatisfied for phones: PHONE_TYPES, the phones table and phoneIndex
        // replace the email counterparts.
        for (int i = 0; i < defaults.length; i++) {
            Vector values = (Vector) contact.phones.get(defaults[i]);
            if (values == null) {
                firstUnsatisfied = defaults[i];
                break;
            }
            int required = contact.phoneIndex(defaults[i]);
            if (values.size() < required) {
                firstUnsatisfied = defaults[i];
                break;
            }
        }
        return firstUnsatisfied;
    }

    public static String keyForLabel(boolean forUrl, String selectedLabel, Contact2 contact) {
        String selectedKey = null;
        String[] defaults = Contact2.DEFAULT_TYPES;
        // In URL mode the label is never read, so it may be null there. The result is the first
        // email type with no entry at all; unlike findFirstUnsatisfied, the value count is not
        // checked.
        if (forUrl) {
            for (int i = 0; i < defaults.length; i++) {
                Vector values = (Vector) contact.emails.get(defaults[i]);
                if (values == null) {
                    selectedKey = defaults[i];
                    break;
                }
            }
        } else if (selectedLabel.compareTo(LocalizedStrings.getCurrentString(LanguageStrings.EMAIL_TYPE_WORK)) == 0) {
            selectedKey = defaults[0];
        } else if (selectedLabel.compareTo(LocalizedStrings.getCurrentString(LanguageStrings.EMAIL_TYPE_PERSONAL)) == 0) {
            selectedKey = defaults[1];
        } else if (selectedLabel.compareTo(LocalizedStrings.getCurrentString(LanguageStrings.EMAIL_TYPE_OTHER)) == 0) {
            selectedKey = defaults[2];
        }
        return selectedKey;
    }

    public static String[] selectedOptionTexts(boolean forUrl, AccountDescriptor account) {
        if (forUrl) {
            // These three labels are the ones optionKeyForText maps back in URL mode, to keys 4, 0
            // and 1.
            return new String[] {
                LocalizedStrings.getCurrentString(LanguageStrings.PHONE_TYPE_SIP_URL),
                LocalizedStrings.getCurrentString(LanguageStrings.PHONE_TYPE_MOBILE),
                LocalizedStrings.getCurrentString(LanguageStrings.PHONE_TYPE_HOME)
            };
        }
        String mobile = "";
        String home = "";
        String work = "";
        String other = "";
        String call = "";
        String sip = "";
        // PHONE_TYPES needs at least six entries. Call is tied to index 5 and SIP to index 4, the
        // reverse of their places in the result array.
        String[] defaults = Contact2.PHONE_TYPES;
        if (account.phoneTypeList.indexOf(defaults[0]) >= 0) {
            mobile = LocalizedStrings.getCurrentString(LanguageStrings.PHONE_TYPE_MOBILE);
        }
        // Only the home type is searched with a leading ";", so it matches only where the list has
        // that separator right before it.
        if (account.phoneTypeList.indexOf(new StringBuffer().append(";").append(defaults[1]).toString()) >= 0) {
            home = LocalizedStrings.getCurrentString(LanguageStrings.PHONE_TYPE_HOME);
        }
        if (account.phoneTypeList.indexOf(defaults[2]) >= 0) {
            work = LocalizedStrings.getCurrentString(LanguageStrings.PHONE_TYPE_WORK);
        }
        if (account.phoneTypeList.indexOf(defaults[3]) >= 0) {
            other = LocalizedStrings.getCurrentString(LanguageStrings.PHONE_TYPE_OTHER);
        }
        if (account.phoneTypeList.indexOf(defaults[5]) >= 0) {
            call = LocalizedStrings.getCurrentString(LanguageStrings.PHONE_TYPE_CALL);
        }
        if (account.phoneTypeList.indexOf(defaults[4]) >= 0) {
            sip = LocalizedStrings.getCurrentString(LanguageStrings.PHONE_TYPE_SIP);
        }
        // Order is mobile, home, work, other, call, SIP, with disabled types removed.
        String[] result = new String[] { mobile, home, work, other, call, sip };
        return keepNonEmpty(result);
    }

    public static String optionKeyForText(boolean forUrl, String selectedText) {
        String selectedKey = null;
        String[] defaults = Contact2.PHONE_TYPES;
        if (forUrl) {
            // The checks are separate ifs, not else-ifs, so when two localized texts are equal the
            // later match overwrites the earlier key. A text matching nothing returns null.
            if (selectedText.compareTo(LocalizedStrings.getCurrentString(LanguageStrings.PHONE_TYPE_SIP_URL)) == 0) {
                selectedKey = defaults[4];
            }
            if (selectedText.compareTo(LocalizedStrings.getCurrentString(LanguageStrings.PHONE_TYPE_MOBILE)) == 0) {
                selectedKey = defaults[0];
            }
            if (selectedText.compareTo(LocalizedStrings.getCurrentString(LanguageStrings.PHONE_TYPE_HOME)) == 0) {
                selectedKey = defaults[1];
            }
        } else {
            if (selectedText.compareTo(LocalizedStrings.getCurrentString(LanguageStrings.PHONE_TYPE_MOBILE)) == 0) {
                selectedKey = defaults[0];
            }
            if (selectedText.compareTo(LocalizedStrings.getCurrentString(LanguageStrings.PHONE_TYPE_HOME)) == 0) {
                selectedKey = defaults[1];
            }
            if (selectedText.compareTo(LocalizedStrings.getCurrentString(LanguageStrings.PHONE_TYPE_WORK)) == 0) {
                selectedKey = defaults[2];
            }
            if (selectedText.compareTo(LocalizedStrings.getCurrentString(LanguageStrings.PHONE_TYPE_OTHER)) == 0) {
                selectedKey = defaults[3];
            }
            if (selectedText.compareTo(LocalizedStrings.getCurrentString(LanguageStrings.PHONE_TYPE_CALL)) == 0) {
                // Call maps to defaults[5] and SIP to defaults[4], matching how
                // selectedOptionTexts read the account list.
                selectedKey = defaults[5];
            }
            if (selectedText.compareTo(LocalizedStrings.getCurrentString(LanguageStrings.PHONE_TYPE_SIP)) == 0) {
                selectedKey = defaults[4];
            }
        }
        return selectedKey;
    }

    /**
     * Works in two passes: the first counts the entries StringUtils.isNotEmpty accepts so the
     * result can be sized exactly, and the second copies them in their original order. An input
     * with no accepted entries gives a zero-length array.
     */
    private static String[] keepNonEmpty(String[] values) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if (StringUtils.isNotEmpty(values[i])) {
                count++;
            }
        }
        String[] result = new String[count];
        int index = 0;
        for (int i = 0; i < values.length; i++) {
            if (StringUtils.isNotEmpty(values[i])) {
                result[index++] = values[i];
            }
        }
        return result;
    }
}
