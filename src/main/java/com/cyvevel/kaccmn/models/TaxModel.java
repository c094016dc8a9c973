/*
 * Holds three tax values as doubles under the JSON keys nxat, noat and amount; they are set only
 * by the constructor, since there are no setters.
 */
package com.cyvevel.kaccmn.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TaxModel implements Serializable {

    @SerializedName("nxat")
    private double nxat;
    @SerializedName("noat")
    private double noat;
    @SerializedName("amount")
    private double amount;

    public TaxModel(double theNxat, double theNoat, double theAmount) {
        nxat = theNxat;
        noat = theNoat;
        amount = theAmount;
    }

    public double getNxat() {
        return nxat;
    }

    public double getNoat() {
        return noat;
    }

    public double getAmount() {
        return amount;
    }

}
