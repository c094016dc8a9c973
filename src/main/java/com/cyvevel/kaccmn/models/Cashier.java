/*
 * Plain data holder for one cashier record: a no-argument constructor, then setters fill each of
 * the seven fields and getters return them unchanged, with no checks or conversion between the
 * two.
 */
package com.cyvevel.kaccmn.models;

/**
 * One tblCashier row. The password is kept as the MD5 hex the server sends, never in plain text.
 */
public class Cashier {

    /**
     * The fields have package access, so any class in this package can read or write them
     * directly, without the accessors.
     */
    int pk;
    String username;
    String name;
    String organization;
    /**
     * Both dates stay as the raw text given to the setter; nothing here parses or compares them,
     * so a badly formed date is stored as is.
     */
    String expire_date;
    String password;
    String start_date;

    public Cashier() {
    }

    public int getPk() {
        return pk;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getOrganization() {
        return organization;
    }

    public String getExpire_date() {
        return expire_date;
    }

    public String getPassword() {
        return password;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setExpire_date(String expire_date) {
        this.expire_date = expire_date;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }
}
