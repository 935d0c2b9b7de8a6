/*
 * Supplies Glance widget state: for any file key, getDataStore wraps the private
 * "HomeWidgetPreferences" shared preferences in a HomeWidgetGlanceDataStore, and getLocation
 * reports the system data directory.
 */
import android.content.Context
import android.os.Environment
import androidx.datastore.core.DataStore
import androidx.glance.state.GlanceStateDefinition
import java.io.File

class HomeWidgetGlanceStateDefinition : GlanceStateDefinition<HomeWidgetGlanceState> {
    override suspend fun getDataStore(
        context: Context,
        fileKey: String
    ): DataStore<HomeWidgetGlanceState> {
        val sharedPrefs = context.getSharedPreferences(
            "HomeWidgetPreferences",
            Context.MODE_PRIVATE
        )
        return HomeWidgetGlanceDataStore(sharedPrefs)
    }

    override fun getLocation(
        context: Context,
        fileKey: String
    ): File = Environment.getDataDirectory()
}
