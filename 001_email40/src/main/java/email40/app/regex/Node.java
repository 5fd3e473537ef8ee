/*
 * Mutable singly linked node carrying position, value, flag, depth, length, line and column
 * fields, with no behaviour.
 */
package email40.app.regex;

final class Node {
    Node next;
    int start;
    int end;
    int value;
    boolean flag;
    int depth;
    int length;
    int line;
    int column;
}
