package nz.tormetec.android.geologicalinspector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Turns the compass arrow to the bearing SensorService publishes in SensorData.alpha and shows it
 * in degrees.
 */
public class Compass {
    /**
     * Both views must be set before start, because the receiver writes to them on every update.
     */
    public ImageView arrowView;
    public TextView angle;

    private Context mContext;
    private NumberFormat formatter = new DecimalFormat("#0.00");

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // alpha is in radians, clockwise from the top of the device, as setRotation turns
            double degrees = SensorData.alpha / Math.PI * 180;
            // For example, alpha = π/2 turns the arrow 90° and shows "90.00°".
            arrowView.setRotation((float) degrees);
            angle.setText(formatter.format(degrees) + "°");
        }
    };

    public Compass(Context context) {
        mContext = context;
    }

    public void start() {
        // MainActivity starts it in both onStart and onResume: register the receiver once
        stop();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver,
                new IntentFilter(SensorService.SENSOR_UPDATED));
    }

    /**
     * start also calls this. LocalBroadcastManager does nothing when it is asked to unregister a
     * receiver that is not registered.
     */
    public void stop() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
    }
}
