/*
 * Displays accelerometer, magnetometer, angle, normal-vector and bearing values read from
 * SensorData's static fields. All five text views are refilled each time SensorService broadcasts
 * SENSOR_UPDATED. The receiver lives from onStart to onStop, while the sensors are resumed and
 * paused through the SensorService singleton in step with this screen's onResume and onPause.
 * onCreate fills the views once, so the last known values show before the first broadcast arrives.
 */
package nz.tormetec.android.geologicalinspector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Shows the raw and derived sensor values that SensorService publishes in SensorData.
 */
public class DataviewActivity extends AppCompatActivity {
    TextView tv_acc, tv_mag, tv_angles, tv_vector, tv_alpha;
    /**
     * Readings and angles get two decimals; the normal vector's components get four, through
     * vectorFormatter.
     */
    NumberFormat formatter = new DecimalFormat("#0.00");
    NumberFormat vectorFormatter = new DecimalFormat("#0.0000");

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dataview);
        tv_acc = (TextView) findViewById(R.id.textView_acc);
        tv_mag = (TextView) findViewById(R.id.textView_mag);
        tv_angles = (TextView) findViewById(R.id.textView_angles);
        tv_vector = (TextView) findViewById(R.id.textView_vector);
        tv_alpha = (TextView) findViewById(R.id.textView_alpha);
        // Without this fill the views would stay empty until the next broadcast.
        updateData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiver, new IntentFilter(SensorService.SENSOR_UPDATED));
    }

    /* MainActivity stops the sensors when it pauses, so this screen runs them while it is shown */
    @Override
    protected void onResume() {
        super.onResume();
        SensorService.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SensorService.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        // The receiver is removed before super.onStop, mirroring its registration after
        // super.onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }

    /**
     * Converts radians to degrees with two decimals, e.g. Math.PI / 4 gives "45.00" and -Math.PI /
     * 2 gives "-90.00".
     */
    String degrees(double radians) {
        return formatter.format(radians / Math.PI * 180);
    }

    void updateData() {
        tv_acc.setText(getString(R.string.data_acc, formatter.format(SensorData.accx),
                formatter.format(SensorData.accy), formatter.format(SensorData.accz)));
        tv_mag.setText(getString(R.string.data_mag, formatter.format(SensorData.magx),
                formatter.format(SensorData.magy), formatter.format(SensorData.magz)));
        // The three angles are stored in radians and pass through degrees(); the raw readings
        // above are shown as they are.
        tv_angles.setText(getString(R.string.data_angles, degrees(SensorData.angf),
                degrees(SensorData.angi), degrees(SensorData.angp)));
        tv_vector.setText(getString(R.string.data_vector, vectorFormatter.format(SensorData.vnx),
                vectorFormatter.format(SensorData.vny), vectorFormatter.format(SensorData.vnz)));
        // alpha is the same bearing, in radians, that the compass arrow turns to.
        tv_alpha.setText(getString(R.string.data_alpha, degrees(SensorData.alpha)));
    }
}
