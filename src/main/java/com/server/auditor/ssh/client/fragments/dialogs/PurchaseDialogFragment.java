/*
 * Shows a premium upgrade dialog that lists paid features in an expandable list and sells one
 * subscription through the store's in-app billing service, reached over an AIDL binder.
 * onCreateView builds the UI, registers with the sync helper and binds the billing service; once
 * connected, a worker thread fetches the product price and, for variant 1, writes it into the
 * description on the UI thread. The buy button checks the network, then checks existing
 * subscriptions, and only then launches the buy intent, whose result arrives in onActivityResult
 * under request code 1001. A successful purchase stores its token and either posts a restore
 * request to the server or sends the user to register; onServiceCallback finishes that round trip.
 * The static A/B variant from assignAbTestVariant picks the analytics category and description
 * text, so it has to be assigned before the fragment is created.
 */
package com.server.auditor.ssh.client.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.idunnololz.widgets.AnimatedExpandableListView;
import com.server.auditor.ssh.client.LoginActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.dialog.ProgressDialogWrapper;
import com.server.auditor.ssh.client.util.logging.AppLogger;
import com.server.auditor.ssh.client.util.AppUtils;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.user.RestoreSubscription;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.vending.billing.aidl.BillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SyncCallbackResultReceiver so the sync helper can report the outcome of the
 * restore-subscription request; registration happens in onCreateView and removal in onDestroy.
 */
