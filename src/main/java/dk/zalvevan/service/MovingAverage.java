package dk.zalvevan.service;

/**
 * Mean of the last values pushed, for compass azimuths in degrees (-180 to 180). The values are
 * angles, so the mean is taken of their unit vectors: 179 and -179 average to 180, not 0.
 */
public class MovingAverage {
	private final double[] mValues;
	private int mCount = 0;
	private int mNext = 0;

	/**
	 * @param window how many of the latest values the mean covers (at least 1)
	 */
	public MovingAverage(int window) {
		mValues = new double[Math.max(1, window)];
	}

	/** Adds an azimuth in degrees; once the window is full the oldest value drops out. */
	public void pushValue(double value) {
		mValues[mNext] = value;
		mNext = (mNext + 1) % mValues.length;
		if (mCount < mValues.length) {
			mCount++;
		}
	}

	/**
	 * The circular mean of the values in the window in degrees, -180 to 180; 0 before any value
	 * was pushed or when the values cancel out exactly.
	 */
	public double getValue() {
		double sumSin = 0;
		double sumCos = 0;
		for (int n = 0; n < mCount; n++) {
			double rad = Math.toRadians(mValues[n]);
			sumSin += Math.sin(rad);
			sumCos += Math.cos(rad);
		}
		return Math.toDegrees(Math.atan2(sumSin, sumCos));
	}
}
