/*
 * Shows the about screen with the app version filled into a string resource, and sends action-bar
 * taps, such as the home-as-up arrow it turns on, first to MenuActions and otherwise to the
 * default handling.
 */
package sellelio.downloader;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

public class AboutActivity extends Activity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		final String appVersion = "1.4.3";
		final TextView version = findViewById(R.id.about_appversion);
		version.setText(getString(R.string.about_appversion, appVersion));

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (MenuActions.handleMenuItem(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
