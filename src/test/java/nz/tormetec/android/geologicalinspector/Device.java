package nz.tormetec.android.geologicalinspector;

import android.Manifest;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part under Robolectric: the accelerometer and magnetometer, location fixes
 * and the location permission. Used by the tests and by StartApp.
 */
class Device {
    static final float[] ACC = {3, -2, 9};
    static final float[] MAG = {10, 15, -30};

    static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Clears the app's shared state of an earlier run in this JVM and adds the two sensors. */
    static void setUp(boolean grantLocation) throws Exception {
        // Static state survives from one test to the next in the same JVM. It is cleared here so
        // each test starts with a fresh service.
        SensorService.ss = null;
        // The location service's singleton field is private, so it is cleared through reflection.
        Field service = LocationService.class.getDeclaredField("mLocationService");
        service.setAccessible(true);
        service.set(null, null);
        SensorData.mag_dec = 0;
        // Dropped so that database() opens this run's database instead of one left by an earlier
        // test.
        database = null;
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        if (grantLocation) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void send(int type, float[] values) {
        Sensor sensor = sensors().getDefaultSensor(type);
        // The values are cloned, so a listener that keeps or changes the event's array cannot
        // alter ACC or MAG.
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values.clone()).build(), sensor);
    }

    /** Waits for SensorService's next timer tick, then delivers one reading of each sensor. */
    static void reading(float[] acc, float[] mag) throws InterruptedException {
        // Polls for up to 300 × 10 ms = 3 s, running main-looper tasks in between. The readings
        // are sent even if the tick never comes.
        for (int i = 0; i < 300 && !SensorService.getInstance().isTimerDue; i++) {
            Thread.sleep(10);
            idle();
        }
        send(Sensor.TYPE_ACCELEROMETER, acc);
        send(Sensor.TYPE_MAGNETIC_FIELD, mag);
        idle();
    }

    /** Presses record, delivers 200 readings of each sensor to the sampling task and waits for it. */
    static void record(MainActivity activity, float[] acc, float[] mag) throws InterruptedException {
        activity.record_button.performClick();
        // Waits with no limit until the recording task has registered its listener. Readings sent
        // before that would not reach it.
        while (!sampling()) {
            Thread.sleep(5);
        }
        for (int i = 0; i < MainActivity.RecordEntryTask.DATA_COUNT; i++) {
            send(Sensor.TYPE_ACCELEROMETER, acc);
            send(Sensor.TYPE_MAGNETIC_FIELD, mag);
        }
        // Waits up to 500 × 10 ms = 5 s for the progress layout to hide, which marks the task as
        // finished.
        for (int i = 0; i < 500 && activity.progressLayout.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static boolean sampling() {
        for (SensorEventListener listener : shadowOf(sensors()).getListeners()) {
            if (listener instanceof MainActivity.RecordEntryTask.SensorHandler) {
                return true;
            }
        }
        return false;
    }

    /** The app's database, opened once a test. */
    static SQLiteDatabase database() {
        if (database == null) {
            database = new RecordsDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        }
        return database;
    }

    private static SQLiteDatabase database;

    /** A location fix from the given provider, newer than any before it. */
    static void fix(String provider, double latitude, double longitude, double altitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(10);
        // Each fix is stamped one second after the previous one. Because fixes is never reset,
        // this holds across tests in the same JVM too.
        location.setTime(System.currentTimeMillis() + fixes++ * 1000);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    private static int fixes = 0;
}
