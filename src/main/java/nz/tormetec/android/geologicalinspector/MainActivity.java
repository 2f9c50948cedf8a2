/*
 * Drives the main screen of a field compass. It shows live strike, dip, position and altitude,
 * which the sensor and location services push through local broadcasts, and it lets the user
 * record, name, comment on, photograph and export readings. The record on screen lives in gr:
 * RecordEntry builds it from the current SensorData and starts a RecordEntryTask, which gathers
 * 200 Kalman-filtered accelerometer and magnetometer readings in the background, computes dip and
 * strike, and stores the record through eDAO. Once the record has an entry id, photo, comment and
 * name changes are written back to the same record. Export writes every stored record to a CSV in
 * a new timestamped folder on external storage, moves each photo beside it, and then deletes the
 * exported records. eDAO is opened in onCreate and closed in onDestroy, and every database call in
 * between depends on that.
 */
package nz.tormetec.android.geologicalinspector;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.opencsv.CSVWriter;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Primary entrance to main UI
 */

public class MainActivity extends AppCompatActivity  {
    /**
     * Log tag for this activity; the two inner tasks declare their own TAG, which hides this one
     * inside them.
     */
    static final String TAG = "3DGeoCompass";
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult, so
     * they must stay distinct from each other.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_STROGE = 98;

    /* Main dataset, Temporary holder */
    protected EntryDAO eDAO;
    /**
     * The record currently on screen, or null before the first Record press and after NextRecord.
     * An entryId of -1 means it has not been stored yet, and RecordEntryTask then creates it
     * instead of updating it.
     */
    protected GeoRecord gr;
    /**
     * Application context, used by RecordEntryTask to reach the SensorManager from its background
     * thread.
     */
    protected Context mContext;

    /* Location Service */
    LocationService ls;

    /* UI elements */
    public Button detail_button;
    public Button take_photo_button;
    public Button record_button;
    Button export_button;
    Button comment_button;
    ProgressBar pb;
    RelativeLayout progressLayout;
    TextView progress_textView;

    /**
     * Request code for the camera activity; onActivityResult acts only on results that carry it.
     */
    final static int REQUEST_TAKE_PHOTO = 1;
    /**
     * Absolute path of the last file made by createImageFile. NextRecord clears it, and a new
     * GeoRecord takes it as its image path.
     */
    String mCurrentPhotoPath;

    /* Sensor Service */
    SensorService ss;
    private Compass compass;

    /* UI elements */
    public TextView tv_strike;
    public TextView tv_dip;
    public TextView gps_lan;
    public TextView gps_lon;
    public TextView gps_att;
    public TextView entryIDtext;
    public TextView magText;
    NumberFormat formatter;

    /* Mag declenation UI */
    public EditText magEdit;
    public EditText nameEdit;
    /**
     * Copy of SensorData.mag_dec, updated only when the declination field parses; it is passed
     * into each new GeoRecord.
     */
    float mag_dec = (float) 0.00;
    /**
     * Pending comment and name, held so a record built later by RecordEntry starts with what the
     * user already typed.
     */
    String comment;
    String name;

    /* Floating action Button */
    public FloatingActionButton add_button;

    /* Photo confirmation imageview */
    ImageView photoView;

    /* My custom broadcast receiver to receive messages from the SensorService */
    BroadcastReceiver receiver;

    /* Earth Gravitational Model */
    EarthGravitationalModel gh;

