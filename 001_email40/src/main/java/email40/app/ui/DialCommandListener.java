/*
 * Handles the two commands of the dial editor dialog. On OK it walks from the dialog's first item
 * along the parent links to the first TextInputItem and reads its text. It strips phone
 * separators, opens a "tel:" URL and then shows the owning TextItem's screen again. Cancel only
 * shows that screen again. Item events, focus changes and the command list are all no-ops.
 */
package email40.app.ui;

import email40.app.html.BaseController;
import email40.app.util.StringUtils;

import java.util.Vector;

import javax.microedition.lcdui.Command;

final class DialCommandListener implements FormListener {
    private final TextItem owner;
    private final Command okCommand;
    private final Command cancelCommand;

    DialCommandListener(TextItem owner, Command ok, Command cancel) {
        this.owner = owner;
        this.okCommand = ok;
        this.cancelCommand = cancel;
    }

    public final void onItemEvent(FormItem item, int event) {
    }

    public final void setFocused(boolean focused) {
    }

    public final void onCommand(Command command, FormItem item, ItemScreen screen) {
        if (command == this.okCommand) {
            String number = null;
            FormItem current = screen.getFirstItem();
            while (current != null) {
                if (current instanceof TextInputItem) {
                    number = ((TextInputItem) current).getText();
                    break;
                }
                current = current.parent;
            }

            if (StringUtils.isNotEmpty(number)) {
                // Each separator is removed one occurrence at a time: after a removal, continue
                // re-checks the same separator. For example, "(555) 123-4567" becomes
                // "5551234567". Only the first occurrence is looked at. A '+' at index 0 is kept,
                // so "+1 555" becomes "+1555", and later '+' signs stay too. A separator that is
                // the string's last character is also left in place, and that separator is then
                // passed over.
                String separators = ".-()+ ";
                byte[] sepBytes = separators.getBytes();
                int i = 0;
                while (i < sepBytes.length) {
                    int index = number.indexOf((char) sepBytes[i]);
                    if (index != -1 && (((char) sepBytes[i] != '+') || (index != 0))) {
                        if (index < number.length() - 1) {
                            number = number.substring(0, index) + number.substring(index + 1);
                            continue;
                        }
                    }
                    i++;
                }
                String url = "tel:" + number;
                BaseController.openUrl(url);
            }

            DisplayManager.getInstance().show(this.owner.screen);
            return;
        }

        if (command == this.cancelCommand) {
            DisplayManager.getInstance().show(this.owner.screen);
        }
    }

    public final Vector getCommands(FormItem item, ItemScreen screen) {
        return new Vector();
    }
}
