/*
 * Robolectric tests of ads and purchases. An unpaid start shows a banner and a Remove Ads tile,
 * and a buy attempt fails with a toast. A stubbed billing service that reports the ads removal as
 * owned turns the ads off. A purchase result handed to AboutActivity sets the ads-free flag. The
 * billing binder has to be registered before the launcher runs, because the app binds while it
 * starts.
 */
package com.lanviren.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;
import com.lanviren.assistant.data.GridOption;
import com.lanviren.assistant.util.Helpers;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsAndPurchaseTest {
    /** A store that answers paid: the ads removal is owned. Only tests set it. */
    private static final class PaidStore extends IInAppBillingService.Stub {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            return new Bundle();
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            return new Bundle();
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle owned = new Bundle();
            // Response code 0 with ads_removal in both the item list and the data list reports the
            // removal as owned; the second test waits for the app to set its flag from this
            // answer.
            owned.putInt("RESPONSE_CODE", 0);
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(List.of("ads_removal")));
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(List.of("{\"productId\":\"ads_removal\"}")));
            owned.putStringArrayList("INAPP_DATA_SIGNATURE", new ArrayList<String>(List.of("")));
            return owned;
        }
    }

    private static String lastTile(MainActivity main) {
        GridView grid = main.findViewById(R.id.mainGrid);
        // The grid's last tile reads Remove Ads while the app is unpaid and About once it is paid.
        return ((GridOption) grid.getAdapter().getItem(grid.getAdapter().getCount() - 1)).getTitle();
    }

    @Test
    public void unpaidAppShowsAdsAndAPurchaseDoesNotComplete() {
        MainActivity main = AppTestSupport.startApp();
        ViewGroup banner = main.findViewById(R.id.adContainer);
        // The banner is the AdView that setupAds added to the container.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals("Remove Ads", lastTile(main));

        // Tapping tile 5 starts AboutActivity, which follow then checks.
        AppTestSupport.tapTile((GridView) main.findViewById(R.id.mainGrid), 5);
        AboutActivity about = AppTestSupport.follow(main, AboutActivity.class);
        assertEquals(View.VISIBLE, about.findViewById(R.id.buyButton).getVisibility());
        about.findViewById(R.id.buyButton).performClick();
        // With the unpaid billing service, buy falls through to the failure toast; the toast is
        // posted through runOnUiThread, hence the wait.
        AppTestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("did not complete"));
        assertFalse(Helpers.isAdsFree(about));

        // Neither a cancelled result nor an OK result whose purchase data is not JSON may set the
        // flag.
        about.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
        assertFalse("a cancelled purchase removes nothing", Helpers.isAdsFree(about));
        about.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "not json"));
        assertFalse("nor does a purchase that cannot be read", Helpers.isAdsFree(about));
    }

    @Test
    public void anOwnedPurchaseRemovesTheAds() {
        // Resets the statics directly, because this test registers its own store instead of
        // calling startApp.
        AppTestSupport.forgetDatabases();
        AppTestSupport.registerBilling(new PaidStore());
        MainActivity main = AppTestSupport.follow(AppTestSupport.launch(), MainActivity.class);
        // The flag is set after launch rather than during it, so the test polls the looper until
        // the flag appears.
        AppTestSupport.idleUntil(() -> Helpers.isAdsFree(main));

        // A fresh main screen, built after the flag is set, must show About last and no banner.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("About", lastTile(later));
        assertEquals(0, ((ViewGroup) later.findViewById(R.id.adContainer)).getChildCount());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.buyButton).getVisibility());
    }

    @Test
    public void aCompletedPurchaseIsCommitted() {
        MainActivity main = AppTestSupport.startApp();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(main, AboutActivity.class)).setup().get();
        // An OK result with purchase data naming ads_removal as JSON commits the purchase.
        about.onActivityResult(1001, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"ads_removal\",\"developerPayload\":\"\"}"));
        assertTrue(Helpers.isAdsFree(about));
        assertEquals(View.GONE, about.findViewById(R.id.buyButton).getVisibility());
        // setupAds returns null for the ads-free app even though this screen has an adContainer.
        assertNull(Helpers.setupAds(main));
    }
}
