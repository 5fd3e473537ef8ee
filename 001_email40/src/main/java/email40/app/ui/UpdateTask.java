/*
 * Timer task that calls onStart on the focused widget, each stacked view's widget and the root
 * under the display manager's lock, then refreshes the overlay.
 */
package email40.app.ui;

import java.util.TimerTask;

import email40.app.html.BaseController;

final class UpdateTask extends TimerTask
{
  private final DisplayManager navigator;

  UpdateTask(DisplayManager displayManager)
  {
    this.navigator = displayManager;
  }

  public final void run()
  {
    // Once the active controller is no longer runnable, the task cancels itself and the timer
    // stops running it.
    if (BaseController.activeController.isRunnable())
    {
      synchronized (this.navigator.lock) {
        if (this.navigator.focused != null) {
          this.navigator.focused.onStart();
        }
        ItemView view;
        Widget widget;
        for (int i = 0; i < this.navigator.stack.size(); i++) {
          view = (ItemView)this.navigator.stack.elementAt(i);
          widget = view.getItem();
          widget.onStart();
        }
        if (this.navigator.root != null)
          this.navigator.root.onStart();
      }
      if (this.navigator.overlay != null)
        this.navigator.overlay.refresh();
    }
    else
      cancel();
  }
}
