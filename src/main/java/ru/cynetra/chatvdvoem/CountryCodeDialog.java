/*
 * Builds and shows a title-less country picker dialog for a CountryCodePicker, taking its title,
 * search hint, no-result text and country list from that picker and handing them to a RecyclerView
 * adapter.
 */
package ru.cynetra.chatvdvoem;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

class CountryCodeDialog {

    public static void openCountryCodeDialog(CountryCodePicker ccp) {
        Context ctx = ccp.getContext();
        Dialog dialog = new Dialog(ctx);
        // Both picker lists are refreshed before the master list is read, so the dialog reflects
        // the picker's current settings.
        ccp.refreshCustomMasterList();
        ccp.refreshPreferredCountries();
        List<Country> dialogList = Country.getCustomMasterCountryList(ccp);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setContentView(R.layout.layout_picker_dialog);
        RecyclerView rvCountry = dialog.findViewById(R.id.recycler_countryDialog);
        TextView textView_title = dialog.findViewById(R.id.textView_title);
        textView_title.setText(ccp.getDialogTitle());
        EditText editText_search = dialog.findViewById(R.id.editText_search);
        editText_search.setHint(ccp.getSearchHintText());
        TextView textView_noresult = dialog.findViewById(R.id.textView_noresult);
        textView_noresult.setText(ccp.getNoResultFoundText());
        // The adapter gets the search field, the no-result view and the dialog itself, so it can
        // act on all three.
        CountryCodeAdapter adapter = new CountryCodeAdapter(ctx, dialogList, ccp, editText_search, textView_noresult, dialog);
        rvCountry.setLayoutManager(new LinearLayoutManager(ctx));
        rvCountry.setAdapter(adapter);
        dialog.show();
    }
}
