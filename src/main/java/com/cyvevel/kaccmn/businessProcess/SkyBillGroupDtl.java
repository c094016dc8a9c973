/*
 * Holds one bill line, including item, section, quantity, price, amount, discount and taxes, as a
 * mutable Serializable bean whose fields map to JSON keys through Gson's @SerializedName. It is
 * built either by the long constructor or by the no-arg constructor plus setters and
 * deserialization. Every value except the int line id is kept as a string, so no numeric parsing
 * or checking happens here.
 */
package com.cyvevel.kaccmn.businessProcess;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SkyBillGroupDtl implements Serializable {

    /**
     * Assigns every field except TCBARCODE, which stays null until setBARCODE runs. The _PRICE
     * argument lands in TCSELLPRICE.
     */
    public SkyBillGroupDtl(int _BILLUNIQID,
                           String _PARENTUNIQID,
                           String _VATSTATUS,
                           String _SECTIONRECID,
                           String _ITEMRECID,
                           String _ITEMNAME,
                           String _ITEMID,
                           String _QUANTITY,
                           String _RETURNQ,
                           String _PRICETYPE,
                           String _PRICE,
                           String _AMOUNT,
                           String _DISCOUNT,
                           String _VAT,
                           String _CITYTAX,
                           String _ACTIONBY,
                           String _ACTIONDATE) {
        this.TCBILLUNIQID = _BILLUNIQID ;
        this.TCPARENTUNIQID = _PARENTUNIQID ;
        this.TCVATSTATUS = _VATSTATUS ;
        this.TCSECTIONRECID = _SECTIONRECID ;
        this.TCITEMRECID = _ITEMRECID ;
        this.TCITEMNAME = _ITEMNAME ;
        this.TCITEMID = _ITEMID ;
        this.TCQUANTITY = _QUANTITY ;
        this.TCRETURNQ = _RETURNQ ;
        this.TCPRICETYPE = _PRICETYPE ;
        this.TCSELLPRICE = _PRICE ;
        this.TCAMOUNT = _AMOUNT ;
        this.TCDISCOUNT = _DISCOUNT ;
        this.TCVAT = _VAT ;
        this.TCCITYTAX = _CITYTAX ;
        this.TCACTIONBY = _ACTIONBY ;
        this.TCACTIONDATE = _ACTIONDATE ;
    }
    /**
     * Leaves every string null and TCBILLUNIQID at 0. Gson can use this constructor before filling
     * fields from JSON.
     */
    public SkyBillGroupDtl(){

    }
    @SerializedName("TCBILLUNIQID")
    private int TCBILLUNIQID;
    @SerializedName("TCPARENTUNIQID")
    private String TCPARENTUNIQID;
    @SerializedName("TCVATSTATUS")
    private String TCVATSTATUS;
    @SerializedName("TCSECTIONRECID")
    private String TCSECTIONRECID;
    @SerializedName("TCITEMRECID")
    private String TCITEMRECID;
    @SerializedName("TCITEMNAME")
    private String TCITEMNAME;
    @SerializedName("TCITEMID")
    private String TCITEMID;

    /**
     * This is the only field the long constructor does not set.
     */
    @SerializedName("TCBARCODE")
    private String TCBARCODE;

    @SerializedName("TCQUANTITY")
    private String TCQUANTITY;
    @SerializedName("TCRETURNQ")
    private String TCRETURNQ;
    @SerializedName("TCPRICETYPE")
    private String TCPRICETYPE;
    /**
     * The field is named TCSELLPRICE, but its JSON key is TCPRICE, matching the getPRICE and
     * setPRICE accessors.
     */
    @SerializedName("TCPRICE")
    private String TCSELLPRICE;
    @SerializedName("TCAMOUNT")
    private String TCAMOUNT;
    @SerializedName("TCDISCOUNT")
    private String TCDISCOUNT;
    @SerializedName("TCVAT")
    private String TCVAT;
    @SerializedName("TCCITYTAX")
    private String TCCITYTAX;
    @SerializedName("TCACTIONBY")
    private String TCACTIONBY;
    @SerializedName("TCACTIONDATE")
    private String TCACTIONDATE;

    public int getBILLUNIQID() {
        return TCBILLUNIQID ;
    }
    public String getPARENTUNIQID() {
        return TCPARENTUNIQID ;
    }
    public String getVATSTATUS() {
        return TCVATSTATUS ;
    }
    public String getSECTIONRECID() {
        return TCSECTIONRECID ;
    }
    public String getITEMRECID() {
        return TCITEMRECID ;
    }
    public String getITEMNAME() {
        return TCITEMNAME ;
    }
    public String getITEMID() {
        return TCITEMID ;
    }
    /**
     * Returns null for lines built by the long constructor unless setBARCODE was called
     * afterwards.
     */
    public String getBARCODE(){ return TCBARCODE;}
    public String getQUANTITY() {
        return TCQUANTITY ;
    }
    public String getRETURNQ() {
        return TCRETURNQ ;
    }
    public String getPRICETYPE() {
        return TCPRICETYPE ;
    }
    /**
     * Reads TCSELLPRICE; the accessor name follows the JSON key, not the field.
     */
    public String getPRICE() {
        return TCSELLPRICE ;
    }
    public String getAMOUNT() {
        return TCAMOUNT ;
    }
    public String getDISCOUNT() {
        return TCDISCOUNT ;
    }
    public String getVAT() {
        return TCVAT ;
    }
    public String getCITYTAX() {
        return TCCITYTAX ;
    }
    public String getACTIONBY() {
        return TCACTIONBY ;
    }
    public String getACTIONDATE() {
        return TCACTIONDATE ;
    }

    /**
     * Any int is stored, with no check for zero, range or duplicates.
     */
    public void setBILLUNIQID(int BILLUNIQID) {
        this.TCBILLUNIQID = BILLUNIQID ;
    }
    public void setPARENTUNIQID(String PARENTUNIQID) {
        this.TCPARENTUNIQID = PARENTUNIQID ;
    }
    public void setVATSTATUS(String VATSTATUS) {
        this.TCVATSTATUS = VATSTATUS ;
    }
    public void setSECTIONRECID(String SECTIONRECID) {
        this.TCSECTIONRECID = SECTIONRECID ;
    }
    public void setITEMRECID(String ITEMRECID) {
        this.TCITEMRECID = ITEMRECID ;
    }
    public void setITEMNAME(String ITEMNAME) {
        this.TCITEMNAME = ITEMNAME ;
    }
    public void setITEMID(String ITEMID) {
        this.TCITEMID = ITEMID ;
    }
    public void setBARCODE(String BARCODE) {
        this.TCBARCODE = BARCODE ;
    }
    public void setQUANTITY(String QUANTITY) {
        this.TCQUANTITY = QUANTITY ;
    }
    public void setRETURNQ(String RETURNQ) {
        this.TCRETURNQ = RETURNQ ;
    }
    public void setPRICETYPE(String PRICETYPE) {
        this.TCPRICETYPE = PRICETYPE ;
    }
    /**
     * Writes TCSELLPRICE, which serializes under the key TCPRICE.
     */
    public void setPRICE(String PRICE) {
        this.TCSELLPRICE = PRICE ;
    }
    public void setAMOUNT(String AMOUNT) {
        this.TCAMOUNT = AMOUNT ;
    }
    public void setDISCOUNT(String DISCOUNT) {
        this.TCDISCOUNT = DISCOUNT ;
    }
    public void setVAT(String VAT) {
        this.TCVAT = VAT ;
    }
    public void setCITYTAX(String CITYTAX) {
        this.TCCITYTAX = CITYTAX ;
    }
    public void setACTIONBY(String ACTIONBY) {
        this.TCACTIONBY = ACTIONBY ;
    }
    public void setACTIONDATE(String ACTIONDATE) {
        this.TCACTIONDATE = ACTIONDATE ;
    }
}
