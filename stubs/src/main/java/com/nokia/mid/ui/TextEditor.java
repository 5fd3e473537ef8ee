// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): a text editor over a Canvas; keeps its text, caret, limits, style, focus and listener.
// In MicroEmulator's window it paints its text and, while it has focus, takes the characters typed.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TextEditor extends CanvasItem {

    /** The constraint bits the e-mail client sets on a password editor, while typing and after. */
    private static final int PASSWORD = 0x400000 | 0x800000;

    private String content = "";
    private int maxSize;
    private int constraints;
    private int caret;
    private boolean multiline;
    private boolean focus;
    private Font font = Font.getDefaultFont();
    private int backgroundColor;
    private int foregroundColor;
    private int highlightForegroundColor;
    private TextEditorListener listener;

    TextEditor(String text, int maxSize, int constraints, int width, int height) {
        super(width, height);
        this.maxSize = maxSize;
        this.constraints = constraints;
        setContent(text);
    }

    public static TextEditor createTextEditor(String text, int maxSize, int constraints, int width, int height) {
        return new S40(text, maxSize, constraints, width, height);
    }

    public void setTextEditorListener(TextEditorListener listener) {
        this.listener = listener;
    }

    /** Null is taken as empty text; the caret goes to the end. */
    public void setContent(String text) {
        if (text == null) {
            text = "";
        }
        if (text.length() > maxSize) {
            throw new IllegalArgumentException("text longer than max size " + maxSize);
        }
        content = text;
        caret = text.length();
    }

    public String getContent() {
        return content;
    }

    /** Puts the text at the position (clamped to the content); the caret goes after it. */
    public void insert(String text, int position) {
        if (content.length() + text.length() > maxSize) {
            throw new IllegalArgumentException("text longer than max size " + maxSize);
        }
        position = Math.max(0, Math.min(position, content.length()));
        content = content.substring(0, position) + text + content.substring(position);
        caret = position + text.length();
    }

    public int size() {
        return content.length();
    }

    public void setCaret(int index) {
        if (index < 0 || index > content.length()) {
            throw new StringIndexOutOfBoundsException(index);
        }
        caret = index;
    }

    public int getCaretPosition() {
        return caret;
    }

    public int getMaxSize() {
        return maxSize;
    }

    /** Cuts longer content to the new size; returns the size set. */
    public int setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        if (content.length() > maxSize) {
            content = content.substring(0, maxSize);
            caret = Math.min(caret, maxSize);
        }
        return maxSize;
    }

    public int getConstraints() {
        return constraints;
    }

    public void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    /** No initial input mode is set on this editor. */
    public String getInitialInputMode() {
        return null;
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    public boolean hasFocus() {
        return focus;
    }

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    public boolean isMultiline() {
        return multiline;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Font getFont() {
        return font;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setForegroundColor(int color) {
        foregroundColor = color;
    }

    public void setHighlightForegroundColor(int color) {
        highlightForegroundColor = color;
    }

    /**
     * A typed character goes in at the caret, backspace or clear (-8) takes out the one before it,
     * left and right (-3, -4) move the caret.
     */
    boolean type(int key) {
        if (key == -3 && caret > 0 || key == -4 && caret < content.length()) {
            caret += key == -3 ? -1 : 1;
        } else if ((key == 8 || key == -8) && caret > 0) {
            content = content.substring(0, caret - 1) + content.substring(caret);
            caret--;
        } else if (key >= 32 && content.length() < maxSize) {
            insert(String.valueOf((char) key), caret);
        } else {
            return false;
        }
        if (listener != null) {
            listener.inputAction(this, TextEditorListener.ACTION_CONTENT_CHANGE | TextEditorListener.ACTION_CARET_MOVE);
        }
        return true;
    }

    /** The text (a password masked) and, with focus, the caret. */
    void paint(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);
        String shown = content;
        if ((constraints & PASSWORD) != 0) {
            // a password shows as one star per character
            shown = new String(new char[content.length()]).replace('\0', '*');
        }
        // one row a line; a line wider than the editor is shifted left so that the caret stays in view
        int start = shown.lastIndexOf('\n', caret - 1) + 1;
        int row = 0;
        for (int i = 0; i < start; i++) {
            if (shown.charAt(i) == '\n') {
                row++;
            }
        }
        int x = 1 + font.stringWidth(shown.substring(start, caret));
        int shift = Math.max(0, x + 2 - width);
        int top = 1 - Math.max(0, (row + 1) * font.getHeight() + 2 - height);
        g.setFont(font);
        g.setColor(foregroundColor);
        int y = top;
        for (int from = 0; from <= shown.length(); y += font.getHeight()) {
            int end = shown.indexOf('\n', from);
            end = end < 0 ? shown.length() : end;
            g.drawString(shown.substring(from, end), 1 - shift, y, Graphics.TOP | Graphics.LEFT);
            from = end + 1;
        }
        if (focus) {
            y = top + row * font.getHeight();
            g.drawLine(x - shift, y, x - shift, y + font.getHeight());
        }
    }

    private static final class S40 extends TextEditor implements S40TextEditor {

        private boolean emoticons;
        private String fixedPrefix;
        private String fixedHint;
        private int visibilityMode;

        S40(String text, int maxSize, int constraints, int width, int height) {
            super(text, maxSize, constraints, width, height);
        }

        public void enableEmoticons(boolean enable) {
            emoticons = enable;
        }

        public void setFixedText(String prefix, String hint) {
            fixedPrefix = prefix;
            fixedHint = hint;
        }

        public void setVisible(int mode) {
            visibilityMode = mode;
        }

        /** This editor shows no input-mode indicators. */
        public Image[] getIndicatorIcons() {
            return new Image[0];
        }

        /** This editor brings no commands of its own. */
        public Command[] getTextEditorCommands() {
            return new Command[0];
        }

        public boolean isCommandKeyWanted(Command command) {
            return false;
        }

        /** There are no editor commands to launch. */
        public void launchTextEditorCommand(Command command, int phase) {
        }
    }
}
