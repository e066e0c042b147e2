package co.dalvevel.ekyc.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import p.LayoutRes2;

/**
 * Static screen that only inflates the about layout; it holds no state or listeners.
 */
public final class AboutActivity extends AppCompatActivity {
	public AboutActivity() {
		super();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes2.activity_about);
	}
}
