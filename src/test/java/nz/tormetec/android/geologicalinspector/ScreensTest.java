/*
 * Covers the screens reached from MainActivity. One is the detail screen opened by button2, which
 * must show each sensor value and the angles derived from them. The others are the introduction
 * and about screens opened from the menu, each showing its string resource in textView_text.
 * Expected angles and normal vector come from a Formula fed the same six readings, formatted as
 * the screen formats them.
 */
package nz.tormetec.android.geologicalinspector;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp(false);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailScreenShowsEachSensorUpdate() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.button2).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DataviewActivity.class.getName(), intent.getComponent().getClassName());
        // The main screen is paused before the detail screen is built, as happens when one
        // activity covers the other, and the reading below is then checked on the detail screen.
        main.pause();
        DataviewActivity detail = Robolectric.buildActivity(DataviewActivity.class, intent).setup().get();

        Device.reading(Device.ACC, Device.MAG);
        Formula f = new Formula();
        f.init(3, -2, 9, 10, 15, -30);
        // Labels read acceleration, magnetic field, attitude angles, normal vector and compass
        // bearing; raw values show two decimals and the normal vector four.
        assertEquals("加速度 x: 3.00 y: -2.00 z: 9.00", text(detail, R.id.textView_acc));
        assertEquals("磁场 x: 10.00 y: 15.00 z: -30.00", text(detail, R.id.textView_mag));
        assertEquals(String.format("姿态角 angf: %.2f° angi: %.2f° angp: %.2f°", Math.toDegrees(f.getAngf()),
                Math.toDegrees(f.getAngi()), Math.toDegrees(f.getAngp())), text(detail, R.id.textView_angles));
        assertEquals(String.format("法向量 x: %.4f y: %.4f z: %.4f", f.getVnx(), f.getVny(), f.getVnz()),
                text(detail, R.id.textView_vector));
        // The bearing is the same 58.25° that the main screen's compass shows for this reading.
        assertEquals("罗盘方位 alpha: 58.25°", text(detail, R.id.textView_alpha));
    }

    @Test
    public void menuOpensIntroductionAndAboutScreens() {
        MainActivity main = Device.startMain();
        // Each menu item must start its screen through an intent, and the screen is then built
        // from that intent to check its text.
        shadowOf(main).clickMenuItem(R.id.menu_instruction);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroductionActivity.class.getName(), intent.getComponent().getClassName());
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class, intent).setup().get();
        assertEquals(main.getString(R.string.introduction), text(intro, R.id.textView_text));

        shadowOf(main).clickMenuItem(R.id.menu_anoutus);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutusActivity.class.getName(), intent.getComponent().getClassName());
        AboutusActivity about = Robolectric.buildActivity(AboutusActivity.class, intent).setup().get();
        assertEquals(main.getString(R.string.aboutus), text(about, R.id.textView_text));
    }
}
