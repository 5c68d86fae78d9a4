package ru.cynetra.chatvdvoem;

import java.util.ArrayList;
import java.util.List;

/**
 * A country of the phone code picker: ISO region code, calling code and name in the picker's
 * language.
 */
class Country {
    final String nameCode;
    final String phoneCode;
    final String name;

    Country(String nameCode, String phoneCode, String name) {
        this.nameCode = nameCode;
        this.phoneCode = phoneCode;
        this.name = name;
    }

    /**
     * The picker's preferred countries first, then the rest of its master list.
     */
    static List<Country> getCustomMasterCountryList(CountryCodePicker ccp) {
        // A copy, so appending the remaining countries leaves the picker's preferred list
        // unchanged.
        List<Country> result = new ArrayList<>(ccp.preferredCountries);
        for (Country country : ccp.customMasterCountriesList) {
            // contains uses equals by nameCode, so a preferred country is listed once even if the
            // master list holds it too.
            if (!ccp.preferredCountries.contains(country))
                result.add(country);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use nameCode alone; entries with the same code and different names
        // count as one.
        return o instanceof Country && ((Country) o).nameCode.equals(nameCode);
    }

    @Override
    public int hashCode() {
        return nameCode.hashCode();
    }
}
