/*
 * Shows a static about screen. On creation it only inflates its layout and handles no state or
 * input.
 */
package co.dalvevel.ekyc.ui;

import co.dalvevel.ekyc.R;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;


public final class AboutActivity extends AppCompatActivity {
	public AboutActivity() {
		super();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}
}
