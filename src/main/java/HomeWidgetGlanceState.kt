import android.content.SharedPreferences
import androidx.datastore.core.DataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Glance widget state: the "HomeWidgetPreferences" shared preferences as they are when read.
 */
class HomeWidgetGlanceState(val preferences: SharedPreferences)

/**
 * Serves the state over the shared preferences; an update hands the transform's result back.
 */
class HomeWidgetGlanceDataStore(private val preferences: SharedPreferences) : DataStore<HomeWidgetGlanceState> {
    /**
     * One-item flow: no new state is emitted when the preferences change.
     */
    override val data: Flow<HomeWidgetGlanceState>
        get() = flowOf(HomeWidgetGlanceState(preferences))

    /**
     * Nothing is written back; the transform's result is only returned.
     */
    override suspend fun updateData(
        transform: suspend (t: HomeWidgetGlanceState) -> HomeWidgetGlanceState
    ): HomeWidgetGlanceState = transform(HomeWidgetGlanceState(preferences))
}
