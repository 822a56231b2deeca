/*
 * Replaces the stored copy of an app wherever it already appears: in each of its type's three
 * list-type lists and in the activity's separate app list. It never adds the app where it is
 * missing.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp

class ShowAppAction(private val loop: UiActorLoop) : (UserApp) -> Unit {
   override fun invoke(app: UserApp) {
      //find app in list
      listOf(0, 1, 2).forEach {
         // indexOf depends on UserApp equality to find the old entry, and updateItemAt overwrites
         // it at that same position.
         loop.activity.appsByType()
            .getValue(app.type)
            .getValue(it)
            .run { indexOf(app) }
            .also { index ->
               //item found
               if (index > -1) loop.activity.appsByType()
                  .getValue(app.type)
                  .getValue(it)
                  .updateItemAt(index, app)
            }
      }
      //update the separate list too
      loop.activity.appList()
         .run { indexOf(app) }
         .also { index ->
            if (index > -1) loop.activity.appList().updateItemAt(index, app)
         }
   }
}
