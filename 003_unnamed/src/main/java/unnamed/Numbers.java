package unnamed;

/**
 * Reads and writes the decimal numbers of the form fields.
 */
public final class Numbers {

	/** Fraction digits that format writes at most. */
	private static final int FRACTION_DIGITS = 3;

	private static Numbers instance;

	private final StringBuffer text = new StringBuffer();

	public static Numbers getInstance() {
		if (instance == null) {
			instance = new Numbers();
		}
		return instance;
	}

	public static double parse(String value) {
		return Double.parseDouble(value);
	}

	/**
	 * Rounds half up to the given number of decimal places.
	 */
	public static double round(double value, int places) {
		double scale = 1.0;
		for (int i = 0; i < places; i++) {
			scale *= 10.0;
		}
		return Math.floor(value * scale + 0.5) / scale;
	}

	/**
	 * Writes value in plain decimal notation with up to three fraction digits and no trailing
	 * zeros. Answers null when the text would be longer than width, or value is not finite.
	 */
	public String format(double value, int width) {
		refresh();
		if (value < 0.0) {
			text.append('-');
			value = -value;
		}
		double limit = 1.0;
		for (int i = 0; i < width; i++) {
			limit *= 10.0;
		}
		if (!(value < limit)) {
			return null;
		}
		long scale = 1;
		for (int i = 0; i < FRACTION_DIGITS; i++) {
			scale *= 10;
		}
		long units = (long) Math.floor(value * scale + 0.5);
		text.append(units / scale);
		long fraction = units % scale;
		if (fraction != 0) {
			text.append('.');
			String digits = String.valueOf(scale + fraction).substring(1);
			int end = digits.length();
			while (digits.charAt(end - 1) == '0') {
				end--;
			}
			text.append(digits.substring(0, end));
		}
		if (text.length() > width) {
			return null;
		}
		return text.toString();
	}

	/**
	 * Drops the text kept from the last format.
	 */
	public void refresh() {
		text.setLength(0);
	}
}
