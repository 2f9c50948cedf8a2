/*
 * Drives MainActivity and EntryListActivity under Robolectric against the app's database to check
 * the entry list, deleting from it, CSV export and record updates. Each test resets the app's
 * shared state through Device.setUp without location permission, starts MainActivity and opens its
 * own EntryDAO. Entries are saved straight through the DAO, and the list or the export is then
 * reached by clicking MainActivity's buttons. Background work is awaited by polling with short
 * sleeps while draining the main looper.
 */
package nz.tormetec.android.geologicalinspector;

import android.Manifest;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryListTest {
    MainActivity main;
    EntryDAO dao;

    @Before
    public void setUp() throws Exception {
        Device.setUp(false);
        main = Device.startMain();
        dao = new EntryDAO(RuntimeEnvironment.getApplication());
        dao.open();
    }

    /**
     * Saves an entry at latitude -41.29, longitude 174.78, altitude 100 with declination 2.5. The
     * dip is the given degrees in radians and the strike is twice that, e.g. 30 gives dip π/6 and
     * strike π/3. The returned record supplies the id.
     */
    private GeoRecord save(String name, String comment, String image, double degrees) {
        double radians = Math.toRadians(degrees);
        return dao.createEntry(new GeoRecord(name, -41.29, 174.78, 100, image, 2.5f, comment, radians, 2 * radians));
    }

    /**
     * Robolectric only records the started intent, so the list activity is built from that intent
     * here after checking its target class.
     */
    private ListView openList() {
        main.findViewById(R.id.button8).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EntryListActivity.class.getName(), intent.getComponent().getClassName());
        EntryListActivity list = Robolectric.buildActivity(EntryListActivity.class, intent).setup().get();
        Device.idle();
        return (ListView) list.findViewById(R.id.listView1);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEntriesNewestFirstAndTrashDeletesOne() {
        // C is saved last, so newest-first order puts it in the first row.
        save("A", "first", null, 10);
        save("B", "second", null, 20);
        GeoRecord c = save("C", "third", "/photo.jpg", 30);
        ListView list = openList();
        View row = list.getChildAt(0);
        assertEquals("C", text(row, R.id.textView_name));
        // The angles were stored in radians and come back as degrees: 30 and twice 30.
        assertEquals("30.00°", text(row, R.id.GpsDip));
        assertEquals("60.00°", text(row, R.id.GpsStrike));
        // The 0.29 part of 41.29 is 17.4 minutes, that is 17' 24". Likewise 0.78 of a degree is
        // 46' 48", and the signs become S and E.
        assertEquals("41°17'24\" S", text(row, R.id.entry_lati));
        assertEquals("174°46'48\" E", text(row, R.id.entry_longi));
        // The shown 111.59 equals the stored 100 plus 11.59, the geoid height
        // EarthGravitationalModelTest expects at the same coordinates.
        assertEquals("111.59m", text(row, R.id.entry_alti));
        assertEquals("2.5°", text(row, R.id.entry_magdec));
        assertEquals("third", text(row, R.id.Comment));
        // The other two entries are checked through the adapter's items, B before A, which
        // completes the newest-first order.
        assertEquals("B", ((GeoRecord) list.getAdapter().getItem(1)).name);
        assertEquals("A", ((GeoRecord) list.getAdapter().getItem(2)).name);

        // Trash on C's row must shrink the adapter to two and remove C's row from the entry table
        // by id.
        row.findViewById(R.id.trash).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(0, DatabaseUtils.queryNumEntries(Device.database(), "entry", "_id=?",
                new String[]{String.valueOf(c.getId())}));
    }

    @Test
    public void recycledRowShowsOnlyItsOwnEntryAndTrashDeletesIt() throws Exception {
        File photo = new File(main.getExternalFilesDir("Pictures"), "IMG1.jpg");
        // A real 8×8 bitmap, compressed as PNG, gives Glide something it can decode into each
        // row's image view.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        // The seven-argument constructor stores no dip, no strike and no photo. Saved first, Entry
        // 0 ends up at the list's last position, 29.
        dao.createEntry(new GeoRecord("Entry 0", -41.29, 174.78, 100, null, 0f, null));
        for (int i = 1; i < 30; i++) {
            save("Entry " + i, null, photo.getPath(), i);
        }
        ListView list = openList();
        // Scrolling recycles the rows that leave the screen for the ones that come in.
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < 29; i++) {
            list.scrollListBy(100);
            // Glide loads the photos in the background.
            Thread.sleep(20);
            Device.idle();
        }
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("Entry 0", text(last, R.id.textView_name));
        // Entry 0 has no measurement and no photo: none of the row's earlier entry is left.
        assertEquals("", text(last, R.id.GpsDip));
        assertEquals("", text(last, R.id.GpsStrike));
        assertNull(((ImageView) last.findViewById(R.id.entry_image)).getDrawable());
        last.findViewById(R.id.trash).performClick();
        // One of 30 entries is gone, and it is Entry 0, so trash acts on the row's current entry,
        // not on the one it showed before.
        assertEquals(29, DatabaseUtils.queryNumEntries(Device.database(), "entry"));
        assertEquals(0, DatabaseUtils.queryNumEntries(Device.database(), "entry", "name=?", new String[]{"Entry 0"}));
    }

    /**
     * Clears earlier toasts, presses export, then waits up to about five seconds for a toast,
     * which marks the end of the export.
     */
    private void export() throws InterruptedException {
        ShadowToast.reset();
        main.findViewById(R.id.button6).performClick();
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            Device.idle();
        }
    }

    @Test
    public void exportWritesTheCsvMovesPhotosAndEmptiesTheList() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(main.getExternalFilesDir("Pictures"), "IMG1.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        File samePhotoName = new File(main.getExternalFilesDir("Pictures"), "IMG2.jpg");
        Files.write(samePhotoName.toPath(), new byte[]{4, 5});
        // a and a2 share the name A, so their photos compete for the same exported file name.
        GeoRecord a = save("A", "first", photo.getPath(), 10);
        GeoRecord a2 = save("A", "again", samePhotoName.getPath(), 15);
        GeoRecord b = save("B", "second", null, 20);
        export();

        // The single export creates exactly one folder under GIData, which holds the CSV and the
        // photos.
        File[] folders = new File(Environment.getExternalStorageDirectory(), "GIData").listFiles();
        assertEquals(1, folders.length);
        List<String> lines = Files.readAllLines(new File(folders[0], "GIexports.csv").toPath(), StandardCharsets.UTF_8);
        assertEquals("\"_id\",\"name\",\"latitude\",\"longitude\",\"altitude\",\"comment\",\"image\",\"Magnetic_declination\",\"dip\",\"strike\"", lines.get(0));
        // Every field is quoted. B has no photo, so its image field is empty. The altitude is the
        // stored 100.0, and dip and strike are in radians.
        assertEquals("\"" + b.getId() + "\",\"B\",\"-41.29\",\"174.78\",\"100.0\",\"second\",\"\",\"2.5\",\""
                + Math.toRadians(20) + "\",\"" + 2 * Math.toRadians(20) + "\"", lines.get(1));
        // Rows follow newest first: a2, then a. a2, the first A exported, gets the plain file name
        // A.jpg.
        assertTrue(lines.get(2).startsWith("\"" + a2.getId() + "\",\"A\","));
        assertTrue(lines.get(2).contains("\"A.jpg\""));
        assertTrue(lines.get(3).startsWith("\"" + a.getId() + "\",\"A\","));
        // The second photo of the same name keeps its own file.
        String renamed = a.getId() + "_A.jpg";
        assertTrue(lines.get(3).contains("\"" + renamed + "\""));
        // The photo is moved out of the pictures folder rather than copied.
        assertFalse(photo.exists());
        // The file contents prove which photo went where: A.jpg holds a2's bytes and the renamed
        // file holds a's.
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(folders[0], "A.jpg").toPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(folders[0], renamed).toPath()));
        // A successful export leaves the entry table empty.
        assertEquals(0, DatabaseUtils.queryNumEntries(Device.database(), "entry"));
        // Only the fixed opening of the toast is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导出成功"));
    }

    /**
     * Records one measurement, exports it, then checks that the on-screen record has lost its id.
     */
    @Test
    public void exportedRecordOnScreenIsNotSavedAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Device.record(main, Device.ACC, Device.MAG);
        export();
        assertEquals("", main.entryIDtext.getText().toString());
        // The name edit is the change this test uses to check that nothing is written back; the
        // table must still be empty after it.
        main.nameEdit.setText("After export");
        assertEquals(0, DatabaseUtils.queryNumEntries(Device.database(), "entry"));
    }

    @Test
    public void updatingOneRecordOfAnEntryKeepsTheOthers() {
        GeoRecord entry = new GeoRecord("Two", -41.29, 174.78, 100, null, 0f, null, 0.1, 0.2);
        // The entry now holds two records: 0.1/0.2 from the constructor and the added 0.3/0.4.
        entry.mGeoDatas.add(new GeoRecord.GeoData(0.3, 0.4));
        dao.createEntry(entry);
        // Index 1 is the added record, since the assertions below expect stored order to follow
        // insertion.
        GeoRecord.GeoData second = dao.fetchAllEntitis().get(0).mGeoDatas.get(1);
        second.dip = 0.5;
        dao.updateRecord(second);
        List<GeoRecord.GeoData> stored = dao.fetchAllEntitis().get(0).mGeoDatas;
        // Updating one record must neither drop nor duplicate the other, nor change its dip.
        assertEquals(2, stored.size());
        assertEquals(0.1, stored.get(0).dip, 0);
        assertEquals(0.5, stored.get(1).dip, 0);
    }

    /**
     * With no entries the export fails, and the full failure message is compared.
     */
    @Test
    public void exportWithNoEntriesFails() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        export();
        assertEquals("导出失败，请检查是否有数据以及对应权限。", ShadowToast.getTextOfLatestToast());
    }
}
