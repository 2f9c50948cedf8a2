/*
 * Drives MainActivity under Robolectric through the Device helper and checks what the main screen
 * shows. It covers the views bound and the location permission asked for on start, and strike, dip
 * and compass for each sensor reading. It also covers the declination field's effect on strike,
 * location fixes in degrees, minutes and seconds, and the altitude label. setUp calls
 * Device.setUp(false) before every test, and the tests that feed fixes call Device.setUp(true)
 * again before starting the activity. The pause test builds its own controller rather than using
 * Device.startMain, so it can pause and resume the same activity.
 */
package nz.tormetec.android.geologicalinspector;

import android.Manifest;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp(false);
    }

    @Test
    public void startsResumedWithViewsBoundAndAsksForLocation() {
        MainActivity activity = Device.startMain();
        assertTrue(activity.isResumed());
        assertNotNull(activity.tv_strike);
        assertNotNull(activity.gps_att);
        assertNotNull(activity.add_button);
        // Only fine location is asked for, and the request comes during start-up with no user
        // action.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void showsStrikeDipAndCompassOfEachReading() throws Exception {
        MainActivity activity = Device.startMain();
        Device.reading(Device.ACC, Device.MAG);
        // Strike reads 180° more than the compass for the same reading: 58.25 + 180 = 238.25 here,
        // and 25.18 + 180 = 205.18 for the second reading.
        assertEquals("238.25°", activity.tv_strike.getText().toString());
        assertEquals("21.83°", activity.tv_dip.getText().toString());
        assertEquals("58.25°", compassText(activity));
        // The dial image is turned by the compass angle itself, checked to within 0.01°.
        assertEquals(58.25f, activity.findViewById(R.id.main_image_dial).getRotation(), 0.01f);

        Device.reading(new float[]{1, 5, 8}, new float[]{-12, 20, -35});
        assertEquals("205.18°", activity.tv_strike.getText().toString());
        assertEquals("32.51°", activity.tv_dip.getText().toString());
        assertEquals("25.18°", compassText(activity));
    }

    private static String compassText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textView_angle_campass)).getText().toString();
    }

    @Test
    public void declinationTurnsTheStrike() throws Exception {
        MainActivity activity = Device.startMain();
        // A declination of 10 is subtracted from the strike: 238.25 − 10 = 228.25.
        activity.magEdit.setText("10");
        Device.reading(Device.ACC, Device.MAG);
        assertEquals("228.25°", activity.tv_strike.getText().toString());

        // A lone minus sign or point keeps the declination; an empty field is zero.
        activity.magEdit.setText("-");
        // Checked on the static SensorData.mag_dec rather than on screen, with no new reading in
        // between.
        assertEquals(10f, SensorData.mag_dec, 0f);
        activity.magEdit.setText(".");
        assertEquals(10f, SensorData.mag_dec, 0f);
        activity.magEdit.setText("");
        Device.reading(Device.ACC, Device.MAG);
        // With the field emptied the declination drops to zero and the strike is back to 238.25.
        assertEquals("238.25°", activity.tv_strike.getText().toString());
    }

    @Test
    public void showsANewFixWithoutASensorTick() throws Exception {
        Device.setUp(true);
        MainActivity activity = Device.startMain();
        // The fix alone updates the labels, with no sensor reading after it. −41.29° gives 41° and
        // 0.29 × 60 = 17.4′, so 17′, then 0.4 × 60 = 24″, with S for the negative sign. 174.78°
        // gives 46.8′, so 46′48″ E.
        Device.fix("network", -41.29, 174.78, 100);
        assertEquals("41°17'24\" S", activity.gps_lan.getText().toString());
        assertEquals("174°46'48\" E", activity.gps_lon.getText().toString());
        Device.fix("network", 10.5, -70.25, 0);
        // Whole minutes give 0″: 10.5° is 10°30′0″ N and −70.25° is 70°15′0″ W.
        assertEquals("10°30'0\" N", activity.gps_lan.getText().toString());
        assertEquals("70°15'0\" W", activity.gps_lon.getText().toString());
    }

    @Test
    public void pausedScreenStopsTheSensorTimerAndResumeStartsIt() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause();
        Device.idle();
        // Cleared after the pause has been processed, so only a tick during the real 1.5 s sleep
        // below could set it again.
        SensorService.getInstance().isTimerDue = false;
        Thread.sleep(1500);
        Device.idle();
        assertFalse(SensorService.getInstance().isTimerDue);

        // After resume a new reading reaches the screen again.
        main.resume();
        Device.reading(Device.ACC, Device.MAG);
        assertEquals("238.25°", main.get().tv_strike.getText().toString());
    }

    @Test
    public void correctsTheAltitudeOfAGpsFixOnly() throws Exception {
        Device.setUp(true);
        MainActivity activity = Device.startMain();
        Device.fix("gps", -41.29, 174.78, 100);
        // A fix from the gps provider at 100 m is shown 11 m higher here and tagged GPS; the same
        // fix from network is shown as given, with no tag.
        assertEquals("111 m GPS", activity.gps_att.getText().toString());
        Device.fix("network", -41.29, 174.78, 100);
        assertEquals("100 m", activity.gps_att.getText().toString());
    }
}
