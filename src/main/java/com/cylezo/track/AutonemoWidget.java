/*
 * Fills each home-screen widget instance with daily trip statistics read from the widget's shared
 * preferences, where a stored "device_name" and an "imei" JSON array of objects with "name" and
 * "value" strings are expected. For each id it builds fresh RemoteViews and makes a tap open
 * MainActivity. It then either shows a login prompt with the stats area hidden, or shows the
 * device name and copies each recognised stat value into its text view.
 */
package com.cylezo.track;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import es.antonborri.home_widget.HomeWidgetLaunchIntent;
import es.antonborri.home_widget.HomeWidgetProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutonemoWidget extends HomeWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, SharedPreferences widgetData) {
        // Each id gets its own RemoteViews, so nothing set for one widget carries over to the
        // next.
        for (int id : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.autonemo_widget);
            views.setOnClickPendingIntent(
                    R.id.widget_root,
                    HomeWidgetLaunchIntent.INSTANCE.getActivity(context, MainActivity.class, Uri.EMPTY)
            );
            // The "[]" default parses to an empty array, so no stat text is set when nothing was
            // stored.
            String imeiJson = widgetData.getString("imei", "[]");
            String deviceName = widgetData.getString("device_name", "");

            // An empty device name counts as logged out. The update is pushed here, and continue
            // skips JSON parsing so the hidden stats area is never filled.
            if (deviceName.isEmpty()) {
                views.setTextViewText(R.id.device_name_text_view, "Please login to get widget data");
                views.setViewVisibility(R.id.data_linear_layout, View.GONE);
                appWidgetManager.updateAppWidget(id, views);
                continue;
            } else {
                views.setTextViewText(R.id.device_name_text_view, "Daily Stats (" + deviceName + ")");
                views.setViewVisibility(R.id.data_linear_layout, View.VISIBLE);
            }

            // A malformed array, or an entry without "name" or "value", throws and stops the loop
            // there. Values set before the failure stay, and the widget is still updated below.
            try {
                JSONArray jsonArray = new JSONArray(imeiJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String name = jsonObject.getString("name");
                    String value = jsonObject.getString("value");
                    // Names must match exactly, including case and punctuation, and unknown names
                    // are ignored. If a name appears twice, the later value wins.
                    switch (name) {
                        case "Route length":
                            views.setTextViewText(R.id.route_length_text_view, value);
                            break;
                        case "Move duration":
                            views.setTextViewText(R.id.move_duration_text_view, value);
                            break;
                        case "Stop duration":
                            views.setTextViewText(R.id.stop_duration_text_view, value);
                            break;
                        case "Top speed":
                            views.setTextViewText(R.id.top_speed_text_view, value);
                            break;
                        case "Average speed":
                            views.setTextViewText(R.id.average_speed_text_view, value);
                            break;
                        case "Fuel consumption":
                            views.setTextViewText(R.id.fuel_cons_text_view, value);
                            break;
                        case "Avg. fuel cons. (100 km)":
                            views.setTextViewText(R.id.avg_fuel_cons_text_view, value);
                            break;
                        case "Fuel cost":
                            views.setTextViewText(R.id.fuel_cost_text_view, value);
                            break;
                        case "Engine work":
                            views.setTextViewText(R.id.engine_work_text_view, value);
                            break;
                        case "Engine idle":
                            views.setTextViewText(R.id.engine_idle_text_view, value);
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Text views with no matching entry show whatever the layout defines, because these
            // views were built fresh.
            appWidgetManager.updateAppWidget(id, views);
        }
    }
}
