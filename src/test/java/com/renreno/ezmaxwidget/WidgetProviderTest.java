/*
 * Tests how the widget provider draws the widget from stored dashboard JSON and reacts to clicks.
 * Each test places one widget in placeWidget, stores a dashboard built by dashboard() through
 * EZMaxLoginUtil.storeWidgetInfo, and expects the widget to have been redrawn by that call. It
 * then reads views through widget(). Clicks are followed by idling the main looper so that their
 * pending intents are delivered before the checks.
 */
package com.renreno.ezmaxwidget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.renreno.emmlogin.EZMaxLoginUtil;
import com.renreno.ezmaxandroid.EZMaxWebActivity;
import com.renreno.ezmaxandroid.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class WidgetProviderTest {

    private Application app;
    private AppWidgetManager widgets;
    private int widgetId;

    @Before
    public void placeWidget() {
        app = RuntimeEnvironment.getApplication();
        // commit() writes the token synchronously, so it is in place before the widget is created
        // on the next lines.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userToken", "tok-1").commit();
        widgets = AppWidgetManager.getInstance(app);
        widgetId = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);
    }

    /**
     * Item numbers start at 1. For example, dashboard(2, 2) gives favorites "App 1" and "App 2"
     * with URLs /app1.action and /app2.action, and quick inserts "New 1" and "New 2" with
     * /insert1.action and /insert2.action. A count of 0 gives an empty array.
     */
    private static JSONObject dashboard(int favorites, int quickInserts) throws Exception {
        JSONArray favs = new JSONArray();
        for (int i = 1; i <= favorites; i++) {
            favs.put(new JSONObject().put("DESCRIPTION", "App " + i).put("URL", "/app" + i + ".action")
                    .put("IMAGE", "/images/app" + i + ".png"));
        }
        JSONArray inserts = new JSONArray();
        for (int i = 1; i <= quickInserts; i++) {
            inserts.put(new JSONObject().put("DESCRIPTION", "New " + i).put("URL", "/insert" + i + ".action"));
        }
        return new JSONObject().put("FAVORITEAPPARR", favs).put("QUICKINSERTARR", inserts);
    }

    /**
     * Looks the view up again on every call, because ShadowWidgetHost turns on view recreation for
     * updates and a view held from earlier may no longer be the one shown.
     */
    private View widget(int id) {
        return shadowOf(widgets).getViewFor(widgetId).findViewById(id);
    }

    /**
     * Returns the activity intent the click started, or null if it started none; each call
     * consumes that intent.
     */
    private Intent tap(int id) {
        widget(id).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void showMoreAndHideMoreToggleTheSecondRowOfFavorites() throws Exception {
        new EZMaxLoginUtil(app).storeWidgetInfo(dashboard(5, 0));
        // With five favorites the extra row starts GONE until the widget is expanded.
        assertEquals(View.GONE, widget(R.id.moreLayout).getVisibility());

        widget(R.id.showMoreButton).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, widget(R.id.moreLayout).getVisibility());
        assertEquals(View.GONE, widget(R.id.showMoreButton).getVisibility());
        assertEquals(View.VISIBLE, widget(R.id.hideMoreButton).getVisibility());
        assertEquals("App 5", ((TextView) widget(R.id.textView5)).getText().toString());
        // Expanding leaves the first row as it was.
        assertEquals("App 1", ((TextView) widget(R.id.textView1)).getText().toString());

        widget(R.id.hideMoreButton).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, widget(R.id.moreLayout).getVisibility());
        assertEquals(View.VISIBLE, widget(R.id.showMoreButton).getVisibility());
        assertEquals(View.GONE, widget(R.id.hideMoreButton).getVisibility());
    }

    @Test
    public void favoritesAndQuickInsertsAreShownAndOpenTheWebScreen() throws Exception {
        new EZMaxLoginUtil(app).storeWidgetInfo(dashboard(2, 2));
        assertEquals(View.VISIBLE, widget(R.id.widgetLayout).getVisibility());
        assertEquals(View.VISIBLE, widget(R.id.lessLayout).getVisibility());
        assertEquals(View.GONE, widget(R.id.noFavLayout).getVisibility());
        assertEquals("App 2", ((TextView) widget(R.id.textView2)).getText().toString());
        // With two favorites the third image slot is GONE.
        assertEquals(View.GONE, widget(R.id.imageView3).getVisibility());
        // Without a sync row the last quick insert moves to actionButton6.
        assertEquals(View.VISIBLE, widget(R.id.actionButton1).getVisibility());
        // The slot the second insert would take stays GONE, while its text is checked on
        // actionButton6 below.
        assertEquals(View.GONE, widget(R.id.actionButton2).getVisibility());
        assertEquals("New 2", ((TextView) widget(R.id.actionButton6)).getText().toString());

        // A tapped favorite opens EZMaxWebActivity with the favorite's URL in the WIDGETURL extra;
        // the quick insert is checked the same way.
        Intent opened = tap(R.id.imageView2);
        assertEquals(EZMaxWebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("/app2.action", opened.getStringExtra("WIDGETURL"));
        assertEquals("/insert2.action", tap(R.id.actionButton6).getStringExtra("WIDGETURL"));
    }

    @Test
    public void noFavoritesShowsTheEmptyRow() throws Exception {
        // Empty arrays switch to the no-favorites row and hide both the favorites row and the sync
        // row.
        new EZMaxLoginUtil(app).storeWidgetInfo(dashboard(0, 0));
        assertEquals(View.VISIBLE, widget(R.id.noFavLayout).getVisibility());
        assertEquals(View.GONE, widget(R.id.lessLayout).getVisibility());
        assertEquals(View.GONE, widget(R.id.syncLayout).getVisibility());
    }

    @Test
    public void placingTheWidgetBeforeLoginKeepsItHidden() {
        // A token alone, with no stored dashboard, leaves the widget INVISIBLE.
        assertEquals(View.INVISIBLE, widget(R.id.widgetLayout).getVisibility());
    }
}
