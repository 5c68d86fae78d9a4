/*
 * Shows the user's coin purchases for the last 30 days. onCreateView sets the action bar title and
 * then either shows the loading state and asks ChatService for the list, or shows a no-connection
 * error when the service is offline. setResult takes the server reply, parses it into Purchase
 * objects and switches to the list or to an empty-list message. Tapping a row shows extra details
 * for some purchase types, and setUiState keeps exactly one of the list, loading block or error
 * block visible.
 */
package ru.cynetra.chatvdvoem;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.cynetra.chatvdvoem.db.ChatDB;

public class PurchasesListFragment extends CommonChatFragment {
    private Logger log = Logger.getInstanse();

    private RecyclerView purchasesList;
    private View loadingBlock;
    private View errorBlock;
    private TextView errorText;
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_purchases_list, container, false);
        purchasesList = view.findViewById(R.id.purchasesList);
        loadingBlock = view.findViewById(R.id.loading);
        errorBlock = view.findViewById(R.id.error);
        errorText = view.findViewById(R.id.errorText);

        ChatService chatService = ChatService.getInstanse();

        final ChatActivity activity = (ChatActivity) getActivity();
        activity.getApplicationContext();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle("Расход монет");
        actionBar.setSubtitle("за последние 30 дней");

        // No request is made when offline; while a request is pending, the loading block is the
        // only visible view until setResult runs.
        if (chatService.isConnected()) {
            setUiState(UiState.LOADING);
            chatService.getPurchasesList();
        } else {
            setUiState(UiState.ERROR);
            errorText.setText(R.string.noServerConnection);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter lets the RecyclerView drop its reference to the adapter and its
        // click lambda, which captures this fragment.
        purchasesList.setAdapter(null);
    }

    /**
     * Each case sets all three views, so the outcome never depends on the previous state.
     */
    private void setUiState(UiState newState) {
        switch (newState) {
            case LOADING:
                purchasesList.setVisibility(View.GONE);
                errorBlock.setVisibility(View.GONE);
                loadingBlock.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                purchasesList.setVisibility(View.GONE);
                errorBlock.setVisibility(View.VISIBLE);
                loadingBlock.setVisibility(View.GONE);
                break;
            case LOADED:
                purchasesList.setVisibility(View.VISIBLE);
                errorBlock.setVisibility(View.GONE);
                loadingBlock.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Touches views, so it has to run on the main thread and after onCreateView has looked up the
     * views.
     */
    public void setResult(JSONObject result) {
        List<Purchase> purchases = new LinkedList<>();
        JSONArray jsonPurchases = result.optJSONArray("data");
        // A missing or non-array "data" field is treated as an empty list, which leads to the
        // no-purchases message below.
        if (jsonPurchases == null) {
            jsonPurchases = new JSONArray();
        }

        for (int i = 0; i < jsonPurchases.length(); i++) {
            Purchase purchase = new Purchase(jsonPurchases.optJSONObject(i));
            purchases.add(purchase);
        }

        // An empty result reuses the error block to show the no-purchases text instead of an empty
        // list.
        if (purchases.size() == 0) {
            setUiState(UiState.ERROR);
            errorText.setText("Нет покупок за последние 30 дней");
        } else {
            setUiState(UiState.LOADED);

            PurchasesAdapter adapter = new PurchasesAdapter(purchases, purchase -> {
                // Only credit transfers and theme design purchases have details to show; every
                // other type gets an info toast instead.
                switch (purchase.type) {
                    case send_credits: {
                        // The recipient's name is looked up by the purchase's guid in the local
                        // contact list.
                        String name = ChatDB.getInstance(requireContext())
                                .getContactListAdapter()
                                .getName(purchase.guid);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Информация о покупке");
                        builder.setMessage("Получатель монет " + name);
                        builder.setPositiveButton(R.string.closeBtn, null);
                        builder.create().show();
                        break;
                    }
                    case topic_design_add: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Информация о покупке");
                        builder.setMessage("Куплено оформление темы \"" + purchase.topic_design_code + "\"");
                        builder.setPositiveButton(R.string.closeBtn, null);
                        builder.create().show();
                        break;
                    }
                    default:
                        Toasty.info(requireActivity(), "Нет дополнительной информации").show();
                }
            });
            // A new adapter is built and set on each call, replacing any earlier one.
            purchasesList.setAdapter(adapter);
        }
    }

    /**
     * Screen states applied by setUiState; each one shows a different single block.
     */
    private enum UiState {
        LOADING,
        ERROR,
        LOADED,
    }
}
