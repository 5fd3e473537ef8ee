// Stand-in for the phone's PIM API (JSR-75 javax.microedition.pim): an open list of contacts.
package javax.microedition.pim;

public interface ContactList extends PIMList {

    Contact createContact();
}
