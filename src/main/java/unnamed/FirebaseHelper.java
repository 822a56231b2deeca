/*
 * Static holder for Firebase Realtime Database references, a shared in-memory purchase list, the
 * list of product ids and factories for insertion-ordered maps. Each reference getter starts from
 * the default database's root on every call and adds one child path. The cache and product-id
 * lists are returned directly, so every caller sees the same instances.
 */
package unnamed;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import kotlinx.coroutines.Job;

import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp;

/**
 * Shared Firebase references and app-wide lists kept in one place.
 */
public final class FirebaseHelper {

    private static final String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION"};

    private static final List<UserApp> PURCHASE_CACHE = new ArrayList<>();

    /**
     * Fully qualified ids. getShort turns each into its last segment, for example
     * "...products.pay_once" gives "pay_once".
     */
    private static final List<String> productIds = CollectionsKt.listOf(new String[]{
            "nearby.apps.hot.popular.com.hotappsnearby.products.remove_ads_forever",
            "nearby.apps.hot.popular.com.hotappsnearby.subscriptions.enable_map_and_remove_ads",
            "nearby.apps.hot.popular.com.hotappsnearby.subscriptions.enable_map_and_remove_ads_month",
            "nearby.apps.hot.popular.com.hotappsnearby.subscriptions.monthly",
            "nearby.apps.hot.popular.com.hotappsnearby.subscriptions.monthly699",
            "nearby.apps.hot.popular.com.hotappsnearby.subscriptions.enable_map_and_remove_ads_year",
            "nearby.apps.hot.popular.com.hotappsnearby.promote_app0",
            "nearby.apps.hot.popular.com.hotappsnearby.products.pay_once"});

    /**
     * LinkedHashMap keeps keys in insertion order, so iteration follows the order in which entries
     * were added.
     */
    public static final Map<String, String> newStringMap() {
        return new LinkedHashMap<>();
    }

    public static final Map<String, Boolean> newBooleanMap() {
        return new LinkedHashMap<>();
    }

    public static final Map<String, Job> newJobMap() {
        return new LinkedHashMap<>();
    }

    public static final FirebaseDatabase getDb() {
        return FirebaseDatabase.getInstance();
    }

    /**
     * The users, purchases and geofire getters each add one child name to this root.
     */
    public static final DatabaseReference getRootRef() {
        return getDb().getReference();
    }

    public static final DatabaseReference getUsersRef() {
        return getRootRef().child("users");
    }

    public static final DatabaseReference getPurchasesRef() {
        return getRootRef().child("purchases");
    }

    public static final DatabaseReference getGeofireRef() {
        return getRootRef().child("geofire");
    }

    // Last part of a dot-separated name, e.g. a product id
    public static final String getShort(String name) {
        // For example, "a.b.c" splits into ["a","b","c"] and gives "c". A name with no dot comes
        // back whole. A trailing dot gives an empty string.
        return CollectionsKt.last(StringsKt.split(name, new String[]{"."}, false, 0));
    }

    /**
     * This is the same ArrayList every time, not a copy, so one caller's additions are seen by all
     * callers.
     */
    public static final List<UserApp> getPURCHASE_CACHE() {
        return PURCHASE_CACHE;
    }

    public static final List<String> getProductIds() {
        return productIds;
    }
}
