/*
 * Displays the image file whose path arrives in the "IMG_PATH_CONFIRMED" extra, loading it through
 * Glide into the layout's image view. The close button finishes the activity.
 */
package nz.tormetec.android.geologicalinspector;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows the photo just taken, given by the extra "IMG_PATH_CONFIRMED", until it is closed.
 */
public class PhotoConfirmationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_confirmation);
        String path = getIntent().getStringExtra("IMG_PATH_CONFIRMED");
        // Glide loads the file in the background and sets it on the view when it is ready, so the
        // image can appear after onCreate returns.
        Glide.with(this).load(path).into((ImageView) findViewById(R.id.photo_confirmed));
        findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
