package email40.app.message;

/**
 * The navigation controller as the screens reach it: the registered c.
 */
public abstract class NavigationController extends c
{
    public static NavigationController getInstance()
    {
        return (NavigationController) c.getInstance();
    }
}
