package unnamed;

/**
 * Logarithm and power, which CLDC 1.1's Math lacks.
 */
public final class MathFunctions {

	private static final double LN2 = 0.6931471805599453;

	private static MathFunctions instance;

	public static MathFunctions getInstance() {
		if (instance == null) {
			instance = new MathFunctions();
		}
		return instance;
	}

	/**
	 * Natural logarithm: x = m * 2^k with m near 1, then ln m = 2 * atanh((m - 1) / (m + 1)) by its
	 * series (|z| <= 0.2, so 20 terms reach double precision).
	 */
	public double log(double x) {
		if (!(x > 0.0) || x == Double.POSITIVE_INFINITY) {
			throw new ArithmeticException(Messages.get(6));
		}
		int k = 0;
		while (x > 1.5) {
			x /= 2.0;
			k++;
		}
		while (x < 0.75) {
			x *= 2.0;
			k--;
		}
		double z = (x - 1.0) / (x + 1.0);
		double z2 = z * z;
		double term = z;
		double sum = 0.0;
		for (int i = 1; i < 40; i += 2) {
			sum += term / i;
			term *= z2;
		}
		return 2.0 * sum + k * LN2;
	}

	/**
	 * base^exponent for a positive base, as e^(exponent * ln base).
	 */
	public double pow(double base, double exponent) {
		return exp(exponent * log(base));
	}

	/**
	 * e^x = 2^k * e^r with |r| <= ln2 / 2, e^r by its series.
	 */
	private double exp(double x) {
		if (x > 710.0) {
			return Double.POSITIVE_INFINITY;
		}
		if (x < -746.0) {
			return 0.0;
		}
		int k = (int) Math.floor(x / LN2 + 0.5);
		double r = x - k * LN2;
		double term = 1.0;
		double sum = 1.0;
		for (int i = 1; i <= 20; i++) {
			term *= r / i;
			sum += term;
		}
		for (; k > 0; k--) {
			sum *= 2.0;
		}
		for (; k < 0; k++) {
			sum /= 2.0;
		}
		return sum;
	}
}
