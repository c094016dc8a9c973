/*
 * Holds seven string values that Gson reads from or writes to JSON, and the object can also be
 * Java-serialized. It has no logic beyond plain getters and setters, so callers must interpret any
 * date or flag values themselves.
 */
package com.cyvevel.kaccmn.vatClass;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Company implements Serializable {
    public String getCitypayer() {
        return citypayer;
    }

    public String getFound() {
        return found;
    }

    /**
     * Returns the text exactly as it was stored, or null when the JSON had no such key.
     */
    public String getLastReceiptDate() {
        return lastReceiptDate;
    }

    public String getName() {
        return name;
    }

    public String getReceiptFound() {
        return receiptFound;
    }

    public String getVatpayer() {
        return vatpayer;
    }

    public String getVatpayerRegisteredDate() {
        return vatpayerRegisteredDate;
    }

    public void setCitypayer(String citypayer) {
        this.citypayer = citypayer;
    }

    public void setFound(String found) {
        this.found = found;
    }

    public void setLastReceiptDate(String lastReceiptDate) {
        this.lastReceiptDate = lastReceiptDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReceiptFound(String receiptFound) {
        this.receiptFound = receiptFound;
    }

    public void setVatpayer(String vatpayer) {
        this.vatpayer = vatpayer;
    }

    public void setVatpayerRegisteredDate(String vatpayerRegisteredDate) {
        this.vatpayerRegisteredDate = vatpayerRegisteredDate;
    }

    /**
     * Each key given here equals its field name, so a Java field can be renamed without changing
     * the JSON key.
     */
    @SerializedName("found")
    private String found;

    @SerializedName("receiptFound")
    private String receiptFound;

    @SerializedName("vatpayer")

    private String vatpayer;
    @SerializedName("citypayer")

    private String citypayer;

    @SerializedName("name")
    private String name;

    /**
     * Dates stay raw strings. No format is checked, so unparsable text is kept as given.
     */
    @SerializedName("lastReceiptDate")
    private String lastReceiptDate;

    @SerializedName("vatpayerRegisteredDate")
    private String vatpayerRegisteredDate;
}
