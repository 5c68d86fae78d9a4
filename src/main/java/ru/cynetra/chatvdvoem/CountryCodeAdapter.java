package ru.cynetra.chatvdvoem;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Country list of the picker dialog, filtered by the search field (name or calling code); a tap
 * selects the country on the picker and closes the dialog.
 */
class CountryCodeAdapter extends RecyclerView.Adapter<CountryCodeAdapter.CountryViewHolder> {
    private final Context context;
    private final List<Country> masterList;
    private List<Country> filtered;
    private final CountryCodePicker ccp;
    private final TextView noResult;
    private final Dialog dialog;

    CountryCodeAdapter(Context context, List<Country> countries, CountryCodePicker ccp, EditText search, TextView noResult, Dialog dialog) {
        this.context = context;
        this.masterList = countries;
        // Starts as the same list as masterList; filter only replaces this reference and never
        // modifies either list.
        this.filtered = countries;
        this.ccp = ccp;
        this.noResult = noResult;
        this.dialog = dialog;
        // Hidden at first because the unfiltered list is shown, even when that list is empty.
        noResult.setVisibility(View.GONE);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
    }

    private void filter(String query) {
        // An empty or blank query matches every name, so clearing the search restores the full
        // list.
        String q = query.trim().toLowerCase(Locale.getDefault());
        // Calling codes are stored without "+" (it is added on display), so "+44" is searched as
        // "44".
        if (q.startsWith("+"))
            q = q.substring(1);
        List<Country> result = new ArrayList<>();
        // Always filters masterList, not the previous result, so deleting characters widens the
        // list again.
        for (Country country : masterList) {
            // Names match anywhere, codes only from their start: "4" matches "44" but not "7".
            if (country.name.toLowerCase(Locale.getDefault()).contains(q) || country.phoneCode.startsWith(q))
                result.add(country);
        }
        filtered = result;
        noResult.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CountryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_country, parent, false);
        return new CountryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CountryViewHolder holder, int position) {
        final Country country = filtered.get(position);
        holder.name.setText(country.name);
        holder.code.setText("+" + country.phoneCode);
        holder.itemView.setOnClickListener(v -> {
            ccp.setSelectedCountry(country);
            dialog.dismiss();
        });
    }

    @Override
    public int getItemCount() {
        return filtered.size();
    }

    static class CountryViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView code;

        CountryViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.countryName);
            code = itemView.findViewById(R.id.countryCode);
        }
    }
}
