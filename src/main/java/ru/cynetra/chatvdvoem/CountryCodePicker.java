package ru.cynetra.chatvdvoem;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Phone country code field: shows the selected calling code and opens CountryCodeDialog on a
 * tap. The countries and their codes come from libphonenumber, the names from the platform in
 * customLanguage.
 */
public class CountryCodePicker extends TextView {

    /**
     * Each constant holds an ISO language code, used to build the Locale for country names and
     * collation, plus the three texts for the country dialog.
     */
    public enum Language {
        ENGLISH("en", "Select a country", "Search...", "No results found"),
        RUSSIAN("ru", "Выберите страну", "Поиск...", "Ничего не найдено");

        final String code;
        final String dialogTitle;
        final String searchHint;
        final String noResult;

        Language(String code, String dialogTitle, String searchHint, String noResult) {
            this.code = code;
            this.dialogTitle = dialogTitle;
            this.searchHint = searchHint;
            this.noResult = noResult;
        }
    }

    /**
     * Fallback when the device's country is not among the regions libphonenumber supports,
     * including when the locale has no country at all.
     */
    private static final String DEFAULT_REGION = "RU";

    public Language customLanguage = Language.ENGLISH;
    List<Country> customMasterCountriesList = new ArrayList<>();
    List<Country> preferredCountries = new ArrayList<>();
    private String selectedRegion;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The device's country is selected at first, Russia when the library does not know it.
        String region = Locale.getDefault().getCountry();
        if (!PhoneNumberUtil.getInstance().getSupportedRegions().contains(region))
            region = DEFAULT_REGION;
        selectRegion(region);
        setOnClickListener(v -> CountryCodeDialog.openCountryCodeDialog(this));
    }

    /**
     * The calling code without "+", e.g. "7".
     */
    public String getSelectedCountryCode() {
        // libphonenumber returns 0 for a region it does not know, which would show "+0".
        return Integer.toString(PhoneNumberUtil.getInstance().getCountryCodeForRegion(selectedRegion));
    }

    /**
     * Selects the main country of the calling code; an unknown code keeps the selection.
     */
    public void setCountryForPhoneCode(int code) {
        // For a code shared by several regions the library gives the main one, e.g. 7 gives "RU".
        // "ZZ" means the code is unknown. REGION_CODE_FOR_NON_GEO_ENTITY marks non-geographic
        // codes such as 800, which have no country to select.
        String region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(code);
        if (!PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(region) && !"ZZ".equals(region))
            selectRegion(region);
    }

    void setSelectedCountry(Country country) {
        selectRegion(country.nameCode);
    }

    private void selectRegion(String region) {
        selectedRegion = region;
        // For example "+7 ▾"; the arrow marks the field as a picker.
        setText("+" + getSelectedCountryCode() + " \u25BE");
    }

    /**
     * Rebuilds the country list with names in customLanguage, sorted by name.
     */
    void refreshCustomMasterList() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        // Built from the language alone, so names follow the language with no country variant.
        Locale locale = new Locale(customLanguage.code);
        List<Country> list = new ArrayList<>();
        for (String region : util.getSupportedRegions()) {
            list.add(new Country(region, Integer.toString(util.getCountryCodeForRegion(region)),
                    new Locale("", region).getDisplayCountry(locale)));
        }
        // A collator of the same language, so names sort by that language's rules rather than by
        // char code.
        Collator collator = Collator.getInstance(locale);
        Collections.sort(list, (a, b) -> collator.compare(a.name, b.name));
        // The list is replaced, not changed in place, so a reference taken earlier keeps the old
        // contents.
        customMasterCountriesList = list;
    }

    /**
     * The selected country is offered first.
     */
    void refreshPreferredCountries() {
        List<Country> list = new ArrayList<>();
        for (Country country : customMasterCountriesList) {
            // Region codes are unique, so at most one entry matches. The result is empty if the
            // master list has not been built yet.
            if (country.nameCode.equals(selectedRegion))
                list.add(country);
        }
        preferredCountries = list;
    }

    String getDialogTitle() {
        return customLanguage.dialogTitle;
    }

    String getSearchHintText() {
        return customLanguage.searchHint;
    }

    String getNoResultFoundText() {
        return customLanguage.noResult;
    }
}
