/*
 * Tests KalmanFilter on a constant input, where the estimate must reach the value, and on noisy
 * readings around 9.81, where the estimates must scatter far less than the readings.
 */
package nz.tormetec.android.geologicalinspector;

import org.junit.Test;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class KalmanFilterTest {

    @Test
    public void convergesToASteadyValue() {
        KalmanFilter filter = new KalmanFilter();
        filter.init();
        double estimate = 0;
        for (int i = 0; i < 20; i++) {
            // p starts at 1e6, so the first gain is about 0.99999975 and the estimate is nearly
            // -30.5 after one step. Twenty steps leave it within 1e-3.
            estimate = filter.update(-30.5);
        }
        assertEquals(-30.5, estimate, 1e-3);
    }

    @Test
    public void smoothsNoisyReadings() {
        KalmanFilter filter = new KalmanFilter();
        filter.init();
        // The fixed seed makes the noise, and so the outcome, the same on every run.
        Random random = new Random(7);
        double readingSpread = 0;
        double estimateSpread = 0;
        for (int i = 0; i < 200; i++) {
            double reading = 9.81 + random.nextGaussian();
            double estimate = filter.update(reading);
            // Only the second hundred readings count, after the gain has settled to a small value.
            if (i >= 100) {
                readingSpread += (reading - 9.81) * (reading - 9.81);
                estimateSpread += (estimate - 9.81) * (estimate - 9.81);
            }
        }
        // The estimates' summed squared error must be under a tenth of the raw readings'.
        assertTrue(estimateSpread < readingSpread / 10);
    }
}
