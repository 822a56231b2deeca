/*
 * Robolectric tests for the paid features: subscribing, promoting an app, the sponsored featured
 * app and push messages that open a purchase. Each test starts from AppWorld.seed(), launches the
 * main activity through AppWorld, drives menus and list dialogs, and then checks the latest toast,
 * the activity's flags and what was written under the user's purchases and promotedApps paths. The
 * tests call BillingClient.grantNextPurchaseForTest() right before a purchase they expect to
 * succeed; the same flow run without it leaves nothing written. The push test takes the
 * notification's saved intent and launches with it, so it checks both the notification and the
 * screen it opens.
 */
package nearby.apps.hot.popular.com.hotappsnearby

import android.app.NotificationManager
import android.content.Context
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.RemoteMessage
import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp
import nearby.apps.hot.popular.com.hotappsnearby.services.PushNotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import unnamed.FirebaseHelper

/** Jobs 16-19: subscribe, promote an app, featured app, push messages. */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    /**
     * Reseeds before every test, so the apps, prices and nearby users that the assertions name are
     * the same in each test.
     */
    @Before
    fun seed() = AppWorld.seed()

    /**
     * Null means nothing has been bought yet, which the first test expects after the failed
     * purchase; the keys are product ids.
     */
    private fun purchases() = AppWorld.read("purchases/${AppWorld.uid}") as Map<*, *>?

    @Test
    fun subscribeStaysUnpaidUnlessBillingSaysPaid() {
        val activity = AppWorld.launch()
        // The launch already exposes the once, monthly and yearly prices as these display strings.
        assertEquals(listOf("$1.99", "$1.49", "$9.99"), listOf(activity.oncePrice, activity.monthlyPrice, activity.yearlyPrice))
        AppWorld.menu(activity, R.id.subscribe_menu_option)
        // Picks the third option with no granted purchase, so the result is not paid: a failure
        // toast appears, the flag stays false and no purchase is stored.
        AppWorld.pick(2)
        assertEquals(activity.getString(R.string.subscribe_fail), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.subscribed)
        assertNull(purchases())

        // After a paid subscription, the flag, the success toast and a Long stored under the
        // enable_map_and_remove_ads product id are expected.
        AppWorld.subscribe(activity)
        assertTrue(activity.subscribed)
        assertEquals(activity.getString(R.string.subscribe_ok), ShadowToast.getTextOfLatestToast())
        assertTrue(purchases()!!["enable_map_and_remove_ads"] is Long)
        // The purchase is restored on the next start
        assertTrue(AppWorld.launch().subscribed)
    }

    @Test
    fun promotingAnAppWritesItOnlyWhenPaid() {
        val activity = AppWorld.launch()
        AppWorld.menu(activity, R.id.promote_app_option)
        // The promote dialog lists the distinct app names sorted, the same list the last test
        // reads from the dialog, so Chat Example's index in it is the position to pick.
        val names = activity.appNames.distinct().sorted()
        AppWorld.pick(names.indexOf("Chat Example"))
        assertNull(AppWorld.read("promotedApps/${AppWorld.uid}"))

        // After the grant, the promote flow is opened directly, and the same pick now stores the
        // app's package and name under the user's promotedApps entry.
        BillingClient.grantNextPurchaseForTest()
        activity.promoteApp()
        AppWorld.pick(names.indexOf("Chat Example"))
        assertEquals(mapOf("packageName" to "com.example.chat", "name" to "Chat Example"), AppWorld.read("promotedApps/${AppWorld.uid}"))
    }

    @Test
    fun featuredAppIsShownAsSponsoredToNonSubscribers() {
        val activity = AppWorld.launch()
        // The last entry of the purchase cache is the featured app: for a non-subscriber its row
        // shows a count of 999 and the sponsored label instead of a user count.
        val featured = FirebaseHelper.getPURCHASE_CACHE().last()
        assertEquals(999, AppWorld.rows(activity, 0, 0)[featured.packageName])
        val row = AppWorld.row(activity, featured.name)!!
        assertEquals(activity.getString(R.string.sponsored), row.findViewById<TextView>(R.id.numUsers).text.toString())

        // Apps promoted while the app runs pick no second featured app
        repeat(16) { FirebaseDatabase.getInstance().getReference("promotedApps/u$it").setValue(UserApp("com.example.promoted$it", "Promoted $it")) }
        // Settles so the listeners for the sixteen new promotions have run; the tab must still
        // show exactly one cached sponsored package, with its count unchanged.
        AppWorld.settle()
        val sponsored = FirebaseHelper.getPURCHASE_CACHE().map { it.packageName }
        assertEquals(listOf(featured.packageName), AppWorld.apps(activity, 0, 0).map { it.packageName }.filter { it in sponsored })
        assertEquals(999, AppWorld.rows(activity, 0, 0)[featured.packageName])

        // Once subscribed, the same row shows a real count such as 3 users instead of the
        // sponsored label.
        AppWorld.subscribe(activity)
        assertTrue(AppWorld.row(activity, featured.name)!!.findViewById<TextView>(R.id.numUsers).text.matches(Regex("\\d+ users")))
    }

    @Test
    fun pushMessageOpensTheSubscriptionOnTheGivenTab() {
        // setupService runs the service's creation lifecycle, so onMessageReceived can post
        // notifications through a real context.
        val service = Robolectric.setupService(PushNotificationService::class.java)
        service.onMessageReceived(RemoteMessage("Hot Apps", "New apps near you", mapOf("subscribe" to "once", "tab" to "1")))
        // A later message, even one without a body, replaces the notification and what it opens
        service.onMessageReceived(RemoteMessage("Hot Apps", null, mapOf("subscribe" to "week", "tab" to "3")))
        // single() requires the second message to have replaced the first rather than adding
        // another notification; the saved intent carries the second message's extras.
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals("week", intent.getStringExtra("subscribe"))

        // Launching with that intent selects tab 3 from the tab extra and starts a purchase, which
        // the grant makes paid, so the subscription product is stored.
        BillingClient.grantNextPurchaseForTest()
        val activity = AppWorld.launch(intent)
        assertEquals(3, activity.findViewById<ViewPager>(R.id.container).currentItem)
        assertTrue(purchases()!!.containsKey("enable_map_and_remove_ads"))
    }

    @Test
    fun notificationExtrasPickTheirProductOrDialog() {
        // With subscribe=once the launch buys pay_once, a different product id from the
        // subscription's.
        BillingClient.grantNextPurchaseForTest()
        AppWorld.launch(android.content.Intent().putExtra("subscribe", "once"))
        assertTrue(purchases()!!.containsKey("pay_once"))
        // The promote offer waits for the nearby users, then lists what the menu item would
        val activity = AppWorld.launch(android.content.Intent().putExtra("subscribe", "promote_app"))
        // The latest alert dialog is the promote list, opened from the extra instead of the menu.
        val promote = ShadowAlertDialog.getLatestAlertDialog().listView.adapter
        assertEquals(activity.appNames.distinct().sorted(), (0 until promote.count).map { promote.getItem(it) })
        assertTrue("Chat Example" in activity.appNames)
    }
}
