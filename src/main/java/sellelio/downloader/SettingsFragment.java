/*
 * Shows the preference screen and controls the show_ads checkbox, which is linked to the
 * ad-removal subscription in AdsPurchaseManager. Turning the checkbox off is only accepted once
 * billing is ready, a price is known and the subscription has been bought. Otherwise the change is
 * refused, and either UpgradeDialog is shown to offer the purchase or an error is shown and a new
 * billing connection is started. Each branch logs an analytics event.
 */
package sellelio.downloader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SettingsFragment extends PreferenceFragment {

	private android.preference.Preference adsPreference;

	/**
	 * Offers the ad-removal subscription at the price reported by AdsPurchaseManager. Yes starts
	 * the billing flow and details opens a longer explanation; both log an analytics event. The
	 * preference listener only shows this dialog after checking that a price is known.
	 */
	public static class UpgradeDialog extends DialogFragment{

		@Override
		public Dialog onCreateDialog(Bundle savedData) {
			// Retained across activity recreation; onDestroyView below stops the retained dialog
			// from being dismissed when its view is destroyed.
			this.setRetainInstance(true);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.title_dialog_info);
            builder.setMessage(getString(
                    R.string.upgrade_info,
                    AdsPurchaseManager.getInstance().getAdsRemovedPrice()));
            builder.setPositiveButton(R.string.upgrade_button_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i) {
                            AdsPurchaseManager.getInstance().purchaseAdsRemoval(getActivity());
                            FirebaseAnalytics.getInstance(getActivity()).logEvent("upgrade_startpurchase", new Bundle());
						}
					});
			builder.setNeutralButton(R.string.upgrade_button_details, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
                    ErrorDialog.showErrorDialog(
                            getActivity(),
                            getString(R.string.upgrade_dialog_title),
                            getString(R.string.upgrade_info_details, AdsPurchaseManager.getInstance().getAdsRemovedPrice()));
                    FirebaseAnalytics.getInstance(getActivity()).logEvent("upgrade_viewdetails", new Bundle());
				}
			});
			// A null listener lets the No button just close the dialog.
			builder.setNegativeButton(R.string.upgrade_button_no, null);
			return builder.create();
		}
		
		@Override
		public void onDestroyView() {
		    Dialog dialog = getDialog();
		    if (dialog != null && getRetainInstance()){
		        dialog.setDismissMessage(null);
		    }
		    super.onDestroyView();
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The cast requires show_ads to be declared as a checkbox in R.xml.preferences; the field
		// is typed as a plain Preference.
		adsPreference = ( CheckBoxPreference ) findPreference("show_ads");
		adsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Only turning ads off is checked; turning them back on reaches the final return
				// true.
				if (!(boolean)newValue){
				    AdsPurchaseManager purchaseManager = AdsPurchaseManager.getInstance();
				    // ready alone does not show that SKU details have loaded, so a non-null price
				    // is also required before an upgrade is offered.
				    if (purchaseManager.ready && purchaseManager.getAdsRemovedPrice() != null) {
				        if (!purchaseManager.isAdsRemoved()) {
				            new UpgradeDialog().show(getFragmentManager(), "dialog");
				            FirebaseAnalytics.getInstance(getActivity()).logEvent("upgrade_showdialog", new Bundle());
				            // Returning false keeps the checkbox on; if the purchase goes through,
				            // the user still has to uncheck it again.
				            return false;
				        }
				        return true;
				    } else {
                        ErrorDialog.showErrorDialog(getActivity(), R.string.title_dialog_error, R.string.upgrade_error_noiap);
                        // A new connection is only started if none is already pending, so repeated
                        // attempts do not pile up.
                        purchaseManager.startConnection(getActivity());
                        FirebaseAnalytics.getInstance(getActivity()).logEvent("upgrade_nostore", new Bundle());
                        return false;
                    }
				}
				return true;
			}
		});
	}

}
