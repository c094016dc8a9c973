/*
 * Holds three flags for a taxpayer lookup under the JSON keys found, citypayer and vatpayer; each
 * can be read and overwritten through its getter and setter.
 */
package com.cyvevel.kaccmn.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class clsVatName implements Serializable {

    @SerializedName("found")
    private boolean found;
    @SerializedName("citypayer")
    private boolean citypayer;
    @SerializedName("vatpayer")
    private boolean vatpayer;

    /**
     * Takes citypayer, vatpayer, found in that order, unlike the field order, so swapped arguments
     * silently set the wrong flag.
     */
    public clsVatName(boolean theCitypayer, boolean theVatpayer, boolean theFound) {
        this.citypayer = theCitypayer;
        this.vatpayer = theVatpayer;
        this.found = theFound;
    }

    public boolean isFound() {
        return found;
    }

    public boolean isCitypayer() {
        return citypayer;
    }

    public boolean isVatpayer() {
        return vatpayer;
    }

    public void setFound(boolean found) {
        this.found = found;
    }

    public void setCitypayer(boolean citypayer) {
        this.citypayer = citypayer;
    }

    public void setVatpayer(boolean vatpayer) {
        this.vatpayer = vatpayer;
    }

}
