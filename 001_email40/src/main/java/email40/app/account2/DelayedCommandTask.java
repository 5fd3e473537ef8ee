/*
 * Timer task that stops the owner's timer and then dispatches the owner's okCommand through its
 * current form against the alert form, as if the user had pressed it. When okCommand is null, a
 * command with an empty label is created first and kept on the owner for later runs.
 */
package email40.app.account2;

import java.util.TimerTask;

import javax.microedition.lcdui.Command;

final class DelayedCommandTask extends TimerTask {

    private BaseScreen owner = null;

    public DelayedCommandTask(BaseScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        BaseScreen.clearTimer(owner, null);
        if (owner.okCommand == null) {
            owner.okCommand = new Command("", Command.SCREEN, 1);
        }
        owner.currentForm.dispatchCommand(owner.okCommand, null, owner.alertForm);
    }
}
