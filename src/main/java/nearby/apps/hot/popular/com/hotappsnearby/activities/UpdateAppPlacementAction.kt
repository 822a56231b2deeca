package nearby.apps.hot.popular.com.hotappsnearby.activities

import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp

class UpdateAppPlacementAction(
   private val loop: UiActorLoop,
   private val addHandler: AddAppAction
) : (UserApp, Long) -> Unit {
   override fun invoke(app: UserApp, age: Long) {
      // Each list type is handled on its own; return@forEach only skips to the next type.
      listOf(0, 1, 2).forEach {
         val list = loop.activity.appsByType().getValue(app.type).getValue(it)
         val index = list.indexOf(app)
         //check last update time
         if (MainActivity.isFresh(loop.activity, it, age)) app.freq[it]++
         // if the app is already here adjust the list and continue
         if (index > -1) {
             list.updateItemAt(index, app)
             return@forEach
         }
         //show app if it's in range for this type
         if (app.freq[it] > 0
             //get filters
             && MainActivity.matchesFilter(loop.activity, app, loop.activity.currentFilter())
             //don't show if hidden
             && (!MainActivity.hidesInstalledApps(loop.activity) || !MainActivity.installedPackages(loop.activity).contains(app.packageName))
             && (!loop.activity.hidesUnavailableApps() || !loop.activity.isUnavailable(app))) {
             //add
             addHandler(app, it)
         }
      }
   }
}
