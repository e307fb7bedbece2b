/*
 * Stand-in for the international phone input widget's Country, which no registry serves: written
 * from NumberSet's calls.
 */
package net.rimoto.intlphoneinput;

import java.util.Locale;

public class Country {
    final String iso;
    private final int dialCode;

    Country(String iso, int dialCode) {
        this.iso = iso;
        this.dialCode = dialCode;
    }

    public int getDialCode() {
        return dialCode;
    }

    @Override
    public String toString() {
        return new Locale("", iso).getDisplayCountry() + " (+" + dialCode + ")";
    }
}
