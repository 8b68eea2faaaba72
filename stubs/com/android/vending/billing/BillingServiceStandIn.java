/*
 * Reports billing unavailable for product details and buy intents and returns empty purchase
 * lists, where the store's real billing service returns the actual products and purchases.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Stand-in for the store's billing service, which the host binds for the billing intent. It answers
 * unpaid: nothing is owned, and the store cannot sell here, so a purchase never completes.
 */
public class BillingServiceStandIn extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                return response(RESULT_BILLING_UNAVAILABLE);
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                return response(RESULT_BILLING_UNAVAILABLE);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle owned = response(RESULT_OK);
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                owned.putStringArrayList("INAPP_DATA_SIGNATURE", new ArrayList<String>());
                return owned;
            }
        };
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
