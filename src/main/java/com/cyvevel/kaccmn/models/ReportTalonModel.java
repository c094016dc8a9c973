/*
 * Holds one talon row of a report as eight strings, mapped by Gson to the annotated JSON keys, and
 * is Java-serializable. Most values are fixed at construction; only total and talonCount have
 * setters, so those two can be replaced after the row is built.
 */
package com.cyvevel.kaccmn.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReportTalonModel implements Serializable {

    @SerializedName("number")
    @Expose
    String number;
    @SerializedName("name")
    @Expose
    String name;
    @SerializedName("amount")
    @Expose
    String amount;
    @SerializedName("register")
    @Expose
    String register;
    @SerializedName("total")
    @Expose
    String total;
    @SerializedName("talonCount")
    @Expose
    String talonCount;
    @SerializedName("date")
    @Expose
    String date;
    @SerializedName("time")
    @Expose
    String time;

    /**
     * Argument order matches the field order; every value, including the numbers, date and time,
     * is stored as the caller's text without parsing.
     */
    public ReportTalonModel(String theNumber, String theName, String theAmount, String theRegister, String theTotal, String theTalonCount, String theDate, String theTime) {
        number = theNumber;
        name = theName;
        amount = theAmount;
        register = theRegister;
        total = theTotal;
        talonCount = theTalonCount;
        date = theDate;
        time = theTime;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getAmount() {
        return amount;
    }

    public String getRegister() {
        return register;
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

    public String getTime() {
        return time;
    }

    /**
     * Along with setTotal, the only way to change a row after construction.
     */
    public void setTalonCount(String talonCount) {
        this.talonCount = talonCount;
    }

    public void setTotal(String total) {
        this.total = total;
    }

}
