/*
 * Drives the home-screen host-list widget and handles its taps. updateWidget builds the widget
 * layout, connects its list to SaListRemoteViewsService, sets the empty-view text according to
 * "is_widget_enabled", and wires broadcast pending intents back to this provider before asking the
 * manager to reload the list data. onReceive handles those broadcasts. "action_send_connections"
 * refreshes every widget instance, and the click actions either turn the tapped item's extras into
 * an intent for SshNavigationDrawerActivity or post a session close event on the event bus.
 */
package com.server.auditor.ssh.client.screenwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.valmenex.terminal.sessiontype.SessionType;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.events.SessionCloseEvent;
import com.server.auditor.ssh.client.util.EventBusHolder;

public class SaListWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id);
        }
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int id) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is true when the widget is enabled. When it is false, the empty view shows the
        // lock text and opens the pro screen when tapped; when it is true, the empty view shows
        // the plain empty-list text.
        boolean isLocked = preferences.getBoolean("is_widget_enabled", false);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.home_screen_widget);
        bindRemoteAdapter(views, context, id);
        if (!isLocked) {
            views.setTextViewText(R.id.tvEmptyView, context.getString(R.string.lock_widget_list_text));
            Intent openProIntent = new Intent(context, SaListWidgetProvider.class);
            openProIntent.setAction("action_learn_more_pro");
            PendingIntent openProPendingIntent = PendingIntent.getBroadcast(context, 0, openProIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.tvEmptyView, openProPendingIntent);
        } else {
            views.setTextViewText(R.id.tvEmptyView, context.getString(R.string.empty_widget_list));
        }
        bindClickIntents(views, context);
        bindQuickConnectClick(views, context);
        appWidgetManager.updateAppWidget(id, views);
        // Makes the list's factory run onDataSetChanged, so the rows are rebuilt on every update.
        appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.lvList);
    }

    private void bindRemoteAdapter(RemoteViews views, Context context, int id) {
        Intent intent = new Intent(context, SaListRemoteViewsService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Extras are ignored when intents are compared, so putting the intent's own URI form in
        // its data makes each widget id's adapter intent distinct.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(id, R.id.lvList, intent);
        views.setEmptyView(R.id.lvList, R.id.tvEmptyView);
    }

    private void bindClickIntents(RemoteViews views, Context context) {
        Intent clickIntent = new Intent(context, SaListWidgetProvider.class);
        clickIntent.setAction("action_on_click");
        // The template must be mutable so each row's fill-in intent can add its extras. The header
        // sends it with no extras, which onReceive treats as opening the main screen.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_MUTABLE);
        views.setPendingIntentTemplate(R.id.lvList, clickPendingIntent);
        views.setOnClickPendingIntent(R.id.llWidgetHeader, clickPendingIntent);
    }

    private void bindQuickConnectClick(RemoteViews views, Context context) {
        Intent quickConnectClickIntent = new Intent(context, SaListWidgetProvider.class);
        quickConnectClickIntent.setAction("action_quick_connect_click");
        PendingIntent quickConnectPendingIntent = PendingIntent.getBroadcast(context, 0, quickConnectClickIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.ImageViewQuickConnect, quickConnectPendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        PendingIntent resultPendingIntent = null;
        Intent resultIntent = new Intent();

        if (intent.getAction().equals("action_send_connections")) {
            ComponentName theWidget = new ComponentName(context, SaListWidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] widgetIds = manager.getAppWidgetIds(theWidget);
            for (int widgetId : widgetIds) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                updateWidget(context, appWidgetManager, widgetId);
            }
        } else if (intent.getAction().equalsIgnoreCase("action_on_click")) {
            // Here -1 means the extra is absent. Checks run in order: a host row sends
            // "host_item", a terminal row sends "active_connection_item", and the close button
            // sends only "connection_close_item" as an int.
            if (intent.getLongExtra("host_item", -1) != -1) {
                resultIntent.putExtra("host_item", intent.getLongExtra("host_item", -1));
                resultIntent.setAction("action_connect_to_host");
                resultIntent.setClass(context, SshNavigationDrawerActivity.class);
                resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            } else if (intent.getLongExtra("active_connection_item", -1) != -1) {
                // The used host is copied only when present, and the target activity gets the
                // session id along with "action_connect_to_current".
                if (intent.getParcelableExtra("connection_item") != null) {
                    resultIntent.putExtra("connection_item", (Parcelable) intent.getParcelableExtra("connection_item"));
                }
                resultIntent.putExtra("active_connection_item", intent.getLongExtra("active_connection_item", -1));
                resultIntent.setAction("action_connect_to_current");
                resultIntent.setClass(context, SshNavigationDrawerActivity.class);
                resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            } else if (intent.getIntExtra("connection_close_item", -1) != -1) {
                SessionCloseEvent event = new SessionCloseEvent(
                        SessionType.Terminal,
                        intent.getIntExtra("connection_close_item", -1)
                );
                EventBusHolder.getEventBus().post(event);
            } else {
                resultIntent.setClass(context, SshNavigationDrawerActivity.class);
                resultIntent.setAction(Intent.ACTION_MAIN);
                // FLAG_ONE_SHOT lets each of these activity pending intents be sent only once.
                resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            }
        } else if (intent.getAction().equals("action_learn_more_pro")) {
            resultIntent.setClass(context, SshNavigationDrawerActivity.class);
            resultIntent.setAction("action_open_pro");
            resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        } else if (intent.getAction().equals("action_quick_connect_click")) {
            resultIntent.setClass(context, SshNavigationDrawerActivity.class);
            resultIntent.setAction("action_open_quick_connect");
            resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        }

        // Only branches that built an activity intent reach send; a cancelled pending intent is
        // just logged.
        if (resultPendingIntent != null) {
            try {
                resultPendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }
}
