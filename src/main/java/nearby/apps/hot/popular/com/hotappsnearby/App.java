package nearby.apps.hot.popular.com.hotappsnearby;

import android.content.Context;

import androidx.appcompat.app.f;
import androidx.i.b_2;

import b.f.b.g;

import com.freelapp.libs.locationservice.LocationService;
import com.google.android.gms.ads.i;
import com.google.firebase.database.h_2;

public final class App extends b_2 {
    public static final Companion companion = new Companion(null);
    /**
     * Null until onCreate runs, so getInstance returns null if called before the application
     * object is created.
     */
    private static App instance;

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored; it only gives the one instance in companion a public way
         * to be built.
         */
        public Companion(g marker) {
            this();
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
        // Set right after super.onCreate and before the calls below, so anything they trigger can
        // already reach the application through getInstance.
        instance = this;
        h_2.a().b().a("geofire").a(true);
        LocationService.b_5.a(false);
        com.freelapp.libs.locationservice.b_2.a.a(true);
        f.a(true);
        c.a.a.a.a_2.a((Context) this);
        // The app id is read from string resources, so it is taken from the resource build rather
        // than written in code.
        i.a((Context) this, getString(R.string.admob_app_id));
    }
}
