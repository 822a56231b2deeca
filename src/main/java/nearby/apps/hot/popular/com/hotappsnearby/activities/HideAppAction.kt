/*
 * Removes an app from each of its type's three list-type lists (0, 1 and 2) and records it in the
 * hidden map under its type, keyed by package name.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp

class HideAppAction(
    private val loop: UiActorLoop
) : (UserApp, Map<Int, MutableMap<String, UserApp>>) -> Unit {
    override fun invoke(app: UserApp, hiddenAppsMap: Map<Int, MutableMap<String, UserApp>>) {
        listOf(
            0,
            1,
            2
        ).forEach {
            // getValue throws if the type or list type has no entry, so every type must have lists
            // 0 to 2.
            loop.activity.appsByType()
                .getValue(app.type)
                .getValue(it)

                .run {
                    indexOf(app).also {
                        //app has been found
                        if (it > -1) {
                            // A repeated hide of the same package overwrites the same hidden-map
                            // entry instead of duplicating it.
                            remove(app)
                            hiddenAppsMap.getValue(app.type).put(app.packageName, app)
                        }
                    }
                }
        }
    }
}
