package com.cyvevel.kaccmn.models;

import java.util.ArrayList;

/**
 * Plain holder for one bill's data. Every amount and code is kept as a String exactly as given;
 * nothing here parses, rounds or checks that amount equals cashAmount plus nonCashAmount.
 */
public class BillModel {

    /**
     * Stays null until setStocks is called, because neither constructor sets it. Callers must
     * null-check before iterating.
     */
    ArrayList<StockModel> stocks;
    /**
     * Also null until set. Typed as Object, so callers must cast the elements themselves.
     */
    ArrayList<Object> bankTransactions;
    String DDTD;
    String customerNo;
    String billType;
    String billIdSuffix;
    String branchNo;
    String taxType;
    String amount;
    String vat;
    String cashAmount;
    String nonCashAmount;
    String cityTax;
    String posNo;
    String districtCode;

    /**
     * The arguments are in a different order from the field declarations (district code and POS
     * number come second and third). Check the order when adding a parameter.
     */
    public BillModel(String theDDTD, String theDistrictCode, String thePosNo, String theCustomerNo, String theBillType, String theBillIdSuffix, String theBranchNo, String theTaxType, String theAmount, String theVat, String theCashAmount, String theNonCashAmount, String theCityTax) {
        DDTD = theDDTD;
        districtCode = theDistrictCode;
        posNo = thePosNo;
        customerNo = theCustomerNo;
        billType = theBillType;
        billIdSuffix = theBillIdSuffix;
        branchNo = theBranchNo;
        taxType = theTaxType;
        amount = theAmount;
        vat = theVat;
        cashAmount = theCashAmount;
        nonCashAmount = theNonCashAmount;
        cityTax = theCityTax;
    }

    /**
     * Leaves every field null, so the bill is filled through the setters.
     */
    public BillModel() {

    }

    public String getDDTD() {
        return DDTD;
    }

    public String getCustomerNo() {
        return customerNo;
    }

    public String getBillType() {
        return billType;
    }

    public String getBillIdSuffix() {
        return billIdSuffix;
    }

    public String getBranchNo() {
        return branchNo;
    }

    public String getTaxType() {
        return taxType;
    }

    public String getAmount() {
        return amount;
    }

    public String getVat() {
        return vat;
    }

    public String getCashAmount() {
        return cashAmount;
    }

    public String getNonCashAmount() {
        return nonCashAmount;
    }

    public String getCityTax() {
        return cityTax;
    }

    /**
     * Returns the list itself, not a copy, so changes made by the caller show up in this bill.
     */
    public ArrayList<StockModel> getStocks() {
        return stocks;
    }

    public ArrayList<Object> getBankTransactions() {
        return bankTransactions;
    }

    public String getDistrictCode() {
        return districtCode;
    }

    public String getPosNo() {
        return posNo;
    }

    public void setDDTD(String DDTD) {
        this.DDTD = DDTD;
    }

    public void setDistrictCode(String districtCode) {
        this.districtCode = districtCode;
    }

    public void setPosNo(String posNo) {
        this.posNo = posNo;
    }

    public void setCustomerNo(String customerNo) {
        this.customerNo = customerNo;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setBillIdSuffix(String billIdSuffix) {
        this.billIdSuffix = billIdSuffix;
    }

    public void setBranchNo(String branchNo) {
        this.branchNo = branchNo;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }

    public void setCashAmount(String cashAmount) {
        this.cashAmount = cashAmount;
    }

    public void setNonCashAmount(String nonCashAmount) {
        this.nonCashAmount = nonCashAmount;
    }

    public void setCityTax(String cityTax) {
        this.cityTax = cityTax;
    }

    public void setStocks(ArrayList<StockModel> stocks) {
        this.stocks = stocks;
    }

    public void setBankTransactions(ArrayList<Object> bankTransactions) {
        this.bankTransactions = bankTransactions;
    }
}
