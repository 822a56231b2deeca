/*
 * Three coroutines run side by side inside run, each draining one channel in order: UI events, row
 * details, and visited-app content. The row actions are built once and shared, and updatePlacement
 * is given addApp to reuse. A regroup completes listsShown once the names are listed and the
 * load's reads are all in.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Applies the UI events, row details and visited apps to the activity's lists, one event at a time
 * per channel, on the main thread.
 */
class UiActorLoop(val activity: MainActivity) {
    private val addApp = AddAppAction(this)
    private val updatePlacement = UpdateAppPlacementAction(this, addApp)
    private val showApp = ShowAppAction(this)
    private val hideApp = HideAppAction(this)
    // Apps taken out of the lists because their store page failed
    private val hiddenApps = mapOf(0 to activity.userMaps(), 1 to activity.userMaps())

    /**
     * coroutineScope keeps run suspended until all three loops end, which happens when their
     * channels close or the scope is cancelled.
     */
    suspend fun run() = coroutineScope {
        launch {
            for (event in activity.uiEvents()) when (event) {
                is MainActivity.UiEvent.AppAdded -> addApp(event.app, event.slot)
                is MainActivity.UiEvent.FrequencyChanged -> updatePlacement(event.app, event.age)
                is MainActivity.UiEvent.AppsGrouped -> {
                    // A regroup replaces everything: all six lists and the name list are emptied,
                    // then every app is added back in its slot.
                    activity.appsByType().values.forEach { lists -> lists.values.forEach { it.clear() } }
                    activity.appNames.clear()
                    event.result.values.forEach { slots -> slots.forEach { (slot, apps) -> apps.forEach { addApp(it, slot) } } }
                    // complete takes effect only the first time. Later regroups leave the deferred
                    // as it is.
                    if (activity.appNames.isNotEmpty() && activity.usersLoaded()) activity.listsShown.complete(Unit)
                    // Suggestions follow the names now listed
                    activity.search(activity.currentFilter())
                }
            }
        }
        launch {
            for (event in activity.getListChannel()) when (event) {
                is MainActivity.ListEvent.DetailsLoaded -> {
                    showApp(event.app)
                    // Hiding happens only after the row was shown, and only while the option is
                    // on.
                    if (activity.hidesUnavailableApps() && activity.isUnavailable(event.app)) hideApp(event.app, hiddenApps)
                }
            }
        }
        launch {
            for (event in activity.contentChannel()) when (event) {
                is MainActivity.ContentEvent.Refresh -> ItemRefreshCoroutine(activity).runBlock()
                is MainActivity.ContentEvent.Show -> activity.appList().run {
                    (0 until size()).firstOrNull { get(it).packageName == event.app.packageName }?.let { removeItemAt(it) }
                    // Any entry with the same package was removed by a linear search first. A
                    // changed timestamp moves the sort position, so SortedList could not find the
                    // old entry to replace it.
                    add(event.app)
                }
            }
        }
    }
}
