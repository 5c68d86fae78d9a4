/*
 * Keeps user search state for the fragment's lifetime and pages results from ChatService. search()
 * is the entry point: new text starts a fresh search, and the same text appends the next page.
 * Results come back through onSearchResults, which sets the state the fragment observes. Paging
 * stops once a later page shorter than MAX_RESULT_SIZE arrives or a contact is added.
 */
package ru.cynetra.chatvdvoem;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.LinkedList;
import java.util.List;

import ru.cynetra.chatvdvoem.core.Contact;

public class UserSearchModel extends ViewModel {
    /**
     * The expected page size; a page below this at a nonzero offset marks the end of the results.
     */
    private final int MAX_RESULT_SIZE = 35;
    public MutableLiveData<UserSearchState> state;
    private boolean searchCompleted;
    public UserSearchAdapter adapter;
    private String lastRequest;
    private Logger log = Logger.getInstanse();

    public UserSearchModel() {
        lastRequest = "";
        state = new MutableLiveData<>();
        state.setValue(UserSearchState.NOT_STARTED);
        searchCompleted = false;
        adapter = new UserSearchAdapter(new LinkedList<Contact>());
    }

    public void search(String request) {
        // Only one request runs at a time; a call made while one is pending is dropped.
        if (state.getValue() == UserSearchState.SEARCHING_NEXT
            || state.getValue() == UserSearchState.SEARCHING
        ) {
            log.e("Search is in progress!  Ignoring...");
            return;
        }

        boolean newSearch = true;
        if (!request.equals(lastRequest)) {
            searchCompleted = false;
        } else {
            // Repeating a request that found nothing restarts it from scratch. Otherwise the same
            // text means the next page.
            if (state.getValue() != UserSearchState.NOT_FOUND)
                newSearch = false;
        }

        if (searchCompleted) {
            log.w("Search completed! Ignoring ...");
            return;
        }

        lastRequest = request;

        if (newSearch) {
            state.setValue(UserSearchState.SEARCHING);
            adapter.data.clear();
            adapter.notifyDataSetChanged();
        } else {
            state.setValue(UserSearchState.SEARCHING_NEXT);
        }

        // The current item count serves as the offset: 0 after a fresh clear, 35 after one full
        // page.
        ChatService.getInstanse().searchUsers(request, adapter.data.size());
    }

    public void onContactAdded(Contact contact) {
        // Replaces the results with the single added contact and blocks any further paging.
        contact.isSelected = true;
        adapter.data.clear();
        adapter.data.add(contact);
        adapter.notifyDataSetChanged();
        state.setValue(UserSearchState.DONE);
        searchCompleted = true;
    }

    public void onScrolledToEnd() {
        if (state.getValue() == UserSearchState.DONE) {
            log.i("Get next part of search results");
            search(lastRequest);
        } else {
            log.e("Can't request next part of search results. Waiting for response");
        }
    }

    public void onSearchResults(List<Contact> result, String requestText, int offset) {
        log.d(
            "Search results: %d request: %s offset: %d",
            result.size(),
            requestText,
            offset
        );

        // Example: a first page of 35 leaves paging open, and a second page of 12 at offset 35
        // sets searchCompleted. A short first page does not set it, so scrolling still makes one
        // more request.
        if (result.size() == 0 && offset == 0) {
            state.setValue(UserSearchState.NOT_FOUND);
            return;
        } else if (offset > 0 && result.size() < MAX_RESULT_SIZE) {
            searchCompleted = true;
        }

        // A first page replaces the list object itself, which the adapter reads directly.
        if (offset == 0)
            adapter.data = result;
        else
            adapter.data.addAll(result);

        adapter.notifyDataSetChanged();
        state.setValue(UserSearchState.DONE);
    }
}
