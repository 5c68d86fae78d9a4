/*
 * An in-app coin purchase dialog built on Play Billing. onCreateDialog builds a BillingClient in a
 * static field and shows a connecting state. Once setup succeeds, it first settles purchases that
 * are already owned and then queries SKU details to fill the list. Clicks launch the billing flow,
 * and results arrive in onPurchasesUpdated, which hands each purchase to ChatService.buyCoins with
 * the optional forceGuid. The static instance points to this dialog from onCreateDialog until
 * onDismiss, and consumeItem uses the static client.
 */
package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CoinsBuyDialog extends DialogFragment implements PurchasesUpdatedListener {

    private Logger log = Logger.getInstanse();
    /**
     * Static so that consumeItem can reach it from outside; every onCreateDialog replaces it with
     * a new client.
     */
    public static BillingClient billingClient;
    private RecyclerView coinsList;
    private ViewGroup unavailable;
    private ViewGroup connecting;
    private ViewGroup noConnection;
    private ViewGroup coins;
    public static CoinsBuyDialog instance;
    /**
     * elapsedRealtime of the last click that launched a flow; it starts at 0, so the first click
     * always passes.
     */
    private long lastClick;
    /**
     * Taken from the "forceGuid" argument, null when absent, and passed unchanged to every
     * buyCoins call.
     */
    private String forceGuid;
    private String lastClickedSku;
    private FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ChatApp.getContext());
    private enum UiState {
        CONNECTING, NO_CONNECTION, COINS, UNAVAILABLE
    }

    /**
     * Consumes a purchase asynchronously by its token; item is used only in the log lines. Without
     * a client it logs and returns.
     */
    public static void consumeItem(String token, String item) {
        if (billingClient == null) {
            Logger.getInstanse().e("Can't consume product %s. billingClient is null", item);
            return;
        }
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        ConsumeResponseListener listener = (billingResult, consumedToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Logger.getInstanse().i("Item %s has been consumed!", item);
            } else {
                Logger.getInstanse().e("Can't consume %s. Code: %d DebugMessage: %s", item, billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            forceGuid = arguments.getString("forceGuid", null);
        }
        firebaseAnalytics.logEvent("purchase_dialog", null);
        // The SKU ids come from the running ChatService, so getInstanse() must be non-null when
        // the dialog is created.
        List<String> skuIds = ChatService.getInstanse().getSkuIds();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dlg_buy_coins, null, false);
        connecting = view.findViewById(R.id.connecting);
        noConnection = view.findViewById(R.id.no_connection);
        coins = view.findViewById(R.id.coins);
        coinsList = view.findViewById(R.id.coinsList);
        unavailable = view.findViewById(R.id.unavailable);
        // This dialog is registered as the PurchasesUpdatedListener, so billing flow results come
        // back to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(requireActivity()).enablePendingPurchases().setListener(this).build();
        BillingClientStateListener listener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // A synchronous query of the in-app purchases already owned when setup
                    // finishes.
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    for (Purchase purchase : purchasesResult.getPurchasesList()) {
                        // Only the first SKU of each purchase is used.
                        final String sku = purchase.getSkus().get(0);
                        final String purchaseToken = purchase.getPurchaseToken();
                        // Acknowledged purchases are consumed right away so they can be bought
                        // again. Unacknowledged ones are sent to ChatService.buyCoins, the same
                        // path as a new purchase.
                        if (purchase.isAcknowledged()) {
                            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                            ConsumeResponseListener listener = (billingResult1, consumedToken) -> {
                                if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    log.i("Item %s has been consumed!", sku);
                                } else {
                                    log.e("Can't consume %s. Code: %d DebugMessage: %s", sku, billingResult1.getResponseCode(), billingResult1.getDebugMessage());
                                }
                            };
                            billingClient.consumeAsync(consumeParams, listener);
                        } else {
                            ChatService.getInstanse().buyCoins(sku, purchaseToken, forceGuid);
                        }
                    }
                    SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuIds).setType(BillingClient.SkuType.INAPP).build();
                    // On OK, the list shows one row for each returned SkuDetails, in the order
                    // returned. Any other code switches to the no-connection state.
                    billingClient.querySkuDetailsAsync(params, (billingResult2, skuDetailsList) -> {
                        if (billingResult2.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            setUiState(UiState.COINS);
                            List<BuyableItem> data = new LinkedList<>();
                            for (SkuDetails skuDetails : skuDetailsList) {
                                data.add(new BuyableItem(skuDetails));
                            }
                            CoinsBuyAdapter adapter = new CoinsBuyAdapter(data, item -> {
                                firebaseAnalytics.logEvent("purchase_click", null);
                                // The connection is checked before the cooldown, so a rejected
                                // offline click does not start the 3-second wait.
                                if (!ChatService.getInstanse().isConnected()) {
                                    Toast.makeText(requireActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Drops clicks within 3 s of the last launched flow. For example,
                                // a click at 10000 ms after one at 8500 ms is ignored, because
                                // 10000 < 11500.
                                if (SystemClock.elapsedRealtime() < lastClick + TimeUnit.SECONDS.toMillis(3)) return;
                                lastClick = SystemClock.elapsedRealtime();
                                log.i("Attempt to buy %s", item.id);
                                BillingFlowParams params1 = BillingFlowParams.newBuilder().setSkuDetails(item.skuDetails).build();
                                BillingResult result = billingClient.launchBillingFlow(requireActivity(), params1);
                                log.i("responseCode %d", result.getResponseCode());
                            });
                            coinsList.setAdapter(adapter);
                        } else {
                            firebaseAnalytics.logEvent("purchase_no_connection", null);
                            setUiState(UiState.NO_CONNECTION);
                        }

                    });

                } else {
                    setUiState(UiState.NO_CONNECTION);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        };
        // Set before startConnection so the connecting view stays visible until the setup callback
        // switches the state.
        setUiState(UiState.CONNECTING);
        billingClient.startConnection(listener);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);

        builder.setTitle(R.string.buy_coins_title);
        builder.setView(view);
        builder.setNegativeButton(R.string.loginCancelBtn, null);

        // Set on creation and cleared in onDismiss, so it is non-null only while this dialog
        // exists.
        instance = this;

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        instance = null;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        log.i("onPurchasesUpdated() billingResult: %d", billingResult.getResponseCode());
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                firebaseAnalytics.logEvent("purchase_done", null);
                // Each updated purchase goes to buyCoins with its first SKU and its token.
                for (Purchase purchase : list) {
                    ChatService.getInstanse().buyCoins(purchase.getSkus().get(0), purchase.getPurchaseToken(), forceGuid);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                log.d("Purchase canceled by user");
                firebaseAnalytics.logEvent("purchase_cancel", null);
                break;
            default:
                firebaseAnalytics.logEvent("purchase_error", null);
                log.e("Unable to buy item. Message: %s Code: %d", billingResult.getDebugMessage(), billingResult.getResponseCode());
                // Only codes other than OK and USER_CANCELED reach this toast.
                Toast.makeText(getActivity(), "❌ Unable to buy item", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Each state makes exactly one of the four view groups visible and hides the other three.
     */
    private void setUiState(UiState state) {
        switch (state) {
            case CONNECTING:
                connecting.setVisibility(View.VISIBLE);
                noConnection.setVisibility(View.GONE);
                coins.setVisibility(View.GONE);
                unavailable.setVisibility(View.GONE);
                break;
            case NO_CONNECTION:
                connecting.setVisibility(View.GONE);
                noConnection.setVisibility(View.VISIBLE);
                coins.setVisibility(View.GONE);
                unavailable.setVisibility(View.GONE);
                break;
            case COINS:
                connecting.setVisibility(View.GONE);
                noConnection.setVisibility(View.GONE);
                coins.setVisibility(View.VISIBLE);
                unavailable.setVisibility(View.GONE);
                break;
            case UNAVAILABLE:
                connecting.setVisibility(View.GONE);
                noConnection.setVisibility(View.GONE);
                coins.setVisibility(View.GONE);
                unavailable.setVisibility(View.VISIBLE);
                break;
        }

    }
}
