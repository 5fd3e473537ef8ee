/*
 * Wraps a native TextEditor in the form's text input item, so typing happens in the native editor
 * while the form lays out the label and paints the indicator icons. Mode bits are mapped to editor
 * constraints by getCharsForKey and read back by fromEditorConstraints. setBounds and isSingleLine
 * keep the editor's canvas position in step with the item and the scroll offset, and focus calls
 * show, hide and focus it. setScreen(null) saves text and constraints and unhooks the editor; a
 * later setScreen rebuilds it from them. Editor commands are cached and regrouped for menus, and
 * inputAction relays editor events to the screen.
 */
package email40.app.account2;

import com.nokia.mid.ui.CanvasItem;
import com.nokia.mid.ui.S40TextEditor;
import com.nokia.mid.ui.TextEditor;
import com.nokia.mid.ui.TextEditorListener;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import email40.app.html.BaseController;
import email40.app.lang.LocalizedStrings;
import email40.app.ui.DisplayManager;
import email40.app.ui.ItemScreen;
import email40.app.ui.Point;
import email40.app.ui.Rect;
import email40.app.ui.Size;
import email40.app.ui.TextInputItem;
import email40.app.util.StringUtils;

public final class TextEditorItem extends TextInputItem implements TextEditorListener {

    /**
     * Null until openTextBox runs; deleteCharBefore() tests this, and most methods do nothing
     * while it is null.
     */
    private TextEditor editor = null;
    private Command pendingCommand = null;
    /**
     * Editor commands copied by getEditorCommands; commandsLoaded marks them current, and
     * inputAction clears it so the next request reloads them.
     */
    private Vector commandCache = null;
    private boolean commandsLoaded = false;
    /**
     * One timer shared by every instance; onDetach synchronizes on it while swapping the scheduled
     * task.
     */
    private static Timer timer = new Timer();
    private RepaintTask idleTask;
    /**
     * Last canvas position given to the editor by isSingleLine, or -1000,-1000 once a hidden
     * editor has been parked off screen.
     */
    private Point lastPosition = new Point();
    /**
     * True between setScreen(null) and the next setScreen with a screen, while the editor has no
     * parent or listener.
     */
    private boolean detached = false;
    /**
     * Focus request that arrived while the editor was hidden; onFocusGained(true) replays it.
     */
    private boolean pendingVisible = false;
    /**
     * Copy of the inherited priority taken at construction, restored by getCommands when the
     * editor offers no type 9 command.
     */
    private short savedMode;
    /**
     * Row count and character limit that openTextBox uses whenever the editor is created or
     * rebuilt.
     */
    private int lineCount = 1;
    private int maxChars = 10;
    /**
     * Text and constraints saved on detach, consumed and reset when setScreen rebuilds the editor.
     */
    private String savedText = null;
    private int savedConstraints = 0;

    public TextEditorItem(ItemScreen view, String label, String content, int editMode, int limit, boolean bold,
            boolean fullWidth, int lines) {
        super(view);
        savedMode = priority;
        // Content longer than limit is cut: limit 5 and "abcdefgh" give "abcde".
        if (StringUtils.isNotEmpty(content)) {
            if (content.length() > limit) {
                content = content.substring(0, limit);
            }
        }
        // With bit 65536 requested but no content, the bit is dropped and a localized placeholder
        // is shown instead; clearOnInput makes getText report "" and lets onSelect or
        // onVisibilityChanged remove the placeholder and restore the bit.
        if ((editMode & 65536) == 65536 && !StringUtils.isNotEmpty(content)) {
            editMode ^= 65536;
            clearOnInput = true;
            content = LocalizedStrings.getString((short) 388);
        }
        lineCount = lines;
        maxChars = limit;
        // The editor must exist before setText2 and setInputState, which do nothing without it; at
        // this point moveCaretLeft sees no editor, so the editor starts with constraint 0.
        openTextBox();
        visible = bold;
        this.fullWidth = fullWidth;
        focusable = true;
        title = label;
        setText2(content);
        maxLength = limit;
        setInputState(editMode);
        setLayoutSize(new Size(1, 0));
        // A single line uses type 2; more lines switch to type 16 with a wrap table, and
        // computeSize sizes that case by visibleRows.
        if (lines == 1) {
            type = 2;
        } else {
            visibleRows = lines;
            lineStarts = new Vector();
            scrollRow = 0;
            type = 16;
            layoutX = 0;
            layoutY = 0;
            wrapText(0);
        }
        // If the mode read back includes 65536, constraints are replaced by those for 524288:
        // setInputState(65536) stores 4194304, which reads back as 65536, so 8388608 is applied.
        if (StringUtils.isNotEmpty(content)) {
            if ((moveCaretLeft() & 65536) != 0) {
                setInputState(524288);
            }
        }
    }

