package sellelio.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Shows an error dialog with OK button.
 *
 * Pass dialog title and message via showErrorDialog.
 */
public class ErrorDialog extends DialogFragment {

    private String title;
    private String message;

    /**
     * Starts a new dialog that will display the given message.
     * @param activity This will usually be "this" from the current activity
     * @param title The error summary that will be displayed as dialog title
     * @param message The error message that will be displayed as dialog text
     */
    public static void showErrorDialog(Activity activity, int title, int message) {
        // Never finishes the activity when the dialog is closed.
        showErrorDialog(activity, title, message, false);
    }

    public static void showErrorDialog(Activity activity, int title, int message, boolean finishOnClose) {
        // Skipped when the activity is finishing or destroyed, so late callbacks can call this
        // without checking first.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Resources res = activity.getResources();
            showErrorDialog(activity, res.getString(title), res.getString(message), finishOnClose);
        }
    }

    /**
     * Starts a new dialog that will display the given message.
     * @param activity This will usually be "this" from the current activity
     * @param title The error summary that will be displayed as dialog title
     * @param message The error message that will be displayed as dialog text
     */
    public static void showErrorDialog(Activity activity, String title, String message) {
        showErrorDialog(activity, title, message, false);
    }

    /**
     * Everything goes into the arguments Bundle, so a recreated dialog shows the same text.
     */
    public static void showErrorDialog(Activity activity, String title, String message, boolean finishOnClose) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            ErrorDialog msgDialog = new ErrorDialog();

            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("msg", message);
            args.putBoolean("isFinish", finishOnClose);

            msgDialog.setArguments(args);
            msgDialog.show(activity.getFragmentManager(), "dialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);

        title = getArguments().getString("title");
        message = getArguments().getString("msg");
        boolean isFinish = getArguments().getBoolean("isFinish");

        // Construct dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        builder.setMessage(message);

        // With a null listener, OK only closes the dialog.
        DialogInterface.OnClickListener okLis = null;

        if (isFinish)
            okLis = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Ends the hosting activity once the user confirms.
                    getActivity().finish();
                }
            };

        builder.setPositiveButton(android.R.string.ok, okLis);

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Keep a retained dialog from being dismissed together with its view
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }
}
