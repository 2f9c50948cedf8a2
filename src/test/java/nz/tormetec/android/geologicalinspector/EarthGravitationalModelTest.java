/*
 * Checks that EarthGravitationalModel refuses to compute before any load. It also checks that,
 * after loading the bundled coefficient table, the model gives geoid heights within 5 cm of the
 * expected values at two points.
 */
package nz.tormetec.android.geologicalinspector;

import org.junit.Test;

import java.io.FileInputStream;

import static org.junit.Assert.assertEquals;

public class EarthGravitationalModelTest {

    @Test(expected = IllegalStateException.class)
    public void refusesBeforeALoad() {
        new EarthGravitationalModel().heightOffset(0, 0, 0);
    }

    @Test
    public void geoidHeightsOfTheEgm180Table() throws Exception {
        EarthGravitationalModel model = new EarthGravitationalModel();
        model.load(new FileInputStream("src/main/res/raw/egm180"));
        // The altitude of 100 does not enter the result; only latitude and longitude do.
        assertEquals(11.59, model.heightOffset(-41.29, 174.78, 100), 0.05);
        assertEquals(18.33, model.heightOffset(0, 0, 0), 0.05);
    }
}
