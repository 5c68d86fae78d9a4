/*
 * Shows a dialog listing coin top-up rates from ChatService and, when one is tapped, opens a
 * payment page in an embedded WebView in place of the list. onCreateDialog turns each CreditRate
 * into a BuyableItem and calls setUiState to pick one of four panels to show. Its click handler
 * builds the payment URL from the item's price, credits and id, a guid and a random request id.
 * Screen orientation is locked while the dialog is built and released in onDestroyView, so those
 * two calls must stay paired.
 */
package ru.cynetra.chatvdvoem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.RandomStringUtils;

import ru.cynetra.chatvdvoem.core.CreditRate;

public class CoinsBuyDirectDialog extends DialogFragment {

    /**
     * Each value maps to exactly one panel; setUiState makes that panel visible and hides the
     * other three.
     */
    private enum UiState {
        CONNECTING,
        NO_CONNECTION,
        COINS,
        UNAVAILABLE
    }

    private Logger log = Logger.getInstanse();
    private FirebaseAnalytics firebaseAnalytics;

    private ViewGroup connecting;
    private ViewGroup noConnection;
    private ViewGroup coins;
    private RecyclerView coinsList;
    private ViewGroup unavailable;
    private WebView webView;
    /**
     * Read from the "forceGuid" argument; when non-null it replaces the service's guid in the
     * payment URL.
     */
    @Nullable
    private String forceGuid;
    /**
     * Uptime in milliseconds of the last accepted purchase click, used for a three-second
     * throttle; it starts at zero.
     */
    private long lastClick;

    /**
     * The application context is used because a fragment has no context of its own before it is
     * attached.
     */
    public CoinsBuyDirectDialog() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(ChatApp.getContext());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Without arguments, forceGuid stays null and the service guid is used.
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.forceGuid = arguments.getString("forceGuid", null);
        }

        firebaseAnalytics.logEvent("purchase_dialog", null);

        ChatService.getInstanse().getSkuIds();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dlg_buy_coins, null, false);

        connecting = view.findViewById(R.id.connecting);
        noConnection = view.findViewById(R.id.no_connection);
        coins = view.findViewById(R.id.coins);
        coinsList = view.findViewById(R.id.coinsList);
        unavailable = view.findViewById(R.id.unavailable);

        webView = view.findViewById(R.id.webView);

        // Rates are read once here, and the list is not refreshed while the dialog is open. For
        // example, credits 100 and money 99 give the title "100" plus the plural ending from the
        // coins array, and the price "99 ₽".
        List<CreditRate> creditRates = ChatService.getInstanse().getCreditRates();
        List<BuyableItem> rates = new LinkedList<>();
        String[] coinsStrings = requireActivity().getResources().getStringArray(R.array.coins);
        for (CreditRate creditRate : creditRates) {
            String title = creditRate.credits + " " + Utils.getNumEnding(creditRate.credits, coinsStrings);
            rates.add(new BuyableItem(title, creditRate.money + " ₽", Integer.toString(creditRate.id), creditRate.discount, creditRate.credits));
        }

        CoinsBuyAdapter adapter = new CoinsBuyAdapter(rates, item -> {
            firebaseAnalytics.logEvent("purchase_click", null);
            if (!ChatService.getInstanse().isConnected()) {
                Toast.makeText(requireActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                return;
            }

            // lastClick is updated only by accepted clicks, so offline taps do not restart the
            // window. With lastClick at 10000, a tap at 12000 is ignored because 12000 < 13000,
            // while a tap at 13500 proceeds.
            if (SystemClock.elapsedRealtime() < lastClick + TimeUnit.SECONDS.toMillis(3)) {
                return;
            }
            lastClick = SystemClock.elapsedRealtime();


            String guid;
            // Both clients are set again on each accepted click. Page console output goes to the
            // log, and any exception from logging is caught so the callback still returns
            // normally.
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    try {
                        log.d("CONSOLE %s : %s", consoleMessage.messageLevel(), consoleMessage.message());
                    } catch (Exception e) {
                        log.e("Exception", e);
                    }
                    return super.onConsoleMessage(consoleMessage);
                }
            });

            webView.setVisibility(View.VISIBLE);
            // ADJUST_RESIZE shrinks the window when the keyboard opens, so fields on the payment
            // page can stay visible.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // A new 16-digit random id is made for every accepted click.
            String requestId = RandomStringUtils.randomNumeric(16);
            guid = forceGuid != null ? forceGuid : ChatService.getInstanse().getGuid();
            // The amount comes from stripping " ₽" off the display price built in the rate loop,
            // so both formats must match; "99 ₽" becomes "99".
            Uri.Builder uriBuilder = Uri.parse("https://payments.example/cp/").buildUpon()
                    .appendQueryParameter("amount", item.price.replace(" ₽", ""))
                    .appendQueryParameter("guid", guid)
                    .appendQueryParameter("creditsAmount", Integer.toString(item.credits))
                    .appendQueryParameter("topupOptionId", item.id)
                    .appendQueryParameter("requestId", requestId)
                    .appendQueryParameter("mob", "1");
            String url = uriBuilder.build().toString();
            log.d(">>>>>> %s", url);
            // INVISIBLE hides the list but keeps its layout space.
            coins.setVisibility(View.INVISIBLE);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setDomStorageEnabled(true);
            webView.loadUrl(url);

            log.i("Attempt to buy %s", item.id);
        });

        coinsList.setAdapter(adapter);

        // A non-empty list shows COINS. An empty list shows UNAVAILABLE when connected and
        // NO_CONNECTION otherwise. CONNECTING is never chosen here.
        if (rates.size() > 0) {
            setUiState(UiState.COINS);
        } else {
            if (ChatService.getInstanse().isConnected()) {
                setUiState(UiState.UNAVAILABLE);
            } else {
                setUiState(UiState.NO_CONNECTION);
            }
        }

        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(R.string.buy_coins_title);
        builder.setView(view);
        // The dialog cannot be closed by Back or by touching outside, only with the close button.
        // The fragment's own flag is set too, since DialogFragment applies it over the builder's.
        builder.setCancelable(false);
        setCancelable(false);
        // Hides the keyboard through the inflated view's window token before the button's default
        // dismissal.
        builder.setNegativeButton(R.string.stickerGroupAlreadyExistClose, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets to UNSPECIFIED rather than to whatever orientation the activity had before the
        // lock.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private void setUiState(UiState value) {
        switch (value) {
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
