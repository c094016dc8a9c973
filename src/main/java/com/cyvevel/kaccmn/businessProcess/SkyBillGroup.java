/*
 * Holds one bill header as a mutable bean that Gson maps to and from JSON and Java serialization
 * can write out, together with the bill's payment and detail line lists. Most fields carry
 * @SerializedName keys equal to their own names, but the total discount field is named
 * TCTOTALDICOUNT and keyed TCTOTALDISCOUNT. Instances come either from the long constructor
 * followed by setters for the fields it skips, or from the no-arg constructor, after which fields
 * are filled through setters or by deserialization.
 */
package com.cyvevel.kaccmn.businessProcess;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SkyBillGroup implements Serializable {

    @SerializedName("TCGROUPUNIQID")
    private int TCGROUPUNIQID;
    @SerializedName("TCTERMINALRECID")
    private String TCTERMINALRECID;
    @SerializedName("TCCASHIERRECID")
    private String TCCASHIERRECID;
    @SerializedName("TCLOCATIONRECID")
    private String TCLOCATIONRECID;
    @SerializedName("TCREFERENCE")
    private int TCREFERENCE;
    @SerializedName("TCDATEID")
    private String TCDATEID;
    @SerializedName("TCTOTALAMOUNT")
    private String TCTOTALAMOUNT;

    /**
     * The JSON key is TCTOTALDISCOUNT, not the field name. It defaults to "0", so a bill built by
     * either constructor reports no discount until one is set.
     */
    @SerializedName("TCTOTALDISCOUNT")
    private String TCTOTALDICOUNT="0";
    @SerializedName("TCTAXDDTDN")
    private String TCTAXDDTDN;
    @SerializedName("TCTAXDDTDNRET")
    private String TCTAXDDTDNRET;
    @SerializedName("TCTAXDDTD0")
    private String TCTAXDDTD0;
    @SerializedName("TCTAXDDTD0RET")
    private String TCTAXDDTD0RET;
    @SerializedName("TCTAXDDTDY")
    private String TCTAXDDTDY;
    @SerializedName("TCTAXDDTDYRET")
    private String TCTAXDDTDYRET;
   @SerializedName("TCTAXREGISTERID")
    private String TCTAXREGISTERID;
   @SerializedName("TCTAXCUSTOMNAME")
    private String TCTAXCUSTOMNAME;
    @SerializedName("TCCUSTOMERRECID")
    private String TCCUSTOMERRECID;
    @SerializedName("TCCARDID")
    private String TCCARDID;
    @SerializedName("TCCARDTYPE")
    private String TCCARDTYPE;
    /**
     * Defaults to "0", but the long constructor overwrites it with its argument, null included.
     * Unlike getTOTALDICOUNT, getCARDPERCENT has no null guard.
     */
    @SerializedName("TCCARDPERCENT")
    private String TCCARDPERCENT="0";
    @SerializedName("TCCREATEDDATE")
    private String TCCREATEDDATE;
    @SerializedName("TCDDTD")
    private String TCDDTD;
    private String TCISPOSTED;
    @SerializedName("TCACTIONBY")
    private String TCACTIONBY;
    @SerializedName("TCACTIONDATE")
    private String TCACTIONDATE;

    /**
     * Unannotated like TCISPOSTED, and reached only through getLottery and setLottery.
     */
    private String TCLottery;

    @SerializedName("branchNo")
    private String branchNo;
    /**
     * Reached through getPosNo and setPosNo, whose names drop the p prefix.
     */
    @SerializedName("pPosNo")
    private String pPosNo;
    @SerializedName (value = "vat")
    private String vat;
    @SerializedName (value = "cityTax")
    private String cityTax;
    /**
     * Both lists are unannotated and are set only through setPayments and setDetails. Their
     * element types implement Serializable, so they can be serialized along with the header.
     */
    private ArrayList<SkyBillGroupPayment> pBillPayments;
    private ArrayList<SkyBillGroupDtl> pBillDetails;

    public String getVat() {
        return vat;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }

    public String getCityTax() {
        return cityTax;
    }

    public void setCityTax(String cityTax) {
        this.cityTax = cityTax;
    }

    public String getPosNo() {
        return pPosNo;
    }

    public void setPosNo(String pPosNo) {
        this.pPosNo = pPosNo;
    }

    public String getBranchNo() {
        return branchNo;
    }

    public void setBranchNo(String branchNo) {
        this.branchNo = branchNo;
    }

    /**
     * Stores the caller's list reference without copying it, so later changes to that list show
     * through getPayments. A null argument is stored as is.
     */
    public void setPayments(ArrayList<SkyBillGroupPayment> payments) {
        pBillPayments = payments;
    }
    public ArrayList<SkyBillGroupPayment> getPayments() {
        return pBillPayments;
    }

    /**
     * Same reference semantics as setPayments: no copy is made and null is kept.
     */
    public void setDetails(ArrayList<SkyBillGroupDtl> details) {
        pBillDetails = details;
    }
    public ArrayList<SkyBillGroupDtl> getDetails() {
        return pBillDetails;
    }

    /**
     * Leaves every field at its initializer: TCTOTALDICOUNT and TCCARDPERCENT hold "0", the ints
     * hold 0 and the rest hold null. Gson can use this constructor before filling fields from
     * JSON.
     */
    public SkyBillGroup(){

    }

    /**
     * Assigns the header fields but never touches TCTOTALDICOUNT, TCDDTD, TCISPOSTED, TCLottery,
     * branchNo, pPosNo, vat, cityTax or either list. Those keep their initial values until their
     * setters run.
     */
    public SkyBillGroup(int _GROUPUNIQID,
                        String _TERMINALRECID,
                        String _CASHIERRECID,
                        String _LOCATIONRECID,
                        int _REFERENCE,
                        String _DATEID,
                        String _TOTALAMOUNT,
                        String _TAXDDTDN,
                        String _TAXDDTDNRET,
                        String _TAXDDTD0,
                        String _TAXDDTD0RET,
                        String _TAXDDTDY,
                        String _TAXDDTDYRET,
                        String _TAXREGISTERID,
                        String _TAXCUSTOMNAME,
                        String _CUSTOMERRECID,
                        String _CARDID,
                        String _CARDTYPE,
                        String _CARDPERCENT,
                        String _CREATEDDATE,
                        String _ACTIONBY,
                        String _ACTIONDATE) {
        this.TCGROUPUNIQID = _GROUPUNIQID;
        this.TCTERMINALRECID = _TERMINALRECID;
        this.TCCASHIERRECID = _CASHIERRECID;
        this.TCLOCATIONRECID = _LOCATIONRECID;
        this.TCREFERENCE = _REFERENCE;
        this.TCDATEID = _DATEID;
        this.TCTOTALAMOUNT = _TOTALAMOUNT;

        this.TCTAXDDTDN = _TAXDDTDN ;
        this.TCTAXDDTDNRET = _TAXDDTDNRET;
        this.TCTAXDDTD0 = _TAXDDTD0;
        this.TCTAXDDTD0RET = _TAXDDTD0RET;
        this.TCTAXDDTDY = _TAXDDTDY;
        this.TCTAXDDTDYRET = _TAXDDTDYRET;

        this.TCTAXREGISTERID = _TAXREGISTERID;
        this.TCTAXCUSTOMNAME= _TAXCUSTOMNAME;

        this.TCCUSTOMERRECID = _CUSTOMERRECID;
        this.TCCARDID = _CARDID;
        this.TCCARDTYPE = _CARDTYPE;
        this.TCCARDPERCENT = _CARDPERCENT;
        this.TCCREATEDDATE = _CREATEDDATE;


        this.TCACTIONBY = _ACTIONBY;
        this.TCACTIONDATE = _ACTIONDATE;

    }


    public int getGROUPUNIQID() {
        return TCGROUPUNIQID ;
    }


    public String getTERMINALRECID() {
        return TCTERMINALRECID ;
    }


    public String getCASHIERRECID() {
        return TCCASHIERRECID ;
    }


    public String getLOCATIONRECID() {
        return TCLOCATIONRECID ;
    }


    public int getREFERENCE() {
        return TCREFERENCE ;
    }


    /**
     * Returns at most the first 10 characters: a stored "ABCDEFGHIJKL" gives "ABCDEFGHIJ", while
     * "ABC" comes back whole. TCDATEID must be non-null, or length() throws NullPointerException.
     * The field itself stays untrimmed.
     */
    public String getDATEID() {
        if (this.TCDATEID.length() >= 10) {
            return this.TCDATEID.substring(0, 10);
        }else {
            return this.TCDATEID;
        }
    }


    public String getTOTALAMOUNT() {
        return TCTOTALAMOUNT ;
    }


    /**
     * Replaces a null discount with "0" in the field itself before returning. So after
     * setTOTALDICOUNT(null), the first read both stores and returns "0".
     */
    public String getTOTALDICOUNT() {
        if (TCTOTALDICOUNT == null){
            TCTOTALDICOUNT = "0";
        }
        return TCTOTALDICOUNT ;
    }

    /**
     * The internal code is kept in TCDDTD, whose JSON key is TCDDTD rather than anything named
     * after the accessor.
     */
    public String getInternalCode(){
        return TCDDTD;
    }

    public String getLottery(){
        return TCLottery;
    }

    /**
     * Returns TCISPOSTED unchanged as a string; nothing here turns it into a boolean.
     */
    public String getIsUploaded(){
        return TCISPOSTED;
    }


    public String getTAXDDTDN() {
        return TCTAXDDTDN ;
    }


    public String getTAXDDTDNRET() {
        return TCTAXDDTDNRET ;
    }


    public String getTAXDDTD0() {
        return TCTAXDDTD0 ;
    }


    public String getTAXDDTD0RET() {
        return TCTAXDDTD0RET ;
    }


    public String getTAXDDTDY() {
        return TCTAXDDTDY ;
    }


    public String getTAXDDTDYRET() {
        return TCTAXDDTDYRET ;
    }


    public String getTAXREGISTERID() {
        return TCTAXREGISTERID ;
    }


    public String getTAXCUSTOMNAME() {
        return TCTAXCUSTOMNAME ;
    }


    public String getCUSTOMERRECID() {
        return TCCUSTOMERRECID ;
    }


    public String getCARDID() {
        return TCCARDID ;
    }


    public String getCARDTYPE() {
        return TCCARDTYPE ;
    }


    public String getCARDPERCENT() {
        return TCCARDPERCENT ;
    }


    public String getCREATEDDATE() {
        return TCCREATEDDATE ;
    }


    public String getACTIONBY() {
        return TCACTIONBY ;
    }


    public String getACTIONDATE() {
        return TCACTIONDATE ;
    }

    public void setGROUPUNIQID(int GROUPUNIQID) {
        this.TCGROUPUNIQID = GROUPUNIQID ;
    }

    public void setTERMINALRECID(String TERMINALRECID) {
        this.TCTERMINALRECID = TERMINALRECID ;
    }
    public void setCASHIERRECID(String CASHIERRECID) {
        this.TCCASHIERRECID = CASHIERRECID ;
    }
    public void setLOCATIONRECID(String LOCATIONRECID) {
        this.TCLOCATIONRECID = LOCATIONRECID ;
    }

    public void setREFERENCE(int REFERENCE) {
        this.TCREFERENCE = REFERENCE ;
    }

    /**
     * Stores the value as given; only getDATEID shortens it, and only on read.
     */
    public void setDATEID(String DATEID) {
        this.TCDATEID = DATEID ;
    }

    public void setTOTALAMOUNT(String TOTALAMOUNT) {
        this.TCTOTALAMOUNT = TOTALAMOUNT ;
    }

    /**
     * Null is accepted and held until getTOTALDICOUNT turns it back into "0".
     */
    public void setTOTALDICOUNT(String TOTALDICOUNT) {
        this.TCTOTALDICOUNT = TOTALDICOUNT ;
    }

    public void setInternalCode(String mInternalCode){
        this.TCDDTD = mInternalCode ;
    }

    public void setLottery(String mLottery){
        this.TCLottery = mLottery ;
    }

    public void setIsUploaded(String isUploaded){
        this.TCISPOSTED = isUploaded ;
    }

    public void setTAXDDTDN(String TAXDDTDN) {
        this.TCTAXDDTDN = TAXDDTDN ;
    }

    public void setTAXDDTDNRET(String TAXDDTDNRET) {
        this.TCTAXDDTDNRET = TAXDDTDNRET ;
    }

    public void setTAXDDTD0(String TAXDDTD0) {
        this.TCTAXDDTD0 = TAXDDTD0 ;
    }

    public void setTAXDDTD0RET(String TAXDDTD0RET) {
        this.TCTAXDDTD0RET = TAXDDTD0RET ;
    }

    public void setTAXDDTDY(String TAXDDTDY) {
        this.TCTAXDDTDY = TAXDDTDY ;
    }

    public void setTAXDDTDYRET(String TAXDDTDYRET) {
        this.TCTAXDDTDYRET = TAXDDTDYRET ;
    }

    public void setTAXREGISTERID(String TAXREGISTERID) {
        this.TCTAXREGISTERID = TAXREGISTERID ;
    }

    public void setTAXCUSTOMNAME(String TAXCUSTOMNAME) {
        this.TCTAXCUSTOMNAME = TAXCUSTOMNAME ;
    }

    public void setCUSTOMERRECID(String CUSTOMERRECID) {
        this.TCCUSTOMERRECID = CUSTOMERRECID ;
    }

    public void setCARDID(String CARDID) {
        this.TCCARDID = CARDID ;
    }

    public void setCARDTYPE(String CARDTYPE) {
        this.TCCARDTYPE = CARDTYPE ;
    }

    /**
     * Null is kept as is, and getCARDPERCENT will return it unchanged.
     */
    public void setCARDPERCENT(String CARDPERCENT) {
        this.TCCARDPERCENT = CARDPERCENT ;
    }

    public void setCREATEDDATE(String CREATEDDATE) {
        this.TCCREATEDDATE = CREATEDDATE ;
    }

    public void setACTIONBY(String ACTIONBY) {
        this.TCACTIONBY = ACTIONBY ;
    }
    public void setACTIONDATE(String ACTIONDATE) {
        this.TCACTIONDATE = ACTIONDATE ;
    }

}
