/*
 * Handles the options-menu items shared by the activities: Up goes back, home opens the welcome
 * screen and settings opens the settings screen.
 */
package sellelio.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

public class MenuActions {

  private static void openSettings(Context context){
    Intent intent = new Intent(context, SettingsActivity.class);
    context.startActivity(intent);
  }

  public static boolean handleMenuItem(Activity activity, MenuItem item){
    switch (item.getItemId()) {
      case android.R.id.home:
        try{
          activity.onBackPressed();
        }catch (IllegalStateException e){}
        break;
      case R.id.menu_home:
        Intent intent = new Intent(activity, WelcomeActivity.class);
        activity.startActivity(intent);
        break;
      case R.id.menu_settings:
        openSettings(activity);
        break;
      default:
        // false lets the calling activity or its fragments handle any other item.
        return false;
    }
    return true;
  }
}
