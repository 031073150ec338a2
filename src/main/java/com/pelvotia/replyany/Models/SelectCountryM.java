/*
 * Pairs a country name with its dialling code for CountryCodesActivity; both values are fixed once
 * built.
 */
package com.pelvotia.replyany.Models;

public class SelectCountryM {

    String countryName;
    String countryCode;

    public SelectCountryM(String countryName, String countryCode) {
        this.countryName = countryName;
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
