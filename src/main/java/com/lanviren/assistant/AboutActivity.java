/*
 * Shows the about screen and, while the ads-free flag is off, lets the user buy the ads removal
 * through the bound billing service. onCreate binds the service, and the connection callback fills
 * mService. buy asks that service for a buy intent and launches it for a result. onActivityResult
 * hands the result to MainActivity.onPurchaseResult, then refreshes the button. onDestroy unbinds.
 */
package com.lanviren.assistant;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.lanviren.assistant.util.Constants;
import com.lanviren.assistant.util.Helpers;

/**
 * Remove Ads / About: says what the app is and, while it is not ads-free, buys the ads removal
 * through the billing service.
 */
public class AboutActivity extends Activity {
	/**
	 * Null until the connection callback runs, and null again after a disconnect; buy treats a
	 * null service as a failed purchase.
	 */
	private IInAppBillingService mService = null;
	private View buyButton;
	private ServiceConnection mServiceConn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		buyButton = findViewById(R.id.buyButton);
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buy();
			}
		});
		// Runs before any binding, so an ads-free user never sees the button, and no service is
		// bound for that user below.
		updateBuyButton();

		if (!Helpers.isAdsFree(this)) {
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
	}

	private void updateBuyButton() {
		buyButton.setVisibility(Helpers.isAdsFree(this) ? View.GONE : View.VISIBLE);
	}

	private void buy() {
		try {
			// Asks for a buy intent for the premium SKU as an in-app item; with no service yet
			// this is null and the code falls through to the failure toast.
			Bundle buyIntentBundle = (mService == null) ? null
					: mService.getBuyIntent(3, getPackageName(), Constants.SKU_PREMIUM, "inapp", "");
			if (buyIntentBundle != null && buyIntentBundle.getInt("RESPONSE_CODE") == Constants.BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				startIntentSenderForResult(pendingIntent.getIntentSender(), Constants.IN_APP_PURCHASE_REQUEST,
						new Intent(), 0, 0, 0);
				// Returning here skips the toast; every other path, including both caught
				// exceptions, ends with it.
				return;
			}
		} catch (RemoteException | IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
		Helpers.showToast(this, "The purchase did not complete. Please try again later.");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Constants.IN_APP_PURCHASE_REQUEST) {
			MainActivity.onPurchaseResult(this, resultCode, data);
			// Re-reads the flag after onPurchaseResult has handled the result, so the button hides
			// once a completed purchase is committed.
			updateBuyButton();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only after a connection has arrived and set mService.
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}
}
