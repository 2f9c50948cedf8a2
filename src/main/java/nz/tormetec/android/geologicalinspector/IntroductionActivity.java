/*
 * Puts the introduction string resource into the text view of the shared single-text layout, once,
 * at creation. The screen keeps no state and takes no input.
 */
package nz.tormetec.android.geologicalinspector;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * How to use the app.
 */
public class IntroductionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        ((TextView) findViewById(R.id.textView_text)).setText(R.string.introduction);
    }
}
