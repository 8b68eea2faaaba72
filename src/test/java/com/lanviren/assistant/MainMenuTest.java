/*
 * Tests the main menu: its six tiles and the screens they open, the Information notice and EU
 * Consent dialog on start, the market offers shown for a German locale or an installed wearable
 * app, and how GridOptionAdapter handles a recycled tile view. The default locale is captured when
 * each test object is built and restored after every test, since two tests change it.
 */
package com.lanviren.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.GridView;

import com.lanviren.assistant.adapter.GridOptionAdapter;
import com.lanviren.assistant.data.GridOption;
import com.lanviren.assistant.intrfaces.OnOptionSelectedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Captured at construction, before the test body can change it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void tilesOpenTheirScreensAndFirstRunShowsTheNotices() {
        MainActivity main = AppTestSupport.startApp();
        GridView grid = main.findViewById(R.id.mainGrid);
        assertEquals(Arrays.asList("[Flash cards]", "[HSK Tests]", "[Dictionary]", "[Tools] NEW", "[Settings]", "[Remove Ads]"),
                AppTestSupport.tiles(grid));
        // On a first run the Information dialog shows.
        AppTestSupport.dialog("Information");

        AppTestSupport.tapTile(grid, 2);
        AppTestSupport.follow(main, DictionaryActivity.class);
        AppTestSupport.tapTile(grid, 4);
        AppTestSupport.follow(main, PreferencesActivity.class);
        // HSK Tests is started for a result, and its intent carries tonesEnabled true.
        AppTestSupport.tapTile(grid, 1);
        Intent levels = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(HSKSelectionActivity.class.getName(), levels.getComponent().getClassName());
        assertTrue(levels.getBooleanExtra("tonesEnabled", false));

        // The neutral button of EU Consent keeps the app open; the negative button finishes it, as
        // the third test checks.
        AppTestSupport.press("EU Consent", DialogInterface.BUTTON_NEUTRAL);
        assertFalse(main.isFinishing());
    }

    @Test
    public void aRecycledTileTakesOnlyItsOwnKindOfTap() {
        MainActivity main = AppTestSupport.startApp();
        List<GridOption> chosen = new ArrayList<GridOption>();
        // One button-style option and one FlipStyle option. The view for position 1 is built by
        // recycling the view made for position 0, and tapping it must not reach onOptionSelected,
        // so the recycled view keeps no click from its former tile.
        GridOptionAdapter adapter = new GridOptionAdapter(main, R.layout.tile_item, Arrays.asList(new GridOption(null, "Button", ""),
                new GridOption(null, "Flip", "", GridOption.OptionStyleEnum.FlipStyle)), new OnOptionSelectedListener() {
                    public void onOptionSelected(int position, GridOption option) {
                        chosen.add(option);
                    }

                    public void onDeleteProgress(int position, GridOption option) {
                    }
                });
        GridView grid = main.findViewById(R.id.mainGrid);
        AppTestSupport.tap(adapter.getView(1, adapter.getView(0, null, grid), grid));
        assertTrue("a flip tile opens nothing", chosen.isEmpty());
    }

    @Test
    public void cancellingTheConsentClosesTheApp() {
        MainActivity main = AppTestSupport.startApp();
        AppTestSupport.press("EU Consent", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void germanOfferOpensTheMarket() {
        // firstRun false skips the first-run notice, so the Information dialog carries the locale
        // offer; with the German locale its positive button opens the German app's market page.
        AppTestSupport.prefs().edit().putBoolean("firstRun", false).commit();
        Locale.setDefault(Locale.GERMANY);
        MainActivity main = AppTestSupport.startApp();
        AppTestSupport.press("Information", DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.lanviren.de", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void wearOfferOpensTheMarket() {
        AppTestSupport.prefs().edit().putBoolean("firstRun", false).commit();
        // With the UK locale and the wearable companion package installed, the offer is the wear
        // app; awaitDialog waits because this dialog does not appear at once.
        Locale.setDefault(Locale.UK);
        PackageInfo wear = new PackageInfo();
        wear.packageName = "com.google.android.wearable.app";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wear);
        MainActivity later = AppTestSupport.startApp();
        AppTestSupport.awaitDialog("Information");
        AppTestSupport.press("Information", DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.lanviren.wear", shadowOf(later).getNextStartedActivity().getDataString());
    }
}
