/*
 * Shows SettingsFragment as the whole content view and passes menu taps to MenuActions first. The
 * fragment is added only when none is there yet, so a recreated activity keeps the one it restores
 * instead of stacking a second copy.
 */
package sellelio.downloader;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Hosts the preference screen.
 */
public class SettingsActivity extends Activity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getFragmentManager().findFragmentById(android.R.id.content) == null)
			getFragmentManager().beginTransaction()
					.add(android.R.id.content, new SettingsFragment()).commit();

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
