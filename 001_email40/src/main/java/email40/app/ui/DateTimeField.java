/*
 * Builds a form item that shows one or two editable times, taken from a localized format string;
 * each time is an hour, a minute and, in 12-hour mode, an am/pm field. create parses the format
 * into a flat text buffer and parallel per-field arrays of offset, length, range, step and digit
 * count, then fills the placeholders with the formatted start and end times. In spinner mode (flag
 * 1), key releases and repeats move selectedField or step the selected value. Those edits rewrite
 * text through clearField and insertChar, which keep the offsets of later fields in step. paint
 * and computeSize cut the same buffer into parts with splitFields, and getStartDate and getEndDate
 * read the edited fields back into the dates.
 */
package email40.app.ui;

import email40.app.account2.AppUtils;
import email40.app.account3.MailStore;
import email40.app.icons.PhoneInfo;
import email40.app.lang.LocalizedStrings;
import email40.app.util.Account;
import email40.app.util.StringUtils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DateTimeField extends FormItem {

    /**
     * True in RTL layout. When false, create reverses the format's parts and paint lays them out
     * from the right edge leftwards.
     */
    private boolean reversed;

    /**
     * Markup of the format string: outer <..> groups hold one time each, and inner <..> groups
     * mark the editable fields. The patterns below are the field texts that receive numeric or
     * am/pm ranges.
     */
    private static char openDelim = '<';
    private static char closeDelim = '>';
    private static char amPmChar = 'a';
    private static java.lang.String hour12Pattern = "hh";
    private static java.lang.String hour24Pattern = "HH";
    private static java.lang.String minutePattern = "mm";
    private static java.lang.String amPmPattern = "aa";

    private java.lang.String label;
    /**
     * Display text with all markup removed. Field i is the slice from fieldOffsets[i] of length
     * fieldLengths[i]; the slices stay in ascending order and do not overlap.
     */
    private java.lang.StringBuffer text;
    private Font labelFont = ItemScreen.baseFont;
    private Font textFont = ItemScreen.baseFont;
    /**
     * Bit 1 selects spinner mode and bit 2 editing mode; computeSize also tests bit 256.
     */
    private int flags;
    /**
     * Only the value 4 is set by create and handled by its switch.
     */
    private int format;
    /**
     * Number of inner fields actually parsed. The per-field arrays can be longer, because they are
     * sized by the count of every '<'.
     */
    private	int fieldCount;
    /**
     * Index of the field the arrow keys change in spinner mode; it wraps at both ends.
     */
    private int selectedField;
    private int[] fieldLengths;
    private int[] fieldDigits;
    private int[] fieldOffsets;
    /**
     * A range of exactly 0..1 marks an am/pm field for navigate. fieldStep is added or subtracted
     * per key press, with wrap-around inside the range.
     */
    private int[] fieldMin;
    private int[] fieldMax;
    private int[] fieldStep;
    /**
     * Kept as passed to create, and changed in place by applyTime when the times are read back.
     */
    private java.util.Date startDate;
    private java.util.Date endDate;
    private boolean use12Hour;

    /**
     * Works in stages: pick the localized format, reverse its parts for non-RTL layout, strip the
     * markup while recording field slices, assign ranges by placeholder, then overwrite each
     * placeholder with the matching slice of the formatted dates.
     */
    public static DateTimeField create(ItemScreen screen, java.lang.String label, int maxLength, int flags, boolean fullWidth, java.util.Date startDate, java.util.Date endDate) {
        // Create a date/time field.
        DateTimeField field = new DateTimeField(screen);
        field.type = 26;
        field.format = 4;
        field.flags = flags;
        field.startDate = startDate;
        field.endDate = endDate;
        field.visible = true;
        field.fullWidth = true;
        field.focusable = true;
        field.label = label;
        field.labelFont = ItemScreen.baseFont;
        // Replaces the base font with its bold variant of the same face and size.
        field.labelFont = Font.getFont(field.labelFont.getFace(), Font.STYLE_BOLD, field.labelFont.getSize());
        field.setPadding(16);
        field.use12Hour = false;
        field.reversed = ItemScreen.isRtlLayout();

        // Determine whether to use 12-hour or 24-hour format.
        Account listener = MailStore.getInstance().getListener();
        // 12-hour mode is only turned on when the store's listener is a PhoneInfo; otherwise the
        // 24-hour format is used.
        if (listener instanceof PhoneInfo) {
            field.use12Hour = PhoneInfo.usesAmPmFormat();
        }

        field.selectedField = 0;
        field.fieldCount = 0;

        java.lang.String format;
        switch (field.format) {
            case 4:
                if (field.use12Hour)
                    format = LocalizedStrings.getString((short) 395);
                else
                    format = LocalizedStrings.getString((short) 396);
                break;
            default:
                format = null;
                break;
        }

        // When the layout is not RTL, the pieces of the format are reversed, so "<x> - <y>"
        // becomes "<y> - <x>". paint then walks the parts from last to first, starting at the
        // right edge.
        if (!field.reversed) {
            // Reverse the order of the <xx> groups and of the text between them.
            java.util.Vector groups = new java.util.Vector();
            int groupStart = -1;
            int depth = 0;

            int length = format.length();
            // groups holds boundaries: 0, then the start and one-past-end of each top-level group,
            // then the final position. Consecutive pairs cut the format into alternating text and
            // group pieces; for "<x> - <y>" it holds 0, 0, 3, 6, 9, 9.
            groups.addElement(new java.lang.Integer(0));
            int i = 0;
            while (i < length) {
                char c = format.charAt(i);
                if (c == openDelim) {
                    depth++;
                    // Only the outermost '<' starts a group, so the nested field markers stay
                    // inside their time group.
                    if (depth == 1) {
                        groupStart = i;
                    }
                } else
                if (c == closeDelim) {
                    depth--;
                }
                if (depth < 0) {
                    // Unbalanced delimiters, the format is kept as it is.
                    break;
                } else
                if (depth == 0 && groupStart != -1) {
                    groups.addElement(new java.lang.Integer(groupStart));
                    groups.addElement(new java.lang.Integer(i + 1));
                    groupStart = -1;
                }
                i++;
            }
            groups.addElement(new java.lang.Integer(i));
            // An unclosed group leaves depth above zero, and a stray '>' stops the scan with depth
            // below zero; in both cases the format is kept unchanged.
            if (depth == 0) {
                // Construct a format string with all parts in reverse order.
                java.lang.StringBuffer tmpBuffer = new java.lang.StringBuffer();
                int index = groups.size() - 1;
                // Walking the boundary pairs from the end appends the pieces last to first; the
                // empty pieces at either end add nothing.
                while (index > 0) {
                    tmpBuffer.append(format.substring(((Integer)groups.elementAt(index - 1)).intValue(),
                                                      ((Integer)groups.elementAt(index)).intValue()));
                    index--;
                }
                format = tmpBuffer.toString();
            }

            // The dates follow the reversed order of the groups.
            java.util.Date tmp = startDate;
            // Only the local parameters are swapped, so the formatted values below line up with
            // the reversed groups while the field's stored dates keep their order.
            startDate = endDate;
            endDate = tmp;
        }

        // Determine the number of fields in the field and allocate memory for them.
        int fieldCount = StringUtils.countChar(format, openDelim);
        field.fieldLengths = new int[fieldCount];
        field.fieldDigits = new int[fieldCount];
        field.fieldOffsets = new int[fieldCount];
        field.fieldMin = new int[fieldCount];
        field.fieldMax = new int[fieldCount];
        field.fieldStep = new int[fieldCount];

        int fieldIndex = -1;
        java.lang.StringBuffer stringBuffer = new java.lang.StringBuffer();
        // Copy the format string without the delimiters and record the position
        // and length of every inner field.
        if (format != null) {
            // Room for at most two outer groups: the start time and the end time.
            int[] formatStart = new int[2];
            int[] formatLength = new int[2];
            int formatIndex = -1;
            // type is true inside an outer group, and separator is true inside an inner field
            // marker.
            boolean type = false;
            boolean separator = false;

            char lastChar = 0;
            for (int strPos = 0; strPos < format.length(); ++strPos) {

                char currentChar = format.charAt(strPos);
                if (currentChar == openDelim) {
                    // A '<' outside a group opens a time group. A '<' inside one opens a field,
                    // which advances fieldIndex before any of its characters are counted.
                    if (!type) {
                        type = true;
                        formatIndex++;
                        formatStart[formatIndex] = strPos + 1;
                    } else {
                        separator = true;
                        fieldIndex++;
                        field.fieldCount++;
                    }
                } else
                if (currentChar == closeDelim) {
                    // The first '>' closes the field; the next '>' closes the group and records
                    // its length.
                    if (separator) {
                        separator = false;
                    } else {
                        formatLength[formatIndex] = strPos - formatStart[formatIndex];
                        type = false;
                    }
                } else {
                    if (separator) {
                        // The first character of a field fixes its offset in the stripped text.
                        if (field.fieldLengths[fieldIndex] == 0) {
                            field.fieldOffsets[fieldIndex] = stringBuffer.toString().length();
                        }
                        field.fieldLengths[fieldIndex]++;
                    }
                    stringBuffer.append(currentChar);
                    // An am/pm field starting with 'a' gets its first character doubled.
                    if (currentChar == amPmChar && lastChar == openDelim) {
                        stringBuffer.append(currentChar);
                        field.fieldLengths[fieldIndex]++;
                    }
                }
                lastChar = currentChar;
            }

            // Determine the min, max, stepping and display length of all fields that have
            // numeric values. AM/PM fields will be assigned different values.
            for (int itemPosition = 0; itemPosition < field.fieldCount; itemPosition++) {
                // Fields are told apart by their placeholder text. A field that matches no pattern
                // keeps min, max, step and digits at 0.
                if ((stringBuffer.toString().substring(field.fieldOffsets[itemPosition],
                                                      field.fieldOffsets[itemPosition] +
                                                      field.fieldLengths[itemPosition]).compareTo(hour24Pattern) == 0) ||
                    (stringBuffer.toString().substring(field.fieldOffsets[itemPosition],
                                                       field.fieldOffsets[itemPosition] +
                                                       field.fieldLengths[itemPosition]).compareTo(hour12Pattern) == 0)) {

                    // The 12-hour range is 1..12 and the 24-hour range is 0..23, both shown with
                    // two digits.
                    field.fieldMin[itemPosition] = (field.use12Hour ? 1 : 0);
                    field.fieldMax[itemPosition] = (field.use12Hour ? 12 : 23);
                    field.fieldStep[itemPosition] = 1;
                    field.fieldDigits[itemPosition] = 2;
                } else
                if (stringBuffer.toString().substring(field.fieldOffsets[itemPosition],
                                                      field.fieldOffsets[itemPosition] +
                                                      field.fieldLengths[itemPosition]).compareTo(minutePattern) == 0) {

                    field.fieldMin[itemPosition] = 0;
                    field.fieldMax[itemPosition] = 59;
                    // Minutes move in half-hour steps, so starting from 00 only 00 and 30 are
                    // reached.
                    field.fieldStep[itemPosition] = 30;
                    field.fieldDigits[itemPosition] = 2;
                } else
                if (stringBuffer.toString().substring(field.fieldOffsets[itemPosition],
                                                      field.fieldOffsets[itemPosition] +
                                                      field.fieldLengths[itemPosition]).compareTo(amPmPattern) == 0) {

                    // navigate checks this 0..1 range to toggle text instead of parsing a number.
                    field.fieldMin[itemPosition] = 0;
                    field.fieldMax[itemPosition] = 1;
                    field.fieldStep[itemPosition] = 1;
                    field.fieldDigits[itemPosition] = 2;
                }
            }

            // Construct string to be used for the field.
            java.lang.StringBuffer tmpBuffer = new java.lang.StringBuffer("");
            // stripMarkup reduces each outer group to its inner markers, and the result serves as
            // the pattern for formatting the matching date. The second group, when present,
            // formats endDate.
            if (formatIndex > -1) {
                java.lang.String tmpFormat = stripMarkup(format.substring(formatStart[0], formatStart[0] + formatLength[0]));
                tmpBuffer.append(AppUtils.formatDate(java.lang.Long.toString(startDate.getTime()), tmpFormat, false, false, tmpFormat));
                if (formatIndex > 0) {
                    tmpFormat = stripMarkup(format.substring(formatStart[1], formatStart[1] + formatLength[1]));
                    tmpBuffer.append(AppUtils.formatDate(java.lang.Long.toString(endDate.getTime()), tmpFormat, false, false, tmpFormat));
                }
            }

            // Assemble the field with values calculated above.
            int pos = 0;
            // Each placeholder is replaced by the next slice of the formatted text with the same
            // length, so the offsets of later fields stay valid. This needs the formatted output
            // to hold the field values back to back, in field order.
            try {
                int index = 0;
                while (index < field.fieldCount) {
                    stringBuffer.delete(field.fieldOffsets[index],
                                        (field.fieldOffsets[index] + field.fieldLengths[index]));
                    stringBuffer.insert(field.fieldOffsets[index],
                                        tmpBuffer.toString().substring(pos, pos + field.fieldLengths[index]));
                    pos = pos + field.fieldLengths[index];
                    index++;
                }
            } catch (java.lang.Exception e) {
                field.setText("");
            }
            field.setText(stringBuffer.toString());
        }

        // Return the text field.
        return field;
    }

    /**
     * Keeps the delimiters and the characters inside them, so "<hh>:<mm>" gives "<hh><mm>".
     */
    private static java.lang.String stripMarkup(java.lang.String paramString) {
        // Keep only the <..> occurrences of the given string, dropping the text outside them.
        boolean nGroup = false;

        java.lang.StringBuffer tmpBuffer = new java.lang.StringBuffer();

        int index = 0;
        while (index < paramString.length()) {
            char c = paramString.charAt(index);
            if (c == openDelim) {
                nGroup = true;
                tmpBuffer.append(c);
            } else
            if (c == closeDelim) {
                nGroup = false;
                tmpBuffer.append(c);
            } else
            if (nGroup) {
                tmpBuffer.append(c);
            }
            index++;
        }
        return tmpBuffer.toString();
    }

    private DateTimeField(ItemScreen screen) {
        this.screen = screen;
    }

    /**
     * Draws the optional label, then each part from splitFields, coloring field parts and framing
     * them in spinner mode. charPos tracks the start offset of the part being drawn, so it can be
     * matched against the field slices.
     */
    protected final void paint(Graphics g, boolean isFocused, boolean isEditing) {

        boolean hasText = false;
        java.lang.String[] fieldStrings = null;
        int fieldCount = 0;
        int textX;
        int clip;
        int itemPos;
        int y = 2;
        int direction;
        int charPos;

        if (this.text != null) {
            hasText = true;
            java.lang.String[] fieldStrings_tmp = splitFields(this.text.toString());
            fieldStrings = fieldStrings_tmp;
            fieldCount = fieldStrings_tmp.length;
        }

        // In RTL layout the parts run forward from the left edge; otherwise they run backward from
        // the right edge, starting at the last part.
        if (reversed) {
            textX = 3;
            clip = 20;
            itemPos = 0;
            charPos = 0;
            direction = 1;
        } else {
            textX = bounds.width + 1 - 3;
            clip = 24;
            itemPos = fieldCount - 1;
            int lastField = this.fieldCount > 0 ? this.fieldCount - 1 : 0;
            // The last part starts after the last field when trailing fixed text exists, and at
            // the last field itself otherwise. For "10:30" with the last field at 3, length 2,
            // this gives 5, which equals the length, so charPos becomes 3.
            charPos = fieldOffsets[lastField] + fieldLengths[lastField];
            if (charPos >= text.length()) {
                charPos = fieldOffsets[lastField];
            }
            direction = -1;
        }

        // Paint the field's frame.
        if (isVisible2() && hasFlag(1) == false) {
            if (isFocused) {
                FormItem2.paintFrame(g, 0, 0, bounds.width, bounds.height, isFocused, false);
            }
            textX = textX + (2 * direction);
        }

        if (label != null) {
            // Paint the label.
            g.setColor(ItemScreen.labelColor);
            g.setFont(labelFont);
            drawTextClipped(g, label, textX, y, clip);
            y += labelFont.getHeight();
        }

        // Draw the field text.
        g.setFont(textFont);
        int startX;
        // Spinner mode outside editing shifts the text down by 9 pixels; drawCursor's upper
        // triangle reaches 9 pixels above the text row.
        if (hasFlag(1) && hasFlag(2) == false) {
            startX = textX + 2 * direction;
            y += 9;
        } else {
            startX = textX + 4 * direction;
        }

        if (hasText) {
            // Draw text inside the field.

            // Calculate the various lengths.
            int lineHeight = textFont.getHeight();
            int width;
            int x = startX;
            int textY = y + 2;
            // Loop thru all text parts.
            for (int j = 0; j < fieldCount; j++) {
                boolean isDateField = false;
                // A part counts as a field when its start offset falls inside a field slice.
                for (int i = 0; i < this.fieldCount; i++) {
                    if (charPos >= fieldOffsets[i] &&
                        charPos < (fieldOffsets[i] + fieldLengths[i])) {
                        isDateField = true;
                        break;
                    }
                }
                if (isDateField) {
                    // The part is an editable time field.
                    if (hasFlag(2)) {
                        g.setColor(ItemScreen.focusBorderColor);
                    } else
                    if (hasFlag(1)) {
                        // Spinner mode, draw a frame around the part.
                        width = AppUtils.stringWidth(textFont, fieldStrings[itemPos]);
                        int tmp1 = x;
                        if (!reversed) {
                            tmp1 -= (width - 1 + 3);
                        }
                        if (isVisible2() && isFocused) {
                            boolean selected = false;
                            int tmp2 = charPos;
                            // The index of the matching field decides whether this frame is the
                            // selected one.
                            for (int k = 0; k < this.fieldCount; k++) {
                                if (tmp2 >= fieldOffsets[k]
                                    && tmp2 < fieldOffsets[k] + fieldLengths[k]) {
                                    selected = this.selectedField == k;
                                    break;
                                }
                            }

                            if(selected) {
                                drawCursor(g, true, tmp1, textY, width, lineHeight);
                                g.setColor(ItemScreen.focusBorderColor);
                            } else {
                                drawCursor(g, false, tmp1, textY, width, lineHeight);
                                g.setColor(ItemScreen.itemColor);
                            }
                        } else {
                            drawCursor(g, false, tmp1, textY, width, lineHeight);
                            g.setColor(ItemScreen.itemColor);
                        }
                    } else {
                        g.setColor(ItemScreen.itemColor);
                    }
                } else {
                    // The part is fixed text.
                    if (hasFlag(2)) {
                        g.setColor(ItemScreen.focusBorderColor);
                    } else {
                        g.setColor(ItemScreen.itemColor);
                    }
                }
                // Draw the text.
                drawTextClipped(g, fieldStrings[itemPos], x + (1 * direction), textY, clip);
                width = AppUtils.stringWidth(textFont, fieldStrings[itemPos]);
                // Spinner mode adds 3 pixels between parts for the frames, the same spacing
                // computeSize counts.
                x += (width + ((hasFlag(1)
                                ? 3 : 0))) * direction;
                // charPos moves to the start of the next part drawn. Going forward it grows by the
                // drawn part's length; going back it shrinks by the length of the part before it,
                // and past the first part it resets to 0.
                if (reversed) {
                    charPos += fieldStrings[itemPos].length();
                    itemPos++;
                } else {
                    itemPos--;
                    if (itemPos >= 0) {
                        charPos -= fieldStrings[itemPos].length();
                    } else {
                        charPos = 0;
                    }
                }
            }
        }
    }

    protected final void setFocused(boolean isFocused) {
    }

    /**
     * Key presses act only on release and repeat.
     */
    protected final boolean acceptKeyDown(int keyCode) {
        return false;
    }

    protected final boolean acceptKeyUp(int keyCode) {
        return navigate(keyCode);
    }

    protected final boolean acceptKeyRepeat(int keyCode) {
        return navigate(keyCode);
    }

    /**
     * Acts on the four codes only in spinner mode and returns whether one was used. A repaint is
     * requested for every key, handled or not.
     */
    private boolean navigate(int keyCode) {

        boolean isNavigated = false;
        switch (keyCode) {
            case -3:
                // Return to the previous field if the field is in spinner mode.
                if (hasFlag(1)) {
                    // Wraps from the first field to the last, for example from 0 to fieldCount -
                    // 1.
                    if (selectedField > 0) {
                        selectedField--;
                    } else {
                        selectedField = fieldCount - 1;
                    }
                    isNavigated = true;
                }
                break;

            case -4:
                // Proceed to the next field if the field is in spinner mode.
                if (hasFlag(1)) {
                    if (selectedField < fieldCount - 1) {
                        selectedField++;
                    } else {
                        selectedField = 0;
                    }
                    isNavigated = true;
                }
                break;
                
            case -2:
                // Decrement the value if the field is in spinner mode.
                if (hasFlag(1)) {
                    int srcPos = selectedField;
                    // The value is read back from the current text slice, so each press builds on
                    // the previous edits.
                    java.lang.String fieldText = text.toString().substring(fieldOffsets[srcPos], fieldOffsets[srcPos] + fieldLengths[srcPos]);
                    if ((fieldMin[srcPos] == 0)
                        && (fieldMax[srcPos] == 1)) {
                        // The block contains the string AM/PM.
                        this.toggleAmPm(srcPos);
                    } else {
                        // The block contains a numeric value.
                        int value = Integer.parseInt(fieldText);
                        // Going below the minimum wraps by the size of the range: minutes 00 minus
                        // 30 gives 0 - 30 + 60 = 30, and a 12-hour value of 1 gives 1 - 1 + 12 =
                        // 12.
                        if ((value - fieldStep[srcPos]) >= fieldMin[srcPos]) {
                            value -= fieldStep[srcPos];
                        } else {
                            value += (-fieldStep[srcPos] +
                                   (fieldMax[srcPos] - fieldMin[srcPos] + 1));
                        }
                        this.setFieldValue(srcPos, value);
                    }
                    isNavigated = true;
                }
                break;

            case -1:
                // Increment the value if the field is in spinner mode.
                if (hasFlag(1)) {
                    int targetPos = selectedField;
                    java.lang.String fieldText = text.toString().substring(fieldOffsets[targetPos], fieldOffsets[targetPos] + fieldLengths[targetPos]);
                    if ((fieldMin[targetPos] == 0)
                        && (fieldMax[targetPos] == 1)) {
                        // The block contains the string AM/PM.
                        this.toggleAmPm(targetPos);
                    } else {
                        // The block contains a numeric value.
                        int value = Integer.parseInt(fieldText);
                        // Going past the maximum wraps by the size of the range: minutes 30 plus
                        // 30 gives 30 + 30 - 60 = 0, and a 24-hour value of 23 gives 23 + 1 - 24 =
                        // 0.
                        if ((value + fieldStep[targetPos]) <= fieldMax[targetPos]) {
                            value = value + fieldStep[targetPos];
                        } else {
                            value += (fieldStep[targetPos] -
                                   (fieldMax[targetPos] - fieldMin[targetPos] + 1));
                        }
                        this.setFieldValue(targetPos, value);
                    }
                    isNavigated = true;
                }
                break;
        }

        requestRepaint();
        return isNavigated;
    }

    protected final java.util.Vector getCommands() {
        java.util.Vector cmdVector = new java.util.Vector();
        // The help command is offered only outside spinner mode.
        if (!hasFlag(1)) {
            cmdVector.addElement(ItemScreen.cmdHelp);
        }
        return cmdVector;
    }

    protected final Command getDefaultCommand() {
        Command cmd = null;
        return cmd;
    }

    protected final void onSelect(int i) {
        requestRepaint();
        // Event 4 is only sent for full-width items, and create always makes this one full width.
        if (this.isFullWidth()) {
            screen.notifyItemEvent(this, 4);
        }
    }

    protected final boolean handleCommand(Command cmd) {
        return false;
    }

    private void setText(java.lang.String str) {
        // A null string gives an empty buffer, so text is never left null after this call.
        if (str == null) {
            this.text = new java.lang.StringBuffer();
        } else {
            this.text = new java.lang.StringBuffer(str);
        }
        requestRepaint();
    }

    /**
     * Deletes the field's characters one at a time from its start, moving each later field's
     * offset back by one per character. The field ends with length 0 at the same offset.
     */
    private void clearField(int index) {
        while(fieldLengths[index] > 0) {
            text.deleteCharAt(fieldOffsets[index]);
            fieldLengths[index]--;
            int bufferPos = index + 1;
            while (bufferPos < fieldCount) {
                fieldOffsets[bufferPos] = fieldOffsets[bufferPos] - 1;
                bufferPos++;
            }
        }
    }

    /**
     * charPos here is a field index. The character is appended at the end of that field, and every
     * later offset moves forward by one.
     */
    private void insertChar(int charPos, char insertChar) {
        text.insert(fieldOffsets[charPos] + fieldLengths[charPos], insertChar);
        fieldLengths[charPos]++;
        int bufferPos = charPos + 1;
        while (bufferPos < fieldCount) {
            fieldOffsets[bufferPos] = fieldOffsets[bufferPos] + 1;
            bufferPos++;
        }
    }

    /**
     * Compares the field case-insensitively with localized string 272, writing string 302 if it
     * matches and 272 otherwise. The new text may differ in length, so clearField and insertChar
     * rewrite it to keep the later offsets right.
     */
    private void toggleAmPm(int fieldPos) {
        java.lang.String currentFieldValue = text.toString().substring(fieldOffsets[fieldPos], fieldOffsets[fieldPos] + fieldLengths[fieldPos]);
        java.lang.String newFieldValue;
        if (currentFieldValue.toLowerCase().compareTo(LocalizedStrings.getString((short) 272).toLowerCase()) == 0)
            newFieldValue = LocalizedStrings.getString((short) 302);
        else
            newFieldValue = LocalizedStrings.getString((short) 272);
        // Update the field and update the text string.
        clearField(fieldPos);
        int index = 0;
        while (index < newFieldValue.length()) {
           insertChar(fieldPos, newFieldValue.charAt(index));
           index++;
        }
    }

    /**
     * Pads with leading zeros up to fieldDigits, so 5 becomes "05", and rewrites the field only
     * when its text changes.
     */
    private void setFieldValue(int fieldPos, int value) {
        java.lang.String currentFieldValue = text.toString().substring(fieldOffsets[fieldPos], fieldOffsets[fieldPos] + fieldLengths[fieldPos]);
        java.lang.String newFieldValue = java.lang.String.valueOf(value);
        // Add leading 0's if necessary.
        while (newFieldValue.length() < fieldDigits[fieldPos]) {
            newFieldValue = "0".concat(newFieldValue);
        }
        // Update the field and update the text string.
        if (currentFieldValue.compareTo(newFieldValue) != 0) {
            clearField(fieldPos);
            int index = 0;
            while (index < newFieldValue.length()) {
                insertChar(fieldPos, newFieldValue.charAt(index));
                index++;
            }
        }
    }

    /**
     * The frame extends 1 pixel left of the text, 2 above and 2 below. A selected frame is drawn
     * by paintFrame one pixel wider; an unselected one is a plain rectangle.
     */
    private void drawCursor(Graphics g, boolean selected, int x, int y, int width, int height) {
        int frameX = x - 1;
        int frameY = y - 2;
        int frameWidth = width + 3;
        int frameHeight = height + 4;

        if (selected) {
            /* Selected block */
            FormItem2.paintFrame(g, frameX, frameY, frameWidth + 1, frameHeight, selected, false);
        } else {
            /* Unselected block - plain border */
            g.setColor(ItemScreen.borderColor);
            g.drawRect(frameX, frameY, frameWidth, frameHeight - 1);
        }

        // The upper triangle's apex sits 9 pixels above y with its base 4 above; the lower
        // triangle mirrors it below y + height.
        if (hasFlag(1) && selected) {
            /* Triangles above and below the selected block */
            g.setColor(ItemScreen.cursorColor);
            g.fillTriangle(x + width / 2, y - 2 - 5 - 2, x, y - 2 - 2,
                           x + width + 1, y - 2 - 2);
            g.fillTriangle(x + width / 2+1, y + (height + 2) + 5 + 2, x + 1,
                           y + (height + 2) + 2, x + width + 1,
                           y + (height + 2) + 2);
        }
    }

    /**
     * Returns the fixed text and the field slices in text order, skipping empty gaps. For "10:30"
     * with fields at 0 and 3, each 2 long, it gives "10", ":", "30".
     */
    private java.lang.String[] splitFields(java.lang.String text) {
        // Split the display text into fixed parts and field parts.
        java.util.Vector groups = new java.util.Vector();

        int index = 0;
        int i = 0;
        while (i < this.fieldCount) {
        if (this.fieldOffsets[i] > index) {
                groups.addElement(text.substring(index, this.fieldOffsets[i]));
            }
            groups.addElement(text.substring(this.fieldOffsets[i],
                              this.fieldOffsets[i] + this.fieldLengths[i]));
            index = this.fieldOffsets[i] + this.fieldLengths[i];
            i++;
        }
        if (index < text.length()) {
            groups.addElement(text.substring(index));
        }
        java.lang.String[] result = new java.lang.String[groups.size()];
        groups.copyInto(result);
        return result;
    }

    public final boolean isEditing() {
        return hasFlag(2);
    }

    /**
     * True only when every bit of p is set.
     */
    private boolean hasFlag(int p) {
        if((flags & p) == p) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Whatever flag is passed, only bit 2 is set or cleared. Clearing subtracts only when that bit
     * is set, so the other bits are untouched.
     */
    public final void setFlag(int flag, boolean set) {
        if(set) {
            flags |= 2;
        } else if (hasFlag(2)) {
            flags -= 2;
        }
    }

    public final java.util.Date getStartDate() {
        // When reversed is false, create swapped the time groups, so the start time is read from
        // the second set of fields at getEndFieldIndex; getEndDate mirrors this.
        if (reversed) {
            return applyTime(0, startDate);
        }
        return applyTime(getEndFieldIndex(), startDate);
    }

    public final java.util.Date getEndDate() {
        if (reversed) {
            return applyTime(getEndFieldIndex(), endDate);
        }
        return applyTime(0, endDate);
    }

    /**
     * Reads the hour, the minute and, in 12-hour mode, am/pm from consecutive fields starting at
     * startIndex. It sets them on the given Date object itself and returns that object; an hour or
     * minute that is not a number leaves the date unchanged.
     */
    private java.util.Date applyTime(int startIndex, java.util.Date date) {
        java.lang.String hour, minute;
        java.lang.String amPm = null;
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        try {
            int index = startIndex;
            hour = text.toString().substring(fieldOffsets[index], fieldOffsets[index] + fieldLengths[index]);
            index++;
            minute = text.toString().substring(fieldOffsets[index], fieldOffsets[index] + fieldLengths[index]);
            if (use12Hour) {
                index++;
                amPm = text.toString().substring(fieldOffsets[index], fieldOffsets[index] + fieldLengths[index]);
            }
            int hourInt = Integer.parseInt(hour);
            int minutesInt = Integer.parseInt(minute);
            if (use12Hour) {
                // For example "07" with am/pm equal to string 302 gives 19, and "12" with string
                // 272 gives 0.
                if (hourInt < 12) {
                    hourInt += (amPm.toLowerCase().compareTo(LocalizedStrings.getString((short) 302).toLowerCase()) == 0 ? 12 : 0);
                } else {
                    hourInt -= (amPm.toLowerCase().compareTo(LocalizedStrings.getString((short) 272).toLowerCase()) == 0 ? 12 : 0);
                }
            }
            calendar.setTime(date);
            calendar.set(java.util.Calendar.HOUR_OF_DAY, hourInt);
            calendar.set(java.util.Calendar.MINUTE, minutesInt);
            date.setTime(calendar.getTime().getTime());
        } catch (NumberFormatException e) {
        }
        return date;
    }

    /**
     * Each time group holds an hour, a minute and, in 12-hour mode, an am/pm field, so the second
     * group starts at index 3 or 2.
     */
    private int getEndFieldIndex() {
        if (use12Hour) {
            return 3;
        }
        return 2;
    }

    public final Size computeSize() {

        int w;
        if (text != null) {
            java.lang.String[] fieldStrings = splitFields(text.toString());
            // Width is 9 plus each part's width, plus 3 per part in spinner mode, the same spacing
            // paint uses.
            w = 9;
            for(int k = 0; k < fieldStrings.length; k++) {
                int partWidth = AppUtils.stringWidth(textFont, fieldStrings[k]);
                w += partWidth + ((hasFlag(1)) ? 3 : 0);
            }

        } else {
            // Without text, the width is the label width with a floor of 150 pixels, plus 4.
            w = 4 + java.lang.Math.max(AppUtils.stringWidth(labelFont, label), 150);
        }

        int h;
        // Flag 256 or an empty label leaves out the label row.
        if(hasFlag(256) || StringUtils.isNotEmpty(label) == false) {
            h = 4 + textFont.getHeight() + 8;
        } else {
            h = 2 + labelFont.getHeight() + 2 + textFont.getHeight() + 2;
        }
        // Spinner mode adds 18 pixels of height.
        if (hasFlag(1)) {
            h += 18;
        }

        return new Size(w, h);
    }

}
