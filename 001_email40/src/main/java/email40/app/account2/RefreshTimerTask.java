/*
 * Timer tick for the progress animation. While a progress item exists, it shows the next frame of
 * the default frame set. Otherwise it cancels and clears the shared timer. Exceptions thrown
 * during a tick are swallowed.
 */
package email40.app.account2;

import java.util.Timer;
import java.util.TimerTask;

final class RefreshTimerTask extends TimerTask {


  RefreshTimerTask() {
  }


  public final void run() {
    try {
      if (DialogFactory.getProgressItem() != null) {
        // With 4 frames, index 3 wraps to 0.
        DialogFactory.setFrameIndex((DialogFactory.getFrameIndex() + 1) % DialogFactory.getFrames()[DialogFactory.getDefaultValue()].length);
        DialogFactory.updateProgress(DialogFactory.getFrames()[DialogFactory.getDefaultValue()][DialogFactory.getFrameIndex()]);
        return;
      }
      DialogFactory.getTimer().cancel();
      DialogFactory.clearTimer((Timer) null);
      return;
    }
    catch (Exception ignored) {
      return;
    }
  }
}
