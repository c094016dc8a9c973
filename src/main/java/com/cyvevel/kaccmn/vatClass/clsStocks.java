/*
 * Describes one stock line of a bill with nine string fields, built either empty and filled
 * through setters or all at once through the nine-argument constructor; getters and setters access
 * the fields directly.
 */
package com.cyvevel.kaccmn.vatClass;

public class clsStocks {

    String code;
    String name;
    String measureUnit;
    String qty;
    String unitPrice;
    String totalAmount;
    String cityTax;
    String vat;
    String barCode;

    /**
     * Leaves every field null until it is set.
     */
    public clsStocks() {
    }

    /**
     * Quantities and money are stored as given: totalAmount is not computed from qty and
     * unitPrice, and cityTax and vat are not derived, so the caller must supply consistent values.
     * Argument order matches field order, ending with the barcode.
     */
    public clsStocks(String theCode, String theName, String theMeasureUnit, String theQty, String theUnitPrice, String theTotalAmount, String theCityTax, String theVat, String theBarcode) {
        code = theCode;
        name = theName;
        measureUnit = theMeasureUnit;
        qty = theQty;
        unitPrice = theUnitPrice;
        totalAmount = theTotalAmount;
        cityTax = theCityTax;
        vat = theVat;
        barCode = theBarcode;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getMeasureUnit() {
        return measureUnit;
    }

    public String getQty() {
        return qty;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getCityTax() {
        return cityTax;
    }

    public String getVat() {
        return vat;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMeasureUnit(String measureUnit) {
        this.measureUnit = measureUnit;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setCityTax(String cityTax) {
        this.cityTax = cityTax;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }

    /**
     * Sets the same field the constructor fills from its theBarcode argument.
     */
    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

}
