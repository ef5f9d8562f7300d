package com.renreno.ezmaxwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.renreno.emmlogin.EZMaxLoginUtil;
import com.renreno.ezmaxandroid.R;

/**
 * The home-screen widget. Its content is built by EZMaxLoginUtil.storeWidgetInfo; this provider
 * refreshes it when the launcher asks and toggles the second row of favorites ("SHOW MORE" /
 * "HIDE MORE", the broadcasts storeWidgetInfo puts on showMoreButton and hideMoreButton).
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Same choice as after a login: fetch the dashboard when the user's widget is enabled,
        // otherwise keep the content hidden.
        EZMaxLoginUtil loginUtil = new EZMaxLoginUtil(context);
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("widgetEnabled", false))
            loginUtil.registerWidget();
        else loginUtil.hideWidget();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        boolean showMore = "SHOW MORE".equals(intent.getAction());
        if (showMore || "HIDE MORE".equals(intent.getAction())) {
            // A partial update, so the favorites, quick inserts and sync row stay as
            // storeWidgetInfo left them.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            remoteViews.setViewVisibility(R.id.moreLayout, showMore ? View.VISIBLE : View.GONE);
            remoteViews.setViewVisibility(R.id.showMoreButton, showMore ? View.GONE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.hideMoreButton, showMore ? View.VISIBLE : View.GONE);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.partiallyUpdateAppWidget(
                    appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)),
                    remoteViews);
        }
    }
}