    /**
     * Creates the native editor with width 100 and a height of one line plus 4 pixels, multiplied
     * by the row count when multiline: font height 16 and 3 rows give 60. It starts hidden and
     * only appears when focus arrives.
     */
    private void openTextBox() {
        boolean multiline = lineCount > 1;
        int uiFlags = font.getHeight() + 4;
        if (multiline) {
            uiFlags *= lineCount;
        }
        editor = TextEditor.createTextEditor("", maxChars, getCharsForKey(moveCaretLeft()), 100, uiFlags);
        detached = false;
        if (deleteCharBefore()) {
            // Listener and canvas parent are set here; setScreen(null) removes both again.
            editor.setTextEditorListener(this);
            editor.setParent(DisplayManager.getInstance().getCanvas());
        }
        editor.setVisible(false);
        editor.setMultiline(multiline);
        ((S40TextEditor) editor).enableEmoticons(multiline);
        editor.setBackgroundColor(16777215);
        editor.setForegroundColor(-16777216);
        editor.setHighlightForegroundColor(-4473925);
        editor.setFont(font);
    }

    /**
     * The editor is 6 pixels narrower than the item and loses the label height plus 4 in height;
     * in a left-to-right layout on an overflowing screen it moves 7 pixels right, the same shift
     * isSingleLine applies and getIndicatorInset reports.
     */
    public final void setBounds(Rect bounds) {
        super.setBounds(bounds);
        if (deleteCharBefore()) {
            int w = bounds.width - 6;
            int h = (bounds.height - 4) - getContentHeight();
            Point p = cycleInputMode(false);
            int xOffset = !ItemScreen.isRtlLayout() && screen.isOverflowing() ? 7 : 0;
            editor.setPosition(p.x + xOffset, p.y);
            editor.setSize(w, h);
        }
    }

    /**
     * Returns the editor's top-left corner: below the label, 3 pixels in, and for a single-line
     * editor centred in the remaining height. With includeOffset false the point becomes canvas
     * coordinates by adding the screen origin and subtracting its scroll offset; true keeps it
     * screen-relative, as createBounds needs. Example: height 40, label 16 and font 16 leave 24,
     * so the adjustment is 12 - 8 = 4.
     */
    private Point cycleInputMode(boolean includeOffset) {
        Point base = bounds.getPosition();
        if (!includeOffset) {
            base.add(screen.getBounds().getPosition());
            base.translate(0, -screen.getScrollOffset());
        }
        base.translate(0, getContentHeight());
        int adjustment = 0;
        if (deleteCharBefore() && !editor.isMultiline()) {
            int availableHeight = bounds.height - getContentHeight();
            int textHeight = editor.getFont().getHeight();
            adjustment = (availableHeight / 2) - (textHeight / 2);
        }
        base.translate(0, adjustment);
        base.translate(3, 0);
        return base;
    }

    /**
     * Null text is ignored. The editor gets the text cut to its own max size, then the caret moves
     * to the end.
     */
    public final void setText2(String newText) {
        if (deleteCharBefore() && newText != null) {
            super.setText2(newText);
            if (StringUtils.isNotEmpty(newText)) {
                if (newText.length() > editor.getMaxSize()) {
                    newText = newText.substring(0, editor.getMaxSize());
                }
            }
            editor.setContent(newText);
            hasFlag(editor.size());
        }
    }

    /**
     * Places the caret, clamping an index past the end to the text length; no lower bound is
     * applied.
     */
    public final void hasFlag(int index) {
        if (deleteCharBefore()) {
            if (index > editor.size()) {
                index = editor.size();
            }
            editor.setCaret(index);
        }
    }

    /**
     * Moves the caret to the start of the text.
     */
    public final void computeCacheKey() {
        hasFlag(0);
    }

