package nz.tormetec.android.geologicalinspector;

/**
 * One-dimensional Kalman filter for a value that is taken to stay constant between readings, such
 * as one axis of a sensor held still.
 */
public class KalmanFilter {
    /* Process noise: how much the true value may drift between readings */
    double q;
    /* Measurement noise: how much one reading scatters */
    double r;
    /* Current estimate and its error covariance */
    double x;
    double p;

    /**
     * Starts over with no knowledge of the value: a large error covariance makes the first reading
     * count almost in full.
     */
    public void init() {
        // update divides by p + r, so init must run first. With all fields zero the gain is 0/0
        // and the estimate becomes NaN.
        q = 1e-4;
        r = 0.25;
        x = 0;
        p = 1e6;
    }

    /**
     * Takes one reading and returns the new estimate.
     */
    public double update(double measurement) {
        // Predict: the state stays, its uncertainty grows by the process noise
        p = p + q;
        // Correct: weigh the reading by the Kalman gain
        double k = p / (p + r);
        // On the first reading after init, k = 1 − 0.25/(1e6 + 0.25) ≈ 0.99999975.
        x = x + k * (measurement - x);
        p = (1 - k) * p;
        return x;
    }
}
