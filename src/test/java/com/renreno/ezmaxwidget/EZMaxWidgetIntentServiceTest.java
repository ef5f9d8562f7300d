/*
 * Robolectric tests of the widget refresh path. The class rule starts one stub app server for the
 * whole class, and pointAtServer aims the app at it before each test. LoginFlow.login logs a user
 * in and returns the intents it started. startedFor picks out the intent for the refresh service,
 * or null when there is none. The tests run that service on the intent, then check the stored
 * favorites and the widget views that ShadowWidgetHost draws.
 */
package com.renreno.ezmaxwidget;

import static com.renreno.PageHost.pointAt;
import static com.renreno.PageHost.serving;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.renreno.emmlogin.LoginFlow;
import com.renreno.ezmaxandroid.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class EZMaxWidgetIntentServiceTest {

    /**
     * Static because the class rule fills it once, through its callback, before any test runs;
     * every test then reads the same server.
     */
    private static AppServer server;

    @ClassRule
    public static final TestRule SERVING = serving(s -> server = s);

    @Before
    public void pointAtServer() {
        // Runs before every test, since Robolectric gives each test a fresh application state
        // while the server lives for the whole class.
        pointAt(server);
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView, and
     * NullPointerException if no view has the id.
     */
    private String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void afterLoginTheWidgetShowsTheUsersFavoritesFromTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The widget is placed before login, so the refresh has a widget to draw on.
        int widgetId = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);

        // This is the intent the login started for the refresh service; if login started none, it
        // is null and building the service below fails.
        Intent refresh = LoginFlow.startedFor(LoginFlow.login("wilson", "wilson1"), EZMaxWidgetIntentService.class);
        // Calls onHandleIntent directly, so the refresh runs to the end on the test thread before
        // the checks below.
        Robolectric.buildService(EZMaxWidgetIntentService.class, refresh).create().get().onHandleIntent(refresh);

        // FAVEAPPS holds the favorites as a JSON array; if it was never written, the empty default
        // makes JSONArray throw and the test fails.
        JSONArray stored = new JSONArray(PreferenceManager.getDefaultSharedPreferences(app).getString("FAVEAPPS", ""));
        assertEquals("/app/workorder", stored.getJSONObject(0).getString("URL"));
        View widget = shadowOf(widgets).getViewFor(widgetId);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetLayout).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.textView1).getVisibility());
        // Only the prefix is checked, because the count inside the brackets comes from the
        // server's data.
        assertTrue(text(widget, R.id.textView1).startsWith("WORKORDER ("));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.actionButton1).getVisibility());
        assertEquals("New WORKORDER", text(widget, R.id.actionButton1));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.syncLayout).getVisibility());
        assertTrue(text(widget, R.id.widgetsync).startsWith("Sync "));
        assertEquals("0", text(widget, R.id.bubblecountview));
    }

    @Test
    public void userWithoutWidgetGetsItHiddenAndNoRefresh() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int widgetId = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);

        // The smith account gets no widget, so its login is expected to start no refresh intent.
        List<Intent> started = LoginFlow.login("smith", "smith1");

        assertNull(LoginFlow.startedFor(started, EZMaxWidgetIntentService.class));
        // Hidden means INVISIBLE here, not GONE.
        assertEquals(View.INVISIBLE, shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widgetLayout).getVisibility());
    }

    @Test
    public void widgetPlacedAfterLoginAsksForARefresh() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginFlow.login("wilson", "wilson1");

        // The widget is placed only after login, so the provider's own update must be what asks
        // for the refresh.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_layout);

        assertEquals(EZMaxWidgetIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