public class PurchaseDialogFragment extends DialogFragment
        implements SyncCallbackResultReceiver {

    /**
     * The single product id used for the price query, the buy intent and both ownership checks; it
     * is static and non-final, so a change applies to every instance.
     */
    public static String yearlyProductId = "sa_production_yearly";


    /**
     * Assigned when the billing connection reports connected and cleared on disconnect; null means
     * no purchase call can be made, which isBillingConnected and restoreOwnedPurchase both test.
     */
    private BillingService billingService;
    /**
     * Held so onDestroy can unbind exactly the connection that bindBillingService registered.
     */
    private ServiceConnection billingConnection;

    private TextView goPremiumDescription;
    private ProFeaturesAdapter featuresAdapter;
    /**
     * Filled by populateFeatures before the adapter is built; list group positions index straight
     * into it, which the expand analytics relies on.
     */
    private ArrayList<PremiumFeature> features = new ArrayList<PremiumFeature>();

    /**
     * Set in onCreate from the variant and used as the analytics category for nearly every event
     * the dialog sends.
     */
    private String dialogCategory;
    /**
     * Shared by all instances and written only by assignAbTestVariant; 1 selects the yearly
     * wording and price text, and any other value, including the default 0, selects the monthly
     * wording.
     */
    private static int abTestVariant;

    /**
     * Sent as the action of every purchase-outcome event, so callers that need their own label
     * must call setFlowName before the user presses the buy button.
     */
    private String flowName = "Purchase Flow";

    /**
     * Reset on every onStart and used as the starting point for the click latency.
     */
    private long openTime;
    /**
     * Zero means no click has been measured yet in this instance, so the open-to-click latency is
     * sent only once per instance.
     */
    private long goPremiumClickTime = 0;

    private SharedPreferences preferences;
    private SyncServiceHelper syncServiceHelper;

    /**
     * Shown while a restore request is pending and dismissed when onServiceCallback receives the
     * restore action.
     */
    private ProgressDialogWrapper progressDialog;


    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    /**
     * Chooses the variant once per install. When the key is missing, Math.random() below 0.5 gives
     * 1 and anything else gives 2, and the result is stored; for example 0.31 gives 1 and 0.72
     * gives 2. Later calls read the stored value back, with 1 as the fallback.
     */
    public static void assignAbTestVariant(SharedPreferences preferences) {
        if (!preferences.contains( "A/B_year_vs_month")) {
            double value = Math.random();
            AppLogger.d("InAppBilling", Double.toString(value));
            if (value < 0.5d) {
                abTestVariant = 1;
                preferences.edit().putInt("A/B_year_vs_month", abTestVariant).apply();
            } else {
                abTestVariant = 2;
                preferences.edit().putInt("A/B_year_vs_month", abTestVariant).apply();
            }
        } else {
            abTestVariant = preferences.getInt("A/B_year_vs_month", 1);
        }
    }


    /**
     * Turns the variant into the analytics category, then records a show event and a screen view
     * each time the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (abTestVariant == 1) {
            dialogCategory = "Purchase Dialog (year)";
        } else {
            dialogCategory = "Purchase Dialog (month)";
        }

        AnalyticsTracker.getInstance().sendEvent("A/B tests category", dialogCategory, "Show Dialog", 0l);
        AnalyticsTracker.getInstance().sendScreen(dialogCategory);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Window features must be requested before any content is attached, so this comes first.
        // The transparent background lets the inflated layout draw its own frame.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().getWindow().getAttributes().windowAnimations = android.R.style.Animation_Toast;

        // Built here rather than in a field initializer because it needs the attached activity.
        progressDialog = new ProgressDialogWrapper(getActivity(), "",
                getResources().getString(R.string.progressdialog_login), false);

        // Paired with removeListener in onDestroy; without that removal, restore callbacks could
        // still reach this fragment after it is destroyed.
        syncServiceHelper = AdapterRegistry.getInstance().getSyncServiceHelper();
        syncServiceHelper.addListener(this);

        super.onCreateView(inflater, container, savedInstanceState);
        // Runs before the adapter is created, so the adapter sees the complete feature list.
        populateFeatures();

        View v = inflater.inflate(R.layout.in_app_billing_fragment_old, null);

        final AnimatedExpandableListView listView = (AnimatedExpandableListView) v.findViewById(R.id.in_app_billing_listView);
        LinearLayout footerView = (LinearLayout) inflater.inflate(R.layout.footer_go_premium_list, null);
        // The footer is added before setAdapter, which older ListView versions require.
        listView.addFooterView(footerView);
        featuresAdapter = new ProFeaturesAdapter(getActivity(), features);
        listView.setAdapter(featuresAdapter);
        // Returns true to consume the click, so the list's default expand without animation does
        // not also run. Only expansions are reported, with the title looked up at the same
        // position in features.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroupWithAnimation(groupPosition);
                } else {
                    listView.expandGroupWithAnimation(groupPosition);
                    AnalyticsTracker.getInstance().sendEvent(dialogCategory, "Item Expanded",
                            getString(features.get(groupPosition).getTitleId()), 0l);
                }
                return true;
            }
        });

        goPremiumDescription = (TextView) v.findViewById(R.id.tvGoPremiumDescr);
        // Variant 1 shows HTML-formatted yearly text, which the price query may later replace.
        // Every other variant shows the plain monthly text.
        if (abTestVariant == 1) {
            goPremiumDescription.setText(Html.fromHtml(getString(R.string.go_premium_desc)));
        } else {
            goPremiumDescription.setText(R.string.go_premium_desc_month);
        }

        // Has to be assigned before onStart, where reportOpenEvent reads it.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        bindBillingService();


        ViewTreeObserver vto = listView.getViewTreeObserver();
        // Runs once after the first layout. It places the group indicator 50dp left of the list's
        // right edge (100px at density 2), pins the dialog window to the size its decor view
        // actually took, and then removes itself so later layouts don't repeat the work.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // dpToPx needs getResources, which only works while the fragment is attached.
                if (isAdded()) {
                    // setIndicatorBoundsRelative exists only from JELLY_BEAN_MR2; older versions
                    // use the absolute setter with the same values.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        listView.setIndicatorBounds(listView.getRight() - dpToPx(50), listView.getWidth());
                    } else {
                        listView.setIndicatorBoundsRelative(listView.getRight()
                                - dpToPx(50), listView.getWidth());
                    }
                }

                int width = getDialog().getWindow().getDecorView().getWidth();
                int height = getDialog().getWindow().getDecorView().getHeight();
                getDialog().getWindow().setLayout(width, height);

                ViewTreeObserver obs = listView.getViewTreeObserver();
                // removeOnGlobalLayoutListener was added in JELLY_BEAN; earlier versions only
                // offer the deprecated name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeGlobalOnLayoutListener(this);
                } else {
                    obs.removeOnGlobalLayoutListener(this);
                }
            }
        });

        // One listener handles all four icons and tells them apart by view id.
        PlatformIconClickListener listener = new PlatformIconClickListener();
        v.findViewById(R.id.premium_android_image).setOnClickListener(listener);
        v.findViewById(R.id.premium_desktop_image).setOnClickListener(listener);
        v.findViewById(R.id.premium_ipad_image).setOnClickListener(listener);
        v.findViewById(R.id.premium_iphone_image).setOnClickListener(listener);

        bindYearlyButton(v);

        return v;
    }

    /**
     * The click first logs an A/B conversion event under the shared test category, then runs the
     * same path as any other go-premium action.
     */
    private void bindYearlyButton(View v) {
        View yearly = v.findViewById(R.id.buttonYearly);
        yearly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEvent("A/B tests category", dialogCategory, "Go Premium clicked", 0l);
                onGoPremiumClicked();
            }
        });
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 50dp at density
     * 1.5 gives 75.5, so 75; at density 2 it gives 100.5, so 100.
     */
    public int dpToPx(float dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }

    /**
     * Clears first, so a repeated onCreateView does not duplicate entries. The insertion order
     * sets each group's position, and entries built with a fifth drawable also carry a framed
     * screenshot.
     */
    private void populateFeatures() {
        features.clear();
        features.add(new PremiumFeature(R.drawable.ic_go_premium_sync, R.string.sync_feature,
                R.string.sync_feature_desc, R.string.sync_feature_desc_child,
                R.drawable.pro_sync_screen_framed));
        features.add(new PremiumFeature(R.drawable.ic_go_premium_sftp, R.string.path_picker_feature,
                R.string.path_picker_feature_desc, R.string.path_picker_feature_desc_child,
                R.drawable.pro_sftp_screen_framed));
        features.add(new PremiumFeature(R.drawable.ic_go_premium_dns, R.string.dns_feature,
                R.string.dns_feature_desc, R.string.dns_feature_desc_child));
        features.add(new PremiumFeature(R.drawable.ic_go_premium_snippets, R.string.snippets_feature,
                R.string.snippets_feature_desc, R.string.snippets_feature_desc_child));
        features.add(new PremiumFeature(R.drawable.ic_go_premium_terminal_tabs, R.string.tabs_feature,
                R.string.tabs_feature_desc, R.string.tabs_feature_desc_child,
                R.drawable.pro_tabs_screen_framed));
        features.add(new PremiumFeature(R.drawable.ic_go_premium_aws_do, R.string.iaas_feature,
                R.string.iaas_desc, R.string.iaas_desc_child));
        features.add(new PremiumFeature(R.drawable.ic_go_premium_widget, R.string.widget_feature,
                R.string.widget_feature_desc, R.string.widget_feature_desc_child,
                R.drawable.pro_widget_screen_framed));
        features.add(new PremiumFeature(R.drawable.ic_go_premium_agent_forwarding, R.string.ssh_agent_forwarding,
                R.string.ssh_agent_forwarding_desc, R.string.ssh_agent_forwarding_desc_child));
        features.add(new PremiumFeature(R.drawable.ic_go_premium_lockpattern, R.string.lock_feature,
                R.string.lock_feature_desc, R.string.lock_feature_desc_child,
                R.drawable.pro_lock_screen_framed));
        features.add(new PremiumFeature(R.drawable.ic_go_premium_touch_id, R.string.fingerprint_feature,
                R.string.fingerprint_feature_desc, R.string.fingerprint_feature_desc_child));
        features.add(new PremiumFeature(R.drawable.ic_go_premium_desktop_export, R.string.export_feature,
                R.string.export_feature_desc, R.string.export_feature_desc_child));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each time the dialog becomes visible again, the click latency is measured from that
        // point.
        openTime = System.currentTimeMillis();

        reportOpenEvent();
    }

    /**
     * Sends the time from first install to this open only while the flag is true, then clears the
     * flag. If the install time is unavailable, the flag stays set so a later open can retry. The
     * flag defaults to false, so nothing is sent unless it was set elsewhere.
     */
    private void reportOpenEvent() {
        boolean shouldSend = preferences.getBoolean("should_send_purchase_dialog_open_event", false);
        if (shouldSend) {
            Long firstInstallTime = AppUtils.getFirstInstallTime(getActivity());
            if (firstInstallTime != null) {
                long timeBeforeFirstOpen = openTime - firstInstallTime;
                AnalyticsTracker.getInstance().sendDurationEvent(dialogCategory, "Time Before Opened " +
                        "First Time", timeBeforeFirstOpen);
                preferences.edit().putBoolean("should_send_purchase_dialog_open_event", false).apply();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the window size whenever the dialog returns to the foreground.
        updateDialogSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen size changes on rotation, so the clamp in updateDialogSize has to run again.
        updateDialogSize();
    }

    /**
     * Clamps the dialog to the visible screen. The width is the smaller of the dimension resource
     * and the screen width. The height is the resource unless it is 0 or at least the available
     * height, in which case it is the available height minus 10dp. For example, 800px high with a
     * 50px status area at density 2 gives 750 available and 730 used.
     */
    private void updateDialogSize() {
        DisplayMetrics dm = new DisplayMetrics();
        Rect  rect = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        float density = dm.density;
        int screenWidth = dm.widthPixels;
        // Subtracting the top of the visible frame leaves out the status bar area.
        int screenHeight = dm.heightPixels - rect.top;
        int purchaseDialogWidth = (int) getResources().getDimension(R.dimen.purchase_dialog_width);
        int purchaseDialogHeight = (int) getResources().getDimension(R.dimen.purchase_dialog_height);
        int width = purchaseDialogWidth < screenWidth ? purchaseDialogWidth : screenWidth;
        int height = purchaseDialogHeight >= screenHeight || purchaseDialogHeight == 0 ? (int) (screenHeight - density * 10)
                : purchaseDialogHeight;
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingConnection != null) {
            // Unbinding releases the binding made with BIND_AUTO_CREATE.
            getActivity().unbindService(billingConnection);
        }
        syncServiceHelper.removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item closes the dialog; the item itself is not inspected.
        dismiss();

        return true;
    }

    /**
     * Creates the connection and binds to the store's billing service. On connect it queries
     * subscription details for yearlyProductId off the main thread and posts the localized price
     * into the description.
     */
    private void bindBillingService() {
        billingConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           final IBinder service) {
                // Binder calls block on IPC, so the price query runs on a new background thread.
                billingService = BillingService.Stub.asInterface(service);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> skuList = new ArrayList<>();
                        skuList.add(yearlyProductId);

                        Bundle querySkus = new Bundle();
                        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                        Bundle skuDetails = null;
                        try {
                            // The thread can outlive the fragment's attachment, so the activity is
                            // checked before use and again before posting to the UI thread.
                            if (getActivity() != null) {
                                // Uses billing API version 3 with item type "subs"; the requested
                                // ids go in the bundle under ITEM_ID_LIST.
                                skuDetails = billingService.getSkuDetails(3, getActivity().getPackageName(), "subs", querySkus);

                                int response = skuDetails.getInt("RESPONSE_CODE");
                                // Only response 0 is parsed. Any other code leaves the default
                                // description unchanged.
                                if (response == 0) {

                                    ArrayList<String> responseList
                                            = skuDetails.getStringArrayList("DETAILS_LIST");
                                    for (String responseSku : responseList) {
                                        JSONObject object = new JSONObject(responseSku);

                                        final String sku = object.getString("productId");
                                        final String price = object.getString("price");

                                        if (sku.equals(yearlyProductId) && getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The text changes only for variant 1 and only if
                                                    // the fragment is still attached when the runnable
                                                    // executes. The price string is substituted into the
                                                    // formatted resource.
                                                    if (isAdded() && abTestVariant == 1) {
                                                        goPremiumDescription.setText(Html.fromHtml(String.format(getString(R.string.go_premius_dest_wtih_price), price)));
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        };

        Intent intent = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the binding target the store app, which newer Android versions require
        // for binding to a service.
        intent.setPackage("com.android.vending");
        getActivity().bindService(intent, billingConnection, Context.BIND_AUTO_CREATE );
    }

    /**
     * Requests a buy intent for the subscription and branches on RESPONSE_CODE. Code 0 opens the
     * store purchase UI. Each error code listed shows a toast and logs its reason under flowName.
     * Codes not listed do nothing.
     */
    private void launchPurchaseFlow() {
        Bundle buyIntentBundle = new Bundle();
        try {
            buyIntentBundle = billingService.getBuyIntent(3,
                    getActivity().getPackageName(), yearlyProductId, "subs", "");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.purhcase_failed,
                    Toast.LENGTH_LONG).show();
        }

        int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
        switch (responseCode) {
            case 0:
                PendingIntent pendingIntent = buyIntentBundle
                        .getParcelable("BUY_INTENT");
                try {
                    // Started through the activity with request code 1001, the code
                    // onActivityResult checks. The three zeros are the fill-in intent mask, flag
                    // values and extra flags.
                    getActivity().startIntentSenderForResult(
                            pendingIntent.getIntentSender(), 1001, new Intent(),
                            Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                showToast(getString(R.string.purchaes_canceled));
                AnalyticsTracker.getInstance().sendEvent(dialogCategory, flowName,
                        "Back pressed or a dialog canceled", 0);
                break;
            case 3:
                showToast(getString(R.string.purchase_not_supported));
                AnalyticsTracker.getInstance().sendEvent(dialogCategory, flowName,
                        "Billing API version is not supported for the type requested", 0);
                break;
            case 4:
                showToast(getString(R.string.purchase_product_not_available));
                AnalyticsTracker.getInstance().sendEvent(dialogCategory, flowName,
                        "Requested product is not available for purchase", 0);
                break;
            case 5:
                showToast(getString(R.string.purchase_developer_error));
                AnalyticsTracker.getInstance().sendEvent(dialogCategory, flowName,
                        "Invalid arguments provided to the API. Developer error", 0);
                break;
            case 6:
                showToast(getString(R.string.purcahse_fatal_errot));
                AnalyticsTracker.getInstance().sendEvent(dialogCategory, flowName,
                        "Fatal error during the API action", 0);
                break;
            case 7:
                showToast(getString(R.string.purchase_already_have));
                AnalyticsTracker.getInstance().sendEvent(dialogCategory, flowName,
                        "Failure to purchase since item is already owned", 0);
                break;
            case 8:
                showToast(getString(R.string.purchase_failure_owned));
                AnalyticsTracker.getInstance().sendEvent(dialogCategory, flowName,
                        "Failure to consume since item is not owned", 0);
                break;
        }
    }

    private Boolean isBillingConnected() {
        return billingService != null ? true : false;
    }

    /**
     * restoreOwnedPurchase returns true both when a subscription was found and handled and when
     * the check could not run. The buy flow starts only when it returns false.
     */
    private void startPurchase() {
        boolean owned = restoreOwnedPurchase();
        if (!owned) {
            if (isBillingConnected()) {
                launchPurchaseFlow();
            } else {
                showToast(getString(R.string.purchase_failed));
                AnalyticsTracker.getInstance().sendEvent(dialogCategory, flowName, "Purchase has been failed", 0);
            }
        }
    }

    //Callback function returning the purchase object as the serialized
    //string in INAPP_PURCHASE_DATA
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing RESPONSE_CODE defaults to 11, so the purchase continues only when the code is
        // 0 and the activity result is RESULT_OK. Every other combination is reported as a
        // cancellation.
        if (requestCode == 1001) {
            if (data != null) {
                int responseCode = data.getIntExtra("RESPONSE_CODE", 11);
                if (responseCode == 0 && resultCode == Activity.RESULT_OK) {
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    if (purchaseData != null && !TextUtils.isEmpty(purchaseData)) {
                        if (resultCode == Activity.RESULT_OK) {
                            try {
                                JSONObject jo = new JSONObject(purchaseData);
                                String productId = jo.getString("productId");
                                String purchaseTocken = jo.getString("purchaseToken");

                                // The token and sku are stored first, so they remain in
                                // preferences even when the user is sent to register instead of
                                // being restored right away.
                                preferences.edit().putString("sa_pro_purchase_tooken", purchaseTocken).apply();
                                preferences.edit().putString("sa_pro_subscription_sku", productId).apply();

                                AnalyticsTracker.getInstance().sendPurchase(productId, 5.99);

                                trackPurchaseTime();

                                ApiKey apiKey = SessionStorage.getInstance().getApiKey();
                                // The server restore needs a stored session key with a non-empty
                                // username and key. Without one, the user is sent to LoginActivity
                                // with the registration action.
                                if (apiKey != null && !apiKey.getUsername().isEmpty() && !apiKey.getKey().isEmpty()) {
                                    restoreSubscription(purchaseTocken);
                                } else {
                                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                                    intent.setAction("sa_action_registration");
                                    startActivity(intent);
                                    this.dismiss();
                                }
                            } catch (JSONException e) {
                                Crashlytics.logException(e);
                            }
                        }
                    } else {
                        // A successful result code with no purchase data is reported as a fatal
                        // error, not a cancellation.
                        showToast(getString(R.string.purcahse_fatal_errot));
                        AnalyticsTracker.getInstance().sendEvent(dialogCategory, flowName, "Purchase has been failed", 0);
                    }
                } else {
                    showToast(getString(R.string.purchaes_canceled));
                    AnalyticsTracker.getInstance().sendEvent(dialogCategory, flowName, "Purchase has been cancelled", 0);
                }
            }
        }
    }

    /**
     * Reports the time from first install to purchase when the install time is known, then always
     * reports the purchase event.
     */
    private void trackPurchaseTime() {
        Long firstInstallTime = AppUtils.getFirstInstallTime(getActivity());
        if (firstInstallTime != null) {
            long purchaseTime = System.currentTimeMillis() - firstInstallTime;
            AnalyticsTracker.getInstance().sendDurationEvent(dialogCategory, "Time Before Purchase", purchaseTime);
        }
        AnalyticsTracker.getInstance().sendEvent(dialogCategory, flowName, "Purchase has been bought", 0);
    }

    /**
     * Clicks are tracked before the network check, so clicks made while offline are still
     * measured.
     */
    private void onGoPremiumClicked() {
        trackGoPremiumClick();
        boolean connected = checkInternetConnection();
        if (connected) {
            startPurchase();
        }
    }

    /**
     * Reports two latencies. The first is time since this dialog opened (open at 10000ms and click
     * at 13500ms gives 3500), sent once per instance. The second is time since first install, sent
     * once per install through a preference flag and skipped when the install time is 0.
     */
    private void trackGoPremiumClick() {
        if (goPremiumClickTime == 0) {
            goPremiumClickTime = System.currentTimeMillis() - openTime;
            AnalyticsTracker.getInstance().sendDurationEvent(dialogCategory,
                    "Time Before Clicked “Go Premium”", goPremiumClickTime);
        }

        try {
            PackageInfo packageInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            long firstInstallTime = packageInfo.firstInstallTime;
            boolean alreadyReported = preferences.getBoolean("go_premium_was_used", false);
            if (!alreadyReported && firstInstallTime != 0) {
                long time = System.currentTimeMillis() - firstInstallTime;
                AnalyticsTracker.getInstance().sendDurationEvent(dialogCategory,
                        "Time Before Clicked “Go Premium” First Time", time);
                preferences.edit().putBoolean("go_premium_was_used", true).apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }
    }

    // Returns true when the purchase flow must not be started (already owned, service missing or unreachable)
    private boolean restoreOwnedPurchase() {
        // Starts as true so that a null service or a RemoteException blocks the purchase flow.
        boolean owned = true;

        if (billingService == null) {
            showToast(getString(R.string.please_try_again));
            AnalyticsTracker.getInstance().sendEvent(dialogCategory, flowName, "Purchase has been failed", 0);
        } else {
            try {
                Bundle ownedItems = billingService.getPurchases(3,
                        getActivity().getPackageName(), "subs", "");
                // A null bundle counts as "nothing owned", so the buy flow may go ahead.
                if (ownedItems == null) {
                    owned = false;
                } else {
                    boolean found = false;
                    // Any response other than 0, or either list key missing, leaves found false,
                    // and the buy flow may go ahead.
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        if (ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                                && ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")) {
                            ArrayList<String> ownedSkus =
                                    ownedItems
                                            .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                            for (String sku : ownedSkus) {
                                if (sku.equals(PurchaseDialogFragment.yearlyProductId)) {
                                    String purchaseTocken = preferences.getString("sa_pro_purchase_tooken", "");
                                    // With no stored token, the token for the owned subscription
                                    // is taken from its purchase data and offered through the
                                    // login/registration dialog. With a stored token, the user
                                    // goes straight to registration. In both cases found is true
                                    // and no new purchase starts.
                                    if (TextUtils.isEmpty(purchaseTocken)) {
                                        ArrayList<String> purchaseDataList =
                                                ownedItems
                                                        .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                                        for (String purchaseData : purchaseDataList) {
                                            try {
                                                JSONObject jo = new JSONObject(purchaseData);
                                                String purchaseSku = jo.getString("productId");
                                                if (purchaseSku.equals(PurchaseDialogFragment.yearlyProductId)) {
                                                    purchaseTocken = jo.getString("purchaseToken");
                                                    AnalyticsTracker.getInstance().sendEvent(dialogCategory, flowName,
                                                            "Purchase is owned", 0);
                                                    showAlreadySubscribedDialog(purchaseTocken);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        found = true;
                                    } else {
                                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                                        intent.setAction("sa_action_registration");
                                        startActivity(intent);
                                        this.dismiss();
                                        found = true;
                                    }
                                }
                            }
                        }
                    }
                    owned = found;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return owned;
    }

    /**
     * Offers two ways forward for an existing subscription. Login just opens LoginActivity with
     * the login action. Registration first saves the token and sku under the same keys
     * onActivityResult uses, then opens it with the re-registration action.
     */
    public void showAlreadySubscribedDialog(final String purchaseTocken) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.already_has_this_subscription);
        builder.setMessage(R.string.dialog_registration_login_message);
        builder.setPositiveButton("Login",
                new AlertDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.setAction("sa_action_login");
                        startActivity(intent);
                        PurchaseDialogFragment.this.dismiss();
                    }
                });
        builder.setNegativeButton("Registration",
                new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putString("sa_pro_purchase_tooken", purchaseTocken).apply();
                        preferences.edit().putString("sa_pro_subscription_sku", yearlyProductId).apply();
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.setAction("sa_action_re-registration");
                        startActivity(intent);
                        dismiss();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Uses a long duration so failure messages stay readable.
     */
    private void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * The cast requires the host activity to be an SshBaseFragmentActivity. When no network is
     * available, the user sees a toast, the event is logged, and the caller stops.
     */
    private boolean checkInternetConnection() {
        boolean connected = ((SshBaseFragmentActivity)getActivity()).isNetworkAvailable();
        if (!connected) {
            showToast(getString(R.string.toast_internet_available));
            AnalyticsTracker.getInstance().sendEvent(dialogCategory, flowName, "No Internet Connection", 0);
            return false;
        }
        return true;
    }

    /**
     * Builds a restore request from the store name, the purchase token, the product id, a null
     * field and the package name, then posts it through the sync helper. The progress dialog stays
     * up until onServiceCallback handles the restore action.
     */
    private void restoreSubscription(String purchaseToken) {
        String subscriptionId = yearlyProductId;
        String packageName = getActivity().getPackageName();
        RestoreSubscription restoreSubscription = new RestoreSubscription(
                getStoreName(), purchaseToken, subscriptionId, null, packageName);
        syncServiceHelper.postRestoreSubscription(restoreSubscription);
        if (!progressDialog.isShowing()){
            progressDialog.show();
        }
    }

    /**
     * Always returns the same store identifier, which is sent with every restore request.
     */
    private static String getStoreName() {
        String storeName = "google_play";
        return storeName;
    }

    /**
     * Ignores callbacks without a bundle or action, and any action other than the restore action.
     * For a restore, the progress dialog closes and the stored token and sku are removed whatever
     * the result. Only resultCode 201 refreshes the user profile and subscription info, shows the
     * success toast and closes the dialog.
     */
    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        if (resultData != null) {

            String action = resultData.getString("bundle_action");
            if (action == null) {
                return;
            }

            if (action != null && action.equals("action_restore_subscription")) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                preferences.edit().remove("sa_pro_purchase_tooken").apply();
                preferences.edit().remove("sa_pro_subscription_sku").apply();

                if (resultCode == 201) {
                    syncServiceHelper.getUserProfile();
                    syncServiceHelper.getUSerSubscriptionInfo();
                    Toast.makeText(getActivity(), R.string.toast_restore_subscription_success,
                            Toast.LENGTH_LONG).show();
                    dismiss();
                }
            }
        }
    }

    /**
     * Maps each of the four platform icons to a label for analytics; a click on any other view id
     * sends nothing.
     */
    private class PlatformIconClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String os = null;
            switch (v.getId()) {
                case R.id.premium_desktop_image:
                    os = "Desktop";
                    break;
                case R.id.premium_iphone_image:
                    os = "iPhone";
                    break;
                case R.id.premium_ipad_image:
                    os = "iPad";
                    break;
                case R.id.premium_android_image:
                    os = "Android";
                    break;
            }

            if (os != null) {
                AnalyticsTracker.getInstance().sendEvent(dialogCategory, "The Platform Icon Clicked",
                        os, 0);
            }
        }
    }
}
