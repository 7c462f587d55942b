/* Stand-in for the Google Mobile Ads SDK (its ad servers are out of reach): called members only. */
package com.google.android.gms.ads;

public class AdValue {
    private final long valueMicros;
    private final String currencyCode;

    public AdValue(long valueMicros, String currencyCode) {
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
    }

    public long getValueMicros() { return valueMicros; }
    public String getCurrencyCode() { return currencyCode; }
}
