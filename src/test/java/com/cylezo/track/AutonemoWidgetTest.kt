/*
 * Checks the home-screen widget and the Glance state definition under Robolectric. Each widget
 * test goes through widget(), which writes a device name and a JSON list of name/value stats to
 * "HomeWidgetPreferences". That is the file the HomeWidgetProvider base reads on every update. The
 * shadow widget manager then creates the widget, and the test reads texts back from the resulting
 * view. The stats list ties each stat name to the view that must show its value, and the tests use
 * its indexes to build inputs and check outputs.
 */
package com.cylezo.track

import HomeWidgetGlanceState
import HomeWidgetGlanceStateDefinition
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Environment
import android.view.View
import android.widget.TextView
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutonemoWidgetTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val widgetData = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

    /**
     * Order matters: the first test gives the i-th entry the value "v$i", so "Route length" gets
     * "v0" and "Engine idle" gets "v9".
     */
    private val stats = listOf(
        "Route length" to R.id.route_length_text_view,
        "Move duration" to R.id.move_duration_text_view,
        "Stop duration" to R.id.stop_duration_text_view,
        "Top speed" to R.id.top_speed_text_view,
        "Average speed" to R.id.average_speed_text_view,
        "Fuel consumption" to R.id.fuel_cons_text_view,
        "Avg. fuel cons. (100 km)" to R.id.avg_fuel_cons_text_view,
        "Fuel cost" to R.id.fuel_cost_text_view,
        "Engine work" to R.id.engine_work_text_view,
        "Engine idle" to R.id.engine_idle_text_view
    )

    /** Stores what the Flutter side writes, then has the widget host create the widget. */
    private fun widget(deviceName: String?, imei: String): View {
        // commit() writes synchronously, so the widget created next sees both keys; a null
        // deviceName removes "device_name", since SharedPreferences treats a null string as a
        // removal.
        widgetData.edit().putString("device_name", deviceName).putString("imei", imei).commit()
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        // createWidget binds a new widget and runs the provider's update, so getViewFor returns
        // the view as that update built it.
        return manager.getViewFor(manager.createWidget(AutonemoWidget::class.java, R.layout.autonemo_widget))
    }

    /**
     * The !! makes a missing view fail the test at once rather than later.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun widgetShowsEachStatAtItsLabelAndOpensApp() {
        val entries = stats.mapIndexed { i, (name, _) -> """{"name":"$name","value":"v$i"}""" }
        // The trailing "Other" entry names no listed stat; the checks below show the ten mapped
        // views still get their values.
        val view = widget("Truck 7", "[" + entries.joinToString(",") + """,{"name":"Other","value":"x"}]""")

        // The header wraps the stored name as "Daily Stats (name)".
        assertEquals("Daily Stats (Truck 7)", view.text(R.id.device_name_text_view))
        stats.forEachIndexed { i, (_, id) -> assertEquals("v$i", view.text(id)) }
        view.findViewById<View>(R.id.widget_root)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun widgetWithoutDeviceAsksForLoginAndHidesStats() {
        val view = widget(null, """[{"name":"Top speed","value":"90 km/h"}]""")
        assertEquals("Please login to get widget data", view.text(R.id.device_name_text_view))
        assertEquals(View.GONE, view.findViewById<View>(R.id.data_linear_layout)!!.visibility)
        // Stats are not filled either: Top speed keeps its own text instead of "90 km/h".
        assertEquals("Top speed", view.text(R.id.top_speed_text_view))
    }

    @Test
    fun malformedEntryStopsParsingButWidgetIsPushed() {
        // The second entry lacks "value"; the checks expect the first entry applied and the third
        // not, although the third is well formed.
        val view = widget("Truck 7", """[{"name":"Top speed","value":"90 km/h"},{"name":"Fuel cost"},{"name":"Engine work","value":"2 h"}]""")
        assertEquals("90 km/h", view.text(R.id.top_speed_text_view))
        assertEquals("Fuel cost", view.text(R.id.fuel_cost_text_view))
        assertEquals("Engine work", view.text(R.id.engine_work_text_view))
    }

    @Test
    fun glanceStateServesWidgetPreferences() = runBlocking {
        // Only device_name is needed; the store must read it from this same preferences file.
        widgetData.edit().putString("device_name", "Truck 7").commit()
        val definition = HomeWidgetGlanceStateDefinition()
        // The file key is an arbitrary string; none of the assertions depend on it.
        val store = definition.getDataStore(context, "any key")
        assertEquals("Truck 7", store.data.first().preferences.getString("device_name", null))

        val next = HomeWidgetGlanceState(widgetData)
        // updateData must hand the transform a state over the current preferences and return
        // exactly the object the transform returns, hence assertSame.
        assertSame(next, store.updateData { state -> assertEquals("Truck 7", state.preferences.getString("device_name", null)); next })
        // The location is expected to be the data directory, whatever the key.
        assertEquals(Environment.getDataDirectory(), definition.getLocation(context, "any key"))
    }
}