    private boolean deleteCharBefore() {
        return editor != null;
    }

    /**
     * Reads the current mode back from the editor, ORs bit in when enabled or otherwise XORs it,
     * and applies the result through setInputState.
     */
    public final void setFlag(int bit, boolean enabled) {
        if (deleteCharBefore()) {
            int current = fromEditorConstraints(editor.getConstraints());
            int updated = enabled ? current | bit : current ^ bit;
            setInputState(updated);
        }
    }

    /**
     * Maps mode to editor constraints; when bit 1 is set, 524288 is added and the constraints are
     * applied a second time. Example: mode 1 maps to 0, so the editor ends with 524288.
     */
    public final void setInputState(int mode) {
        int editorMode = getCharsForKey(mode);
        if (deleteCharBefore()) {
            editor.setConstraints(editorMode);
        }
        if ((mode & 1) != 0) {
            if (deleteCharBefore()) {
                editorMode |= 524288;
                editor.setConstraints(editorMode);
            }
        }
    }

    public final void createSubItemsItem(String hint) {
        if (deleteCharBefore()) {
            ((S40TextEditor) editor).setFixedText(null, hint);
        }
        super.createSubItemsItem(hint);
    }

    public final String getLabel2() {
        return super.getLabel2();
    }

    /**
     * Shows or hides the editor; a focus request stored by onVisibilityChanged while it was hidden
     * is replayed once it becomes visible.
     */
    public final void onFocusGained(boolean focused) {
        if (deleteCharBefore()) {
            if (focused) {
                editor.setVisible(true);
                if (pendingVisible) {
                    onVisibilityChanged(true);
                }
            } else {
                editor.setVisible(false);
            }
        }
    }

    /**
     * Editor rectangle relative to the screen, the editor's width by the font height times the row
     * count, or an empty Rect without an editor.
     */
    public final Rect createBounds() {
        return deleteCharBefore()
                ? new Rect(cycleInputMode(true), new Size(((CanvasItem) editor).getWidth(), editor.getFont().getHeight()
                        * lineCount)) : new Rect();
    }

    /**
     * With a screen, an existing attached editor is kept; otherwise it is rebuilt and the saved
     * text and constraints return. Saved text over 100 characters is cut to the part from its
     * first '@', to "@" if that part still exceeds 100, or to "" without an '@': 120 characters
     * with '@' at index 10 leave 110, so "@" is kept. With null, text and constraints are saved
     * and the editor is hidden, unfocused and unhooked.
     */
    public final void setScreen(ItemScreen view) {
        if (view != null) {
            screen = view;
            if (deleteCharBefore()) {
                if (!detached) {
                    return;
                }
            }
            openTextBox();
            if (savedText != null && savedText.length() > 100) {
                int at = savedText.indexOf('@');
                String domain = "";
                if (at != -1) {
                    domain = savedText.substring(at);
                    if (domain.length() > 100) {
                        domain = "@";
                    }
                }
                savedText = domain;
            }
            editor.setContent(savedText);
            savedText = null;
            editor.setConstraints(savedConstraints);
            savedConstraints = 0;
        } else if (deleteCharBefore()) {
            if (!detached) {
                savedText = getText();
                savedConstraints = editor.getConstraints();
                editor.getInitialInputMode();
                editor.setFocus(false);
                editor.setVisible(false);
                editor.setParent(null);
                editor.setTextEditorListener(null);
                detached = true;
            }
        }
    }

    /**
     * Acts only while the editor is visible; otherwise the request waits in pendingVisible for
     * onFocusGained. On focus a pending placeholder is cleared and bit 65536 restored; then focus
     * is synced, the S40 visibility state is set to 3 when focused or 2 otherwise, the screen gets
     * item event 4 and the indicator size is refreshed.
     */
    public final void onVisibilityChanged(boolean focused) {
        if (deleteCharBefore()) {
            if (((CanvasItem) editor).isVisible()) {
                if (focused) {
                    if (clearOnInput) {
                        setText2("");
                        setFlag(65536, true);
                        clearOnInput = false;
                    }
                }
                if (editor.hasFocus() != focused) {
                    editor.setFocus(focused);
                }
                ((S40TextEditor) editor).setVisible(focused ? 3 : 2);
                pendingVisible = false;
                if (screen != null) {
                    screen.notifyItemEvent(this, 4);
                }
                getCaretIndex();
            } else {
                pendingVisible = focused;
            }
        }
    }

