package nz.tormetec.android.geologicalinspector;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to the accelerometer, the magnetometer and, when present, the barometer. Readings are
 * processed only after a timer tick, which throttles updates to roughly one per refreshTime.
 */
public class SensorService implements SensorEventListener {
    public static final String SENSOR_UPDATED = "nz.tormetec.android.geologicalinspector.SensorService.SENSOR_UPDATED";
    public static final String TAG = "SensorService";
    private final static int TIMEOUT = 5000;
    private Context mContext;
    public SensorManager mSM;
    public Sensor mAcc, mMag,mMagC,mBaro;
    static SensorService ss = null;

    // when the barometer got new value, we got the altitude based on
    // the pressure and the Mean Sea Level Pressure (MSLP), which is
    // user's input via the settings menu
    // Mean Sea Level Pressure (MSLP) is the atmospheric pressure at sea level.
    // It is reported in most weather reports to indicate atmospheric pressure
    // at the surface of the reported location.
    static float baroAltitude = -999;
    static Float mslp;

    Location mLocatioin;

    // Math function
    Formula f;

    // Sensor data
    boolean isTimerDue = false;
    float accx,accy,accz;
    float magx,magy,magz;
    private float currentBarometerValue;


    /**
     * The timer thread only posts a message. The flag is set on the thread whose Looper this
     * Handler was built with, so the constructor must run on a Looper thread.
     */
    final Handler h = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // set on every timer tick
            isTimerDue = true;
            // Returning false lets the Handler also call its own handleMessage.
            return false;

        }
    });

    boolean isAccupdated = false;
    boolean isMagUpdated = false;


    Timer timer = new Timer();
    long refreshTime;

    private long lastBarometerAltitudeTimestamp = -1;

    // Add a broadcaster to notify the main thread the update of sensor data
    LocalBroadcastManager broadcaster;

    public SensorService(Context context, long refreshTime) {
        mContext = context;

        mSM = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        mAcc = mSM.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMag = mSM.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        mMagC = mSM.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mBaro = mSM.getDefaultSensor(Sensor.TYPE_PRESSURE);
        mSM.registerListener(this, mAcc, SensorManager.SENSOR_DELAY_GAME);
        mSM.registerListener(this, mMag, SensorManager.SENSOR_DELAY_GAME);
        mSM.registerListener(this, mMagC, SensorManager.SENSOR_DELAY_GAME);

        // the barometer might be null
        if(mBaro != null){
            Log.d(TAG,"Has Baro Sensor and resgisted for update");
            mSM.registerListener(this,mBaro,SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Fires immediately and then every refreshTime ms. Timer rejects a period of zero or less
        // with IllegalArgumentException.
        timer.schedule(new updateTimerdue(), 0, refreshTime);
        this.refreshTime = refreshTime;

        ss = this;


        broadcaster = LocalBroadcastManager.getInstance(mContext);

        // create the location with N/A data
        // then get from event
        SensorData.location = new Location("");

        f = new Formula();
    }
    /**
     * Returns the most recently constructed instance, or null if none has been built.
     */
    public static SensorService getInstance(){
        if(ss != null) return ss;
        else return null;
    }


    public void sendResult() {
        Intent intent = new Intent(SENSOR_UPDATED);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * f.init must run before any getter so they all reflect the same readings. The broadcast is
     * sent last so receivers see a complete set of values.
     */
    void updateData(){

        // Update acc, mag, gravity and strike and dip
        f.init(accx, accy, accz, magx, magy, magz,SensorData.mag_dec);

        SensorData.accx = f.getAccx();
        SensorData.accy = f.getAccy();
        SensorData.accz = f.getAccz();

        SensorData.angf = f.getAngf();
        SensorData.angi = f.getAngi();
        SensorData.angp = f.getAngp();


        SensorData.magx = f.getMagx();
        SensorData.magy = f.getMagy();
        SensorData.magz = f.getMagz();

        SensorData.dip = f.getDip();
        SensorData.strike = f.getStrike();


        SensorData.vnx = f.getVnx();
        SensorData.vny = f.getVny();
        SensorData.vnz = f.getVnz();
        SensorData.alpha = f.getAlpha();

        sendResult();
    }


    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Events that arrive while no tick is due are discarded, including pressure readings.
        if (isTimerDue) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    accx = event.values[0];
                    accy = event.values[1];
                    accz = event.values[2];
                    isAccupdated = true;
                    Log.d(TAG,"Acc updated: x:"+accx+" Y:"+accy+" Z:"+accz);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    magx = event.values[0];
                    magy = event.values[1];
                    magz = event.values[2];
                    isMagUpdated = true;
                    Log.d(TAG,"Mag updated: x:"+magx+" Y:"+magy+" Z:"+magz);
                    break;
                case Sensor.TYPE_PRESSURE:
                    currentBarometerValue = event.values[0];
                    // event.timestamp is in nanoseconds; for example, 5,000,000,000 ns becomes
                    // 5000 ms.
                    double currentTimestamp = (event.timestamp/NS_TO_MS_CONVERSION);
                    double elapsedTime = (currentTimestamp-lastBarometerAltitudeTimestamp);
                    // if this is the first time to receive the barometer value
                    // or 5 seconds have past, then we re-calculate the altitude based on pressure
                    if((lastBarometerAltitudeTimestamp==-1)||
                            (elapsedTime>TIMEOUT)) {
                        // Recomputed at most once per TIMEOUT (5000 ms) of sensor time. The
                        // standard atmosphere is the reference unless the user has set mslp.
                        baroAltitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE,currentBarometerValue);
                        if(mslp != null){
                            baroAltitude = SensorManager.getAltitude(mslp,currentBarometerValue);
                        }
                        Log.d(TAG, "BaroAltitude updated to: " + baroAltitude);
                        lastBarometerAltitudeTimestamp = (long)currentTimestamp;
                    }
                    break;
                default:
                    Log.d(TAG, "Unknown sensor type " + event.sensor.getType());
            }


            // Both sensors must report after the tick before derived values are published.
            // Resetting all three flags means the next update waits for another tick; a pressure
            // event alone leaves the tick pending.
            if (isAccupdated && isMagUpdated) {
                // update information
                updateData();
                isTimerDue = false;
                isMagUpdated = false;
                isAccupdated = false;
            }
        }
    }


    /**
     * Stops the listeners and the timer thread while the screen is paused; onResume starts them
     * again on a new Timer, as a cancelled one takes no more tasks.
     */
    protected void onPause() {
        mSM.unregisterListener(this, mAcc);
        mSM.unregisterListener(this, mMag);
        mSM.unregisterListener(this, mMagC);
        mSM.unregisterListener(this, mBaro);
        timer.cancel();
    }

    protected void onResume() {
        mSM.registerListener(this, mAcc, 50 * 1000, 5 * 1000);// ~ 20 fps and 5 ms report delay
        mSM.registerListener(this, mMag, 50 * 1000, 5 * 1000);
        mSM.registerListener(this, mMagC, 50 * 1000, 5 * 1000);
        mSM.registerListener(this, mBaro, SensorManager.SENSOR_DELAY_NORMAL);
        timer.cancel();
        timer = new Timer();
        timer.schedule(new updateTimerdue(), 0, refreshTime);
    }

    protected void onStart() {
        Log.d(TAG,"start compass");
    }

    /**
     * Runs on the Timer's background thread and only hands off to h.
     */
    class updateTimerdue extends TimerTask {
        public void run() {
            h.sendEmptyMessage(0);
        }
    }

    /**
     * 1 ms = 1,000,000 ns.
     */
    private static final long NS_TO_MS_CONVERSION = 1000000;

}
