// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): told of a TextEditor's actions (bit flags).
package com.nokia.mid.ui;

public interface TextEditorListener {

    int ACTION_CONTENT_CHANGE = 1;
    int ACTION_CARET_MOVE = 4;

    void inputAction(TextEditor textEditor, int actions);
}
