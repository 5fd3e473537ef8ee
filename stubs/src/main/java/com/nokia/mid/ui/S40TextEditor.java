// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): the Series 40 extras of a TextEditor.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public interface S40TextEditor {

    void enableEmoticons(boolean enable);

    void setFixedText(String prefix, String hint);

    void setVisible(int mode);

    Image[] getIndicatorIcons();

    Command[] getTextEditorCommands();

    boolean isCommandKeyWanted(Command command);

    void launchTextEditorCommand(Command command, int phase);
}
