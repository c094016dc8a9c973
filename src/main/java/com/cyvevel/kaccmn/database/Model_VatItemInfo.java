/*
 * Holds one sale line item for Gson and Java serialization, keeping item data next to a count, a
 * price and an amount. setPrice and setCount recompute amount = count × price, and setAmount
 * recomputes count = amount ÷ price; each of them also rebuilds the matching display string
 * through a shared DecimalFormat followed by the ₮ sign. Both constructors build that formatter
 * first because all three setters use it. The field-setting constructor stores the price directly,
 * so the display strings stay null until one of those setters runs.
 */
package com.cyvevel.kaccmn.database;

import com.google.gson.annotations.SerializedName;
import com.cyvevel.kaccmn.models.TaxModel;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class Model_VatItemInfo implements Serializable {
    /**
     * Each serialized name equals its field name, so the JSON keys follow the Java names exactly.
     */
    @SerializedName("mPK")
    private Integer mPK;
    @SerializedName("mItemCode")
    private String mItemCode;
    @SerializedName("mItemName")
    private String mItemName;
    @SerializedName("mBillName")
    private String mBillName;
    @SerializedName("misInteger")
    private String misInteger;
    @SerializedName("mPrice")
    private double mPrice;
    @SerializedName("mWHOLEQTY")
    private double mWHOLEQTY;
    @SerializedName("mTCWHOLEPRICE")
    private double mTCWHOLEPRICE;
    @SerializedName("mCalcNXAT")
    private String mCalcNXAT;
    @SerializedName("mdeparmentPK")
    private String mdeparmentPK;
    @SerializedName("mCategoryPK")
    private String mCategoryPK;
    @SerializedName("mNoatCategoryPK")
    private String mNoatCategoryPK;

    @SerializedName("vatTax")
    private String vatTax;


    public String getVatTax() {
        return vatTax;
    }

    public void setVatTax(String vatTax) {
        this.vatTax = vatTax;
    }

    /**
     * Boxes a primitive field that the constructors never set, so it reads 0.0 until its setter
     * runs. The Double setters unbox their argument, so passing null throws NullPointerException.
     */
    public Double getNoat() {
        return noat;
    }

    public Double getNxat() {
        return nxat;
    }

    public void setNoat(Double noat) {
        this.noat = noat;
    }

    public void setNxat(Double nxat) {
        this.nxat = nxat;
    }

    private double noat;

    private double nxat;



    /**
     * Copies every argument into its field without computing amount, count or any display string.
     * A null _Price throws NullPointerException when it is unboxed.
     */
    public Model_VatItemInfo(Integer _PK, String _ItemCode, String _ItemName, String _BillName, String _isInteger, Double _Price,
                             double _WHOLEQTY, double _TCWHOLEPRICE, String _CalcNXAT, String _deparmentPK, String _CategoryPK, String _NoatCategoryPK, String vat_tax) {
        mPK = _PK;
        mItemCode = _ItemCode;
        mItemName = _ItemName;
        mBillName = _BillName;
        misInteger = _isInteger;
        mPrice = _Price;
        mWHOLEQTY = _WHOLEQTY;
        mTCWHOLEPRICE = _TCWHOLEPRICE;
        mCalcNXAT = _CalcNXAT;
        mdeparmentPK = _deparmentPK;
        mCategoryPK = _CategoryPK;
        mNoatCategoryPK = _NoatCategoryPK;
        vatTax = vat_tax;
        refreshFormatter();
    }

    public Model_VatItemInfo() {
        refreshFormatter();
    }
    /**
     * Starts from the default locale's number format, so the decimal separator and fraction digits
     * follow that locale, while grouping always uses ','. With a '.' decimal separator, 1234567.5
     * formats as 1,234,567.5. The cast relies on that format being a DecimalFormat.
     */
    public void refreshFormatter(){
        formatter = (DecimalFormat) NumberFormat.getInstance();
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(',');
        formatter.setDecimalFormatSymbols(symbols);
    }

    private TaxModel tax ;

    public Integer getPK() {
        return mPK;
    }

    public String getItemCode() {
        return mItemCode;
    }

    public String getItemName() {
        return mItemName;
    }

    public String getBillName() {
        return mBillName;
    }

    public String getisInteger() {
        return misInteger;
    }

    public Double getPrice() {
        return mPrice;
    }

    public double getWHOLEQTY() {
        return mWHOLEQTY;
    }

    public double getTCWHOLEPRICE() {
        return mTCWHOLEPRICE;
    }

    public String getCalcNXAT() {
        return mCalcNXAT;
    }

    public String getdeparmentPK() {
        return mdeparmentPK;
    }

    public String getCategoryPK() {
        return mCategoryPK;
    }

    public String getNoatCategoryPK() {
        return mNoatCategoryPK;
    }

    public void setPK(Integer PK) {
        mPK = PK;
    }

    public void setItemCode(String ItemCode) {
        mItemCode = ItemCode;
    }

    public void setItemName(String ItemName) {
        mItemName = ItemName;
    }

    public void setBillName(String BillName) {
        mBillName = BillName;
    }

    public void setisInteger(String isInteger) {
        misInteger = isInteger;
    }

    /**
     * Keeps the current count and recomputes the amount from it. For example, count 3 at price
     * 1500 gives amount 4500, shown as 4,500₮, with the price shown as 1,500₮.
     */
    public void setPrice(Double Price) {
        this.mPrice = Price;
        priceInCurrency = formatter.format(mPrice)+"₮";
        amount = count * mPrice;
        amountInCurrency = formatter.format(amount) + "₮";
    }

    public void setWHOLEQTY(double WHOLEQTY) {
        mWHOLEQTY = WHOLEQTY;
    }

    public void setTCWHOLEPRICE(double TCWHOLEPRICE) {
        mTCWHOLEPRICE = TCWHOLEPRICE;
    }

    public void setCalcNXAT(String CalcNXAT) {
        mCalcNXAT = CalcNXAT;
    }

    public void setdeparmentPK(String deparmentPK) {
        mdeparmentPK = deparmentPK;
    }

    public void setCategoryPK(String CategoryPK) {
        mCategoryPK = CategoryPK;
    }

    public void setNoatCategoryPK(String NoatCategoryPK) {
        mNoatCategoryPK = NoatCategoryPK;
    }

    @SerializedName("count")
    private double count;

    public double getCount() {
        return count;
    }

    /**
     * Recomputes the amount from the count, which may be fractional: count 2.7 at price 1000
     * gives amount 2700.
     */
    public void setCount(double count) {
        this.count = count;
        amount = count*mPrice;
        amountInCurrency = formatter.format(amount)+"₮";
    }

    @SerializedName("amount")
    private double amount;
    @SerializedName("formatter")
    private DecimalFormat formatter;
    @SerializedName("amountInCurrency")
    private String amountInCurrency;
    @SerializedName("priceInCurrency")
    private String priceInCurrency;

    public Double getAmount() {
        return amount;
    }



    /**
     * Works backwards from the amount while keeping the price: amount 2500 at price 1000 gives
     * count 2.5. With price 0 the division gives Infinity, or NaN when the amount is also 0.
     * priceInCurrency is left as it was.
     */
    public void setAmount(Double amount) {
        this.amount = amount;
        this.count = this.amount/mPrice;
        amountInCurrency = formatter.format(amount) + "₮";
    }

    /**
     * Stores the tax object separately from the vatTax string; neither is derived from the other
     * here.
     */
    public void setTax(TaxModel theTax){this.tax = theTax;}

    public TaxModel getTax(){return this.tax;}

    public String getAmountInCurrency(){
        return amountInCurrency;
    }

    public String getPriceInCurrency(){
        return priceInCurrency;
    }

}
