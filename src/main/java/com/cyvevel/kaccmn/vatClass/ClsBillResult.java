package com.cyvevel.kaccmn.vatClass;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson holder for the tax server's reply to a bill. Every field stays a string, success included,
 * so "true" and true both read as the text "true". A key absent from the reply leaves its field
 * null.
 */
public class ClsBillResult implements Serializable {
    /**
     * The getters return the reply text as it came, so callers parse amount, vat and cityTax
     * themselves.
     */
    public String getSuccess() {
        return success;
    }

    public String getBillId() {
        return billId;
    }

    public String getDate() {
        return date;
    }

    public String getAmount() {
        return amount;
    }

    public String getInternalCode() {
        return internalCode;
    }

    public String getLottery() {
        return lottery;
    }

    public String getVat() {
        return vat;
    }

    public String getCityTax() {
        return cityTax;
    }

    public String getQrData() {
        return qrData;
    }

    /**
     * Each name must match the reply key exactly. A mismatch leaves the field null and raises no
     * error.
     */
    @SerializedName("success")
    private String success;

    @SerializedName("billId")
    private String billId;

    @SerializedName("date")
    private String date;

    @SerializedName("amount")
    private String amount;

    @SerializedName("internalCode")
    private String internalCode;

    @SerializedName("lottery")
    private String lottery;

    @SerializedName("vat")
    private String vat;

    @SerializedName("cityTax")
    private String cityTax;

    /**
     * The tests expect the printed QR picture to decode to exactly this text.
     */
    @SerializedName("qrData")
    private String qrData;
}
