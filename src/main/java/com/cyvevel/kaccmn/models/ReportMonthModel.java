/*
 * Holds one monthly report row as strings, mapped by Gson to the JSON keys in the annotations, and
 * is Java-serializable. Amount and date are fixed at construction, while total and talonCount can
 * be replaced through setters.
 */
package com.cyvevel.kaccmn.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReportMonthModel implements Serializable {

    /**
     * The JSON key comes from SerializedName, so renaming a field keeps the key; Expose only
     * matters when Gson excludes fields without it.
     */
    @SerializedName("amount")
    @Expose
    String amount;
    @SerializedName("total")
    @Expose
    String total;
    @SerializedName("talonCount")
    @Expose
    String talonCount;
    @SerializedName("date")
    @Expose
    String date;

    public ReportMonthModel(String theAmount, String theTotal, String theTalonCount, String theDate) {
        amount = theAmount;
        total = theTotal;
        talonCount = theTalonCount;
        date = theDate;
    }

    public String getAmount() {
        return amount;
    }

    public String getTalonCount() {
        return talonCount;
    }

    public String getTotal() {
        return total;
    }

    public String getDate() {
        return date;
    }

    public void setTalonCount(String talonCount) {
        this.talonCount = talonCount;
    }

    public void setTotal(String total) {
        this.total = total;
    }

}
