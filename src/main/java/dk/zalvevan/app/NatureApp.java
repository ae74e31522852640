/*
 * Sets up the process-wide Android application on top of the PanicAR base class. When the base
 * context is attached, it reads the content provider authority from string resources and stores
 * itself in a static field. Other code reads both values back through getContext and
 * getProviderAuthName. onCreate then starts Flurry analytics and, only when an app id resource is
 * non-empty, Crittercism crash logging. It also gives the Universal Image Loader singleton a
 * global configuration whose default display options fade images in.
 */
package dk.zalvevan.app;

import android.content.Context;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.dopanic.panicarkit.lib.PARApplication;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import dk.oblarel.sydfyn.R;

public final class NatureApp extends PARApplication implements NatureAppIf {
    private static final String TAG = "NatureContentProvider";
    private static String mContentProviderAuthName;
    private static NatureApp mInstance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This is set here rather than in onCreate because Android attaches the application
        // context before the app's content providers are created, while onCreate runs only after
        // them.
        mContentProviderAuthName = this.getResources().getString(R.string.dnature_content_provider_auth);
        // The static instance is what getContext hands out; until this line runs, getContext
        // returns null.
        mInstance = this;
    }

    @Override
    public String setApiKey() {
        // Return the PanicAR api key from the string resources
        return getString(R.string.panicar_api_key);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "mContentProviderAuthName set to: '" + mContentProviderAuthName + "'");

        FlurryAgent.init(this, getString(R.string.flurry_api_key));

        // Crittercism (crash logging)
        String crittercismId = this.getResources().getString(R.string.crittercism_app_id);
        // An empty id resource is how a build turns crash logging off: only a warning is logged
        // and Crittercism is never initialized.
        if (crittercismId.length() > 0) {
            Log.i("NatureApp", "CrittercismAppId found. Initializing...");
            Crittercism.initialize(getApplicationContext(), crittercismId);
        } else {
            Log.w("NatureApp", "WARNING: No CrittercismAppId found! Crittercism NOT enabled!");
        }

        //====================================
        // UNIVERSAL-IMAGE-LOADER
        //====================================
        // Create global configuration and initialize ImageLoader with this configuration
        // In this case, faded bitmap images will be shown.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .displayer(new FadeInBitmapDisplayer(500))
                .build();

        // These options become the defaults for any ImageLoader display call that passes no
        // options of its own: the target view is cleared first, then the bitmap fades in over 500
        // ms.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .build();

        // ImageLoader is a singleton that must be initialized before its first use, so this is
        // done once, here, for the whole process.
        ImageLoader.getInstance().init(config);
    }

    public static Context getContext() {
        return mInstance;
    }

    @Override
    public String getProviderAuthName() {
        return mContentProviderAuthName;
    }
}
