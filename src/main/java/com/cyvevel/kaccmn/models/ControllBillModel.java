/*
 * Holds the values of one control talon as read-only data: the constructor takes every field
 * except title, and the getters return them unchanged.
 */
package com.cyvevel.kaccmn.models;

public class ControllBillModel {

    /**
     * Fixed for every instance, since no constructor parameter or setter touches it.
     */
    private String title = "Хяналтын талон";
    private String organisationName;
    private int talonNumber;
    private String ttd;
    private String date;
    /**
     * Stored as a double, unlike ClsInfoBillGroup's String amounts, so converting between them is the
     * caller's job.
     */
    private double amount;

    /**
     * Stores each argument as given, with no validation, so null strings are kept.
     */
    public ControllBillModel(String theOrganisationName, int theTalonNumber, String theTtd, String theDate, double theAmount) {
        organisationName = theOrganisationName;
        talonNumber = theTalonNumber;
        ttd = theTtd;
        date = theDate;
        amount = theAmount;
    }

    public String getTitle() {
        return title;
    }

    public String getOrganisationName() {
        return organisationName;
    }

    public int getTalonNumber() {
        return talonNumber;
    }

    public String getTtd() {
        return ttd;
    }

    public String getDate() {
        return date;
    }

    public double getAmount() {
        return amount;
    }

}
