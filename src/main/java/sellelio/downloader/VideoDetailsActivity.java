package sellelio.downloader;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts the details of one video; the retained VideoDetailsFragment reads the item extra itself.
 */
public class VideoDetailsActivity extends Activity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment is retained, so after recreation the existing one is kept.
		if (getFragmentManager().findFragmentById(android.R.id.content) == null)
			getFragmentManager().beginTransaction()
					.add(android.R.id.content, VideoDetailsFragment.newInstance()).commit();

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_standard, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (MenuActions.handleMenuItem(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
