/*
 * Gathers the header of one bill as strings, with its stock lines and bank transactions as lists,
 * for conversion to JSON by Gson. The thirteen-argument constructor fills the header fields, while
 * stocks, bankTransactions, returnBillId and reportMonth stay null until their setters run.
 * Getters and setters read and write the fields directly, and the lists are returned as the same
 * references that were set.
 */
package com.cyvevel.kaccmn.vatClass;

import java.util.ArrayList;
import java.util.List;

public class ClsInfoBillGroup {

    /**
     * Null until setStocks is called, since neither constructor creates it; getStocks then returns
     * that same list, so changes made through it show up in this object.
     */
    ArrayList<clsStocks> stocks;
    /**
     * Also null until set; Gson leaves a null list out of the JSON.
     */
    List<BillBankTransaction> bankTransactions;
    /**
     * No annotations rename these fields, so under Gson's default naming each field name, such as
     * DDTD, is the JSON key, and renaming a field changes the output.
     */
    String DDTD;
    String customerNo;
    String billType;
    String billIdSuffix;
    String branchNo;
    String taxType;
    /**
     * Every amount here is text and the class does no arithmetic, so consistency between amount,
     * vat, cityTax, cashAmount and nonCashAmount is up to the caller.
     */
    String amount;
    String vat;
    String cashAmount;
    String nonCashAmount;
    String cityTax;
    String posNo;
    String districtCode;
    String returnBillId;
    String reportMonth;

    /**
     * Parameter order differs from field order: districtCode and posNo come right after DDTD,
     * before customerNo.
     */
    public ClsInfoBillGroup(String theDDTD, String theDistrictCode, String thePosNo, String theCustomerNo, String theBillType, String theBillIdSuffix, String theBranchNo, String theTaxType, String theAmount, String theVat, String theCashAmount, String theNonCashAmount, String theCityTax) {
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
     * Leaves all seventeen fields null, to be filled through setters.
     */
    public ClsInfoBillGroup() {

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

    public ArrayList<clsStocks> getStocks() {
        return stocks;
    }

    public List<BillBankTransaction> getBankTransactions() {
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

    public void setStocks(ArrayList<clsStocks> stocks) {
        this.stocks = stocks;
    }

    public void setBankTransactions(List<BillBankTransaction> bankTransactions) {
        this.bankTransactions = bankTransactions;
    }

    /**
     * returnBillId and reportMonth have setters but no getters, and no constructor sets them.
     */
    public void setReturnBillId(String returnBillId) {
        this.returnBillId = returnBillId;
    }

    public void setReportMonth(String reportMonth) {
        this.reportMonth = reportMonth;
    }
}
