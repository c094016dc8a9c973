/*
 * Pairs a numeric id with a display title for a printer type; both are set once in the constructor
 * and have no setters.
 */
package com.cyvevel.kaccmn.models;

public class PrinterTypeModel {

    private int id;
    private String title;

    public PrinterTypeModel(int theId, String theTitle) {
        this.id = theId;
        this.title = theTitle;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

}
