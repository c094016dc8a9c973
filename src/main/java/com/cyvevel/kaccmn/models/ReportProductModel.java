/*
 * Holds one product line of a report as strings: name, price, count, total and date. Gson maps
 * each field to the key in its SerializedName, and there are no setters, so every value is fixed
 * at construction.
 */
package com.cyvevel.kaccmn.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReportProductModel implements Serializable {

    @SerializedName("name")
    @Expose
    String name;
    @SerializedName("price")
    @Expose
    String price;
    @SerializedName("count")
    @Expose
    String count;
    @SerializedName("total")
    @Expose
    String total;
    @SerializedName("date")
    @Expose
    String date;

    /**
     * Stores the arguments as given; nothing checks that total matches price times count.
     */
    public ReportProductModel(String theName, String thePrice, String theCount, String theTotal, String theDate) {
        name = theName;
        price = thePrice;
        count = theCount;
        total = theTotal;
        date = theDate;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getCount() {
        return count;
    }

    public String getTotal() {
        return total;
    }

    public String getDate() {
        return date;
    }

}
