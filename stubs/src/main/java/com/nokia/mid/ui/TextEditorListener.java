// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): told of a TextEditor's actions (bit flags).
package com.nokia.mid.ui;

public interface TextEditorListener {

    void inputAction(TextEditor textEditor, int actions);
}
