/*
 * Checks and requests runtime permissions for an activity and opens the app's system settings page
 * when the user must grant them there. A lazily created instance keeps the application context
 * taken from TaxiApplication.
 */
package rhen.taxiandroid.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import rhen.taxiandroid.ngui.TaxiApplication;
import rhen.taxiandroid.ngui.fort.R;

public class PermissionHelper {
   private static PermissionHelper instance;
   private Context context;

   /**
    * Creates the instance on first use without synchronization; TaxiApplication's instance must
    * exist by then, since the constructor reads its context.
    */
   public static PermissionHelper getInstance() {
      if(instance == null)
         instance = new PermissionHelper();
      return instance;
   }

   public PermissionHelper() {
      TaxiApplication app = TaxiApplication.getInstance();
      context = app.getApplicationContext();
   }

   /**
    * Requests only the permissions not yet granted and returns true when a request was sent; the
    * answer arrives in the activity's permission callback with REQUEST_PERMISSION. All granted
    * returns false with no dialog.
    */
   public boolean requestPermissions(Activity act, String[] perms, int REQUEST_PERMISSION) {
      List<String> needToAsk = new ArrayList();
      for(String perm : perms) {
         int hasPerm = act.checkSelfPermission(perm);
         if(hasPerm != PackageManager.PERMISSION_GRANTED) {
            needToAsk.add(perm);
         }
      }
      if(needToAsk.size() != 0) {
         act.requestPermissions(needToAsk.toArray(new String[0]), REQUEST_PERMISSION);
      }

      return needToAsk.size() != 0;
   }

   /**
    * Opens the details page for this package and shows a toast with help text; the activity gets
    * REQUEST_PERMISSION_SETTING back when the user returns.
    */
   public void openAppSettings(Activity act, int REQUEST_PERMISSION_SETTING) {
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:" + context.getPackageName()));
      act.startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
      Toast.makeText(act, R.string.settings_help_permissions, Toast.LENGTH_LONG).show();
   }
}
