package sellelio.downloader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Shared test set-up: running the main looper while the app's background tasks work. */
final class Ui {
    private Ui() {
    }

    /** Runs the main looper until the condition holds; the app's AsyncTasks run on real threads. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs what the main looper has due, and the next frame's layout. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the latest alert dialog, once one with a message shows. */
    static String awaitMessage() {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && message() != null);
        return message();
    }

    private static String message() {
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return text == null || text.getText().length() == 0 ? null : text.getText().toString();
    }

    /** The texts that the views under root show, one a line. */
    static String texts(View root) {
        StringBuilder texts = new StringBuilder();
        if (root.getVisibility() != View.VISIBLE)
            return "";
        if (root instanceof TextView)
            texts.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                texts.append(texts(((ViewGroup) root).getChildAt(i)));
        return texts.toString();
    }

    static Intent awaitStarted(Activity activity) {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
