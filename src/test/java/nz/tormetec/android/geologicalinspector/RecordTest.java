/*
 * Checks how MainActivity saves measurements into the entry and record tables of the SQLite
 * database that Device.database() opens. setUp starts the activity and records one reading, so
 * each test begins with one saved entry whose ID shows on screen. Recording again updates that
 * entry, and typing a name or confirming the comment dialog writes to it. The floating button
 * starts a new entry. The photo button goes through CameraViewActivity and
 * PhotoConfirmationActivity and stores the image path in the entry.
 */
package nz.tormetec.android.geologicalinspector;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.setUp(false);
        activity = Device.startMain();
        Device.record(activity, Device.ACC, Device.MAG);
    }

    private static String entryColumn(String column) {
        // Gives the first row's value of the column, which is the saved entry in every test that
        // calls it, as each has just one entry row.
        return DatabaseUtils.stringForQuery(Device.database(), "SELECT " + column + " FROM entry", null);
    }

    @Test
    public void recordSavesTheFilteredDipAndStrikeThenUpdatesTheSameEntry() throws Exception {
        // Formula, fed the same six values as the setUp recording, gives the reference values.
        // Stored values are compared in degrees to within half a degree, since they may differ
        // from this single computation by up to that much.
        Formula f = new Formula();
        f.init(3, -2, 9, 10, 15, -30);
        SQLiteDatabase db = Device.database();
        Cursor c = db.rawQuery("SELECT entry_id, dip, strike FROM record", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(Math.toDegrees(f.getDip()), Math.toDegrees(c.getDouble(1)), 0.5);
        assertEquals(Math.toDegrees(f.getStrike()), Math.toDegrees(c.getDouble(2)), 0.5);
        // The screen's entry ID field shows the entry_id of the saved record row.
        assertEquals(String.valueOf(c.getLong(0)), activity.entryIDtext.getText().toString());
        assertTrue(activity.take_photo_button.isEnabled());
        assertTrue(activity.comment_button.isEnabled());
        // After a save the photo and comment buttons turn on, and the record button reads 更新记录
        // (update record) instead of 记录.
        assertEquals("更新记录", activity.record_button.getText().toString());

        Device.record(activity, new float[]{1, 5, 8}, new float[]{-12, 20, -35});
        f.init(1, 5, 8, -12, 20, -35);
        // Recording again with other readings keeps one entry and one record row, and overwrites
        // the dip with the new reading's value.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "entry"));
        c = db.rawQuery("SELECT dip FROM record", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(Math.toDegrees(f.getDip()), Math.toDegrees(c.getDouble(0)), 0.5);
    }

    @Test
    public void typingANameRenamesTheSavedEntry() {
        activity.nameEdit.setText("Outcrop A");
        assertEquals("Outcrop A", entryColumn("name"));
    }

    private void answerCommentDialog(String text, int button) {
        activity.comment_button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // AppCompat's AlertDialog places the view given to setView inside the frame with id
        // custom, so the input is that frame's first child.
        EditText input = (EditText) ((FrameLayout) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        input.setText(text);
        dialog.getButton(button).performClick();
        Device.idle();
    }

    @Test
    public void commentDialogSavesOnOkOnly() {
        answerCommentDialog("Folded sandstone", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Folded sandstone", entryColumn("comment"));

        answerCommentDialog("Something else", AlertDialog.BUTTON_NEGATIVE);
        // Cancel leaves the comment saved by the first OK in place.
        assertEquals("Folded sandstone", entryColumn("comment"));
    }

    @Test
    public void floatingButtonStartsANewRecord() throws Exception {
        activity.add_button.performClick();
        // The add button clears the entry ID, turns off photo and comment, and restores the 记录
        // label.
        assertEquals("", activity.entryIDtext.getText().toString());
        assertFalse(activity.take_photo_button.isEnabled());
        assertFalse(activity.comment_button.isEnabled());
        assertEquals("记录", activity.record_button.getText().toString());

        Device.record(activity, Device.ACC, Device.MAG);
        // The next recording then creates a second entry rather than updating the first.
        assertEquals(2, DatabaseUtils.queryNumEntries(Device.database(), "entry"));
    }

    @Test
    public void addPressedWhileSamplingStillSavesTheMeasurement() throws Exception {
        activity.add_button.performClick();
        // Queued now, the press comes after sampling has started and before its result.
        new Handler(Looper.getMainLooper()).post(() -> activity.add_button.performClick());
        Device.record(activity, Device.ACC, Device.MAG);
        // The measurement still lands as a second entry, yet the later press leaves the screen
        // cleared, with no ID and comment turned off.
        assertEquals(2, DatabaseUtils.queryNumEntries(Device.database(), "entry"));
        assertEquals("", activity.entryIDtext.getText().toString());
        assertFalse(activity.comment_button.isEnabled());
    }

    private String takePhoto(boolean shoot) {
        activity.take_photo_button.performClick();
        // The photo button must start CameraViewActivity for a result, with a target path under
        // the app's external Pictures folder in IMG_PATH.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraViewActivity.class.getName(), request.intent.getComponent().getClassName());
        String path = request.intent.getStringExtra("IMG_PATH");
        assertTrue(path.startsWith(activity.getExternalFilesDir("Pictures").getPath()));

        // The camera screen is built from that same intent, so it receives the path MainActivity
        // chose.
        CameraViewActivity camera = Robolectric.buildActivity(CameraViewActivity.class, request.intent).setup().get();
        if (shoot) {
            camera.findViewById(R.id.button_shutter).performClick();
            Intent shown = shadowOf(camera).getNextStartedActivity();
            assertEquals(PhotoConfirmationActivity.class.getName(), shown.getComponent().getClassName());
            // The shutter hands the same path on to PhotoConfirmationActivity, and the file exists
            // on disk by then.
            assertEquals(path, shown.getStringExtra("IMG_PATH_CONFIRMED"));
            assertTrue(new File(path).exists());
        } else {
            camera.onBackPressed();
        }
        assertTrue(camera.isFinishing());
        // The camera's result code is passed back with no data intent, so MainActivity has to take
        // the photo path from its own state.
        shadowOf(activity).receiveResult(request.intent, shadowOf(camera).getResultCode(), null);
        return path;
    }

    @Test
    public void photoIsStoredInTheEntryAndReplacesTheEarlierOne() {
        String first = takePhoto(true);
        assertEquals(first, entryColumn("image"));

        String second = takePhoto(true);
        assertEquals(second, entryColumn("image"));
        // A second shot replaces the stored path and deletes the earlier file.
        assertFalse(new File(first).exists());

        takePhoto(false);
        // Backing out of the camera leaves the stored path unchanged.
        assertEquals(second, entryColumn("image"));
    }
}
