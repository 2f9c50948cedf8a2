package nz.tormetec.android.geologicalinspector;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: the launcher activity from the manifest is
 * created and resumed, Device plays the sensors with the readings given as arguments
 * (accelerometer x y z, magnetometer x y z, and optionally a GPS fix: latitude longitude altitude),
 * and the main screen's readings are printed.
 */
public class StartApp {

    public static void main(String[] args) {
        // Six readings, or nine with a GPS fix. Any other count exits with status 2 before
        // Robolectric starts.
        if (args.length != 6 && args.length != 9) {
            System.err.println("usage: accX accY accZ magX magY magZ [latitude longitude altitude]");
            System.exit(2);
        }
        // JUnitCore builds Run itself with no arguments, so the values travel through a system
        // property. They are joined with spaces here and split again in run.
        System.setProperty("geologicalinspector.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread is no daemon, so the JVM is ended here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            String[] args = System.getProperty("geologicalinspector.args").split(" ");
            float[] values = new float[args.length];
            for (int i = 0; i < args.length; i++) {
                // A value that is not a number throws, which fails the run and gives exit status
                // 1.
                values[i] = Float.parseFloat(args[i]);
            }
            Device.setUp(true);
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launcher is looked up from the manifest rather than named here.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            Device.reading(new float[]{values[0], values[1], values[2]}, new float[]{values[3], values[4], values[5]});
            if (values.length == 9) {
                // Coordinates are parsed again from the text as doubles, so they keep the
                // precision the float copies lose.
                Device.fix("gps", Double.parseDouble(args[6]), Double.parseDouble(args[7]), Double.parseDouble(args[8]));
            }
            print(activity, "strike", R.id.textView_v_strike);
            print(activity, "dip", R.id.textView_v_dip);
            print(activity, "compass", R.id.textView_angle_campass);
            print(activity, "latitude", R.id.textView__lan);
            print(activity, "longitude", R.id.textView__lon);
            print(activity, "altitude", R.id.textView_att);
        }

        private static void print(Activity activity, String label, int id) {
            System.out.println(label + ": " + ((TextView) activity.findViewById(id)).getText());
        }
    }
}
