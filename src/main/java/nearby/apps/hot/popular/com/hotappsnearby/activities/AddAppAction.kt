package nearby.apps.hot.popular.com.hotappsnearby.activities

import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp

class AddAppAction(private val loop: UiActorLoop) : (UserApp, Int) -> Unit{
   override fun invoke(app: UserApp, listType: Int) {
      //add to names
      loop.activity.appNames.add(app.name)
      // A later app with the same name overwrites the earlier package name, while the name list
      // keeps both entries.
      loop.activity.packageNameByAppName[app.name] = app.packageName
      //add to the list for the app type and list type
      loop.activity.appsByType()
         .getValue(app.type)
         .getValue(listType)
         .add(app)
   }
}
