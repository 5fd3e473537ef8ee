// Stand-in for the phone's PIM API (JSR-75 javax.microedition.pim): a contact; field, element and attribute numbers as in JSR-75.
package javax.microedition.pim;

public interface Contact extends PIMItem {

    int EMAIL = 103;
    int NAME = 106;
    int NICKNAME = 107;
    int TEL = 115;
    int UID = 117;

    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;

    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_OTHER = 32;
    int ATTR_PAGER = 64;
    int ATTR_WORK = 512;
}
