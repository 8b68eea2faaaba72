package com.lanviren.assistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import androidx.core.content.FileProvider;

import com.android.vending.billing.BillingServiceStandIn;
import com.lanviren.assistant.data.DictionaryDatabase;
import com.lanviren.assistant.data.GridOption;
import com.lanviren.assistant.data.HSKDatabase;
import com.lanviren.assistant.data.MyDatabase;
import com.lanviren.assistant.util.Helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as its users do, from the launcher activity, with the host's billing service
 * registered; and steps through its screens.
 */
final class AppTestSupport {
    private AppTestSupport() {
    }

    /**
     * The databases and FileProvider's paths are statics that would outlive a test's files; a new
     * process starts anew.
     */
    static void forgetDatabases() {
        ReflectionHelpers.setStaticField(DictionaryDatabase.class, "cnt", 0);
        ReflectionHelpers.setStaticField(MainActivity.class, "lastOption", null);
        ReflectionHelpers.setStaticField(HSKDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(DictionaryDatabase.class, "dictDB", null);
        ReflectionHelpers.setStaticField(MyDatabase.class, "hskdb", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** The host's part: the billing intent binds to the given billing service. */
    static void registerBilling(IBinder binder) {
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billing.setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), binder);
    }

    static void registerUnpaidBilling() {
        registerBilling(Robolectric.setupService(BillingServiceStandIn.class).onBind(null));
    }

    /** Runs the main looper until the condition holds, letting background threads work. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
    }

    /** Launches the splash screen and waits until it has opened the next screen. */
    static SplashScreenActivity launch() {
        final SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    /** First start up to the main screen. */
    static MainActivity startApp() {
        System.setProperty(Helpers.SUGGEST_URL_PROPERTY, "http://127.0.0.1:1/complete/search?q=");
        forgetDatabases();
        registerUnpaidBilling();
        return follow(launch(), MainActivity.class);
    }

    /** The shown dialog with the given title. */
    static AlertDialog dialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                return (AlertDialog) dialog;
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Whether a dialog with the given title has shown. */
    static boolean shows(String title) {
        try {
            return dialog(title) != null;
        } catch (AssertionError none) {
            return false;
        }
    }

    /** Waits until a dialog with the given title shows. */
    static void awaitDialog(String title) {
        idleUntil(() -> shows(title));
    }

    /** Presses a button of the dialog with the given title. */
    static void press(String title, int button) {
        dialog(title).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The intent that the activity started last, opened as the activity it names. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " but was " + next, next != null
                && type.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The tiles of a grid as they show: "[title] subtitle". */
    static List<String> tiles(GridView grid) {
        List<String> tiles = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            GridOption tile = (GridOption) grid.getAdapter().getItem(i);
            tiles.add(("[" + tile.getTitle().replace('\n', ' ') + "] " + tile.getSubtitle()).trim());
        }
        return tiles;
    }

    /** A tap on a tile of a grid, as the tiles take it: a press and a release. */
    static void tapTile(GridView grid, int position) {
        tap(grid.getAdapter().getView(position, null, grid));
    }

    static void tap(View tile) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0);
        tile.dispatchTouchEvent(down);
        tile.dispatchTouchEvent(up);
    }
}
