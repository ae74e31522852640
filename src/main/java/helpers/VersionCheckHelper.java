/*
 * Asks a version server for the minimum app version and compares it with the installed one.
 * checkVersion builds the address from the version_check_host resource and the package name, then
 * fetches a JSON object with Volley. When the server's "version" is higher, it either shows a
 * non-cancelable update dialog or calls onNeedUpdate directly; every other outcome, including
 * network and parse errors, ends in onNoUpdate.
 */
package helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import dk.oblarel.sydfyn.R;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VersionCheckHelper {
 
   private static final String TAG = VersionCheckHelper.class.getSimpleName();
 
   private static final int REQUEST_RETRYS = 3;
   private static final int REQUEST_WAIT = 5000;
 
   public interface OnVersionReceived {
      void onNeedUpdate();
      void onNoUpdate();
   }
 
   /**
    * Defaults to showing the update dialog.
    */
   public static void checkVersion(final Activity context, final OnVersionReceived callback) {
      checkVersion(context, callback, true);
   }
 
   /**
    * If presentGooglePlayAlertDialog is true, will display alert dialog that shows the google play store url to install/upgrade the app. 
    * If false, will only fire callback from OnVersionReceived with onNeedUpdate or onNoUpdate.
    */
   public static void checkVersion(final Activity context, final OnVersionReceived callback, final boolean presentGooglePlayAlertDialog) {
      // Dots become underscores in the file name, e.g. package "a.b.c" is looked up as
      // "a_b_c.json".
      final String packageName = context.getPackageName().replace(".", "_");
      final String HOSTNAME = context.getString(R.string.version_check_host);
 
      try {
         final String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
         final String appVersionTpCompareAgainst = appVersion;
 
         final String path = HOSTNAME + "/versions/android/" + packageName + ".json";
 
         // Request a JSON response from the provided URL.
         JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                 Request.Method.GET, path, "",
                 new Response.Listener<JSONObject>() {
 
                    @Override
                    public void onResponse(JSONObject response) {
                       Log.d(TAG, "onResponse(JSONObject response)");
                      
                       try {
                          String mimimumVersion = response.getString("version");
                         
                          // A positive result means the server's minimum is newer than the
                          // installed version; equal versions need no update.
                          if (compare(mimimumVersion, appVersionTpCompareAgainst) > 0) {
                             if (presentGooglePlayAlertDialog) {
                                // With the dialog, onNeedUpdate only fires once the user taps its
                                // button.
                                presentAlertDialog(context, callback);
                             } else {
                                callback.onNeedUpdate();
                             }
                          } else {
                             callback.onNoUpdate();
                          }
                       } catch (JSONException e) {
                          e.printStackTrace();
                          // A response without a "version" field counts as no update.
                          callback.onNoUpdate();
                       }
                    }
                 }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                       Log.d(TAG, "onErrorResponse(VolleyError error)" + error.getMessage());
                       callback.onNoUpdate();
                    }
                 });
 
         RequestQueue queue = Volley.newRequestQueue(context);
 
         queue.add(jsObjRequest);
 
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
         // If the package cannot be found, no request is sent and onNoUpdate fires at once.
         callback.onNoUpdate();
      }
   }
 
   public class VersionInfo {
      private String version;
 
      public String getVersion() {
         return version;
      }
   }
 
   /**
    * Returns the sign of a string comparison of both normalised versions: "1.10" becomes "    1
    * 10" and "1.9" becomes "    1    9", and since a digit sorts after a space, 1.10 compares as
    * greater.
    */
   public static int compare(String v1, String v2) {
      String s1 = normalisedVersion(v1);
      String s2 = normalisedVersion(v2);
      int cmp = s1.compareTo(s2);
      String cmpStr = cmp < 0 ? "<" : cmp > 0 ? ">" : "==";
      Log.d(TAG, String.format("'%s' %s '%s'%n", v1, cmpStr, v2));
      return cmp;
   }
 
   private static String normalisedVersion(String version) {
      return normalisedVersion(version, ".", 5);
   }
 
   // pads every version part to maxWidth so the parts compare as strings
   private static String normalisedVersion(String version, String sep, int maxWidth) {
      // The separator is matched literally, so "." is not a regex wildcard here.
      String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
      StringBuilder sb = new StringBuilder();
      for (String s : split) {
         // Each part is right-aligned in a field of maxWidth by padding with spaces, and longer
         // parts are kept whole. Parts are joined without separators, so a version with fewer
         // parts is a prefix and compares lower: "1.2" is less than "1.2.0".
         sb.append(String.format("%" + maxWidth + 's', s));
      }
      return sb.toString();
   }
 
   public static void presentAlertDialog(final Activity context, final OnVersionReceived callback) {
 
      try {
         // When the activity is finishing, no dialog is shown and no callback fires.
         if (!context.isFinishing()) {
            // The dialog has only a positive button and cannot be cancelled, so it stays until the
            // user goes to the store.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle(R.string.label_app_update_title)
                    .setMessage(R.string.label_app_update)
                    .setPositiveButton(R.string.label_get_now, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, int which) {
                          callback.onNeedUpdate();
                          openGooglePlay(context);
                       }
                    });
            builder.show();
         }
      } catch (Exception e) {
         // Any failure building or showing the dialog is reported as onNoUpdate.
         callback.onNoUpdate();
      }
   }
 
   public static void openGooglePlay(Context context) {
 
      final String appPackageName = context.getPackageName();
 
      try {
         // The market scheme opens the store app; if no activity handles it, the catch falls back
         // to the store's web page.
         context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
      } catch (ActivityNotFoundException anfe) {
         context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
      }
   }
 
}
