/*
 * A TimerTask that, on each run, sets one fixed input state on its TextEditorItem.
 */
package email40.app.account2;

import java.util.TimerTask;

final class RepaintTask extends TimerTask
{
	private final TextEditorItem owner;

	public RepaintTask(TextEditorItem owner)
	{
		this.owner = owner;
	}
	
	public final void run()
	{
		owner.setInputState(524288);
	}
}
