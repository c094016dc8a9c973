/*
 * Bundles the data for one or two talons: a bill group, its product list and one shared QR text,
 * with an optional second group and product list. The three-argument constructor leaves the second
 * pair null, so callers must check getSkyBillGroupSecond and getProductsSecond before use.
 */
package com.cyvevel.kaccmn.models;

import com.google.gson.annotations.SerializedName;
import com.cyvevel.kaccmn.businessProcess.SkyBillGroup;
import com.cyvevel.kaccmn.database.Model_VatItemInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Java serialization of an instance also writes the groups and product lists, so SkyBillGroup and
 * Model_VatItemInfo must be serializable or writing fails.
 */
public class TalonModel implements Serializable {

    @SerializedName("skyBillGroup")
    private SkyBillGroup skyBillGroup;
    @SerializedName("skyBillGroupSecond")
    private SkyBillGroup skyBillGroupSecond;
    @SerializedName("products")
    private ArrayList<Model_VatItemInfo> products;
    @SerializedName("productsSecond")
    private ArrayList<Model_VatItemInfo> productsSecond;
    @SerializedName("qrText")
    private String qrText;

    public TalonModel(SkyBillGroup theGroup, ArrayList<Model_VatItemInfo> theProducts, String theQrText) {
        skyBillGroup = theGroup;
        products = theProducts;
        qrText = theQrText;
    }

    public TalonModel(SkyBillGroup theGroup, SkyBillGroup theGroupSecond, ArrayList<Model_VatItemInfo> theProducts, ArrayList<Model_VatItemInfo> theProductsSecond, String theQrText) {
        skyBillGroup = theGroup;
        skyBillGroupSecond = theGroupSecond;
        products = theProducts;
        productsSecond = theProductsSecond;
        qrText = theQrText;
    }

    /**
     * Returns the list passed to the constructor, not a copy.
     */
    public ArrayList<Model_VatItemInfo> getProducts() {
        return products;
    }

    public ArrayList<Model_VatItemInfo> getProductsSecond() {
        return productsSecond;
    }

    public SkyBillGroup getSkyBillGroup() {
        return skyBillGroup;
    }

    public SkyBillGroup getSkyBillGroupSecond() {
        return skyBillGroupSecond;
    }

    public String getQrText() {
        return qrText;
    }

}
