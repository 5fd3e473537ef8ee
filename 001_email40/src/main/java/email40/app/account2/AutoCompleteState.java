package email40.app.account2;

/**
 * The recipient word under the caret of the compose screen, kept between key presses so the
 * address book is searched only when the text or the caret moved.
 */
final class AutoCompleteState {
	String query;
	String text = "";
	int cursor = -1;
	int start;
	int end;
	boolean matched;

	AutoCompleteState(ComposeScreen owner) {
	}
}
