package unnamed;

/**
 * Screen size classes: SMALL for 128-pixel-wide screens, LARGE for 240-pixel-wide ones.
 */
final class ScreenLayout {

	static final ScreenLayout SMALL = new ScreenLayout();

	static final ScreenLayout LARGE = new ScreenLayout();

	private ScreenLayout() {
	}
}
