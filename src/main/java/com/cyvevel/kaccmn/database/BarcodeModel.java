/*
 * Plain holder for one barcode record: four string fields filled either at once by the
 * four-argument constructor or one at a time by setters on an empty instance, then returned
 * unchanged by getters, with no checks on any value.
 */
package com.cyvevel.kaccmn.database;

public class BarcodeModel {

    String pk, organization, code, product;

    /**
     * Takes product before code, which is the reverse of the field order, so callers must pass
     * them in that order.
     */
    public BarcodeModel(String thePk, String theOrganization, String theProduct, String theCode) {
        this.pk = thePk;
        this.organization = theOrganization;
        this.code = theCode;
        this.product = theProduct;
    }

    public BarcodeModel() {
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPk() {
        return pk;
    }

    public String getOrganization() {
        return organization;
    }

    public String getProduct() {
        return product;
    }

    public String getCode() {
        return code;
    }
}
