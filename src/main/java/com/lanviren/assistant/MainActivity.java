/*
 * Runs the home screen: a tile grid that either opens a feature screen directly or first sends the
 * user through HSKSelectionActivity to pick a level and learning mode. The result of that
 * selection comes back in onActivityResult, which starts the tile's target class with the chosen
 * level and mode. When the app is not ads-free, the activity binds to the Play in-app billing
 * service. The connection callback first checks whether ads removal is already owned, and if it is
 * not, fetches its price and writes it into the last tile. onCreate shows at most one notice per
 * launch, and onStart can show a consent dialog before the screen is used.
 */
package com.lanviren.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.android.vending.billing.IInAppBillingService;
import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.lanviren.assistant.adapter.GridOptionAdapter;
import com.lanviren.assistant.data.DictionaryDatabase;
import com.lanviren.assistant.data.GridOption;
import com.lanviren.assistant.data.HSKDatabase;
import com.lanviren.assistant.intrfaces.OnOptionSelectedListener;
import com.lanviren.assistant.util.Constants;
import com.lanviren.assistant.util.Helpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements OnOptionSelectedListener {
    private GridView mainGrid = null;
    private HSKDatabase hskDB = null;
    private DictionaryDatabase dictDB = null;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, and onDestroy relies on
     * that to decide whether to unbind.
     */
    private IInAppBillingService mService = null;
    private boolean billingOK = false;
    private AdView adBanner;
    private ServiceConnection mServiceConn = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            billingOK = false;
            mService = null;
        }

        // Runs once the bind from onCreate succeeds, and is the only place that starts the
        // purchase check.
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingOK = true;
            mService = IInAppBillingService.Stub.asInterface(service);

            if (!Helpers.isAdsFree(MainActivity.this)) {
                checkPurchase();
            }
        }
    };

    /**
     * Filled in by queryForAvailableItems, and until then updatePrice does nothing.
     */
    private String adsRemovePrice = null;

    @Override
    protected void onPause() {
        super.onPause();
        if (adBanner != null)
            adBanner.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adBanner != null)
            adBanner.resume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Helpers.removeTopBar(this, !Helpers.isAdsFree(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, getString(R.string.app_ad_id));
        this.adBanner = Helpers.setupAds(this);

        // If a database fails to open, the error is logged and the field stays null, but the grid
        // is still built.
        try {
            hskDB = HSKDatabase.getDatabase(this, null);
            dictDB = DictionaryDatabase.createDatabase(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        mainGrid = (GridView) findViewById(R.id.mainGrid);
        List<GridOption> options = new ArrayList<GridOption>();
        // The order of the tiles matters, because updatePrice always rewrites the last tile, which
        // must stay the Remove Ads / About one.
        GridOption o = new GridOption(FlashcardsActivity.class, "Flash\ncards", "");
        o.setLevelSelection(true);
        options.add(o);

        o = new GridOption(HSKTestActivity.class, "HSK\nTests", "");
        o.setLevelSelection(true);
        options.add(o);

        o = new GridOption(DictionaryActivity.class, "Dictionary", "");
        options.add(o);

        String tools_subtitle = "";
        // Read before the flag is cleared further down, so the Tools tile shows NEW on the launch
        // that also shows the ads notice. For ads-free installs the flag is never cleared here, so
        // the NEW subtitle stays.
        boolean firstRun = sp.getBoolean("firstRun", true);
        if (firstRun)
            tools_subtitle = "NEW";
        o = new GridOption(MyListSelectionActivity.class, "Tools", tools_subtitle);
        options.add(o);

        o = new GridOption(PreferencesActivity.class, "Settings", "");
        options.add(o);

        String about_title = "Remove Ads";
        if (Helpers.isAdsFree(this))
            about_title = "About";

        o = new GridOption(AboutActivity.class, about_title, "");
        options.add(o);

        GridOptionAdapter option_adapter = new GridOptionAdapter(this, R.layout.tile_item, options, this);

        mainGrid.setAdapter(option_adapter);

        adjustOrientation();

        // Only installs that still show ads bind to billing, so for ads-free users mService stays
        // null and nothing is unbound in onDestroy.
        if (!Helpers.isAdsFree(this)) {
            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }

        AppBrain.init(this);

        String lang = Locale.getDefault().getLanguage();
        lang = lang.toLowerCase();

        // The three branches exclude each other, so a launch shows the ads notice, the
        // German-language prompt or the delayed wear offer, and never more than one.
        if (firstRun && !Helpers.isAdsFree(this)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("firstRun", false);
            editor.commit();

            Helpers.showMessageOKCancel(this, "Information", "This app is ad supported. " +
                            "We understand that sometimes frequency of ads might be disturbing, but it is unfortunately necessary to keep this app free. " +
                            "In case you find ads too annoying we recommend buying ads removal add-on, which will permanently remove all ads.",
                    null, null);
        } else if (lang.equals("de") && sp.getBoolean("showDEVersion", true)) {
            // The flag is cleared before the dialog is shown, so the prompt appears once even if
            // the user leaves without pressing a button.
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("showDEVersion", false);
            editor.commit();
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setMessage("There is now also German version of this app, check it out if you are interested")
                    .setPositiveButton("Show app", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Helpers.openMarket(MainActivity.this, "com.lanviren.de");
                        }
                    });
            builder.setNegativeButton("Dismiss", null);
            builder.setTitle("Information");
            AlertDialog helpDialog = builder.create();
            helpDialog.show();
        } else if (Helpers.isAndroidWearPresent(this)
                && lastOption == null
                && !sp.getBoolean(Constants.ANDROID_WEAR_HSK_OFFER_SHOWN, false)) {
            // The offer is posted with a delay instead of being shown during onCreate.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAndroidWearOffer();
                }
            }, Constants.ANDROID_OFFER_DELAY);
        }
    }

    /**
     * Show me and Dismiss both set ANDROID_WEAR_HSK_OFFER_SHOWN to true, which stops future
     * offers. Remind me later writes false, so the next onCreate can schedule the offer again.
     */
    private void showAndroidWearOffer() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Information");
        builder.setMessage("HSK Chinese is now also available for Android Wear. Try it out, HSK Level 1 is for free!");
        builder.setIcon(R.drawable.ic_wear);
        builder.setPositiveButton("Show me", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sp.edit().putBoolean(Constants.ANDROID_WEAR_HSK_OFFER_SHOWN, true).commit();
                Helpers.openMarket(MainActivity.this, Constants.ANDROID_WEAR_HSK_PACKAGE_NAME);
            }
        });
        builder.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sp.edit().putBoolean(Constants.ANDROID_WEAR_HSK_OFFER_SHOWN, false).commit();
            }
        });
        builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sp.edit().putBoolean(Constants.ANDROID_WEAR_HSK_OFFER_SHOWN, true).commit();
            }
        });
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings menu item is consumed here and does nothing else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * In landscape the grid wraps its content with four columns. In portrait it is sized to just
     * over two tiles with two columns; for example, a tile_width of 150 px gives 150 × 2.05 =
     * 307.5, which the int cast cuts to 307 px.
     */
    private void adjustOrientation() {
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) mainGrid.getLayoutParams();
            parms.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            mainGrid.setLayoutParams(parms);
            mainGrid.setNumColumns(4);
        } else {
            RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) mainGrid.getLayoutParams();
            parms.width = (int) (getResources().getDimension(R.dimen.tile_width) * 2.05f);
            mainGrid.setLayoutParams(parms);
            mainGrid.setNumColumns(2);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the column layout when the activity itself receives the configuration change
        // instead of being recreated.
        adjustOrientation();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Static, so it survives recreation of the activity between starting the level selection and
     * getting its result, and onCreate also reads it to hold back the wear offer.
     */
    private static GridOption lastOption = null;

    @Override
    public void onOptionSelected(int position, GridOption option) {
        // Flashcards and HSK Tests are the two tiles that set level selection, and they go through
        // HSKSelectionActivity. Every other tile starts its target class directly.
        if (option.isLevelSelection()) {
            lastOption = option;
            Intent i = new Intent(MainActivity.this, HSKSelectionActivity.class);
            i.putExtra("allowDelete", true);
            i.putExtra("learningModeSelection", true);
            // Tones is offered only when the HSK Tests tile is the one picked.
            i.putExtra("tonesEnabled", lastOption.getTargetClass() == HSKTestActivity.class);
            startActivityForResult(i, Constants.REQUEST_CODE_LEVEL_SELECTION);
        } else {
            Intent i = new Intent(MainActivity.this, option.getTargetClass());
            startActivity(i);
        }
    }

    @Override
    public void onDeleteProgress(int position, GridOption option) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the selection result to the remembered tile's target. hskLevel is copied only
        // when it was returned, and the learningMode extra is read from the result without a
        // check.
        if (requestCode == Constants.REQUEST_CODE_LEVEL_SELECTION && resultCode == RESULT_OK && lastOption != null) {
            Intent i = new Intent(MainActivity.this, lastOption.getTargetClass());
            if (data != null && data.hasExtra("hskLevel"))
                i.putExtra("hskLevel", data.getExtras().getInt("hskLevel"));
            // Every launch from this screen starts with the NotLearned filter.
            i.putExtra("learned", HSKDatabase.LearnedEnum.NotLearned.name());
            i.putExtra("learningMode", data.getExtras().getString("learningMode"));
            startActivity(i);
        }

        // 1001 is the request code handed to onPurchaseResult. This check is separate from the
        // level-selection check above, so both are tested on each result.
        if (requestCode == 1001) {
            onPurchaseResult(this, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Commits a completed ads removal purchase; AboutActivity hands its purchase result here too.
     */
    static void onPurchaseResult(Activity activity, int resultCode, Intent data) {
            // The response code and signature are read but not used further. On RESULT_OK the
            // purchase JSON is parsed only to reach commitBuy.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    // JSONObject.getString throws when productId or developerPayload is missing.
                    // That also lands in the catch, shows the failure toast and skips commitBuy.
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String developerPayload = jo.getString("developerPayload");
                    Helpers.showToast(activity, "Thank you for your purchase. Ads will be removed now, you might need to restart the app.");

                    // Commit permanently ads free version
                    Helpers.commitBuy(activity);
                } catch (JSONException e) {
                    Helpers.showToast(activity, "Failed to parse purchase data.");
                    e.printStackTrace();
                }
            }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only if the service connected, which matches the conditional bind in onCreate.
        if (mService != null) {
            unbindService(mServiceConn);
        }

        if (adBanner != null)
            adBanner.destroy();
    }

    /**
     * Rewrites the title of the last tile to include the price and refreshes the grid on the UI
     * thread. Once the app is ads-free it does nothing, so that tile keeps its About title.
     */
    private void updatePrice() {
        if (adsRemovePrice != null && !Helpers.isAdsFree(this))
            runOnUiThread(new Runnable() {
                public void run() {
                    GridOptionAdapter option_adapter = (GridOptionAdapter) mainGrid.getAdapter();
                    GridOption remOption = option_adapter.getItem(option_adapter.getCount() - 1);
                    remOption.setTitle("Remove Ads\n(" + adsRemovePrice + ")");
                    option_adapter.notifyDataSetChanged();
                }
            });
    }

    /**
     * Asks the billing service, with API version 3, for details of the single ads_removal item. A
     * RESPONSE_CODE of 0 means success, and the first entry whose productId matches supplies the
     * price.
     */
    private void queryForAvailableItems() {
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add("ads_removal");

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails;

        try {
            // A RemoteException or malformed JSON is only logged, and the tile keeps its plain
            // Remove Ads title.
            skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    if (sku.equals("ads_removal")) {
                        adsRemovePrice = price;
                        updatePrice();
                        break;
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only from onServiceConnected when not ads-free, and it needs mService to be set. It
     * either restores an existing purchase or falls through to the price lookup.
     */
    private void checkPurchase() {
        boolean founded = false;
        try {
            Bundle purchases;
            purchases = mService.getPurchases(3, getPackageName(), "inapp", null);
            int response = purchases.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList =
                        purchases.getStringArrayList("INAPP_DATA_SIGNATURE");
                String continuationToken =
                        purchases.getString("INAPP_CONTINUATION_TOKEN");

                // The item list and data list are parallel, so index i refers to the same purchase
                // in both. The loop stops at the first ads_removal match.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);

                    if ("ads_removal".equalsIgnoreCase(ownedSkus.get(i))) {
                        // Commit permanently ads free version
                        Helpers.commitBuy(this);
                        Helpers.showToast(this, "You already own ad free version of Traveler Pocket Guide. The ads will be removed now");
                        founded = true;

                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Look up the price whenever no owned ads removal was found, also after a failed query
        try {
            // Runs whenever no owned ads removal was found, including after an exception or a
            // non-zero response above.
            if (!founded)
                queryForAvailableItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // The consent dialog is considered only once the current time is past a fixed calendar
        // point. It is called before super.onStart.
        Calendar c = Calendar.getInstance();
        c.set(2015, 8, 29);
        if (System.currentTimeMillis() > c.getTimeInMillis()) {
            // Uses its own preferences file and key, isFirstRun, which is kept apart from the
            // default preferences' firstRun flag that onCreate uses.
            final SharedPreferences prefs = getSharedPreferences("localPreferences", Context.MODE_PRIVATE);

            boolean showDialog = prefs.getBoolean("isFirstRun", true);
            if (showDialog) {
                new AlertDialog.Builder(this)
                        .setTitle("EU Consent")
                        .setMessage(R.string.cookies_message)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining consent closes the home screen, and because nothing is
                                // stored the dialog returns on the next start.
                                MainActivity.this.finish();
                            }
                        })
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only accepting clears the flag, so the dialog keeps appearing on
                                // each start until OK is pressed.
                                prefs.edit().putBoolean("isFirstRun", false).commit();
                            }
                        }).show();
            }
        }

        super.onStart();
    }
}