    /**
     * If the placeholder is still pending, clearOnInput is reset before getText so the real editor
     * content is read; each prompt character then removes its first match: prompt "ab" and text
     * "xaby" give "xy". onVisibilityChanged(true) may already have cleared it when the editor was
     * visible.
     */
    protected final void onSelect(int state) {
        super.onSelect(state);
        if (deleteCharBefore()) {
            onVisibilityChanged(true);
        }
        if (clearOnInput) {
            setFlag(65536, true);
            clearOnInput = false;
            String prompt = LocalizedStrings.getString((short) 388);
            StringBuffer buffer = new StringBuffer(getText());
            for (int i = 0; i < prompt.length(); i++) {
                for (int j = 0; j < buffer.length(); j++) {
                    if (prompt.charAt(i) == buffer.charAt(j)) {
                        buffer.deleteCharAt(j);
                        break;
                    }
                }
            }
            setText2(buffer.toString());
        }
        getCaretIndex();
    }

    protected final void onDeselect(int state) {
        super.onDeselect(state);
        if (deleteCharBefore()) {
            onVisibilityChanged(false);
        }
    }

    public final int getCaretOffset() {
        return deleteCharBefore() ? editor.getCaretPosition() : 0;
    }

    /**
     * Current mode flags read back from the editor constraints, 0 without an editor.
     */
    private int moveCaretLeft() {
        int mode = 0;
        if (deleteCharBefore()) {
            mode = fromEditorConstraints(editor.getConstraints());
        }
        return mode;
    }

    /**
     * Null without an editor, and "" while the placeholder is still showing, so callers never get
     * the prompt as input.
     */
    public final String getText() {
        String content = null;
        if (deleteCharBefore()) {
            content = editor.getContent();
            if (clearOnInput) {
                content = "";
            }
        }
        return content;
    }

    /**
     * Limits outside 1..999 fall back to 999: 0 or 1500 give 999, while 250 stays 250. The editor
     * and the limit used for later rebuilds follow the new value.
     */
    public final int setMaxLength(int limit) {
        if (limit > 0 && limit <= 999) {
            maxLength = limit;
        } else {
            maxLength = 999;
        }
        maxChars = maxLength;
        if (deleteCharBefore()) {
            editor.setMaxSize(maxLength);
        }
        return maxLength;
    }

    /**
     * Null arrays are skipped and any exception from the editor is swallowed.
     */
    public final void insertChars(char[] chars, int position) {
        if (deleteCharBefore()) {
            if (chars != null) {
                try {
                    editor.insert(new String(chars), position);
                } catch (Exception e) {
                }
            }
        }
    }

