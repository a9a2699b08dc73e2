/*
 * Opens the start screen with Robolectric and checks its version label and the captions of its
 * three buttons.
 */
package sellelio.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void startScreenShowsVersionAndButtons() {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        String version = ((TextView) activity.findViewById(R.id.welcome_label_appversion)).getText().toString();
        // Checks containment rather than equality, so the label may carry text around the version;
        // passing the label as the message shows its actual text on failure.
        assertTrue(version, version.contains("1.4.3"));
        assertEquals("Search", ((Button) activity.findViewById(R.id.searchform_button_search)).getText().toString());
        assertEquals("Extended search", ((Button) activity.findViewById(R.id.welcome_button_extendedsearch)).getText().toString());
        assertEquals("Settings", ((Button) activity.findViewById(R.id.welcome_button_settings)).getText().toString());
    }
}
