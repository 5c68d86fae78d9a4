/*
 * Screen for searching users by text. It puts a search box in the action bar, sends requests to
 * UserSearchModel and redraws its panels whenever the model's state changes. The model outlives
 * the view and owns the adapter, so this fragment registers itself as the adapter's click listener
 * on creation and drops it on destroy. Scrolling to the end asks the model for the next page, and
 * clicking a result sends an offline friend request to that contact. On destroy, the action bar
 * title is restored and the keyboard is hidden.
 */
package ru.cynetra.chatvdvoem;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.cynetra.chatvdvoem.core.Contact;

public class UserSearchFragment extends Fragment
    implements SearchClickListener
{
    private Logger log = Logger.getInstanse();
    private View searchIdle;
    private View searching;
    private TextView descr;
    private View searchBtn;
    private RecyclerView searchResults;
    private EditText searchText;
    public UserSearchModel model;
    private ActionBar ab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu runs and clears the host's menu items while the
        // search panel is shown.
        setHasOptionsMenu(true);

        // Scoped to this fragment, so the model and its results survive a view rebuild for as long
        // as the fragment lives.
        model = new ViewModelProvider(this).get(UserSearchModel.class);
        model.adapter.listener = this;

        View view = inflater.inflate(
            R.layout.frg_user_search,
            container,
            false
        );

        searchIdle = view.findViewById(R.id.searchIdle);
        searchResults = view.findViewById(R.id.searchResults);
        searching  = view.findViewById(R.id.searching);
        descr = view.findViewById(R.id.descr);


        // Inflated without a parent because it goes into the action bar as a custom view.
        View searchPanel = inflater.inflate(R.layout.search_panel, null);
        searchText = searchPanel.findViewById(R.id.searchText);
        searchBtn = searchPanel.findViewById(R.id.searchBtn);

        final LinearLayoutManager lm = new LinearLayoutManager(requireActivity());

        searchResults.setLayoutManager(lm);
        searchResults.setAdapter(model.adapter);
        searchResults.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int visibleItemCount = lm.getChildCount();
                int totalItemCount = lm.getItemCount();
                int firstVisibleItemPosition = lm.findFirstVisibleItemPosition();

                // For example, 10 visible children starting at position 25 with 35 items gives 25
                // + 10 = 35, which reaches the end and asks for more. The model ignores the
                // request unless its state is DONE.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
                    model.onScrolledToEnd();
                }
            }
        });

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
            ActionBar.LayoutParams.MATCH_PARENT,
            ActionBar.LayoutParams.MATCH_PARENT
        );

        // The cast assumes the host is ChatActivity; any other host throws ClassCastException.
        final ChatActivity lifecycleActivity = (ChatActivity)getActivity();
        ab = lifecycleActivity.getSupportActionBar();
        ab.setSubtitle(null);
        ab.setTitle(null);
        ab.setDisplayShowCustomEnabled(true);
        ab.setCustomView(searchPanel, params);

        // Empty input shows an error instead of searching; any non-empty text, even whitespace
        // alone, is sent.
        searchBtn.setOnClickListener(v -> {
            String request = searchText.getText().toString();
            if (request.length() == 0)
                searchText.setError(getString(R.string.short_req));
            else {
                model.search(request);
            }
        });

        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String request = searchText.getText().toString();
                if (request.length() == 0)
                    searchText.setError(getString(R.string.short_req));
                else
                    model.search(request);

                // Returning true consumes the search action, so it is not handled further.
                return true;
            }

            return false;
        });

        // In each state exactly one of the idle, progress and results panels is visible.
        model.state.observe(getViewLifecycleOwner(), uiState -> {
            switch (uiState) {
                case SEARCHING:
                    searchIdle.setVisibility(View.GONE);
                    searchResults.setVisibility(View.GONE);
                    searching.setVisibility(View.VISIBLE);
                break;
                case DONE:
                // Loading the next page keeps the current results on screen instead of showing the
                // spinner.
                case SEARCHING_NEXT: {
                    hideKeyboard(lifecycleActivity.getCurrentFocus());

                    searchIdle.setVisibility(View.GONE);
                    searchResults.setVisibility(View.VISIBLE);
                    searching.setVisibility(View.GONE);
                }
                break;

                case  NOT_STARTED:
                    hideKeyboard(lifecycleActivity.getCurrentFocus());
                    searchIdle.setVisibility(View.VISIBLE);
                    searchResults.setVisibility(View.GONE);
                    searching.setVisibility(View.GONE);
                    descr.setText("");
                break;

                case ERROR:
                    hideKeyboard(lifecycleActivity.getCurrentFocus());
                    searchIdle.setVisibility(View.VISIBLE);
                    searchResults.setVisibility(View.GONE);
                    searching.setVisibility(View.GONE);
                    descr.setText(R.string.error);
                break;

                // Unlike the other idle states, this one leaves the keyboard open.
                case  NOT_FOUND:
                    searchIdle.setVisibility(View.VISIBLE);
                    searchResults.setVisibility(View.GONE);
                    searching.setVisibility(View.GONE);
                    descr.setText(R.string.not_found);
                break;
            }
        });

        // The short delay lets the view attach before it takes focus and the keyboard is forced
        // open.
        view.postDelayed(() -> {
            if (searchText != null) {
                searchText.requestFocus();
            }

            final InputMethodManager imm =
                (InputMethodManager)lifecycleActivity.getSystemService(
                    Context.INPUT_METHOD_SERVICE
                );

            imm.toggleSoftInput(
                InputMethodManager.SHOW_FORCED, 0
            );
        }, 10);


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter lives on in the model, so the list lets go of it with its view.
        searchResults.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unhooks this fragment, so the surviving model's adapter no longer holds a reference to
        // it.
        model.adapter.listener = null;

        // Removes the search panel from the action bar and puts the contacts title back.
        ab.setDisplayShowCustomEnabled(false);
        ab.setTitle(R.string.contacts);

        FragmentActivity lifecycleActivity = getActivity();
        if (lifecycleActivity != null) {
            InputMethodManager imm =
                (InputMethodManager) lifecycleActivity.getSystemService(
                    Context.INPUT_METHOD_SERVICE
                );

            View v = lifecycleActivity.getCurrentFocus();
            if (v != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing leaves the action bar to the search panel alone.
        menu.clear();
    }

    private void hideKeyboard(View v) {
        FragmentActivity lifecycleActivity = getActivity();
        if (lifecycleActivity != null && v != null) {
            InputMethodManager imm = (InputMethodManager)lifecycleActivity.getSystemService(
                Context.INPUT_METHOD_SERVICE
            );

            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(Contact contact) {
        // The adapter has already marked this contact selected, so clicking it again does not send
        // a second request.
        ChatService.getInstanse().sendOfflineFriendRequest(contact.getGuid());
    }
}