    public final void insertString(String text, int position) {
        if (deleteCharBefore()) {
            if (text != null) {
                try {
                    editor.insert(text, position);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Inserts the single character at the start of the text rather than at the caret; exceptions
     * are swallowed.
     */
    protected final void insertChar(char c) {
        if (deleteCharBefore()) {
            try {
                editor.insert(new String(new char[] {c}), 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Paints nothing, since the native editor draws its own text.
     */
    protected final void paintText(Graphics g, int x, int y, boolean emphasized, int start, int end) {}

    /**
     * Draws the editor's indicator icons side by side from x, anchored with 20, which is
     * Graphics.TOP | Graphics.LEFT; the clip's right edge is moved to the item's right edge so
     * icons do not spill past it, and the original clip is restored afterwards.
     */
    protected final void paintHint(Graphics g, int x, int y) {
        if (deleteCharBefore()) {
            S40TextEditor s40Editor = (S40TextEditor) editor;
            Image[] icons = s40Editor.getIndicatorIcons();
            if (icons != null) {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                g.setClip(clipX, clipY, (bounds.x - clipX) + bounds.width, clipHeight);
                int paintX = x;
                for (int i = 0; i < icons.length; i++) {
                    g.drawImage(icons[i], paintX, y, 20);
                    paintX += icons[i].getWidth();
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * When the computed canvas position differs from the last one and the editor is visible, the
     * editor is moved there; a hidden editor is parked once at -1000,-1000. Returns true only when
     * it moved the editor.
     */
    protected final boolean isSingleLine() {
        Point position = cycleInputMode(false);
        if (!(position.x == lastPosition.x && position.y == lastPosition.y)) {
            if (((CanvasItem) editor).isVisible()) {
                int shift = 0;
                if (!ItemScreen.isRtlLayout() && screen.isOverflowing()) {
                    shift = 7;
                }
                editor.setPosition(position.x + shift, position.y);
                lastPosition = new Point(position.x + shift, position.y);
                return true;
            }
        }
        if (!((CanvasItem) editor).isVisible() && lastPosition.x != -1000 && lastPosition.y != -1000) {
            lastPosition = new Point(-1000, -1000);
            editor.setPosition(lastPosition.x, lastPosition.y);
            return true;
        }
        return false;
    }

    /**
     * The checks run in order and the first set bit wins, so mode 6, with bits 2 and 4, gives 1.
     * Mode 0 or any mode without a recognised bit gives 0.
     */
    private static int getCharsForKey(int editMode) {
        int t9Mode = -1;
        if (0 != 0) {
            t9Mode = 0;
        } else if ((editMode & 1) != 0) {
            t9Mode = 0;
        } else if ((editMode & 2) != 0) {
            t9Mode = 1;
        } else if ((editMode & 4) != 0) {
            t9Mode = 3;
        } else if ((editMode & 8) != 0) {
            t9Mode = 4;
        } else if ((editMode & 0x20000) != 0) {
            t9Mode = 2;
        } else if ((editMode & 0x10000) != 0) {
            t9Mode = 4194304;
        } else if ((editMode & 0x80000) != 0) {
            t9Mode = 8388608;
        } else if ((editMode & 0x20000000) != 0) {
            t9Mode = 524288;
        }
        if (t9Mode == -1) {
            t9Mode = 0;
        }
        return t9Mode;
    }

    /**
     * Yields at most one flag. The low 16 bits are compared as a whole value and higher bits are
     * tested singly, in order: 4 gives 8, 4194304 gives 65536, and 4194304 | 1 gives 2 because the
     * low-bits value is checked first.
     */
    private static int fromEditorConstraints(int constraints) {
        int flags = 0;
        if ((constraints & 65535) == 1) {
            flags |= 2;
        } else if ((constraints & 65535) == 4) {
            flags |= 8;
        } else if ((constraints & 65535) == 3) {
            flags |= 4;
        } else if ((constraints & 4194304) != 0) {
            flags |= 65536;
        } else if ((constraints & 8388608) != 0) {
            flags |= 524288;
        } else if ((constraints & 524288) != 0) {
            flags |= 536870912;
        } else if ((constraints & 65535) == 2) {
            flags |= 131072;
        }
        return flags;
    }

    /**
     * Null and unlabelled editor commands are skipped. The last type 9 command found becomes the
     * default and goes first, priority drops to 0 and the screen hides its commands; without one,
     * priority returns to savedMode and they show. Type 10 commands are left to getDefaultCommand.
     * The result holds one group, a new localized command followed by the kept ones, or is empty
     * when nothing is kept.
     */
    protected final Vector getCommands() {
        Vector raw = getEditorCommands();
        Command defaultCommand = null;
        Vector filtered = new Vector();
        if (raw.size() > 0) {
            for (int i = 0; i < raw.size(); i++) {
                Command candidate;
                if ((candidate = (Command) raw.elementAt(i)) != null) {
                    if (StringUtils.isNotEmpty(candidate.getLabel())) {
                        if (candidate.getCommandType() == 9) {
                            defaultCommand = candidate;
                        } else if (candidate.getCommandType() != 10) {
                            filtered.addElement(candidate);
                        }
                    }
                }
            }
        }
        if (defaultCommand != null) {
            priority = 0;
            filtered.insertElementAt(defaultCommand, 0);
            if (screen != null) {
                screen.showCommands = false;
            }
        } else {
            priority = savedMode;
            if (screen != null) {
                screen.showCommands = true;
            }
        }
        Vector source = filtered.size() > 0 ? filtered : null;
        Vector result = new Vector();
        if (source != null) {
            Vector group = new Vector();
            result.addElement(group);
            group.addElement(new Command(LocalizedStrings.getString((short) 736), LocalizedStrings.getString((short) 500), 1, 0));
            for (int i = 0; i < source.size(); i++) {
                group.addElement(source.elementAt(i));
            }
        }
        return result;
    }

    /**
     * Returns the last labelled type 10 editor command, or null; for type 3 with text and the
     * caret at 0 it returns null. pendingCommand is cleared before returning, so it never outlives
     * this call.
     */
    protected final Command getDefaultCommand() {
        Vector raw;
        if ((raw = getEditorCommands()).size() > 0) {
            for (int i = 0; i < raw.size(); i++) {
                Command candidate;
                if ((candidate = (Command) raw.elementAt(i)) != null) {
                    if (StringUtils.isNotEmpty(candidate.getLabel())) {
                        if (candidate.getCommandType() == 10) {
                            pendingCommand = candidate;
                        }
                    }
                }
            }
        } else {
            pendingCommand = null;
        }
        Command primary = pendingCommand;
        pendingCommand = null;
        if (type == 3 && StringUtils.isNotEmpty(getText())) {
            if (editor.getCaretPosition() == 0) {
                primary = null;
            }
        }
        return primary;
    }

    /**
     * Copies the S40 editor's commands once and reuses them until commandsLoaded is cleared; when
     * the editor reports null, an empty vector is cached and the next call asks again.
     */
    private Vector getEditorCommands() {
        if (deleteCharBefore()) {
            if (!commandsLoaded) {
                Vector collected = new Vector();
                Command[] nativeCommands;
                if ((nativeCommands = ((S40TextEditor) editor).getTextEditorCommands()) != null) {
                    for (int i = 0; i < nativeCommands.length; i++) {
                        collected.addElement(nativeCommands[i]);
                    }
                    commandsLoaded = true;
                } else {
                    commandsLoaded = false;
                }
                commandCache = collected;
            }
        }
        return commandCache;
    }

    /**
     * Returns the first type 9 command in the first group from getCommands, where it sits right
     * after the localized command, or null; getCommands also updates priority and showCommands
     * each time.
     */
    protected final Command getSecondaryCommand() {
        Command deflt = null;
        Vector groups;
        if ((groups = getCommands()).size() > 0) {
            Vector group = (Vector) groups.elementAt(0);
            for (int i = 0; group != null && i < group.size(); i++) {
                Command c;
                if ((c = (Command) group.elementAt(i)).getCommandType() == 9) {
                    deflt = c;
                    break;
                }
            }
        }
        return deflt;
    }

    protected final boolean acceptKeyDown(int key) {
        return false;
    }

    protected final boolean acceptKeyUp(int key) {
        return false;
    }

    /**
     * A repeated key -7 is absorbed when there is no text or the caret is at the start; every
     * other key is passed on.
     */
    protected final boolean acceptKeyRepeat(int key) {
        boolean absorb = false;
        if (key == -7) {
            if (!StringUtils.isNotEmpty(getText()) || editor.getCaretPosition() == 0) {
                absorb = true;
            }
        }
        return absorb;
    }

    protected final boolean handleKeyEvent(int key, boolean repeat) {
        return false;
    }

    protected final boolean resetKeyTimer() {
        return false;
    }

    /**
     * Matches c against the editor's commands by identity or equal label and swaps in the editor's
     * own instance. A command the editor wants key events for is launched with 1 then 2, any other
     * with 0, and the screen then gets item event 4. Returns whether a match was found.
     */
    protected final boolean handleCommand(Command c) {
        boolean matched = false;
        Vector editorCommands;
        if ((editorCommands = getEditorCommands()) != null) {
            String label = c.getLabel();
            for (int i = 0; i < editorCommands.size(); i++) {
                Command other;
                String otherLabel = (other = (Command) editorCommands.elementAt(i)).getLabel();
                if (c == other || label != null && label.equals(otherLabel)) {
                    matched = true;
                    c = other;
                    break;
                }
            }
        }
        if (c == pendingCommand) {
            matched = true;
        }
        if (deleteCharBefore()) {
            S40TextEditor s40Editor = (S40TextEditor) editor;
            if (matched) {
                if (s40Editor.isCommandKeyWanted(c)) {
                    s40Editor.launchTextEditorCommand(c, 1);
                    s40Editor.launchTextEditorCommand(c, 2);
                } else {
                    s40Editor.launchTextEditorCommand(c, 0);
                }
                screen.notifyItemEvent(this, 4);
            }
        }
        return matched;
    }

    protected final boolean isEditing() {
        return true;
    }

    public final void commandAction(Command c, Displayable d) {}

    /**
     * Every event restarts the controller timer and stops the screen's media items. Bits 5 or 2
     * drop the command cache and notify the screen, and bit 1 while the mode reads 524288 switches
     * it to 65536; bits 130 refresh the indicator size; bits 16 and 8 pass navigation to the
     * screen with -2 and -1.
     */
    public final void inputAction(TextEditor source, int eventFlags) {
        BaseController.startTimer();
        if (screen != null) {
            screen.stopMediaItemsNow();
        }
        if ((eventFlags & 5) != 0) {
            commandsLoaded = false;
            screen.notifyItemEvent(this, 4);
            if ((moveCaretLeft() & 524288) != 0) {
                if ((eventFlags & 1) != 0) {
                    setInputState(65536);
                }
            }
        }
        if ((eventFlags & 130) != 0) {
            getCaretIndex();
        }
        if ((eventFlags & 2) != 0) {
            commandsLoaded = false;
            screen.notifyItemEvent(this, 4);
        }
        if ((eventFlags & 16) != 0) {
            if (screen != null) {
                screen.clearKeyPending(-2);
                screen.onChange(-2, false);
            }
        }
        if ((eventFlags & 8) != 0) {
            if (screen != null) {
                screen.clearKeyPending(-1);
                screen.onChange(-1, false);
            }
        }
    }

    /**
     * Sizes the indicator area to the summed width and tallest height of the editor's indicator
     * icons, 0 by 0 without icons, then requests a repaint: icons 10x12 and 8x14 give 18 by 14.
     */
    private void getCaretIndex() {
        S40TextEditor s40Editor = (S40TextEditor) editor;
        Image[] icons = s40Editor.getIndicatorIcons();
        int totalWidth = 0;
        int maxHeight = 0;
        if (icons != null) {
            for (int i = 0; i < icons.length; i++) {
                totalWidth += icons[i].getWidth();
                maxHeight = Math.max(maxHeight, icons[i].getHeight());
            }
        }
        sizeMetrics.width = totalWidth;
        sizeMetrics.height = maxHeight;
        requestRepaint();
    }

    /**
     * When the mode reads 65536 and there is text, a RepaintTask for this item is scheduled 30
     * seconds ahead on the shared timer, cancelling this item's earlier task; the lock serializes
     * instances using the timer, and scheduling exceptions are swallowed.
     */
    public final void onDetach() {
        if (deleteCharBefore()) {
            if ((moveCaretLeft() & 65536) != 0) {
                String content = editor.getContent();
                if (StringUtils.isNotEmpty(content)) {
                    try {
                        synchronized (timer) {
                            if (idleTask != null) {
                                RepaintTask previous = idleTask;
                                previous.cancel();
                            }
                            idleTask = new RepaintTask(this);
                            timer.schedule(idleTask, 30000L);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Width comes from the label. Height is the body height for types 2 and 3; for type 16 it is
     * the label height plus visibleRows lines plus 10 pixels, so 3 rows of 16 under a 14-pixel
     * label give 72. Other types get height 0.
     */
    public final Size computeSize() {
        int headerWidth = AppUtils.stringWidth(labelFont, title);
        int contentHeight = 0;
        switch (type) {
            case 2:
            case 3:
                contentHeight = getBodyHeight();
                break;
            case 16:
                contentHeight = getContentHeight() + (visibleRows * font.getHeight()) + 4 + 4 + 2;
                break;
        }
        return new Size(headerWidth, contentHeight);
    }

    /**
     * Matches the 7-pixel horizontal shift that setBounds and isSingleLine apply to the editor.
     */
    public final Size getIndicatorInset() {
        return new Size(7, 0);
    }

    /**
     * Passes the value to the editor as its z-position.
     */
    public final void onKeyIgnored(int z) {
        if (deleteCharBefore()) {
            editor.setZPosition(z);
        }
    }
}
