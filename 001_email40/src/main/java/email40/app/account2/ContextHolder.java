/*
 * Empty holder whose constructor ignores the screen passed to it.
 */
package email40.app.account2;

final class ContextHolder {
    ContextHolder(BaseScreen screen) {}
}