    /* Delay flag, set when the handler receives a message */
    boolean isTimerDue = false;
    /**
     * Sets isTimerDue on any message. Returning false leaves the message unhandled, so the
     * Handler's own handleMessage still runs afterwards.
     */
    final Handler h = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            isTimerDue = true;
            return false;
        }
    });

    /**
     * Rounds half-up through BigDecimal built from the exact binary value of the double. For
     * example, round(1.25, 1) gives 1.3 because 1.25 is exact in binary. A negative places value
     * throws IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Starts the in-app camera screen with a freshly created target file. The result comes back to
     * onActivityResult under REQUEST_TAKE_PHOTO. If the file cannot be created, the IOException is
     * swallowed and no camera is opened.
     */
    private void dispatchTakePictureIntent() {
        Log.d(TAG, "enter dispatchTakePictureIntent");
        // Explicit intent to an activity of this app, so resolveActivity returns null only if that
        // activity is not declared.
        Intent takePictureIntent = new Intent(MainActivity.this, CameraViewActivity.class);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera screen receives the target path as the IMG_PATH extra and writes the
                // photo there.
                takePictureIntent.putExtra("IMG_PATH", photoFile.getPath());
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_entry_list, menu);
        return true;
    }

    /**
     * Returns true for the two menu entries handled here; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret_value = true;
        switch (item.getItemId()) {
            case R.id.menu_instruction:
                openIntroduction();
                break;
            case R.id.menu_anoutus:
                openAboutUs();
                break;
            default:
                ret_value =  super.onOptionsItemSelected(item);
        }
        return ret_value;
    }

    /**
     * createTempFile makes a new, uniquely named file of the form IMG<digits>.jpg in the app's
     * external pictures directory. As a side effect it stores that path in mCurrentPhotoPath,
     * which onActivityResult later reads.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        Log.d(TAG, " enter createImageFile");
        String timeStamp = DateFormat.getDateInstance().format(new Date());
        String imageFileName = "IMG";
        File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        Log.d(TAG, "image path: " + mCurrentPhotoPath);
        return image;
    }

    /**
     * Static helper that opens the photo confirmation screen, passing the path under the
     * IMG_PATH_CONFIRMED extra.
     */
    public static void start(Context context, String img_path) {
        Intent intent = new Intent(context, PhotoConfirmationActivity.class);
        intent.putExtra("IMG_PATH_CONFIRMED", img_path);
        context.startActivity(intent);
    }

    /**
     * Binds the views and listeners, builds the compass and the broadcast receiver, loads the
     * gravity model and opens the database. Sensor and location listening begin in onStart and
     * onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        mContext = getApplicationContext();
        setContentView(R.layout.activity_main);
        // The SensorService singleton is reused when one already exists; otherwise it is built
        // here with this activity and an interval argument of 1000.
        ss = SensorService.getInstance();
        // Two fixed decimals with at least one integer digit: 0.5 shows as 0.50 and 45 as 45.00.
        formatter = new DecimalFormat("#0.00");

        /* Create SensorService if it does not exist */
        if (ss == null) {
            ss = new SensorService(this, 1000);
        }

        entryIDtext = (TextView) findViewById(R.id.textView_Rid);
        tv_strike = (TextView) findViewById(R.id.textView_v_strike);
        tv_dip = (TextView) findViewById(R.id.textView_v_dip);
        gps_lan = (TextView) findViewById(R.id.textView__lan);
        gps_lon = (TextView) findViewById(R.id.textView__lon);
        gps_att = (TextView) findViewById(R.id.textView_att);
        progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
        pb = (ProgressBar) findViewById(R.id.progressBar);
        progress_textView = (TextView) findViewById(R.id.textView_progress);

        /* Defined a text watcher to take care of editText changes in name  */
        nameEdit = (EditText) findViewById(R.id.editText_name);
        nameEdit.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Keeps the typed name for the next new record. Once a record exists, every keystroke
            // writes that record straight to the database.
            public void afterTextChanged(Editable s) {
                name = s.toString();
                if (gr != null){
                    gr.name = name;
                    Log.d(TAG, "Name updated to " + comment);
                    eDAO.updateEntry(gr);
                }
            }

        });

        /* Defined a text watcher to take care of editText changes in mag dec  */
        magEdit = (EditText) findViewById(R.id.magEdit);
        magEdit.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                String value;
                // An empty field means a declination of zero; a lone minus sign, or any other
                // partial number such as ".", is ignored so the user can go on typing it without a
                // parse error.
                if (s.length() == 0) {
                    value = "0";
                } else if (s.toString().equals("-")){
                    return;
                } else
                    value = s.toString();
                try {
                    // Float.valueOf accepts text such as 12.5 or -3. On a parse failure both
                    // SensorData.mag_dec and mag_dec keep their previous values.
                    SensorData.mag_dec = Float.valueOf(value);
                } catch (NumberFormatException e) {
                    return;
                }
                // SensorData.mag_dec is static shared state, and the local copy is what new
                // records are built with.
                mag_dec = SensorData.mag_dec;
            }
        });

        take_photo_button = (Button) findViewById(R.id.button);
        take_photo_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openCameraView();
            }
        });
        // The photo and comment buttons start disabled. They are enabled only in blocks that check
        // gr is non-null with an entry id other than -1.
        take_photo_button.setEnabled(false);

        detail_button = (Button) findViewById(R.id.button2);
        detail_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openDetail();
            }
        });

        comment_button = (Button) findViewById(R.id.button_comment);
        comment_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            // gr is read without a null check here, which relies on the button being enabled only
            // for a stored record. OK writes the text to the pending comment and, if a record
            // exists, to the database.
            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
            alert.setTitle("添加备注");
            alert.setMessage("请输入备注信息：");
            // Set an EditText view to get user input
            final EditText input = new EditText(MainActivity.this);
            input.setText(gr.comment);
            alert.setView(input);
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    comment = input.getText().toString();
                    if (gr != null) {
                        gr.comment = comment;
                        eDAO.updateEntry(gr);
                    }
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });
            alert.show();
            }
        });
        comment_button.setEnabled(false);

        if (gr != null){
            if (gr.entryId != -1) {
                take_photo_button.setEnabled(true);
                comment_button.setEnabled(true);
            }
        }

        record_button = (Button) findViewById(R.id.button3);
        record_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RecordEntry();
            }
        });

        // The field is reassigned to the list button. The first button still keeps the listener
        // that opens the detail view.
        detail_button = (Button) findViewById(R.id.button8);
        detail_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openList();
            }
        });

        add_button = (FloatingActionButton) findViewById(R.id.button_add);
        add_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NextRecord();
            }
        });

        export_button = (Button) findViewById(R.id.button6);
        export_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // If storage permission is missing, isStoragePermissionGranted has already started
                // the request, and the user must tap export again after granting it.
                if (!isStoragePermissionGranted())
                    Log.d(TAG, "need stroge permission");
                else
                    new ExportEntryTask().execute();
            }
        });
        photoView = (ImageView) findViewById(R.id.photoview);
        if (gr != null) {
            if (gr.image != null)
                photoView.setImageDrawable(Drawable.createFromPath(gr.image));
        }

        // The compass draws into the dial image and the angle text given to it here. It is started
        // in onStart and onResume and stopped in onPause.
        compass = new Compass(this);
        compass.arrowView = (ImageView) findViewById(R.id.main_image_dial);
        compass.angle = (TextView) findViewById(R.id.textView_angle_campass);

        // Sets up the my custom broadcast receiver for SensorService intents
        receiver = new BroadcastReceiver() {
            // One receiver serves both the sensor and the GPS update actions, and each broadcast
            // simply redraws all readings from SensorData.
            @Override
            public void onReceive(Context context, Intent intent) {
                updateData();
            }
        };
        /* Earth gravitational model for GPS altitude correction */
        gh = new EarthGravitationalModel();
        try {
            // A failed load is only logged. updateData catches any exception from heightOffset and
            // then shows the uncorrected GPS altitude.
            gh.load(getResources().openRawResource(R.raw.egm180));
        } catch (IOException e) {
            Log.d(TAG, "Load egm180 error");
        }

            /* Connect DB */
        eDAO = new EntryDAO(this);
        // The DAO stays open until onDestroy; the text watchers, dialogs and both tasks use it in
        // between.
        eDAO.open();

    }

    /**
     * Handles the camera result: it stores the new photo path on the current record, deletes the
     * photo it replaces, and shows the new image through Glide.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "OnActivityResult requestCode: " + requestCode + " result code: " + resultCode + " with intent " + intent);
        switch (requestCode){
            case REQUEST_TAKE_PHOTO:
                boolean isDelete;

                if (resultCode == Activity.RESULT_OK) {
                    // If the process was recreated while the camera was open, mCurrentPhotoPath is
                    // null and the result is dropped.
                    if (mCurrentPhotoPath != null) {
                        /* Remove previous photo */
                        if (gr.image != null){
                            File imgToDelete = new File(gr.image);
                            isDelete = imgToDelete.delete();
                            // A previous photo that is already gone, e.g. moved by an export, does
                            // not keep the new one from being stored.
                            if (isDelete || !imgToDelete.exists()){
                                gr.image = mCurrentPhotoPath;
                                eDAO.updateEntry(gr);
                            }
                        } else {
                            gr.image = mCurrentPhotoPath;
                            eDAO.updateEntry(gr);
                        }

                        /* 通过一个AsynTask处理 */
                        Glide.with(this).load(gr.image).into(photoView);

                        Log.d(TAG, "updated GR databese and set image pth to image view");
                    }
                }
                break;
            default:
                break;
        }

    }

    public void openDetail(){
        Intent detailIntent = new Intent(this, DataviewActivity.class);
        startActivity(detailIntent);
    }

    public void openCameraView() {
        dispatchTakePictureIntent();
    }

    public void openList(){
        Intent detailIntent = new Intent(this, EntryListActivity.class);
        startActivity(detailIntent);
    }

    public void openAboutUs(){
        Intent intent = new Intent(this, AboutusActivity.class);
        startActivity(intent);
    }

    public void openIntroduction() {
        Intent intent = new Intent(this, IntroductionActivity.class);
        startActivity(intent);
    }
    /**
     * Converts the shared radians to degrees for display; for example, a strike of 0.7854 rad
     * gives 0.7854 / π × 180 = 45.00°. Altitude comes from one of three sources, depending on the
     * location provider and the barometer.
     */
    void updateData(){

        tv_strike.setText(formatter.format(SensorData.strike/ Math.PI * 180) + "°");
        tv_dip.setText(formatter.format(SensorData.dip / Math.PI * 180)+ "°");
        gps_lan.setText(LocationConverter.getLatitudeAsDMS(SensorData.location, 0));
        gps_lon.setText(LocationConverter.getLongitudeAsDMS(SensorData.location, 0));
        // SensorData.location must be non-null by the time a broadcast arrives, because it is read
        // here without a check.
        if (!SensorData.location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            Log.d(TAG, "Not GPS provider using altitude data with out fix");
            gps_att.setText(String.valueOf((int) SensorData.location.getAltitude()) +" m");
            // A network fix often carries an altitude of exactly 0. In that case the barometric
            // estimate is shown as a reference value, unless it still holds the -999 marker for no
            // reading.
            if ((SensorData.location.getAltitude() == 0) && (SensorService.baroAltitude != -999f))
                gps_att.setText(String.valueOf((int) SensorService.baroAltitude) +" m 参考值");
        } else {
            try {
                // The GPS altitude plus the model's offset for that position is truncated to whole
                // metres. For example, 120.7 plus an offset of -8.2 gives 112.5, shown as 112 m
                // GPS.
                gps_att.setText(String.valueOf((int) (SensorData.location.getAltitude() + gh.heightOffset(SensorData.location.getLatitude(), SensorData.location.getLongitude(), SensorData.location.getAltitude()))) + " m GPS");
            } catch (Exception e) {
                gps_att.setText(String.valueOf((int) SensorData.location.getAltitude()) +" m GPS");
                Log.d(TAG, "exception caught! ");
            }
        }
    }

    /**
     * Stops the sensor service and the compass while the screen is not in the foreground; onResume
     * restarts both.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ss.onPause();
       compass.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ss.onResume();
        compass.start();
        // On return from the camera, list or another screen, the buttons are re-enabled and the
        // stored photo is redrawn for a record that is still current.
        if (gr != null){
            if (gr.entryId != -1) {
                take_photo_button.setEnabled(true);
                comment_button.setEnabled(true);
            }
        }
        if (gr != null) {
            if (gr.image != null)
                photoView.setImageDrawable(Drawable.createFromPath(gr.image));
        }
    }


    @Override
    protected void onStart() {
        // On a normal start, compass.start runs here and again in onResume. startLocation may
        // prompt for permission instead of starting the location service.
        super.onStart();
        Log.d(TAG, "start compass");
        /* Start compass first */
        compass.start();
        startLocation();

        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiver, new IntentFilter(SensorService.SENSOR_UPDATED));
        // The same receiver is registered for both actions. The single unregisterReceiver call in
        // onStop removes both registrations, so the display only updates while the activity is
        // started.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiver, new IntentFilter(LocationService.GPS_UPDATED));

        record_button.requestFocus();

    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy. Any task still running past this point would reach a
        // closed DAO.
        eDAO.close();
    }

    /**
     * Exports all stored records in the background, then deletes them on the UI thread. The
     * progress overlay shows in onPreExecute and hides in onPostExecute.
     */
    class ExportEntryTask extends AsyncTask<Object, Object, Boolean> {
        static final String TAG = "ExportEntryTask";
        /**
         * Export folder relative to external storage, kept so the success toast can show it.
         */
        String exportDir = "";
        /* IDS that exported */
        ArrayList<Long> ids = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startExport();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // The permission is checked again because the task may run after it was revoked. A
            // missing permission reports failure.
            if (!isStoragePermissionGranted()) {
                return false;
            } else {
                ArrayList<GeoRecord> lista = eDAO.fetchAllEntitis();
                // An empty database counts as a failed export, so the failure toast is shown and
                // nothing is deleted.
                if (lista.size() <= 0) {
                    return false;
                } else {
                    boolean success = true;
                    // ddMMyyHHmmss gives twelve digits, day first, so exports made at least a
                    // second apart land in separate folders under GIData.
                    exportDir = "GIData" + File.separator +  new SimpleDateFormat("ddMMyyHHmmss").format(new Date());
                    File folder = new File(Environment.getExternalStorageDirectory() + File.separator + exportDir);
                    // A failed mkdirs is only logged. The FileWriter below then throws, which
                    // returns false with no record deleted.
                    if (!folder.exists())
                        success = folder.mkdirs();

                    if (success) {
                        Log.d(TAG, "Folder " + exportDir + "was created success");
                    } else {
                        Log.d(TAG, "Folder " + exportDir + " creation failed!!!!");
                    }

                    String export_path = Environment.getExternalStorageDirectory() + File.separator + exportDir;
                    ArrayList <String> toBeScanned = new ArrayList<>();
                    // The writer is closed however the block ends.
                    try (CSVWriter writer = new CSVWriter(new FileWriter(export_path + File.separator + "GIexports.csv"), ',')) {
                        toBeScanned.add(export_path + File.separator +  "GIexports.csv");
                        // Header row with ten columns, in the same order as each data row written
                        // below.
                        String[] line = new String[]{"_id", "name", "latitude", "longitude", "altitude", "comment", "image" ,"Magnetic_declination", "dip", "strike"};
                        writer.writeNext(line,true);
                        for (GeoRecord gr : lista
                                ) {
                            // A photo is copied only when the record has an image path; it is
                            // named after the record name, or after the entry id when the name is
                            // empty. When an earlier record of the same name took that file, the
                            // entry id goes before the name, so no photo overwrites another.
                            String filename = (gr.image == null) ? "" : gr.image;
                            // Worked example: record 7 named Outcrop with a photo gives
                            // Outcrop.jpg. A later record 9 also named Outcrop finds that file and
                            // gets 9_Outcrop.jpg. Record 12 with no name gives 12.jpg.
                            if (filename.length() >= 1){
                                filename = (gr.name == null) ? "" : gr.name;
                                if (filename.length() >= 1)
                                    filename = gr.name + ".jpg";
                                else
                                    filename = gr.entryId + ".jpg";
                                if (new File(export_path, filename).exists())
                                    filename = gr.entryId + "_" + filename;

                                // The source photo is deleted after copying, so the record's
                                // stored image path no longer exists once the export finishes.
                                moveFile (gr.image, filename, export_path,true);
                                toBeScanned.add(export_path + File.separator +  filename);
                            }
                            // filename stays empty for a record without a photo. The dip and
                            // strike come from the first geo data entry, which every record is
                            // expected to have.
                            line = new String[]{String.valueOf(gr.entryId), gr.name, String.valueOf(gr.lati),
                                    String.valueOf(gr.longi),String.valueOf(gr.alti),
                                    gr.comment, filename, String.valueOf(gr.mag_dec),
                                    String.valueOf(gr.mGeoDatas.get(0).dip), String.valueOf(gr.mGeoDatas.get(0).strike)};
                            writer.writeNext(line,true );
                            // Only records whose rows were written are collected, and
                            // onPostExecute deletes exactly these.
                            ids.add(gr.entryId);

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                    // The media scanner indexes the CSV and the moved photos, so other apps and a
                    // connected computer can see them.
                    String[] toBeScannedStr = new String[toBeScanned.size()];
                    toBeScannedStr = toBeScanned.toArray(toBeScannedStr);
                    MediaScannerConnection.scanFile( getApplicationContext(), toBeScannedStr, null, null);
                    Log.d(TAG, "Export was successful!!!");
                    return true;
                }
            }
        }

        /**
         * Runs on the UI thread. The records are deleted from the database only after the whole
         * CSV was written.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            stopProgress();
            if (result) {
                makeToast("导出成功，记录列表已清空，导出路径 " + exportDir + File.separator + "GIexports.csv");
                for (Long id : ids) {
                    eDAO.deleteEntry(id);
                }
                // The record on screen went with them: what is typed or recorded next is a new one.
                if (gr != null && ids.contains(gr.entryId))
                    NextRecord();
            }
            else
                makeToast("导出失败，请检查是否有数据以及对应权限。");
        }
    }

    /**
     * Takes a record and fills in its dip and strike from 200 filtered readings each of
     * acceleration and calibrated magnetic field. It then creates or updates the record in the
     * database, on the UI thread in onPostExecute.
     */
    class RecordEntryTask extends AsyncTask<GeoRecord, Integer, Long> {
        static final String TAG = "RecordEntryTask";
        public Sensor mAcc, mMag, mMagC;
        public SensorManager mSM;
        /* Max number of data will be captured for average value */
        static final int DATA_COUNT = 200;
        /**
         * Event counts per sensor type. Uncalibrated magnetic events fall into the default branch,
         * so only calibrated field events raise counterMag.
         */
        int counterAcc, counterMag;
        float accx, accy, accz;
        float magx, magy, magz;
        KalmanFilter KFaccx, KFaccy, KFaccz, KFmagx, KFmagy, KFmagz;
        Formula f;
        SensorHandler sh;
        /**
         * Set by the sensor callback once both counts reach DATA_COUNT; the background loop polls
         * it.
         */
        boolean isDone = false;
        /* The record passed to execute; the add button may clear gr before the task ends */
        GeoRecord record;


        @Override
        protected Long doInBackground(GeoRecord... grs) {
            /* Generate a new DIP/STRIKE */
            record = grs[0];
            // Fresh filters each run, so readings from an earlier record do not carry into this
            // estimate.
            f = new Formula();
            sh = new SensorHandler();
            KFaccx = new KalmanFilter();
            KFaccy = new KalmanFilter();
            KFaccz = new KalmanFilter();
            KFmagx = new KalmanFilter();
            KFmagy = new KalmanFilter();
            KFmagz = new KalmanFilter();
            KFaccx.init();
            KFaccy.init();
            KFaccz.init();
            KFmagx.init();
            KFmagy.init();
            KFmagz.init();

            /* Set sensor manager for acc and magn sensor */
            mSM = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
            mAcc = mSM.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mMag = mSM.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
            mMagC = mSM.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // The 200 samples are gathered as quickly as the hardware allows.
            mSM.registerListener(sh, mAcc, SensorManager.SENSOR_DELAY_FASTEST, 0);
            mSM.registerListener(sh, mMag, SensorManager.SENSOR_DELAY_FASTEST, 0);
            mSM.registerListener(sh, mMagC, SensorManager.SENSOR_DELAY_FASTEST, 0);

            // The Long result carries no data; onPostExecute reads the filtered fields instead.
            Long result = 0L;
            // Spins until SensorHandler sets isDone, publishing the magnetometer count on every
            // pass.
            while (!isDone) {
                publishProgress(counterMag);
            }
            Log.d(TAG, "Done unregisterListener... ");
            mSM.unregisterListener(sh, mAcc);
            mSM.unregisterListener(sh, mMag);
            mSM.unregisterListener(sh, mMagC);
            return  result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startProgress();

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // The count is halved, so 200 samples show as 100 and 150 samples as 75. The count can
            // pass 200 slightly before unregistration takes effect.
            setPBProgress(progress[0] / 2);
        }

        @Override
        protected void onPostExecute(Long result) {
            // This runs on the UI thread after sampling ends and saves the record passed to
            // execute; the screen shows it only while it is still the current gr.
            f.init(accx, accy, accz, magx, magy, magz, record.mag_dec);
            record.mGeoDatas.get(0).dip = f.getDip();
            record.mGeoDatas.get(0).strike = f.getStrike();
            // After this save, the screen shows the id and enables the photo and comment buttons
            // only if the record is still gr and its entryId is no longer -1.
            if (record.entryId == -1)
                eDAO.createEntry(record);
            else {
                eDAO.updateEntry(record);
                eDAO.updateRecord(record.mGeoDatas.get(0));
            }
            if (record == gr && gr.entryId != -1) {
                entryIDtext.setText(String.valueOf(gr.entryId));
                take_photo_button.setEnabled(true);
                comment_button.setEnabled(true);
                record_button.setText("更新记录");
            }
            stopProgress();
        }

        /**
         * Each event replaces the fields with the latest Kalman estimate, so the values used are
         * the filter's final state after the last event, not a mean of the readings.
         */
        class SensorHandler implements SensorEventListener {
            /* DEF Listener */
            @Override
            public final void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
            @Override
            public final void onSensorChanged(SensorEvent event) {
                switch (event.sensor.getType()) {

                    case Sensor.TYPE_ACCELEROMETER:
                        accx = (float)KFaccx.update(event.values[0]);
                        accy = (float)KFaccy.update(event.values[1]);
                        accz = (float)KFaccz.update(event.values[2]);
                        counterAcc++;
                        Log.d(TAG, "Acc updated: x:" + accx + " Y:" + accy + " Z:" + accz + " in count of " + counterAcc);
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        magx = (float)KFmagx.update(event.values[0]);
                        magy = (float)KFmagy.update(event.values[1]);
                        magz = (float)KFmagz.update(event.values[2]);
                        counterMag++;
                        Log.d(TAG, "Mag updated: x:" + magx + " Y:" + magy + " Z:" + magz + " in count of " + counterMag);
                        break;
                    default:
                        Log.d(TAG, "Unknown sensor type");
                }
                // Both counts must reach 200 before sampling stops. The listeners are removed here
                // and again in doInBackground after the loop ends.
                if ((counterAcc >= DATA_COUNT) && (counterMag >= DATA_COUNT)) {
                    mSM.unregisterListener(this, mAcc);
                    mSM.unregisterListener(this, mMag);
                    mSM.unregisterListener(this, mMagC);
                    isDone = true;
                }
            }
        }
    }

    /**
     * Deliberately throws, so the crash reporter can be tested; the View parameter lets it be
     * bound as a click handler.
     */
    public void forceCrash(View view) {
        // Use the Crashlytics test method to cause a crash //
        throw new RuntimeException("This is a crash");
    }

    public void startLocation(View view) {
        startLocation();
    }

    /**
     * Gets the location service only when fine location is already granted. Otherwise
     * checkLocationPermission starts a request, and onRequestPermissionsResult gets the service
     * once the user grants it.
     */
    public void startLocation(){
        if (checkLocationPermission())
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
                ls = LocationService.getInstance(this);

    }
    /**
     * Returns true only if fine location is already granted. Otherwise it starts a request, after
     * an explanation dialog when the system asks for one, and returns false without waiting for
     * the answer.
     */
    public boolean checkLocationPermission(){

        if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {

                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    new AlertDialog.Builder(this)
                            .setTitle("Location")
                            .setMessage("我们需要您的授权来使用GPS信息来记录当前记录的位置，请允许本程序使用位置服务。")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //Prompt the user once explanation has been shown
                                    ActivityCompat.requestPermissions(MainActivity.this,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            MY_PERMISSIONS_REQUEST_LOCATION );
                                }
                            })
                            .create()
                            .show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                            MY_PERMISSIONS_REQUEST_LOCATION );
                }
                return false;
            } else {
                return true;
            }
    }

    /**
     * The location grant gets the location service at once. A storage grant is only logged, and
     * the export has to be tapped again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION:{
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // permission was granted
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        ls = LocationService.getInstance(this);
                    }

                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_WRITE_STROGE: {
                // This case has no break, but it is the last case, so nothing else runs.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.v(TAG,"Permission: "+permissions[0]+ "was "+grantResults[0]);
                }
            }
        }
    }

    /**
     * On API 23 and later, a missing permission starts a request and returns false at once. Below
     * API 23, the permission is granted at install, so this always returns true.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted");
                return true;
            } else {

                Log.v(TAG,"Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_STROGE);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted");
            return true;
        }
    }
    /**
     * Clears the screen for a new record. gr is set to null first, so the name watcher that fires
     * on clearing the name field changes only the pending name and writes nothing to the stored
     * record.
     */
    public void NextRecord() {
        gr = null;
        comment = "";
        entryIDtext.setText("");
        take_photo_button.setEnabled(false);
        comment_button.setEnabled(false);
        record_button.setText("记录");
        photoView.setImageDrawable(null);
        mCurrentPhotoPath = null;
        nameEdit.setText("");
    }

    /**
     * Builds a new record from the current location, the pending name, photo, declination and
     * comment, and the live dip and strike; the task then replaces the dip and strike with its
     * sampled values. An existing record is simply sampled again and updated.
     */
    public void RecordEntry() {

        if (gr == null){
            gr = new GeoRecord(name, SensorData.location.getLatitude(), SensorData.location.getLongitude(), SensorData.location.getAltitude(), mCurrentPhotoPath, mag_dec, comment,SensorData.dip, SensorData.strike);
            Log.d(TAG, "After Async task");
            new RecordEntryTask().execute(gr);
        } else {
            new RecordEntryTask().execute(gr);
            Log.d(TAG, String.format("********Updateing GR Lati:%s, Long:%s, DIP:%s, STRIKE:%s)", String.valueOf(gr.lati), String.valueOf(gr.longi), String.valueOf(gr.mGeoDatas.get(0).dip), String.valueOf(gr.mGeoDatas.get(0).strike)));
        }

        // This check runs before the task has finished, so it sees the record as it was before
        // this recording. For a brand-new record, the task's onPostExecute updates the screen
        // instead.
        if (gr != null){
            if (gr.entryId != -1) {
                entryIDtext.setText(String.valueOf(gr.entryId));
                take_photo_button.setEnabled(true);
                comment_button.setEnabled(true);
                record_button.setText("更新记录");
            }
        }

    }

    /**
     * Shows the overlay for sampling; startExport does the same with the export label, and
     * stopProgress hides it and resets the bar.
     */
    void startProgress() {
        progress_textView.setText("Procressing Data..");
        progressLayout.setVisibility(View.VISIBLE);
        pb.setProgress(0);
    }

    void stopProgress() {
        progressLayout.setVisibility(View.INVISIBLE);
        pb.setProgress(0);
    }

    void setPBProgress(int progress) {
        pb.setProgress(progress);
    }
    void startExport() {
        progress_textView.setText("Exporting Data..");
        progressLayout.setVisibility(View.VISIBLE);
        pb.setProgress(0);
    }

    /**
     * Long toast, used by the export task for its success and failure messages.
     */
    void makeToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
    /**
     * Failures are only logged, so a missing photo leaves the CSV still naming a file that was
     * never written; streams left open by an exception are closed in the finally block.
     */
    private void moveFile(String inputFilePath, String outputFileName, String outputPath, boolean isDelete) {

        // Copies the file in 1024-byte chunks, then deletes the source when isDelete is set. The
        // source is deleted only after the copy has been flushed and closed without error.
        OutputStream out = null;
        InputStream in = null;
        try {
            //create output directory if it doesn't exist
            File dir = new File (outputPath);
            // The export folder normally exists already; this covers a call with a folder that was
            // never created.
            if (!dir.exists())
            {
                dir.mkdirs();
            }

            in = new FileInputStream(inputFilePath);
            out = new FileOutputStream( outputPath + File.separator + outputFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Each stream is set to null after closing, so the finally block does not close it a
            // second time.
            in.close();
            in = null;

            // write the output file
            out.flush();
            out.close();
            out = null;

            // delete the original file
            if (isDelete)
                new File(inputFilePath).delete();
        }

        catch (FileNotFoundException fnfe1) {
            // A missing source photo lands here, so the export goes on with the other records.
            Log.e("tag", fnfe1.getMessage());
        }
        catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
        finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                Log.e("tag", e.getMessage());
            }
        }

    }

}
