/*
 * Puts the about-us string resource into the text view of the shared single-text layout, once, at
 * creation. The screen keeps no state and takes no input.
 */
package nz.tormetec.android.geologicalinspector;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * What the app is.
 */
public class AboutusActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        ((TextView) findViewById(R.id.textView_text)).setText(R.string.aboutus);
    }
}
