/*
 * Carries one payment type as plain strings, filled either through the seven-argument constructor
 * or through the empty constructor followed by setters; getters and setters read and write the
 * same fields directly.
 */
package com.cyvevel.kaccmn.models;

public class PaymentType {

    String pk;
    String pay_type;
    String code;
    String name;
    /**
     * Kept as a String, so active status is whatever text the caller supplies, not a boolean.
     */
    String is_active;
    String currency;
    String account_rec_id;

    public PaymentType(String thePk, String thePaymentType, String theCode, String theName, String theIsActive, String theCurrency, String theAccountRecId) {
        pk = thePk;
        pay_type = thePaymentType;
        code = theCode;
        name = theName;
        is_active = theIsActive;
        currency = theCurrency;
        account_rec_id = theAccountRecId;
    }

    /**
     * Leaves every field null until the setters are called.
     */
    public PaymentType() {

    }

    public String getPk() {
        return pk;
    }

    public String getPaymentType() {
        return pay_type;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getIsActive() {
        return is_active;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAccountRecId() {
        return account_rec_id;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public void setPaymentType(String pay_type) {
        this.pay_type = pay_type;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIsActive(String is_active) {
        this.is_active = is_active;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Named after the field rather than like getAccountRecId, the getter that reads the same
     * value.
     */
    public void setAccount_rec_id(String account_rec_id) {
        this.account_rec_id = account_rec_id;
    }
}
