/*
 * Builds and serves the theme assets of the mail client from one shared index object. Construction
 * registers the resource and icon names with IconCache, loads the language strings, fills the code
 * list used for display text and pins the soft-key and icon names. buildResourceList gathers a
 * theme-wide list of paths and one list per requested service, merges them without repeats, and
 * pairs each path with its expected checksum from a table built on first use. getColor serves
 * entries from a color matrix taken from the ClientConfig when it has 22 rows, or from built-in
 * defaults, and writes that matrix back to the ClientConfig. Most state sits in static fields, and
 * getColorsPath reads the inherited instance field, so the shared object should exist before a
 * resource list is built.
 */
package email40.app.html;

import email40.app.account3.MailStore;
import email40.app.resource2.ResourceEntry;
import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.icons.IconCache;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.resource.ResourceIndexBase;
import email40.app.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Nearly every field is static, so the name tables, code list, color table and checksum map belong
 * to the class rather than to one object. The constructor is protected, and getInstance hands out
 * the object kept in the inherited instance field.
 */
public class ThemeResources extends
        ResourceIndexBase

{
    /**
     * Index last passed to setFlag. It starts at -1 before any call, and buildResourceList reads
     * it before its per-service loop and passes it back to setFlag afterwards.
     */
    private static int currentIndex = -1;


    /**
     * Value that count() reports. It is protected and static, so a subclass can lower it; until
     * then count() returns Integer.MAX_VALUE.
     */
    protected static int limit = Integer.MAX_VALUE;

    protected static int count = 0;
    /**
     * Icon names given to IconCache.setThemes as its second argument and also appended after the
     * soft-key names in the pinned list the constructor builds, 14 entries as declared.
     */
    private static String[] iconNames =
            {"db", "wm", "icons", "anim", "notif", "db_tab",
             "s_icon", "n_icon", "folder", "icons_followup",
             "icons_priority", "icons_sensitivity", "icons_foward_reply",
             "icons_stars"};


    /**
     * Resource names given to IconCache.setThemes as its first argument, in the listed order.
     */
    private static String[] resourceNames =
            {"app", "about", "dlg", "icons_prov",
             "op_logo",
             "bg", "ud", "sfk_bg", "sfk_option_key",
             "rsa_logo", "tab", "popup_menu", "cb_rb",
             "add_account", "case_sensitive", "tips_icon", "tips_text",
             "tips_prog", "newmail",

             "op_logo",
             "other_prov",

             "about_msn","tips_text_yahoo","about_other_lang",
             "at", "collapse", "expand", "arrows", "shortcuts", "signin",
             "ac_icon", "ad_icon", "an_icon", "file_browser", "progress_bar",
             "dot_progress_bar", "dlg_popup", "splash", "wait", "text_mode",
             "focus.svg", "icons_addbook", "on_off_icons", "search_20x20_24",
             "anim_f1", "anim_f2", "roaming", "comm_process", "comm_success",
             "comm_failure", "comm_send",
             "comm_offline","splashscr","button","remove","anim_native",
             "downloaded","comm_send_frm3","arrow_right","zoom","general_settings",
             "button_custom",
            };

    /**
     * Three names placed at the front of the pinned list, ahead of every icon name; the same three
     * also appear among resourceNames.
     */
    private static final String[] softkeyResources =
            {
            "sfk_bg",
            "sfk_option_key",
            "tab"
    };
    /**
     * First key of the consecutive run requested in buildResourceList: with extraCount 3 the keys
     * 0x111060, 0x111061 and 0x111062 are looked up. It is public and mutable, so changing it
     * moves the whole run.
     */
    public static int stringBase = 0x111060;

    /**
     * Short codes filled by the constructor. resolveValue treats an item's colorIndex as a
     * position in this vector and passes the Short found there to LocalizedStrings.getString, so
     * the order of insertion is the mapping.
     */
    private static Vector codes = new Vector();
    /**
     * Number of consecutive keys from stringBase that buildResourceList requests; a value of 0
     * skips that run entirely.
     */
    private static short extraCount = 3;

    /**
     * One array per requested service, filled by buildResourceList; row i holds the deduplicated
     * paths of serviceIds[i] from the last build, in insertion order.
     */
    private static String[][] sourceLists;
    /**
     * Theme-wide paths of the last buildResourceList call, taken before any per-service path is
     * merged in.
     */
    private static String[] allStrings;
    /**
     * Every path of the last build in the order of the returned ResourceEntry array, so
     * allPaths[i] is the path of entry i.
     */
    private static String[] allPaths;

    /**
     * Color matrix chosen by the first getColor call. It stays null until then and is not chosen
     * again while it is non-null.
     */
    protected static int[][] colorTable = null;
    /**
     * Row of colorTable that getColor reads. With the built-in defaults this is row 21, the last
     * row createDefaultColors fills.
     */
    protected static int colorRow = 21;
    protected static boolean enabled;

    /**
     * Map built from checksumTable the first time getChecksum needs it; its keys are
     * backslash-separated paths with no leading separator.
     */
    private static Hashtable checksums = null;

    // Expected checksums of the bundled resources, keyed by their backslash-separated path
    private static final Object[][] checksumTable;

    /**
     * Runs once when the class is loaded, before any constructor or static call, so checksumTable
     * is filled before getChecksum can copy it into its map.
     */
    static
    {
        // Names of the color entries with their indices
        Object[][] colorNames = {{"BCOLOR_EMAIL_BACKGROUND", new Integer(0)}, {"BCOLOR_EMAIL_CHECKBOX", new Integer(1)},
                {"BCOLOR_EMAIL_COMMANDS", new Integer(2)}, {"BCOLOR_EMAIL_COMMANDS_BACKGROUND", new Integer(3)},
                {"BCOLOR_EMAIL_COMMANDS_BACKGROUND_BORDER", new Integer(4)},
                {"BCOLOR_EMAIL_COMMAND_VISUALIZATION_BACKGROUND", new Integer(5)},
                {"BCOLOR_EMAIL_COMMAND_VISUALIZATION_TEXT", new Integer(6)},
                {"BCOLOR_EMAIL_DECOBAR_BAR", new Integer(7)}, {"BCOLOR_EMAIL_DECOBAR_GRADIENT_BEGIN", new Integer(8)},
                {"BCOLOR_EMAIL_DECOBAR_GRADIENT_END", new Integer(9)},
                {"BCOLOR_EMAIL_DECOBAR_HEADER_TEXT", new Integer(10)}, {"BCOLOR_EMAIL_DECOBAR_TEXT", new Integer(11)},
                {"BCOLOR_EMAIL_FOREGROUND", new Integer(12)}, {"BCOLOR_EMAIL_FORM_CUSTOM_BACKGROUND", new Integer(13)},
                {"BCOLOR_EMAIL_HEADERS", new Integer(14)}, {"BCOLOR_EMAIL_HYPERLINK_HIGHLIGHT", new Integer(15)},
                {"BCOLOR_EMAIL_HYPERLINK_TEXT", new Integer(16)},
                {"BCOLOR_EMAIL_INPUT_MODE_BACKGROUND", new Integer(17)},
                {"BCOLOR_EMAIL_INPUT_MODE_TEXT", new Integer(18)},
                {"BCOLOR_EMAIL_ITEM_ACTIVE_BACKGROUND", new Integer(19)},
                {"BCOLOR_EMAIL_ITEM_ACTIVE_BORDER", new Integer(20)},
                {"BCOLOR_EMAIL_ITEM_CHARACTER_ACTIVE", new Integer(21)},
                {"BCOLOR_EMAIL_ITEM_INACTIVE_BACKGROUND", new Integer(22)},
                {"BCOLOR_EMAIL_ITEM_INACTIVE_BORDER", new Integer(23)},
                {"BCOLOR_EMAIL_ITEM_TEXT_EDITABLE", new Integer(24)},
                {"BCOLOR_EMAIL_ITEM_TEXT_UNEDITABLE", new Integer(25)},
                {"BCOLOR_EMAIL_LIST_ITEM_LINE", new Integer(26)},
                {"BCOLOR_EMAIL_LIST_ITEM_TOUCHSCREEN_DIVIDER", new Integer(27)},
                {"BCOLOR_EMAIL_LOGIN_TEXT", new Integer(28)}, {"BCOLOR_EMAIL_OVERLAY_FORM_BACKGROUND", new Integer(29)},
                {"BCOLOR_EMAIL_OVERLAY_FORM_TEXT", new Integer(30)}, {"BCOLOR_EMAIL_OVERLAY_ITEM", new Integer(31)},
                {"BCOLOR_EMAIL_PROVIDER_LIST_TEXT", new Integer(32)}, {"BCOLOR_EMAIL_RADIO_OFF", new Integer(33)},
                {"BCOLOR_EMAIL_SCROLLABLE_RECT", new Integer(34)}, {"BCOLOR_EMAIL_SCROLLBAR", new Integer(35)},
                {"BCOLOR_EMAIL_SCROLL_BOX", new Integer(36)}, {"BCOLOR_EMAIL_SELECTABLE_ITEM", new Integer(37)},
                {"BCOLOR_EMAIL_SELECTION", new Integer(38)}, {"BCOLOR_EMAIL_SELECTION_BOX", new Integer(39)},
                {"BCOLOR_EMAIL_SELECTION_HIGHLIGHT", new Integer(40)},
                {"BCOLOR_EMAIL_SELECTION_SHADE_HIGHLIGHT", new Integer(41)},
                {"BCOLOR_EMAIL_SELECTION_TEXT", new Integer(42)},
                {"BCOLOR_EMAIL_SOFTKEY_GRADIENT_BEGIN", new Integer(43)},
                {"BCOLOR_EMAIL_SOFTKEY_GRADIENT_END", new Integer(44)},
                {"BCOLOR_EMAIL_STATUS_BACKGROUND", new Integer(45)}, {"BCOLOR_EMAIL_TAB_LINE", new Integer(46)},
                {"BCOLOR_EMAIL_TEXT_FIELD_INDICATION", new Integer(47)}, {"BCOLOR_EMAIL_TIP_HEADER", new Integer(48)},
                {"BCOLOR_EMAIL_TIP_UNSELECT_BORDER", new Integer(49)},
                {"BCOLOR_EMAIL_TIP_UNSELECT_FILL", new Integer(50)}, {"BCOLOR_EMAIL_TITLE_BAR", new Integer(51)},
                {"BCOLOR_EMAIL_TITLE_TEXT", new Integer(52)}, {"BCOLOR_EMAIL_UNSELECTED_TAB_ARROW", new Integer(53)},
                {"BCOLOR_EMAIL_UPPER_SOFTKEY_TEXT", new Integer(54)}};
        // Each key has the form getChecksum produces from a resource path: for example
        // /email40/icons/zoom.png becomes email40\icons\zoom.png once every slash is swapped for a
        // backslash and the first character dropped. A path with no key here gets a null checksum
        // in the resource list.
        checksumTable = new Object[][]{{"email40\\data\\${brand.WO.folder}\\colors.xml", "79cb43bdf016908353cbccc132fed399"},
                {"email40\\data\\126\\colors.xml", "79cb43bdf016908353cbccc132fed399"},
                {"email40\\data\\139\\colors.xml", "79cb43bdf016908353cbccc132fed399"},
                {"email40\\data\\163\\colors.xml", "79cb43bdf016908353cbccc132fed399"},
                {"email40\\data\\AIM\\colors.xml", "a6a19725a641a7771eab328b5dc351ba"},
                {"email40\\data\\AOL\\colors.xml", "a6a19725a641a7771eab328b5dc351ba"},
                {"email40\\data\\YMail\\colors.xml", "ae4cd9f50584453ddfedd4ae25985f15"},
                {"email40\\data\\colors.xml", "591131c36b81049c61a040d3a7a36fca"},
                {"email40\\data\\generic\\colors.xml", "79cb43bdf016908353cbccc132fed399"},
                {"email40\\data\\gmail\\colors.xml", "018fd95f298f1b5b2f8fb58b67f9ccbb"},
                {"email40\\data\\googlemail\\colors.xml", "018fd95f298f1b5b2f8fb58b67f9ccbb"},
                {"email40\\data\\itelcel\\colors.xml", "79cb43bdf016908353cbccc132fed399"},
                {"email40\\data\\ovi\\colors.xml", "81a7de5c15fa5d8c50fb991d79d8876a"},
                {"email40\\data\\qq\\colors.xml", "79cb43bdf016908353cbccc132fed399"},
                {"email40\\data\\sina\\colors.xml", "79cb43bdf016908353cbccc132fed399"},
                {"email40\\data\\sohu\\colors.xml", "79cb43bdf016908353cbccc132fed399"},
                {"email40\\data\\tom\\colors.xml", "79cb43bdf016908353cbccc132fed399"},
                {"email40\\data\\windows_live\\colors.xml", "6a3f16d601013381e476843594d5f252"},
                {"email40\\icons\\126\\db.png", "91d8a2fa9f448a607f57a5f9745e3d8c"},
                {"email40\\icons\\126\\s_icon.png", "0a364f6488a89cfc89f441f705bdc049"},
                {"email40\\icons\\139\\db.png", "64d57d2563b16e17724f47046a3b4bbe"},
                {"email40\\icons\\139\\s_icon.png", "cb45bfdc7fe73fbcdfe3051de96f3de0"},
                {"email40\\icons\\163\\db.png", "43f683383e1e119ff4dc3a724508589b"},
                {"email40\\icons\\163\\s_icon.png", "aa6647fa0185be4ea7348c6fd36daec2"},
                {"email40\\icons\\WO\\db.png", "cc4b97d4ef42fd6a85e05c4f1bac6ae6"},
                {"email40\\icons\\WO\\s_icon.png", "21c2ef57cbe8e59340780c4739b9ded6"},
                {"email40\\icons\\YMail\\db.png", "7b3cb1600bb37d5ffbd9f8f19a6dd618"},
                {"email40\\icons\\YMail\\icons.png", "f94cb7d690300bfaf69c1493c4d44d1e"},
                {"email40\\icons\\YMail\\n_icon.png", "6994784517f96c5836f718a65070e37d"},
                {"email40\\icons\\YMail\\s_icon.png", "57488d498a5076ad66b0358070732535"},
                {"email40\\icons\\ac_icon.png", "9896ac0458e4ddf835aa8de0525b8c5e"},
                {"email40\\icons\\ad_icon.png", "9896ac0458e4ddf835aa8de0525b8c5e"},
                {"email40\\icons\\add_account.png", "85542b1acf42cea0022202fcf0048468"},
                {"email40\\icons\\an_icon.png", "786a1a4e73bc63c672e0ff81b81a4352"},
                {"email40\\icons\\anim_f1.png", "e2aa44fef00a6ce84dd9957a2ef69b38"},
                {"email40\\icons\\anim_f2.png", "d7877092aa7b8833221bdf102ac53289"},
                {"email40\\icons\\app.png", "a048949dbcff3c381b7ff86f89c5dd49"},
                {"email40\\icons\\arrow_left.png", "8a5c957db494c668381adfb597389b12"},
                {"email40\\icons\\arrow_right.png", "c272e4fd213754c776619af49b5f5280"},
                {"email40\\icons\\arrows.png", "07e57d464df4a53aac7009cbdb74c92a"},
                {"email40\\icons\\bg.png", "d91f40fdcd5942740d3ad3202b141e4d"},
                {"email40\\icons\\button.png", "da7468fec35f411b51694d8faceecbed"},
                {"email40\\icons\\button_custom.png", "f7d7d50bae056950d3948f7f71c92872"},
                {"email40\\icons\\cb_rb.png", "f56fa65195bf016458df19ec4c009e0b"},
                {"email40\\icons\\collapse.png", "99db1ed0cb39f53abf3e1c79a2c3db89"},
                {"email40\\icons\\comm_failure.png", "3576eb1cfb5ab98407ed7e2cf0dc723a"},
                {"email40\\icons\\comm_offline.png", "ebce9848c3e989fc1602bd4ff3082957"},
                {"email40\\icons\\comm_process.png", "e9643828fd5f1c13a3861bf80d604765"},
                {"email40\\icons\\comm_send.png", "e096c1ade83708b8739dbd482c846ae7"},
                {"email40\\icons\\comm_send_frm3.png", "4b8360b94f2b55fb782da6349c591776"},
                {"email40\\icons\\comm_success.png", "4c8863262fc9d187b5ab3f132bd4e738"},
                {"email40\\icons\\dlg_popup.png", "863e19a4911eda3838fe8fbea16fd0ee"},
                {"email40\\icons\\downloaded.png", "678a73eea2345f181d2bbfef8cc45525"},
                {"email40\\icons\\expand.png", "49739eba7419c8b88d93c52de5812b39"},
                {"email40\\icons\\file_browser.png", "1fe810d28310134a8d8bf6dac914166e"},
                {"email40\\icons\\general_settings.png", "a13936afaeb977569485de08d0720ae3"},
                {"email40\\icons\\generic\\db.png", "00efdfb905f36884293b8dc413ae49e6"},
                {"email40\\icons\\generic\\folder.png", "62dc72beb4dba9df0cb171f59bc0f784"},
                {"email40\\icons\\generic\\icons.png", "ca42dc3bf714b7fa751119b0f6e5aa7a"},
                {"email40\\icons\\generic\\icons_followup.png", "7440969a8550f583d53219d09b8cf0a7"},
                {"email40\\icons\\generic\\icons_foward_reply.png", "f87bfadbca02d0da361d993fc6d52c22"},
                {"email40\\icons\\generic\\icons_priority.png", "d1aeaf4b4a2ff05cdcf85b8d35e558af"},
                {"email40\\icons\\generic\\icons_sensitivity.png", "d02477e32883fece2e1e4808f46ae033"},
                {"email40\\icons\\generic\\icons_stars.png", "1309c764da99741719a11a1fdda3b1f5"},
                {"email40\\icons\\generic\\n_icon.png", "6a6cf55c8200f46762665f7f485f0f25"},
                {"email40\\icons\\generic\\s_icon.png", "6a6cf55c8200f46762665f7f485f0f25"},
                {"email40\\icons\\gmail\\db.png", "4af975f97905278e25e2b42a1f99aea1"},
                {"email40\\icons\\gmail\\n_icon.png", "53ce50577a62410e6b1880e0461e123f"},
                {"email40\\icons\\gmail\\s_icon.png", "c2171b4981f0b9f5d0000f3a3b6db52a"},
                {"email40\\icons\\googlemail\\db.png", "4af975f97905278e25e2b42a1f99aea1"},
                {"email40\\icons\\googlemail\\n_icon.png", "53ce50577a62410e6b1880e0461e123f"},
                {"email40\\icons\\googlemail\\s_icon.png", "c2171b4981f0b9f5d0000f3a3b6db52a"},
                {"email40\\icons\\icons_addbook.png", "6bbd32763ba5ddcb1092372022c69b6e"},
                {"email40\\icons\\itelcel\\db.png", "7cf19f7a7be45cc8b4ac93bbcbd5e055"},
                {"email40\\icons\\itelcel\\s_icon.png", "771012e45669afbbcb8e91e63cf2ca7f"},
                {"email40\\icons\\on_off_icons.png", "fb4b8ee03597613d2be9b368812ff4eb"},
                {"email40\\icons\\op_logo.png", "00efdfb905f36884293b8dc413ae49e6"},
                {"email40\\icons\\ovi\\db.png", "5e339b4196c404a12687f0f132dc28fd"},
                {"email40\\icons\\ovi\\icons.png", "c29cba0afc8fac9e9b5d2f600db356af"},
                {"email40\\icons\\ovi\\n_icon.png", "cdc5a0fb65adda9db040795ae7ddfda4"},
                {"email40\\icons\\ovi\\s_icon.png", "079cf7f97db7c52d9a8706eed802952b"},
                {"email40\\icons\\ovi\\softnote.png", "7a533ccc378fcc663457096ed75070c9"},
                {"email40\\icons\\ovi\\status.png", "f21a8bd181271e742b38315cdaaa7f98"},
                {"email40\\icons\\ovi\\wm.png", "6e9ed74162a04a2eb9578dcf295d8557"},
                {"email40\\icons\\progress_bar.png", "d55adfa0cf40b455a847812f1c8d0425"},
                {"email40\\icons\\qq\\db.png", "1b5667c8b19b0ea7fa1ac57b2f92939e"},
                {"email40\\icons\\qq\\s_icon.png", "0019f32963f1665719e23766d5d6dac9"},
                {"email40\\icons\\remove.png", "8e0d9f3a7fe3991cb0bfccb4102b9a0a"},
                {"email40\\icons\\roaming.png", "b8b2992c0a6a62ff64a53e780d5cb8cf"},
                {"email40\\icons\\search_20x20_24.png", "79361a0f3baff4b56ec46eb88fd39404"},
                {"email40\\icons\\shortcuts.png", "6b94e7cc4e090f14a32f6721547d0421"},
                {"email40\\icons\\signin.png", "e250f39e19e591fb09c6903950fc5d1e"},
                {"email40\\icons\\sina\\db.png", "8df6c046910475fcfe19be617ae00adf"},
                {"email40\\icons\\sina\\s_icon.png", "fa2924585e439f83076783a53f67548e"},
                {"email40\\icons\\sohu\\db.png", "8cca1207fb1ba1d41f65e3c5489c4bc1"},
                {"email40\\icons\\sohu\\s_icon.png", "dd56092e8f29ce03d16cd050d43e569d"},
                {"email40\\icons\\splashscr.png", "d768bd565f66b057db01343235c1357a"},
                {"email40\\icons\\tom\\db.png", "3ee8a3b57d438e219f33bf36258a7845"},
                {"email40\\icons\\tom\\s_icon.png", "24862e472ae6754522497abdbf0ee9f8"},
                {"email40\\icons\\windows_live\\db.png", "7ec4ef6fcb3a005eae582b26f7c5bb2d"},
                {"email40\\icons\\windows_live\\folder.png", "d62d5874d61b1db693c918615be9ee5c"},
                {"email40\\icons\\windows_live\\icons.png", "0df57a8ad7731b65c0865b6f6c7880b5"},
                {"email40\\icons\\windows_live\\n_icon.png", "1ac2f6ea618a34a7e717cdd49e521839"},
                {"email40\\icons\\windows_live\\s_icon.png", "e1bf8325d2939ad62aae2481610b902c"},
                {"email40\\icons\\zoom.png", "831085b7a312a95fbb0b6929e1d8c792"},
                {"email40\\lang\\generic\\lang.xx", "387a8fb86599bc2aed9b92609a96039a"}};
    }


    /**
     * The steps below act on static state and run on every construction, so a second construction
     * appends the same codes again after the first 32, leaving indices 0 to 31 unchanged, and
     * registers the names with IconCache anew.
     */
    protected ThemeResources()

    {
        // The same folder name getColorsPath falls back to when a service has no colors file of
        // its own.
        String defaultTheme = "generic";
        // The MailStore owner is cast directly, so construction throws ClassCastException when the
        // owner is not a ClientConfig; getState is the variant that returns null instead.
        ClientConfig cc  = (ClientConfig) MailStore.getInstance().getOwner();

        // IconCache receives both name tables, the configured service ids and the default folder
        // here; buildResourceList later asks it for paths by numeric key.
        IconCache.setThemes(resourceNames, iconNames, cc.serviceIds, defaultTheme);
        // Language strings load after the themes are set and before codes is filled; resolveValue
        // later turns those codes into text through LocalizedStrings.
        LanguageStrings.loadLanguage();
        // Positions matter here: resolveValue uses an item's colorIndex as the index into codes,
        // so colorIndex 0 yields code 212, colorIndex 2 yields 215 and colorIndex 3 yields 221.
        // Adding a code anywhere but the end shifts every later index.
        codes.addElement(new Short((short)212));
        codes.addElement(new Short((short)213));
        codes.addElement(new Short((short)215));
        codes.addElement(new Short((short)221));
        codes.addElement(new Short((short)224));
        codes.addElement(new Short((short)233));
        codes.addElement(new Short((short)235));
        codes.addElement(new Short((short)241));
        codes.addElement(new Short((short)220));
        codes.addElement(new Short((short)217));
        codes.addElement(new Short((short)229));
        codes.addElement(new Short((short)228));
        codes.addElement(new Short((short)226));
        codes.addElement(new Short((short)211));
        codes.addElement(new Short((short)214));
        codes.addElement(new Short((short)216));
        codes.addElement(new Short((short)219));
        codes.addElement(new Short((short)218));
        codes.addElement(new Short((short)222));
        codes.addElement(new Short((short)227));
        codes.addElement(new Short((short)230));
        codes.addElement(new Short((short)232));
        codes.addElement(new Short((short)234));
        codes.addElement(new Short((short)238));
        codes.addElement(new Short((short)225));
        codes.addElement(new Short((short)237));
        codes.addElement(new Short((short)236));
        codes.addElement(new Short((short)240));
        codes.addElement(new Short((short)239));
        codes.addElement(new Short((short)240));
        codes.addElement(new Short((short)231));
        codes.addElement(new Short((short)223));

        // Pinned list built fresh on each construction: the three soft-key names first, then the
        // 14 icon names, 17 entries with the current arrays.
        Vector v = new Vector();

        for (int x = 0; x < softkeyResources.length; x++)
        {
            v.addElement(softkeyResources[x]);
        }

        // Icon names follow in their declared order, after every soft-key name.
        for (int x = 0; x < iconNames.length; x++)
        {
            v.addElement(iconNames[x]);
        }

        // IconCache receives the combined list in one call, after the themes and language strings
        // are in place.
        IconCache.setPinnedNames(v);
    }

    
    /**
     * Returns the shared instance, creating it on the first call. The return type is ResourceIndexBase,
     * so callers cast to reach members of this class.
     */
    public static ResourceIndexBase getInstance()

    {
        // Only a call that finds instance still null constructs, so through this path the
        // constructor's setup of IconCache, language strings and codes happens once.
        if (instance == null)
        {
            instance = new ThemeResources();
        }

        return instance;
    }


    /**
     * Final, so subclasses change the protected limit field rather than override this method.
     */
    public final int count()

    {
        return limit;
    }

    /**
     * Private read of currentIndex that buildResourceList uses to save the selection before its
     * per-service loop.
     */
    private static int getCurrentIndex()

    {
        return currentIndex;
    }


    /**
     * Stores index in currentIndex before calling onSelect, so anything reading currentIndex
     * during the callback sees the new value. The dirty argument is fixed to true on this path.
     */
    public final void setFlag(int index, boolean value)

    {
        currentIndex = index;
        onSelect(index, value, true);
    }


    /**
     * Empty here. setFlag calls it, and buildResourceList calls setFlag at its end, so an override
     * runs once per resource-list build as well as on each direct setFlag call.
     */
    public void onSelect(int index, boolean check, boolean dirty)
    {
    }


    /**
     * Picks display text for the item found by path. A dirty item offers its prefix and a clean
     * one its baseKey, and that text wins when StringUtils.hasText accepts it. Otherwise the item
     * is looked up again and its colorIndex selects a code whose localized string is returned,
     * with baseKey as the fallback when the index is out of range or the element is not a Short.
     * The flags argument takes no part in the result.
     */
    public static String resolveValue(String path, int flags)

    {
        String value = null;
        Object o = null;

        // The lookup result is cast and its fields read at once, so path must resolve to an
        // AccountDescriptor; any other result throws here, before the null check further down is
        // reached.
        AccountDescriptor ad = (AccountDescriptor) MailStore.getInstance()
                .findItemById(path);

        // Only the field chosen by dirty is tested, so a clean item whose baseKey has no text
        // never falls back to its prefix, and a dirty one never falls back to its baseKey at this
        // step.
        if (ad.dirty)
        {
            value = ad.prefix;
        }
        else
        {
            value = ad.baseKey;
        }

        // Text accepted by StringUtils.hasText ends the method here; the code lookup below runs
        // only when the chosen field is rejected.
        if (StringUtils.hasText(value))
            return value;

        // Repeats the lookup with a null guard; when nothing is found the method ends with an
        // empty string rather than null.
        if ((ad = (AccountDescriptor) MailStore.getInstance().findItemById(path)) != null)
        {
            // Checks run in order, lower bound, upper bound, then type, so elementAt is never
            // reached with a bad index. Example: colorIndex 3 reads code 221, while colorIndex -1,
            // or 32 with the current 32 codes, returns baseKey instead.
            if (ad.colorIndex >= 0 &&
                ad.colorIndex < codes.size() &&
                ((o = codes.elementAt(ad.colorIndex)) instanceof Short))
            {
                // shortValue unwraps the code for LocalizedStrings.getString; the returned text
                // depends on the language loaded by the constructor.
                return LocalizedStrings.getString(((Short) o).shortValue());
            }
            else
                return ad.baseKey;
        }
        return "";
    }



    /**
     * Builds the resource list for the services currently configured. Passing cc.serviceIds itself
     * means buildResourceList sees the same array reference and skips its temporary swap; the
     * second argument is null.
     */
    public final ResourceEntry[] getFolders()

    {
        ClientConfig cc  = (ClientConfig) MailStore.getInstance().getOwner();

        return buildResourceList(cc.serviceIds, null);
    }
    /**
     * Returns one ResourceEntry per distinct path, theme-wide paths first. It collects paths for a
     * fixed run of keys plus two data files, then for each requested service collects that
     * service's paths and colors file. Along the way it replaces allStrings, sourceLists and
     * allPaths and calls setFlag once. The insignia argument is not read. Paths are compared with
     * Vector.contains, so equal strings count as duplicates regardless of which key produced them.
     */
    private ResourceEntry[] buildResourceList(String[] serviceIds, String insignia)
    {
        Vector theScheme = new Vector();
        String path = null;
        int key = -1;

        // Keys are requested in this order and the first occurrence of a path fixes its position;
        // if two keys return the same path, the later one adds nothing to the list.
        key = 0x110D00;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x110620;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x110621;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x110E00;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x110232;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x110230;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x110231;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x110400;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111400;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111500;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x110C42;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x110C43;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x110900;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111A00;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111B00;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111C10;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111DC0;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111DC1;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111DC2;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111DC3;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111DC4;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111DC5;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111DC6;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111DC7;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111DC8;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111DC9;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111DCA;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111DCB;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111E00;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x111F00;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x112000;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x112100;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x112300;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x110F10;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        // Example with stringBase 0x111060 and extraCount 3: i runs 0, 1 and 2 and requests
        // 0x111060, 0x111061 and 0x111062 in that order.
        for (int i=0; i < extraCount; i++)
        {
            key = stringBase + i;
            path = IconCache.getIconPath(key);
            if (!theScheme.contains(path))
                theScheme.addElement(path);
        }

        // Keys after the stringBase run keep their place after it, so changing extraCount shifts
        // the positions of every later theme-wide path.
        key = 0x110500;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x112543;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x112541;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x112540;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x112542;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x112A40;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x112A41;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x112A42;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x112A43;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x112B20;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x112B21;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x112C10;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x112D10;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x112E10;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x112F10;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x113030;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x113031;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x113032;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x113110;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x113210;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x113330;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x113331;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x113332;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x113410;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x113510;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x113600;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x113710;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x113910;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x113A00;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x113B00;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x113C00;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x113D00;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        key = 0x113E00;
        path = IconCache.getIconPath(key);
        if (!theScheme.contains(path))
            theScheme.addElement(path);

        // Two fixed data files close the theme-wide list; this colors.xml is the root copy,
        // separate from the per-service colors files added in the loop below.
        if (!theScheme.contains("/email40/data/providers.xml"))
            theScheme.addElement("/email40/data/providers.xml");

        if (!theScheme.contains("/email40/data/colors.xml"))

            theScheme.addElement("/email40/data/colors.xml");


        // Capacity is twice the theme-wide count, a left shift by one: 60 theme-wide paths leave
        // room for 120 entries before the vector grows. Per-service paths are appended after the
        // theme-wide ones.
        Vector theResult = new Vector(theScheme.size() << 1);
        // Sized to the theme-wide list alone and replaced on each build, so it never holds
        // per-service paths.
        allStrings = new String[theScheme.size()];
        // Copies each theme-wide path into both theResult and allStrings at the same index.
        for (int i = 0; i < theScheme.size(); i++)

        {
            theResult.addElement(theScheme.elementAt(i));
            allStrings[i] = (String) theScheme.elementAt(i);
        }

        // One row per requested service, even when every path of that service is already listed
        // elsewhere; an empty serviceIds array gives zero rows and only theme-wide entries.
        sourceLists = new String[serviceIds.length][];

        ClientConfig cc = (ClientConfig) MailStore.getInstance().getOwner();

        // The comparison below is by reference, not content: a distinct array with equal contents
        // still triggers the swap and the restore.
        String[] oldservice = cc.serviceIds;

        // Temporarily switch the configuration to the requested services
        if(serviceIds != cc.serviceIds)

           cc.serviceIds = serviceIds;

        // currentIndex is saved before the loop and passed back to setFlag after it, so onSelect
        // receives the index that was current when the build began.
        int ptr = getCurrentIndex();

        for (int i=0; i < serviceIds.length; i++)

        {
            // Collects this service's paths fresh on each iteration, deduplicated within the
            // service only.
            Vector services = new Vector();

            // After the swap cc.serviceIds is the requested array, so this reads serviceIds[i];
            // getColorsPath reads the same array, which is why the swap comes before the loop.
            String service = cc.serviceIds[i];

            // Unlike the theme-wide run, which calls getIconPath, each key here is built for the
            // current service through buildIconPath with a null second argument.
            int key11 = 0x100000;

            String curr = IconCache.buildIconPath(key11, null, service);

            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x100600;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x100700;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x100800;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x1002C0;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x1002C1;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x1002C2;
            curr = IconCache.buildIconPath(key11,null,service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x1002C3;
            curr = IconCache.buildIconPath(key11,null,service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x1002C4;
            curr = IconCache.buildIconPath(key11,null,service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x1002C5;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x1002C6;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x1002CB;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x100930;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x100931;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x100932;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x100A30;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x100A31;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x100A32;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x100B40;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x100B41;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x100B42;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x100B43;
            curr = IconCache.buildIconPath(key11, null,service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x100C30;
            curr = IconCache.buildIconPath(key11,null,service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x100C32;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x100D20;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            key11 = 0x100D21;
            curr = IconCache.buildIconPath(key11, null, service);
            if (!services.contains(curr))
                services.addElement(curr);

            // getColorsPath indexes cc.serviceIds, at this point the requested array, with i. With
            // a null theme its def flag is true, so its existence probe decides between the
            // service file and the generic one.
            String colp = getColorsPath(i,null);
            if (!services.contains(colp))
                services.addElement(colp);

            // sourceLists[i] keeps the service's complete list, including paths shared with other
            // services or with the theme-wide list; only the merged result drops repeats.
            sourceLists[i] = new String[services.size()];
            for (int j=0; j< services.size(); j++)
            {
                String theRes = (String) services.elementAt(j);
                sourceLists[i][j] = theRes;

                // Example: if two services both fall back to /email40/data/generic/colors.xml,
                // each row of sourceLists lists it, but theResult holds it once, at the position
                // reached while handling the first service.
                if (!theResult.contains(theRes))
                    theResult.addElement(theRes);
            }
        }

        // Puts back the original array only when the swap happened. The restore sits outside any
        // finally block, so it runs only when the loop finishes without an exception.
        if(oldservice != cc.serviceIds){
            cc.serviceIds= oldservice;
        }
        // Writes the saved index back to currentIndex and calls onSelect with check and dirty both
        // true; with no earlier setFlag call the index passed is -1.
        setFlag(ptr, true);


        // resources and allPaths are filled at the same positions, theme-wide paths first, then
        // each new per-service path in service order.
        ResourceEntry[] resources = new ResourceEntry[theResult.size()];
        allPaths = new String[theResult.size()];

        // Each path is copied into allPaths before its entry is built, so allPaths[i] and
        // resources[i] always refer to the same path.
        for (int i = 0; i < theResult.size(); i++)

        {
            path = (String) theResult.elementAt(i);
            allPaths[i] = path;
            // Any path containing providers.xml gets a null checksum without a lookup; every other
            // path gets its table value, or null when getChecksum finds no matching key.
            resources[i] = new ResourceEntry(path,
                    (path.indexOf("providers.xml") == -1) ? getChecksum(path) : null);
        }
        return resources;
    }
    /**
     * Returns the color at position number in row colorRow of the cached table. On the first call
     * the table comes from the ClientConfig matrix when it has exactly 22 rows, otherwise from
     * createDefaultColors. On every call the table is handed to the ClientConfig when it has no
     * matrix or one with a different row count. Example with the defaults and colorRow 21:
     * getColor(5) returns batch[21][5], which is 0x2020FF.
     */
    public static int getColor(int number)
    {
        boolean found = false;
        ClientConfig cc = getState();
        // The source is chosen once; later changes to the ClientConfig matrix are not read while
        // colorTable is non-null, and a null ClientConfig on the first call fixes the defaults in
        // place.
        if (colorTable == null)

        {
            // Only the row count is checked, not the row lengths, so a 22-row matrix whose rows
            // are shorter than number+1 fails at the lookup below.
            if (cc != null && cc.getMatrix() != null &&
                cc.getMatrix().length == 22)
                found = true;
            if (found)
                colorTable = cc.getMatrix();
            else
                colorTable = createDefaultColors();
        }

        // Keeps the ClientConfig in step with the cache. Example: a ClientConfig matrix of 10 rows
        // fails the 22-row check, the defaults are built, and then the 10-row matrix is replaced
        // here because its length differs from 22.
        if ((cc != null) &&
            ((cc.getMatrix() == null) || (colorTable != null &&
                      cc.getMatrix().length != colorTable.length)))
            cc.setMatrix(colorTable);

        // number must lie within the row: 0 to 54 with the defaults, otherwise an
        // ArrayIndexOutOfBoundsException is thrown.
        return colorTable[colorRow][number];

    }

    /**
     * Returns the colors.xml path for the service at index, switching to the generic folder's file
     * when the service file cannot be opened as a resource. A theme string that already contains
     * the service file, in lowercase backslash form, skips the probe. An index outside
     * cc.serviceIds leaves the path empty.
     */
    private static String getColorsPath(int index, String theme)
    {

        String file = null;
        boolean def = true;
        ClientConfig cc = (ClientConfig) MailStore.getInstance().getOwner();
        // Stays empty unless index passes the range check; a service id of length 0 yields
        // /email40/data/colors.xml and an id abc yields /email40/data/abc/colors.xml.
        file = "";
        if ((index > -1) && (index < cc.serviceIds.length))
            file =
            "/email40/data/" +
            (cc.serviceIds[index].length() > 0 ?
             cc.serviceIds[index] + "/" : "") +
            "colors.xml";
        // With theme null, def is true. Otherwise file is rewritten like a checksum key, for
        // example /email40/data/abc/colors.xml becomes email40\data\abc\colors.xml, lowercased and
        // searched for in theme; a match sets def to false. Only file is lowercased, not theme.
        // When theme is non-null, file must not be empty, since substring(1) on an empty string
        // throws.
        def = (theme == null ||
               theme.indexOf(file.substring(1).toLowerCase().replace('/', '\\'))
               == -1);
        // Fall back to the generic colors when the service has no own file
        if (def && StringUtils.hasText("generic") && !
            "generic".equals(file))
        {
            // The probe goes through the class of the shared instance, so instance must be set;
            // the stream serves only to test that the resource exists.
            InputStream i = instance.
                            getClass().getResourceAsStream(file);
            // No such resource: the generic folder's file is returned without being probed in
            // turn.
            if (i == null)
            {
                file =
                        "/email40/data/" +
                        ("generic".length() > 0 ?
                         "generic/" : "") +
                        "colors.xml";
            }
            else
            {
                // The probe stream is closed at once; an IOException on close is ignored and file
                // keeps the service path.
                try
                {
                    i.close();
                } catch (IOException ex)
                {
                }

            }
        }
        return file;
    }



    /**
     * Maps a resource path to its expected checksum, building the map on first use. The path is
     * turned into the table's key form by swapping each slash for a backslash and dropping the
     * first character, so it must be non-empty and start with the separator. Returns null when no
     * key matches.
     */
    private static String getChecksum(String path)

    {
        if (checksums == null)
        {
            initChecksums();
        }

        // Example: /email40/data/colors.xml becomes email40\data\colors.xml, which is a key of
        // checksumTable.
        path = path.replace('/',
                '\\').substring(1);
        return (String) checksums.get(path);
    }


    /**
     * Copies checksumTable into a new Hashtable in table order, so a key listed twice would keep
     * its later value.
     */
    private static synchronized void initChecksums()

    {
        // A new map replaces any earlier one, so a repeated call rebuilds the map rather than
        // adding to it.
        checksums = new Hashtable();

        for (int i = 0; i < checksumTable.length; i++)

        {
            checksums.put(checksumTable[i][0], checksumTable[i][1]);
        }
    }


    /**
     * Reads the ClientConfig without casting blindly: returns null when MailStore has no instance
     * or when its owner is another type, where the constructor and several methods here cast the
     * owner directly.
     */
    protected static ClientConfig getState()
    {
        ClientConfig cc = null;
        MailStore es = MailStore.getInstance();

        // A missing MailStore instance ends the method before getOwner is called on it.
        if (es == null) return null;

        Object owner = es.getOwner();

        // instanceof is false for a null owner as well, so that case also yields null.
        if (owner instanceof ClientConfig)
        {
            cc = (ClientConfig) owner;
        }

        return cc;
    }


    /**
     * Builds the fallback matrix of 22 rows by 55 columns, matching the row count getColor
     * requires of a ClientConfig matrix. Rows 4, 6, 7 and 11 are never assigned and keep Java's
     * default of 0 in every column. getColor reads only row colorRow, 21 by default.
     */
    private static int[][] createDefaultColors() {
        // New arrays on each call; getColor stores the result in colorTable and may hand the same
        // array to the ClientConfig.
        int[][] batch = new int[22][55];
        // Row 0; row 5 below repeats its values column for column.
        int[] scheme0 = batch[0];

        scheme0[0] = 0xFFFFFF;
        scheme0[1] = 0x000000;
        scheme0[2] = 0x000000;
        scheme0[3] = 0xE0E0E0;
        scheme0[4] = 0xA5A5A5;
        scheme0[5] = 0x183390;
        scheme0[6] = 0xFFFFFF;
        scheme0[7] = 0xD1D1D1;
        scheme0[8] = 0xB2B2B2;
        scheme0[9] = 0xFFFFFF;
        scheme0[10] = 0x000000;
        scheme0[11] = 0x000000;
        scheme0[12] = 0x5A5A5A;
        scheme0[13] = 0xEFEFEF;
        scheme0[14] = 0xAAAAAA;
        scheme0[15] = 0xA3D0EF;
        scheme0[16] = 0x0860A7;
        scheme0[17] = 0x0860A7;
        scheme0[18] = 0xFFFFFF;
        scheme0[19] = 0xFFFFFF;
        scheme0[20] = 0x0860A7;
        scheme0[21] = 0xFF0000;
        scheme0[22] = 0xFFFFFF;
        scheme0[23] = 0x000000;
        scheme0[24] = 0x000000;
        scheme0[25] = 0x505050;
        scheme0[26] = 0xE0E0E0;
        scheme0[27] = 0xE0E0E0;
        scheme0[28] = 0x8C8C8C;
        scheme0[29] = 0xFFFFFF;
        scheme0[30] = 0x000000;
        scheme0[31] = 0x00FF00;
        scheme0[32] = 0x000000;
        scheme0[33] = 0x000000;
        scheme0[34] = 0x000000;
        scheme0[35] = 0xA5A5A5;
        scheme0[36] = 0xFFFFFF;
        scheme0[37] = 0x2020A0;
        scheme0[38] = 0xA3D0EF;
        scheme0[39] = 0x0860A7;
        scheme0[40] = 0x96C9DE;
        scheme0[41] = 0x4C4C4C;
        scheme0[42] = 0x000000;
        scheme0[43] = 0xFFFFFF;
        scheme0[44] = 0xD9E5F3;
        scheme0[45] = 0xE0E0E0;
        scheme0[46] = 0x000000;
        scheme0[47] = 0x264C2A;
        scheme0[48] = 0x8C8C8C;
        scheme0[49] = 0xF16425;
        scheme0[50] = 0xF7DFAD;
        scheme0[51] = 0xD1D1D1;
        scheme0[52] = 0x000080;
        scheme0[53] = 0x000000;
        scheme0[54] = 0x000000;


        // Row 1, filled column by column like the others, from 0 to 54.
        int[] scheme1 = batch[1];

        scheme1[0] = 0xFFFFFF;
        scheme1[1] = 0x000000;
        scheme1[2] = 0x000000;
        scheme1[3] = 0xD8E6EB;
        scheme1[4] = 0xC3D8DB;
        scheme1[5] = 0xACDDE8;
        scheme1[6] = 0xFFFFFF;
        scheme1[7] = 0xDBDBDB;
        scheme1[8] = 0xDBDBDB;
        scheme1[9] = 0xF0F0F0;
        scheme1[10] = 0x000000;
        scheme1[11] = 0x4C4C4C;
        scheme1[12] = 0x000000;
        scheme1[13] = 0xDFEAF7;
        scheme1[14] = 0xAAAAAA;
        scheme1[15] = 0xBCE6ED;
        scheme1[16] = 0x4AB1BC;
        scheme1[17] = 0x4AB1BC;
        scheme1[18] = 0xFFFFFF;
        scheme1[19] = 0xFFFFFF;
        scheme1[20] = 0x4AB1BC;
        scheme1[21] = 0xFF0000;
        scheme1[22] = 0xFFFFFF;
        scheme1[23] = 0x000000;
        scheme1[24] = 0x000000;
        scheme1[25] = 0x505050;
        scheme1[26] = 0xE0E0E0;
        scheme1[27] = 0xE0E0E0;
        scheme1[28] = 0x8C8C8C;
        scheme1[29] = 0xFFFFFF;
        scheme1[30] = 0x000000;
        scheme1[31] = 0x00FF00;
        scheme1[32] = 0x000000;
        scheme1[33] = 0x000000;
        scheme1[34] = 0x000000;
        scheme1[35] = 0xA5A5A5;
        scheme1[36] = 0xFFFFFF;
        scheme1[37] = 0x2020A0;
        scheme1[38] = 0xBCE6ED;
        scheme1[39] = 0x4AB1BC;
        scheme1[40] = 0xACDDE8;
        scheme1[41] = 0xACDDE8;
        scheme1[42] = 0x000000;
        scheme1[43] = 0xD8EAFD;
        scheme1[44] = 0xB0D9F5;
        scheme1[45] = 0xE0E0E0;
        scheme1[46] = 0x000000;
        scheme1[47] = 0x264C2A;
        scheme1[48] = 0x8C8C8C;
        scheme1[49] = 0xE7F4F7;
        scheme1[50] = 0xE7F4F7;
        scheme1[51] = 0xD1D1D1;
        scheme1[52] = 0x000080;
        scheme1[53] = 0x000000;
        scheme1[54] = 0x000000;


        // Row 2, filled from column 0 to 54.
        int[] scheme2 = batch[2];

        scheme2[0] = 0xFFFFFF;
        scheme2[1] = 0x000000;
        scheme2[2] = 0x000000;
        scheme2[3] = 0xE0E0E0;
        scheme2[4] = 0xA5A5A5;
        scheme2[5] = 0xFFEB87;
        scheme2[6] = 0x000000;
        scheme2[7] = 0xD1D1D1;
        scheme2[8] = 0x676767;
        scheme2[9] = 0xAEAEAE;
        scheme2[10] = 0xFFFFFF;
        scheme2[11] = 0x000080;
        scheme2[12] = 0x000000;
        scheme2[13] = 0xFFFFFF;
        scheme2[14] = 0xAAAAAA;
        scheme2[15] = 0xFFEB87;
        scheme2[16] = 0xB39410;
        scheme2[17] = 0xFAA949;
        scheme2[18] = 0x000000;
        scheme2[19] = 0xFFFFFF;
        scheme2[20] = 0xFAA949;
        scheme2[21] = 0xFF0000;
        scheme2[22] = 0xFFFFFF;
        scheme2[23] = 0x000000;
        scheme2[24] = 0x000000;
        scheme2[25] = 0x505050;
        scheme2[26] = 0xE0E0E0;
        scheme2[27] = 0xE0E0E0;
        scheme2[28] = 0x8C8C8C;
        scheme2[29] = 0xFFFFFF;
        scheme2[30] = 0x000000;
        scheme2[31] = 0x00FF00;
        scheme2[32] = 0x000000;
        scheme2[33] = 0x000000;
        scheme2[34] = 0x000000;
        scheme2[35] = 0xA5A5A5;
        scheme2[36] = 0xFFFFFF;
        scheme2[37] = 0x2020A0;
        scheme2[38] = 0xFFEB87;
        scheme2[39] = 0xFAA949;
        scheme2[40] = 0xF9DD64;
        scheme2[41] = 0xFAA949;
        scheme2[42] = 0x000000;
        scheme2[43] = 0xFFFFFF;
        scheme2[44] = 0xC3C5C5;
        scheme2[45] = 0xE0E0E0;
        scheme2[46] = 0x000000;
        scheme2[47] = 0x264C2A;
        scheme2[48] = 0x8C8C8C;
        scheme2[49] = 0xC5A6C9;
        scheme2[50] = 0xD2D2D2;
        scheme2[51] = 0xD1D1D1;
        scheme2[52] = 0x000080;
        scheme2[53] = 0x000000;
        scheme2[54] = 0x000000;


        // Row 3; rows 12 to 20 below repeat these values column for column.
        int[] scheme3 = batch[3];

        scheme3[0] = 0xFFFFFF;
        scheme3[1] = 0x000000;
        scheme3[2] = 0x000000;
        scheme3[3] = 0xE0E0E0;
        scheme3[4] = 0xA5A5A5;
        scheme3[5] = 0x57B6DD;
        scheme3[6] = 0xFFFFFF;
        scheme3[7] = 0xD1D1D1;
        scheme3[8] = 0x8D8D8D;
        scheme3[9] = 0x696969;
        scheme3[10] = 0xFFFFFF;
        scheme3[11] = 0x000080;
        scheme3[12] = 0x000000;
        scheme3[13] = 0xDFEAF7;
        scheme3[14] = 0xAAAAAA;
        scheme3[15] = 0xAEDAEB;
        scheme3[16] = 0x03598E;
        scheme3[17] = 0x57B6DD;
        scheme3[18] = 0x000000;
        scheme3[19] = 0xFFFFFF;
        scheme3[20] = 0x57B6DD;
        scheme3[21] = 0xFF0000;
        scheme3[22] = 0xFFFFFF;
        scheme3[23] = 0x000000;
        scheme3[24] = 0x000000;
        scheme3[25] = 0x505050;
        scheme3[26] = 0xE0E0E0;
        scheme3[27] = 0xE0E0E0;
        scheme3[28] = 0x8C8C8C;
        scheme3[29] = 0xFFFFFF;
        scheme3[30] = 0x000000;
        scheme3[31] = 0x00FF00;
        scheme3[32] = 0x000000;
        scheme3[33] = 0x000000;
        scheme3[34] = 0x000000;
        scheme3[35] = 0xA5A5A5;
        scheme3[36] = 0xFFFFFF;
        scheme3[37] = 0x2020A0;
        scheme3[38] = 0x9AD6ED;
        scheme3[39] = 0x57B6DD;
        scheme3[40] = 0x9AD6ED;
        scheme3[41] = 0x57B6DD;
        scheme3[42] = 0x000000;
        scheme3[43] = 0xFFFFFF;
        scheme3[44] = 0xC3C5C5;
        scheme3[45] = 0xE0E0E0;
        scheme3[46] = 0x000000;
        scheme3[47] = 0x264C2A;
        scheme3[48] = 0x8C8C8C;
        scheme3[49] = 0xD2D2D2;
        scheme3[50] = 0xD2D2D2;
        scheme3[51] = 0xD1D1D1;
        scheme3[52] = 0x000080;
        scheme3[53] = 0x000000;
        scheme3[54] = 0xFFFFFF;


        // Row 5 holds the same values as row 0.
        int[] scheme5 = batch[5];

        scheme5[0] = 0xFFFFFF;
        scheme5[1] = 0x000000;
        scheme5[2] = 0x000000;
        scheme5[3] = 0xE0E0E0;
        scheme5[4] = 0xA5A5A5;
        scheme5[5] = 0x183390;
        scheme5[6] = 0xFFFFFF;
        scheme5[7] = 0xD1D1D1;
        scheme5[8] = 0xB2B2B2;
        scheme5[9] = 0xFFFFFF;
        scheme5[10] = 0x000000;
        scheme5[11] = 0x000000;
        scheme5[12] = 0x5A5A5A;
        scheme5[13] = 0xEFEFEF;
        scheme5[14] = 0xAAAAAA;
        scheme5[15] = 0xA3D0EF;
        scheme5[16] = 0x0860A7;
        scheme5[17] = 0x0860A7;
        scheme5[18] = 0xFFFFFF;
        scheme5[19] = 0xFFFFFF;
        scheme5[20] = 0x0860A7;
        scheme5[21] = 0xFF0000;
        scheme5[22] = 0xFFFFFF;
        scheme5[23] = 0x000000;
        scheme5[24] = 0x000000;
        scheme5[25] = 0x505050;
        scheme5[26] = 0xE0E0E0;
        scheme5[27] = 0xE0E0E0;
        scheme5[28] = 0x8C8C8C;
        scheme5[29] = 0xFFFFFF;
        scheme5[30] = 0x000000;
        scheme5[31] = 0x00FF00;
        scheme5[32] = 0x000000;
        scheme5[33] = 0x000000;
        scheme5[34] = 0x000000;
        scheme5[35] = 0xA5A5A5;
        scheme5[36] = 0xFFFFFF;
        scheme5[37] = 0x2020A0;
        scheme5[38] = 0xA3D0EF;
        scheme5[39] = 0x0860A7;
        scheme5[40] = 0x96C9DE;
        scheme5[41] = 0x4C4C4C;
        scheme5[42] = 0x000000;
        scheme5[43] = 0xFFFFFF;
        scheme5[44] = 0xD9E5F3;
        scheme5[45] = 0xE0E0E0;
        scheme5[46] = 0x000000;
        scheme5[47] = 0x264C2A;
        scheme5[48] = 0x8C8C8C;
        scheme5[49] = 0xF16425;
        scheme5[50] = 0xF7DFAD;
        scheme5[51] = 0xD1D1D1;
        scheme5[52] = 0x000080;
        scheme5[53] = 0x000000;
        scheme5[54] = 0x000000;


        // Row 8; row 10 below repeats these values column for column.
        int[] scheme8 = batch[8];

        scheme8[0] = 0xFFFFFF;
        scheme8[1] = 0x000000;
        scheme8[2] = 0x000000;
        scheme8[3] = 0xD8E6EB;
        scheme8[4] = 0xD1E2E9;
        scheme8[5] = 0x0875BB;
        scheme8[6] = 0xFFFFFF;
        scheme8[7] = 0xD1D1D1;
        scheme8[8] = 0x676767;
        scheme8[9] = 0xAEAEAE;
        scheme8[10] = 0xFFFFFF;
        scheme8[11] = 0x000080;
        scheme8[12] = 0x000000;
        scheme8[13] = 0xDFEAF7;
        scheme8[14] = 0xAAAAAA;
        scheme8[15] = 0xC5E0F9;
        scheme8[16] = 0x4496CC;
        scheme8[17] = 0x0875BB;
        scheme8[18] = 0x000000;
        scheme8[19] = 0xFFFFFF;
        scheme8[20] = 0x0875BB;
        scheme8[21] = 0xFF0000;
        scheme8[22] = 0xFFFFFF;
        scheme8[23] = 0x000000;
        scheme8[24] = 0x000000;
        scheme8[25] = 0x505050;
        scheme8[26] = 0xE0E0E0;
        scheme8[27] = 0xE0E0E0;
        scheme8[28] = 0x8C8C8C;
        scheme8[29] = 0xFFFFFF;
        scheme8[30] = 0x000000;
        scheme8[31] = 0x00FF00;
        scheme8[32] = 0x000000;
        scheme8[33] = 0x000000;
        scheme8[34] = 0x000000;
        scheme8[35] = 0xA5A5A5;
        scheme8[36] = 0xFFFFFF;
        scheme8[37] = 0x2020A0;
        scheme8[38] = 0xD9EBF9;
        scheme8[39] = 0x0875BB;
        scheme8[40] = 0xC5E0F9;
        scheme8[41] = 0x4C4C4C;
        scheme8[42] = 0x000000;
        scheme8[43] = 0xFFFFFF;
        scheme8[44] = 0xC3C5C5;
        scheme8[45] = 0xE0E0E0;
        scheme8[46] = 0x000000;
        scheme8[47] = 0x264C2A;
        scheme8[48] = 0x8C8C8C;
        scheme8[49] = 0xE7F4F7;
        scheme8[50] = 0xE7F4F7;
        scheme8[51] = 0xD1D1D1;
        scheme8[52] = 0x000080;
        scheme8[53] = 0x000000;
        scheme8[54] = 0x000000;
        
        // Row 9, filled from column 0 to 54.
        int[] scheme9 = batch[9];

        scheme9[0] = 0xFFFFFF;
        scheme9[1] = 0x000000;
        scheme9[2] = 0x000000;
        scheme9[3] = 0xD8E6EB;
        scheme9[4] = 0xD1E2E9;
        scheme9[5] = 0xD3E4EC;
        scheme9[6] = 0xFFFFFF;
        scheme9[7] = 0xD1D1D1;
        scheme9[8] = 0x1B6893;
        scheme9[9] = 0xA1BBC7;
        scheme9[10] = 0xFFFFFF;
        scheme9[11] = 0x000080;
        scheme9[12] = 0x000000;
        scheme9[13] = 0xE6E6E6;
        scheme9[14] = 0xAAAAAA;
        scheme9[15] = 0xAEDAEB;
        scheme9[16] = 0x03598E;
        scheme9[17] = 0x669999;
        scheme9[18] = 0xFFFFFF;
        scheme9[19] = 0xFFFFFF;
        scheme9[20] = 0x669999;
        scheme9[21] = 0xFF0000;
        scheme9[22] = 0xFFFFFF;
        scheme9[23] = 0x000000;
        scheme9[24] = 0x000000;
        scheme9[25] = 0x505050;
        scheme9[26] = 0xE0E0E0;
        scheme9[27] = 0xE0E0E0;
        scheme9[28] = 0x8C8C8C;
        scheme9[29] = 0xFFFFFF;
        scheme9[30] = 0x000000;
        scheme9[31] = 0x00FF00;
        scheme9[32] = 0x000000;
        scheme9[33] = 0x000000;
        scheme9[34] = 0x000000;
        scheme9[35] = 0xA5A5A5;
        scheme9[36] = 0xFFFFFF;
        scheme9[37] = 0x2020A0;
        scheme9[38] = 0xF4F8FC;
        scheme9[39] = 0x57B6DD;
        scheme9[40] = 0xEAF1FA;
        scheme9[41] = 0xD3E4EC;
        scheme9[42] = 0x08537C;
        scheme9[43] = 0xFFFFFF;
        scheme9[44] = 0xC3C5C5;
        scheme9[45] = 0xE0E0E0;
        scheme9[46] = 0x000000;
        scheme9[47] = 0x264C2A;
        scheme9[48] = 0x8C8C8C;
        scheme9[49] = 0xE7F4F7;
        scheme9[50] = 0xE7F4F7;
        scheme9[51] = 0xD1D1D1;
        scheme9[52] = 0x000080;
        scheme9[53] = 0x000000;
        scheme9[54] = 0x000000;
        


        // Row 10 holds the same values as row 8.
        int[] scheme10 = batch[10];

        scheme10[0] = 0xFFFFFF;
        scheme10[1] = 0x000000;
        scheme10[2] = 0x000000;
        scheme10[3] = 0xD8E6EB;
        scheme10[4] = 0xD1E2E9;
        scheme10[5] = 0x0875BB;
        scheme10[6] = 0xFFFFFF;
        scheme10[7] = 0xD1D1D1;
        scheme10[8] = 0x676767;
        scheme10[9] = 0xAEAEAE;
        scheme10[10] = 0xFFFFFF;
        scheme10[11] = 0x000080;
        scheme10[12] = 0x000000;
        scheme10[13] = 0xDFEAF7;
        scheme10[14] = 0xAAAAAA;
        scheme10[15] = 0xC5E0F9;
        scheme10[16] = 0x4496CC;
        scheme10[17] = 0x0875BB;
        scheme10[18] = 0x000000;
        scheme10[19] = 0xFFFFFF;
        scheme10[20] = 0x0875BB;
        scheme10[21] = 0xFF0000;
        scheme10[22] = 0xFFFFFF;
        scheme10[23] = 0x000000;
        scheme10[24] = 0x000000;
        scheme10[25] = 0x505050;
        scheme10[26] = 0xE0E0E0;
        scheme10[27] = 0xE0E0E0;
        scheme10[28] = 0x8C8C8C;
        scheme10[29] = 0xFFFFFF;
        scheme10[30] = 0x000000;
        scheme10[31] = 0x00FF00;
        scheme10[32] = 0x000000;
        scheme10[33] = 0x000000;
        scheme10[34] = 0x000000;
        scheme10[35] = 0xA5A5A5;
        scheme10[36] = 0xFFFFFF;
        scheme10[37] = 0x2020A0;
        scheme10[38] = 0xD9EBF9;
        scheme10[39] = 0x0875BB;
        scheme10[40] = 0xC5E0F9;
        scheme10[41] = 0x4C4C4C;
        scheme10[42] = 0x000000;
        scheme10[43] = 0xFFFFFF;
        scheme10[44] = 0xC3C5C5;
        scheme10[45] = 0xE0E0E0;
        scheme10[46] = 0x000000;
        scheme10[47] = 0x264C2A;
        scheme10[48] = 0x8C8C8C;
        scheme10[49] = 0xE7F4F7;
        scheme10[50] = 0xE7F4F7;
        scheme10[51] = 0xD1D1D1;
        scheme10[52] = 0x000080;
        scheme10[53] = 0x000000;
        scheme10[54] = 0x000000;
        

        // Rows 12 to 20 each hold the same values as row 3.
        int[] scheme12 = batch[12];

        scheme12[0] = 0xFFFFFF;
        scheme12[1] = 0x000000;
        scheme12[2] = 0x000000;
        scheme12[3] = 0xE0E0E0;
        scheme12[4] = 0xA5A5A5;
        scheme12[5] = 0x57B6DD;
        scheme12[6] = 0xFFFFFF;
        scheme12[7] = 0xD1D1D1;
        scheme12[8] = 0x8D8D8D;
        scheme12[9] = 0x696969;
        scheme12[10] = 0xFFFFFF;
        scheme12[11] = 0x000080;
        scheme12[12] = 0x000000;
        scheme12[13] = 0xDFEAF7;
        scheme12[14] = 0xAAAAAA;
        scheme12[15] = 0xAEDAEB;
        scheme12[16] = 0x03598E;
        scheme12[17] = 0x57B6DD;
        scheme12[18] = 0x000000;
        scheme12[19] = 0xFFFFFF;
        scheme12[20] = 0x57B6DD;
        scheme12[21] = 0xFF0000;
        scheme12[22] = 0xFFFFFF;
        scheme12[23] = 0x000000;
        scheme12[24] = 0x000000;
        scheme12[25] = 0x505050;
        scheme12[26] = 0xE0E0E0;
        scheme12[27] = 0xE0E0E0;
        scheme12[28] = 0x8C8C8C;
        scheme12[29] = 0xFFFFFF;
        scheme12[30] = 0x000000;
        scheme12[31] = 0x00FF00;
        scheme12[32] = 0x000000;
        scheme12[33] = 0x000000;
        scheme12[34] = 0x000000;
        scheme12[35] = 0xA5A5A5;
        scheme12[36] = 0xFFFFFF;
        scheme12[37] = 0x2020A0;
        scheme12[38] = 0x9AD6ED;
        scheme12[39] = 0x57B6DD;
        scheme12[40] = 0x9AD6ED;
        scheme12[41] = 0x57B6DD;
        scheme12[42] = 0x000000;
        scheme12[43] = 0xFFFFFF;
        scheme12[44] = 0xC3C5C5;
        scheme12[45] = 0xE0E0E0;
        scheme12[46] = 0x000000;
        scheme12[47] = 0x264C2A;
        scheme12[48] = 0x8C8C8C;
        scheme12[49] = 0xD2D2D2;
        scheme12[50] = 0xD2D2D2;
        scheme12[51] = 0xD1D1D1;
        scheme12[52] = 0x000080;
        scheme12[53] = 0x000000;
        scheme12[54] = 0xFFFFFF;
        

        int[] scheme13 = batch[13];

        scheme13[0] = 0xFFFFFF;
        scheme13[1] = 0x000000;
        scheme13[2] = 0x000000;
        scheme13[3] = 0xE0E0E0;
        scheme13[4] = 0xA5A5A5;
        scheme13[5] = 0x57B6DD;
        scheme13[6] = 0xFFFFFF;
        scheme13[7] = 0xD1D1D1;
        scheme13[8] = 0x8D8D8D;
        scheme13[9] = 0x696969;
        scheme13[10] = 0xFFFFFF;
        scheme13[11] = 0x000080;
        scheme13[12] = 0x000000;
        scheme13[13] = 0xDFEAF7;
        scheme13[14] = 0xAAAAAA;
        scheme13[15] = 0xAEDAEB;
        scheme13[16] = 0x03598E;
        scheme13[17] = 0x57B6DD;
        scheme13[18] = 0x000000;
        scheme13[19] = 0xFFFFFF;
        scheme13[20] = 0x57B6DD;
        scheme13[21] = 0xFF0000;
        scheme13[22] = 0xFFFFFF;
        scheme13[23] = 0x000000;
        scheme13[24] = 0x000000;
        scheme13[25] = 0x505050;
        scheme13[26] = 0xE0E0E0;
        scheme13[27] = 0xE0E0E0;
        scheme13[28] = 0x8C8C8C;
        scheme13[29] = 0xFFFFFF;
        scheme13[30] = 0x000000;
        scheme13[31] = 0x00FF00;
        scheme13[32] = 0x000000;
        scheme13[33] = 0x000000;
        scheme13[34] = 0x000000;
        scheme13[35] = 0xA5A5A5;
        scheme13[36] = 0xFFFFFF;
        scheme13[37] = 0x2020A0;
        scheme13[38] = 0x9AD6ED;
        scheme13[39] = 0x57B6DD;
        scheme13[40] = 0x9AD6ED;
        scheme13[41] = 0x57B6DD;
        scheme13[42] = 0x000000;
        scheme13[43] = 0xFFFFFF;
        scheme13[44] = 0xC3C5C5;
        scheme13[45] = 0xE0E0E0;
        scheme13[46] = 0x000000;
        scheme13[47] = 0x264C2A;
        scheme13[48] = 0x8C8C8C;
        scheme13[49] = 0xD2D2D2;
        scheme13[50] = 0xD2D2D2;
        scheme13[51] = 0xD1D1D1;
        scheme13[52] = 0x000080;
        scheme13[53] =  0x000000;
        scheme13[54] = 0xFFFFFF;
        
        

        int[] scheme14 = batch[14];

        scheme14[0] = 0xFFFFFF;
        scheme14[1] = 0x000000;
        scheme14[2] = 0x000000;
        scheme14[3] = 0xE0E0E0;
        scheme14[4] = 0xA5A5A5;
        scheme14[5] = 0x57B6DD;
        scheme14[6] = 0xFFFFFF;
        scheme14[7] = 0xD1D1D1;
        scheme14[8] = 0x8D8D8D;
        scheme14[9] = 0x696969;
        scheme14[10] = 0xFFFFFF;
        scheme14[11] = 0x000080;
        scheme14[12] = 0x000000;
        scheme14[13] = 0xDFEAF7;
        scheme14[14] = 0xAAAAAA;
        scheme14[15] = 0xAEDAEB;
        scheme14[16] = 0x03598E;
        scheme14[17] = 0x57B6DD;
        scheme14[18] = 0x000000;
        scheme14[19] = 0xFFFFFF;
        scheme14[20] = 0x57B6DD;
        scheme14[21] = 0xFF0000;
        scheme14[22] = 0xFFFFFF;
        scheme14[23] = 0x000000;
        scheme14[24] = 0x000000;
        scheme14[25] = 0x505050;
        scheme14[26] = 0xE0E0E0;
        scheme14[27] = 0xE0E0E0;
        scheme14[28] = 0x8C8C8C;
        scheme14[29] = 0xFFFFFF;
        scheme14[30] = 0x000000;
        scheme14[31] = 0x00FF00;
        scheme14[32] = 0x000000;
        scheme14[33] = 0x000000;
        scheme14[34] = 0x000000;
        scheme14[35] = 0xA5A5A5;
        scheme14[36] = 0xFFFFFF;
        scheme14[37] = 0x2020A0;
        scheme14[38] = 0x9AD6ED;
        scheme14[39] = 0x57B6DD;
        scheme14[40] = 0x9AD6ED;
        scheme14[41] = 0x57B6DD;
        scheme14[42] = 0x000000;
        scheme14[43] = 0xFFFFFF;
        scheme14[44] = 0xC3C5C5;
        scheme14[45] = 0xE0E0E0;
        scheme14[46] = 0x000000;
        scheme14[47] = 0x264C2A;
        scheme14[48] = 0x8C8C8C;
        scheme14[49] = 0xD2D2D2;
        scheme14[50] = 0xD2D2D2;
        scheme14[51] = 0xD1D1D1;
        scheme14[52] = 0x000080;
        scheme14[53] = 0x000000;
        scheme14[54] = 0xFFFFFF;
        

        int[] scheme15 = batch[15];

        scheme15[0] = 0xFFFFFF;
        scheme15[1] = 0x000000;
        scheme15[2] = 0x000000;
        scheme15[3] = 0xE0E0E0;
        scheme15[4] = 0xA5A5A5;
        scheme15[5] = 0x57B6DD;
        scheme15[6] = 0xFFFFFF;
        scheme15[7] = 0xD1D1D1;
        scheme15[8] = 0x8D8D8D;
        scheme15[9] = 0x696969;
        scheme15[10] = 0xFFFFFF;
        scheme15[11] = 0x000080;
        scheme15[12] = 0x000000;
        scheme15[13] = 0xDFEAF7;
        scheme15[14] = 0xAAAAAA;
        scheme15[15] = 0xAEDAEB;
        scheme15[16] = 0x03598E;
        scheme15[17] = 0x57B6DD;
        scheme15[18] = 0x000000;
        scheme15[19] = 0xFFFFFF;
        scheme15[20] = 0x57B6DD;
        scheme15[21] = 0xFF0000;
        scheme15[22] = 0xFFFFFF;
        scheme15[23] = 0x000000;
        scheme15[24] = 0x000000;
        scheme15[25] = 0x505050;
        scheme15[26] = 0xE0E0E0;
        scheme15[27] = 0xE0E0E0;
        scheme15[28] = 0x8C8C8C;
        scheme15[29] = 0xFFFFFF;
        scheme15[30] = 0x000000;
        scheme15[31] = 0x00FF00;
        scheme15[32] = 0x000000;
        scheme15[33] = 0x000000;
        scheme15[34] = 0x000000;
        scheme15[35] = 0xA5A5A5;
        scheme15[36] = 0xFFFFFF;
        scheme15[37] = 0x2020A0;
        scheme15[38] = 0x9AD6ED;
        scheme15[39] = 0x57B6DD;
        scheme15[40] = 0x9AD6ED;
        scheme15[41] = 0x57B6DD;
        scheme15[42] = 0x000000;
        scheme15[43] = 0xFFFFFF;
        scheme15[44] = 0xC3C5C5;
        scheme15[45] = 0xE0E0E0;
        scheme15[46] = 0x000000;
        scheme15[47] = 0x264C2A;
        scheme15[48] = 0x8C8C8C;
        scheme15[49] = 0xD2D2D2;
        scheme15[50] = 0xD2D2D2;
        scheme15[51] = 0xD1D1D1;
        scheme15[52] = 0x000080;
        scheme15[53] = 0x000000;
        scheme15[54] = 0xFFFFFF;
        

        int[] scheme16 = batch[16];

        scheme16[0] = 0xFFFFFF;
        scheme16[1] = 0x000000;
        scheme16[2] = 0x000000;
        scheme16[3] = 0xE0E0E0;
        scheme16[4] = 0xA5A5A5;
        scheme16[5] = 0x57B6DD;
        scheme16[6] = 0xFFFFFF;
        scheme16[7] = 0xD1D1D1;
        scheme16[8] = 0x8D8D8D;
        scheme16[9] = 0x696969;
        scheme16[10] = 0xFFFFFF;
        scheme16[11] = 0x000080;
        scheme16[12] = 0x000000;
        scheme16[13] = 0xDFEAF7;
        scheme16[14] = 0xAAAAAA;
        scheme16[15] = 0xAEDAEB;
        scheme16[16] = 0x03598E;
        scheme16[17] = 0x57B6DD;
        scheme16[18] = 0x000000;
        scheme16[19] = 0xFFFFFF;
        scheme16[20] = 0x57B6DD;
        scheme16[21] = 0xFF0000;
        scheme16[22] = 0xFFFFFF;
        scheme16[23] = 0x000000;
        scheme16[24] = 0x000000;
        scheme16[25] = 0x505050;
        scheme16[26] = 0xE0E0E0;
        scheme16[27] = 0xE0E0E0;
        scheme16[28] = 0x8C8C8C;
        scheme16[29] = 0xFFFFFF;
        scheme16[30] = 0x000000;
        scheme16[31] = 0x00FF00;
        scheme16[32] = 0x000000;
        scheme16[33] = 0x000000;
        scheme16[34] = 0x000000;
        scheme16[35] = 0xA5A5A5;
        scheme16[36] = 0xFFFFFF;
        scheme16[37] = 0x2020A0;
        scheme16[38] = 0x9AD6ED;
        scheme16[39] = 0x57B6DD;
        scheme16[40] = 0x9AD6ED;
        scheme16[41] = 0x57B6DD;
        scheme16[42] = 0x000000;
        scheme16[43] = 0xFFFFFF;
        scheme16[44] = 0xC3C5C5;
        scheme16[45] = 0xE0E0E0;
        scheme16[46] = 0x000000;
        scheme16[47] = 0x264C2A;
        scheme16[48] = 0x8C8C8C;
        scheme16[49] = 0xD2D2D2;
        scheme16[50] = 0xD2D2D2;
        scheme16[51] = 0xD1D1D1;
        scheme16[52] = 0x000080;
        scheme16[53] = 0x000000;
        scheme16[54] = 0xFFFFFF;
        

        int[] scheme17 = batch[17];

        scheme17[0] = 0xFFFFFF;
        scheme17[1] = 0x000000;
        scheme17[2] = 0x000000;
        scheme17[3] = 0xE0E0E0;
        scheme17[4] = 0xA5A5A5;
        scheme17[5] = 0x57B6DD;
        scheme17[6] = 0xFFFFFF;
        scheme17[7] = 0xD1D1D1;
        scheme17[8] = 0x8D8D8D;
        scheme17[9] = 0x696969;
        scheme17[10] = 0xFFFFFF;
        scheme17[11] = 0x000080;
        scheme17[12] = 0x000000;
        scheme17[13] = 0xDFEAF7;
        scheme17[14] = 0xAAAAAA;
        scheme17[15] = 0xAEDAEB;
        scheme17[16] = 0x03598E;
        scheme17[17] = 0x57B6DD;
        scheme17[18] = 0x000000;
        scheme17[19] = 0xFFFFFF;
        scheme17[20] = 0x57B6DD;
        scheme17[21] = 0xFF0000;
        scheme17[22] = 0xFFFFFF;
        scheme17[23] = 0x000000;
        scheme17[24] = 0x000000;
        scheme17[25] = 0x505050;
        scheme17[26] = 0xE0E0E0;
        scheme17[27] = 0xE0E0E0;
        scheme17[28] = 0x8C8C8C;
        scheme17[29] = 0xFFFFFF;
        scheme17[30] = 0x000000;
        scheme17[31] = 0x00FF00;
        scheme17[32] = 0x000000;
        scheme17[33] = 0x000000;
        scheme17[34] = 0x000000;
        scheme17[35] = 0xA5A5A5;
        scheme17[36] = 0xFFFFFF;
        scheme17[37] = 0x2020A0;
        scheme17[38] = 0x9AD6ED;
        scheme17[39] = 0x57B6DD;
        scheme17[40] = 0x9AD6ED;
        scheme17[41] = 0x57B6DD;
        scheme17[42] = 0x000000;
        scheme17[43] = 0xFFFFFF;
        scheme17[44] = 0xC3C5C5;
        scheme17[45] = 0xE0E0E0;
        scheme17[46] = 0x000000;
        scheme17[47] = 0x264C2A;
        scheme17[48] = 0x8C8C8C;
        scheme17[49] = 0xD2D2D2;
        scheme17[50] = 0xD2D2D2;
        scheme17[51] = 0xD1D1D1;
        scheme17[52] = 0x000080;
        scheme17[53] = 0x000000;
        scheme17[54] = 0xFFFFFF;
        

        int[] scheme18 = batch[18];

        scheme18[0] = 0xFFFFFF;
        scheme18[1] = 0x000000;
        scheme18[2] = 0x000000;
        scheme18[3] = 0xE0E0E0;
        scheme18[4] = 0xA5A5A5;
        scheme18[5] = 0x57B6DD;
        scheme18[6] = 0xFFFFFF;
        scheme18[7] = 0xD1D1D1;
        scheme18[8] = 0x8D8D8D;
        scheme18[9] = 0x696969;
        scheme18[10] = 0xFFFFFF;
        scheme18[11] = 0x000080;
        scheme18[12] = 0x000000;
        scheme18[13] = 0xDFEAF7;
        scheme18[14] = 0xAAAAAA;
        scheme18[15] = 0xAEDAEB;
        scheme18[16] = 0x03598E;
        scheme18[17] = 0x57B6DD;
        scheme18[18] = 0x000000;
        scheme18[19] = 0xFFFFFF;
        scheme18[20] = 0x57B6DD;
        scheme18[21] = 0xFF0000;
        scheme18[22] = 0xFFFFFF;
        scheme18[23] = 0x000000;
        scheme18[24] = 0x000000;
        scheme18[25] = 0x505050;
        scheme18[26] = 0xE0E0E0;
        scheme18[27] = 0xE0E0E0;
        scheme18[28] = 0x8C8C8C;
        scheme18[29] = 0xFFFFFF;
        scheme18[30] = 0x000000;
        scheme18[31] = 0x00FF00;
        scheme18[32] = 0x000000;
        scheme18[33] = 0x000000;
        scheme18[34] = 0x000000;
        scheme18[35] = 0xA5A5A5;
        scheme18[36] = 0xFFFFFF;
        scheme18[37] = 0x2020A0;
        scheme18[38] = 0x9AD6ED;
        scheme18[39] = 0x57B6DD;
        scheme18[40] = 0x9AD6ED;
        scheme18[41] = 0x57B6DD;
        scheme18[42] = 0x000000;
        scheme18[43] = 0xFFFFFF;
        scheme18[44] = 0xC3C5C5;
        scheme18[45] = 0xE0E0E0;
        scheme18[46] = 0x000000;
        scheme18[47] = 0x264C2A;
        scheme18[48] = 0x8C8C8C;
        scheme18[49] = 0xD2D2D2;
        scheme18[50] = 0xD2D2D2;
        scheme18[51] = 0xD1D1D1;
        scheme18[52] = 0x000080;
        scheme18[53] = 0x000000;
        scheme18[54] = 0xFFFFFF;
        

        int[] scheme19 = batch[19];

        scheme19[0] = 0xFFFFFF;
        scheme19[1] = 0x000000;
        scheme19[2] = 0x000000;
        scheme19[3] = 0xE0E0E0;
        scheme19[4] = 0xA5A5A5;
        scheme19[5] = 0x57B6DD;
        scheme19[6] = 0xFFFFFF;
        scheme19[7] = 0xD1D1D1;
        scheme19[8] = 0x8D8D8D;
        scheme19[9] = 0x696969;
        scheme19[10] = 0xFFFFFF;
        scheme19[11] = 0x000080;
        scheme19[12] = 0x000000;
        scheme19[13] = 0xDFEAF7;
        scheme19[14] = 0xAAAAAA;
        scheme19[15] = 0xAEDAEB;
        scheme19[16] = 0x03598E;
        scheme19[17] = 0x57B6DD;
        scheme19[18] = 0x000000;
        scheme19[19] = 0xFFFFFF;
        scheme19[20] = 0x57B6DD;
        scheme19[21] = 0xFF0000;
        scheme19[22] = 0xFFFFFF;
        scheme19[23] = 0x000000;
        scheme19[24] = 0x000000;
        scheme19[25] = 0x505050;
        scheme19[26] = 0xE0E0E0;
        scheme19[27] = 0xE0E0E0;
        scheme19[28] = 0x8C8C8C;
        scheme19[29] = 0xFFFFFF;
        scheme19[30] = 0x000000;
        scheme19[31] = 0x00FF00;
        scheme19[32] = 0x000000;
        scheme19[33] = 0x000000;
        scheme19[34] = 0x000000;
        scheme19[35] = 0xA5A5A5;
        scheme19[36] = 0xFFFFFF;
        scheme19[37] = 0x2020A0;
        scheme19[38] = 0x9AD6ED;
        scheme19[39] = 0x57B6DD;
        scheme19[40] = 0x9AD6ED;
        scheme19[41] = 0x57B6DD;
        scheme19[42] = 0x000000;
        scheme19[43] = 0xFFFFFF;
        scheme19[44] = 0xC3C5C5;
        scheme19[45] = 0xE0E0E0;
        scheme19[46] = 0x000000;
        scheme19[47] = 0x264C2A;
        scheme19[48] = 0x8C8C8C;
        scheme19[49] = 0xD2D2D2;
        scheme19[50] = 0xD2D2D2;
        scheme19[51] = 0xD1D1D1;
        scheme19[52] = 0x000080;
        scheme19[53] = 0x000000;
        scheme19[54] = 0xFFFFFF;
        
        

        int[] scheme20 = batch[20];

        scheme20[0] = 0xFFFFFF;
        scheme20[1] = 0x000000;
        scheme20[2] = 0x000000;
        scheme20[3] = 0xE0E0E0;
        scheme20[4] = 0xA5A5A5;
        scheme20[5] = 0x57B6DD;
        scheme20[6] = 0xFFFFFF;
        scheme20[7] = 0xD1D1D1;
        scheme20[8] = 0x8D8D8D;
        scheme20[9] = 0x696969;
        scheme20[10] = 0xFFFFFF;
        scheme20[11] = 0x000080;
        scheme20[12] = 0x000000;
        scheme20[13] = 0xDFEAF7;
        scheme20[14] = 0xAAAAAA;
        scheme20[15] = 0xAEDAEB;
        scheme20[16] = 0x03598E;
        scheme20[17] = 0x57B6DD;
        scheme20[18] = 0x000000;
        scheme20[19] = 0xFFFFFF;
        scheme20[20] = 0x57B6DD;
        scheme20[21] = 0xFF0000;
        scheme20[22] = 0xFFFFFF;
        scheme20[23] = 0x000000;
        scheme20[24] = 0x000000;
        scheme20[25] = 0x505050;
        scheme20[26] = 0xE0E0E0;
        scheme20[27] = 0xE0E0E0;
        scheme20[28] = 0x8C8C8C;
        scheme20[29] = 0xFFFFFF;
        scheme20[30] = 0x000000;
        scheme20[31] = 0x00FF00;
        scheme20[32] = 0x000000;
        scheme20[33] = 0x000000;
        scheme20[34] = 0x000000;
        scheme20[35] = 0xA5A5A5;
        scheme20[36] = 0xFFFFFF;
        scheme20[37] = 0x2020A0;
        scheme20[38] = 0x9AD6ED;
        scheme20[39] = 0x57B6DD;
        scheme20[40] = 0x9AD6ED;
        scheme20[41] = 0x57B6DD;
        scheme20[42] = 0x000000;
        scheme20[43] = 0xFFFFFF;
        scheme20[44] = 0xC3C5C5;
        scheme20[45] = 0xE0E0E0;
        scheme20[46] = 0x000000;
        scheme20[47] = 0x264C2A;
        scheme20[48] = 0x8C8C8C;
        scheme20[49] = 0xD2D2D2;
        scheme20[50] = 0xD2D2D2;
        scheme20[51] = 0xD1D1D1;
        scheme20[52] = 0x000080;
        scheme20[53] = 0x000000;
        scheme20[54] = 0xFFFFFF;
        
        

        // Row 21 is the default colorRow, so with the built-in table column n of this row is what
        // getColor(n) returns.
        int[] scheme21 = batch[21];

        scheme21[0] = 0xFFFFFF;
        scheme21[1] = 0x000000;
        scheme21[2] = 0x000000;
        scheme21[3] = 0xE0E0E0;
        scheme21[4] = 0xA5A5A5;
        // With the defaults, getColor(5) returns this entry.
        scheme21[5] = 0x2020FF;
        scheme21[6] = 0xFFFFFF;
        scheme21[7] = 0xE0E0E0;
        scheme21[8] = 0x8D8D8D;
        scheme21[9] = 0x696969;
        scheme21[10] = 0xFFFFFF;
        scheme21[11] = 0x000080;
        scheme21[12] = 0x000000;
        scheme21[13] = 0xFFFFFF;
        scheme21[14] = 0xAAAAAA;
        scheme21[15] = 0xAEDAEB;
        scheme21[16] = 0x03598E;
        scheme21[17] = 0xA5A5A5;
        scheme21[18] = 0xFFFFFF;
        scheme21[19] = 0xFFFFFF;
        scheme21[20] = 0x202090;
        scheme21[21] = 0x2020FF;
        scheme21[22] = 0xFFFFFF;
        scheme21[23] = 0x000000;
        scheme21[24] = 0x000000;
        scheme21[25] = 0x505050;
        scheme21[26] = 0xE0E0E0;
        scheme21[27] = 0xE0E0E0;
        scheme21[28] = 0x8C8C8C;
        scheme21[29] = 0xFFFFFF;
        scheme21[30] = 0x000000;
        scheme21[31] = 0x00FF00;
        scheme21[32] = 0x000000;
        scheme21[33] = 0x000000;
        scheme21[34] = 0x000000;
        scheme21[35] = 0xA5A5A5;
        scheme21[36] = 0xFFFFFF;
        scheme21[37] = 0x2020A0;
        scheme21[38] = 0x9AD6ED;
        scheme21[39] = 0x57B6DD;
        scheme21[40] = 0x9AD6ED;
        scheme21[41] = 0x4C4C4C;
        scheme21[42] = 0x08537C;
        scheme21[43] = 0xFFFFFF;
        scheme21[44] = 0xC3C5C5;
        scheme21[45] = 0xE0E0E0;
        scheme21[46] = 0x000000;
        scheme21[47] = 0x264C2A;
        scheme21[48] = 0x000000;
        scheme21[49] = 0x000000;
        scheme21[50] = 0xFFFFFF;
        scheme21[51] = 0xE0E0E0;
        scheme21[52] = 0x000080;
        scheme21[53] = 0x000000;
        scheme21[54] = 0xFFFFFF;
        
        

        // Rows left unassigned above are still zero-filled arrays, not null, so any row here can
        // be indexed from column 0 to 54 without throwing.
        return batch;
    }


}
