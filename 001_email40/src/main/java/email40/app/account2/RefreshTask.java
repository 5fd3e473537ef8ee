/*
 * A TimerTask that acts only while the account's application data is locked. It waits until the
 * owner screen's form is on top, then posts one envelope for the account and clears the lock.
 */
package email40.app.account2;

import java.util.TimerTask;

import email40.app.account3.AccountInfo;
import email40.app.message.Envelope;
import email40.app.message.NavigationController;
import email40.app.ui.DisplayManager;

final class RefreshTask extends TimerTask
{

	private final BaseScreen owner;
	private AccountInfo account = null;
	
	public RefreshTask(BaseScreen owner, AccountInfo accountRef)
	{
		this.owner = owner;
		this.account = accountRef;
	}
	
	public final void run()
	{
		try
		{
			email40.app.config.AccountInfo appdata = (email40.app.config.AccountInfo)account.getApplicationAccount();
			
			if (!appdata.locked)
			{
				// Once the data is unlocked, including by this task's own earlier run, the task
				// cancels itself. Any exception inside run is swallowed.
				this.cancel();
			}
			else
			{
				DisplayManager dispMgr = DisplayManager.getInstance();
				if (dispMgr.isTop(owner.currentForm))
				{
					Envelope available = Envelope.ofValueWithMode(-1, 7, 0, account.sessionId);
	        		NavigationController.getInstance().postEvent(available);
	        		appdata.locked = false;
				}
			}
		}
		catch (Exception e)
		{
		}
		
	}
}
