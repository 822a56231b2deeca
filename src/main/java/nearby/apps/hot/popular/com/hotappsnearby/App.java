/*
 * Application subclass whose onCreate runs once per process, before any activity, storing itself
 * in a static field read through getInstance or Companion.getInstance, then setting up Firebase
 * sync, location service flags, vector drawables, Joda time and ads.
 */
package nearby.apps.hot.popular.com.hotappsnearby;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.freelapp.libs.locationservice.LocationService;
import com.freelapp.libs.locationservice.LocationServiceSettings;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.FirebaseDatabase;

import net.danlew.android.joda.JodaTimeAndroid;

public final class App extends MultiDexApplication {
    public static final Companion companion = new Companion();
    private static App instance;

    public static final class Companion {
        private Companion() {
        }

        public final App getInstance() {
            return App.getInstance();
        }
    }

    public static final App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the library calls below, so getInstance returns null only until onCreate
        // reaches here.
        instance = this;
        FirebaseDatabase.getInstance().getReference().child("geofire").keepSynced(true);
        LocationService.Companion.setDebug(false);
        LocationServiceSettings.INSTANCE.setRequestPermissionOnStart(true);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        JodaTimeAndroid.init(this);
        MobileAds.initialize(this, getString(R.string.admob_app_id));
    }
}
