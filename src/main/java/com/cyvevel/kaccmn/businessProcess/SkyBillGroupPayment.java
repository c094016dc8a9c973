/*
 * Holds one payment on a bill, with its type, tracking info, currency, rate and amounts, as a
 * Serializable bean mapped to JSON keys by Gson's @SerializedName. Two constructors fill the
 * fields, one with and one without the payment's own int id. A no-arg constructor leaves the
 * fields empty for setters or deserialization. The rate and both amounts are strings, so this
 * class does no arithmetic and does not derive one value from the others.
 */
package com.cyvevel.kaccmn.businessProcess;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SkyBillGroupPayment implements Serializable {
    @SerializedName("TCPAYMENTUNIQID")
    private int TCPAYMENTUNIQID;

    @SerializedName("TCPARENTUNIQID")
    private String TCPARENTUNIQID;

    @SerializedName("TCPAYMENTTYPERECID")
    private String TCPAYMENTTYPERECID;

    @SerializedName("TCPAYMENTTRACKINFO")
    private String TCPAYMENTTRACKINFO;

    @SerializedName("TCCURRENCYRECID")
    private String TCCURRENCYRECID;

    @SerializedName("TCCURRATE")
    private String TCCURRATE;

    @SerializedName("TCCURAMOUNT")
    private String TCCURAMOUNT;

    @SerializedName("TCAMOUNT")
    private String TCAMOUNT;

    @SerializedName("TCACTIONBY")
    private String TCACTIONBY;
    /**
     * Unlike the other fields, TCACTIONDATE is public, so it can be written directly as well as
     * through setACTIONDATE.
     */
    @SerializedName("TCACTIONDATE")
    public String TCACTIONDATE;


    /**
     * Assigns all ten fields, the int payment id included.
     */
    public SkyBillGroupPayment(int _PAYMENTUNIQID,
                               String _PARENTUNIQID,
                               String _PAYMENTTYPERECID ,
                               String _PAYMENTTRACKINFO ,
                               String _CURRENCYRECID,
                               String _CURRATE ,
                               String _CURAMOUNT ,
                               String _AMOUNT ,
                               String _ACTIONBY ,
                               String _ACTIONDATE ) {
        this.TCPAYMENTUNIQID = _PAYMENTUNIQID ;
        this.TCPARENTUNIQID = _PARENTUNIQID ;
        this.TCPAYMENTTYPERECID = _PAYMENTTYPERECID ;
        this.TCPAYMENTTRACKINFO = _PAYMENTTRACKINFO ;
        this.TCCURRENCYRECID = _CURRENCYRECID ;
        this.TCCURRATE = _CURRATE ;
        this.TCCURAMOUNT = _CURAMOUNT ;
        this.TCAMOUNT = _AMOUNT ;
        this.TCACTIONBY = _ACTIONBY ;
        this.TCACTIONDATE = _ACTIONDATE ;
    }

    /**
     * Omits the payment id, so TCPAYMENTUNIQID stays 0 until setPAYMENTUNIQID runs. It otherwise
     * assigns the same fields as the longer constructor.
     */
    public SkyBillGroupPayment(String _PARENTUNIQID,
                               String _PAYMENTTYPERECID ,
                               String _PAYMENTTRACKINFO ,
                               String _CURRENCYRECID,
                               String _CURRATE ,
                               String _CURAMOUNT ,
                               String _AMOUNT ,
                               String _ACTIONBY ,
                               String _ACTIONDATE ) {

        this.TCPARENTUNIQID = _PARENTUNIQID ;
        this.TCPAYMENTTYPERECID = _PAYMENTTYPERECID ;
        this.TCPAYMENTTRACKINFO = _PAYMENTTRACKINFO ;
        this.TCCURRENCYRECID = _CURRENCYRECID ;
        this.TCCURRATE = _CURRATE ;
        this.TCCURAMOUNT = _CURAMOUNT ;
        this.TCAMOUNT = _AMOUNT ;
        this.TCACTIONBY = _ACTIONBY ;
        this.TCACTIONDATE = _ACTIONDATE ;
    }
    /**
     * Leaves every String null and the id at 0, which Gson can then fill from JSON.
     */
    public SkyBillGroupPayment(){

    }

    public int getPAYMENTUNIQID() {
        return TCPAYMENTUNIQID ;
    }
    public String getPARENTUNIQID() {
        return TCPARENTUNIQID ;
    }
    public String getPAYMENTTYPERECID() {
        return TCPAYMENTTYPERECID ;
    }
    public String getPAYMENTTRACKINFO() {
        return TCPAYMENTTRACKINFO ;
    }
    public String getCURRENCYRECID() {
        return TCCURRENCYRECID ;
    }
    public String getCURRATE() {
        return TCCURRATE ;
    }
    public String getCURAMOUNT() {
        return TCCURAMOUNT ;
    }
    public String getAMOUNT() {
        return TCAMOUNT ;
    }
    public String getACTIONBY() {
        return TCACTIONBY ;
    }
    public String getACTIONDATE() {
        return TCACTIONDATE ;
    }

    /**
     * Any int is stored, with no range or uniqueness check.
     */
    public void setPAYMENTUNIQID(int PAYMENTUNIQID) {
        this.TCPAYMENTUNIQID = PAYMENTUNIQID ;
    }
    public void setPARENTUNIQID(String PARENTUNIQID) {
        this.TCPARENTUNIQID = PARENTUNIQID ;
    }
    public void setPAYMENTTYPERECID(String PAYMENTTYPERECID) {
        this.TCPAYMENTTYPERECID = PAYMENTTYPERECID ;
    }
    public void setPAYMENTTRACKINFO(String PAYMENTTRACKINFO) {
        this.TCPAYMENTTRACKINFO = PAYMENTTRACKINFO ;
    }
    public void setCURRENCYRECID(String CURRENCYRECID) {
        this.TCCURRENCYRECID = CURRENCYRECID ;
    }
    /**
     * The rate is stored as the given string; nothing parses it or recomputes TCAMOUNT or
     * TCCURAMOUNT from it.
     */
    public void setCURRATE(String CURRATE) {
        this.TCCURRATE = CURRATE ;
    }
    public void setCURAMOUNT(String CURAMOUNT) {
        this.TCCURAMOUNT = CURAMOUNT ;
    }
    public void setAMOUNT(String AMOUNT) {
        this.TCAMOUNT = AMOUNT ;
    }
    public void setACTIONBY(String ACTIONBY) {
        this.TCACTIONBY = ACTIONBY ;
    }
    public void setACTIONDATE(String ACTIONDATE) {
        this.TCACTIONDATE = ACTIONDATE ;
    }
}
