/*
 * Shows one bill passed in the "bill" intent extra as an on-screen receipt and lets the user print
 * it. onCreate runs Init, setValues and setListeners in that order, because setValues writes into
 * the views Init looks up. setValues fills the header, loads the bill's detail rows from
 * LocalVariables.database, adds one inflated row per item to sectionBottom and sums the two tax
 * columns. For the "AllInOne" printer type, onResume saves sectionTop, sectionBottom and
 * sectionEnd as images under BillBitmapPath, and the print button hands that folder to the printer
 * activity.
 */
package com.cyvevel.kaccmn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.kaccmn.BuildInPrinter.LogUtil;
import com.cyvevel.kaccmn.BuildInPrinter.UtilMain;
import com.cyvevel.kaccmn.businessProcess.SkyBillGroup;
import com.cyvevel.kaccmn.businessProcess.SkyBillGroupDtl;
import com.cyvevel.kaccmn.database.Model_VatItemInfo;

import java.util.ArrayList;

public class TalonPopup extends Activity {

    /**
     * Item rows built in setValues from the bill's detail records; the print button also sends
     * this list to BluetoothPrint as an extra. It stays null when the extras have no "bill" key.
     */
    private ArrayList<Model_VatItemInfo> list;
    private SkyBillGroup bill;
    private TextView organisationName,amountPayed,customerName,customerTTD,talonType,noatAmount,nxatAmount,title,TTD,date,DDTD,NOAT,NXAT;
    /**
     * Running sums of the per-row tax values; they start at 0 as field defaults and only grow
     * while setValues walks the item list.
     */
    private double totalNoat,totalNxat;
    LinearLayout fillerA;
    private LinearLayout fillerB,sectionBottom,sectionTop,sectionEnd;
    private LocalVariables locals;
    public UtilMain mainUtil;
    private Button close,print;
    public LogUtil logUtil;
    /**
     * Reset to true in setValues, then overwritten by each section's store call in onResume, so it
     * reflects only the most recent image stored.
     */
    private boolean bitmapSaved;

    /**
     * mainUtil is created before the try block because every catch in this class reports through
     * it. Init, setValues and setListeners each catch their own exceptions, so a failure in one
     * does not stop the next from running.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logUtil = new LogUtil("TalonPopup");
        logUtil.showLogStart("onCreate");

        mainUtil = new UtilMain(TalonPopup.this);
        try {
            setContentView(R.layout.product_popup);
            Init();
            setValues();
            setListeners();
        } catch (Exception ex) {
            logUtil.showLogError("onCreate", ex);
            mainUtil.showErrorAlert("onCreate", ex);
        }

        logUtil.showLogEnd("onCreate");
    }
    /**
     * This runs on every resume, so coming back from a print screen renders and stores the three
     * images again.
     */
    @Override protected void onResume() {
        logUtil.showLogStart("onResume");
        try {
            super.onResume();

            // post() defers each capture until the section has been laid out, so the bitmap gets
            // the view's measured size and includes the item rows setValues added to
            // sectionBottom.
            if(LocalVariables.PrinterType.equalsIgnoreCase("AllInOne")) {
                sectionTop.post(new Runnable() { public void run() {
                   logUtil.showLogStart(" sectionTop.post");
                   try {
                       Bitmap bitmap = mainUtil.getBitmapFromView(sectionTop);
                       // The names "1", "2" and "3" give the top, bottom and end sections their
                       // print order within BillBitmapPath.
                       bitmapSaved = mainUtil.storeImage(bitmap, LocalVariables.BillBitmapPath,"1");
                       // A failed store only raises an alert naming the bill's group id; any
                       // exception while rendering or storing becomes a toast and is not rethrown.
                       if (!bitmapSaved) mainUtil.showAlert(bill.getGROUPUNIQID() + "-р талоны толгойн Bitmap хувилбар хадгалагдсангүй");
                       logUtil.showLogState("sectionTop.post", "bitmap.getByteCount(): " + mainUtil.getByteToKB(bitmap.getByteCount()) + "KB");
                   } catch(Exception ex) {
                       mainUtil.showToastError("sectionTop.post", ex);
                   }
                    logUtil.showLogEnd("sectionTop.post");
                }});


                sectionBottom.post(new Runnable() { public void run() {
                    logUtil.showLogStart(" sectionBottom.post");
                    try {
                        Bitmap bitmap = mainUtil.getBitmapFromView(sectionBottom);
                        bitmapSaved = mainUtil.storeImage(bitmap, LocalVariables.BillBitmapPath,"2");
                        if (!bitmapSaved) mainUtil.showAlert(bill.getGROUPUNIQID() + "-р талоны доогуурх Bitmap хувилбар хадгалагдсангүй");
                        logUtil.showLogState("sectionBottom.post", "bitmap.getByteCount(): " + mainUtil.getByteToKB(bitmap.getByteCount()) + "KB");
                    } catch(Exception ex) {
                        mainUtil.showToastError("sectionBottom.post", ex);
                    }
                    logUtil.showLogEnd("sectionBottom.post");
                }});

                sectionEnd.post(new Runnable() { public void run() {
                    logUtil.showLogStart(" sectionEnd.post");

                    try {
                        Bitmap bitmap = mainUtil.getBitmapFromView(sectionEnd);
                        bitmapSaved = mainUtil.storeImage(bitmap, LocalVariables.BillBitmapPath,"3");
                        if (!bitmapSaved) mainUtil.showAlert(bill.getGROUPUNIQID() + "-р талоны төгсгөлийн Bitmap хувилбар хадгалагдсангүй");
                        logUtil.showLogState("sectionEnd.post", "bitmap.getByteCount(): " + mainUtil.getByteToKB(bitmap.getByteCount()) + "KB");
                    } catch(Exception ex) {
                        mainUtil.showToastError("sectionEnd.post", ex);
                    }
                    logUtil.showLogEnd("sectionEnd.post");
                }});
            }
        } catch (Exception ex) {
            logUtil.showLogError("onResume", ex);
            mainUtil.showErrorAlert("onResume", ex);
        }
       logUtil.showLogEnd("onResume");
    }

    /**
     * The casts assume the product_popup layout defines each of these ids with the matching widget
     * type. A wrong widget type throws here and is reported by the catch below.
     */
    private void Init(){
        logUtil.showLogStart("Init");
        try {
            this.title = (TextView) this.findViewById(R.id.title);
            this.talonType = (TextView) this.findViewById(R.id.talonType);
            this.organisationName = (TextView) this.findViewById(R.id.organisationName);
            this.TTD = (TextView) this.findViewById(R.id.TTD);
            this.date = (TextView) this.findViewById(R.id.date);
            this.DDTD = (TextView) this.findViewById(R.id.DDTD);
            this.NOAT = (TextView) this.findViewById(R.id.NOAT);
            this.NXAT = (TextView) this.findViewById(R.id.NXAT);
            this.fillerA = (LinearLayout) this.findViewById(R.id.fillerA);
            this.customerTTD = (TextView) this.findViewById(R.id.customerTTD);
            this.fillerB = (LinearLayout) this.findViewById(R.id.fillerB);
            this.sectionBottom = (LinearLayout) this.findViewById(R.id.sectionBottom);
            this.sectionTop = (LinearLayout) this.findViewById(R.id.sectionTop);
            this.sectionEnd = (LinearLayout) this.findViewById(R.id.sectionEnd);
            this.customerName = (TextView) this.findViewById(R.id.customerName);
            this.amountPayed = (TextView) this.findViewById(R.id.amountPayed);
            this.nxatAmount = (TextView) this.findViewById(R.id.totalNXAT);
            this.noatAmount = (TextView) this.findViewById(R.id.totalNOAT);
            this.close = (Button) this.findViewById(R.id.close);
            this.print = (Button) this.findViewById(R.id.print);
        } catch (Exception ex) {
            logUtil.showLogError("Init", ex);
            mainUtil.showErrorAlert("Init", ex);
        }
        logUtil.showLogEnd("Init");
    }

    /**
     * The order of steps matters here. The bitmap folder is cleared first so images from an
     * earlier bill cannot be printed with this one. If there are no extras, the activity finishes.
     * If there is no "bill" key, the method returns early and the list stays null.
     */
    private void setValues() {
        logUtil.showLogStart("setValues");
        try {
            mainUtil.clearFolder(LocalVariables.BillBitmapPath);
            bitmapSaved = true;
            Bundle extras = getIntent().getExtras();
            if (extras == null) this.finish();
            else {
                if(!extras.containsKey("bill")) { logUtil.showLogEnd("setValues"); return; }
                else this.list = new ArrayList<>();
                bill = (SkyBillGroup)(extras.getSerializable("bill"));
                if(bill == null) this.finish();

                this.title.setText("Талон №:" + bill.getGROUPUNIQID());

                // A company bill carries a real tax id. Otherwise this field holds the text
                // "null", and the individual layout hides the customer filler rows.
                if (!bill.getTAXREGISTERID().equalsIgnoreCase("null")) {
                    this.talonType.setText(getResources().getString(R.string.talonTitleForCompany));
                    this.customerTTD.setText(bill.getTAXREGISTERID());
                    this.customerName.setText(bill.getTAXCUSTOMNAME());
                    this.fillerA.setVisibility(View.VISIBLE);
                    this.fillerB.setVisibility(View.VISIBLE);
                } else {
                    this.talonType.setText(getResources().getString(R.string.talonTitleForIndividual));
                    this.fillerA.setVisibility(View.GONE);
                    this.fillerB.setVisibility(View.GONE);
                }

                this.organisationName.setText(LocalVariables.mRegistrationName);
                // Appends to the label text from the layout, so a label "X" and the id 123 become
                // "X 123".
                this.TTD.setText(TTD.getText().toString() + " " + LocalVariables.mRegistrationID);
                this.date.setText(date.getText().toString() + " " + bill.getACTIONDATE());
                // A non-empty internal code marks a bill with tax columns. An empty one produces
                // the control talon built in the else branch below.
                if(!bill.getInternalCode().equalsIgnoreCase("")){
                    this.DDTD.setText(DDTD.getText().toString() + " " + bill.getInternalCode());
                }
                this.amountPayed.setText(amountPayed.getText().toString() + " " + bill.getTOTALAMOUNT());

                // The group id is turned into a string by appending "" because the detail lookup
                // is keyed by text.
                ArrayList<SkyBillGroupDtl> billDtlArray = (ArrayList<SkyBillGroupDtl>) LocalVariables.database.getAllGroupDtlByForeignKey(bill.getGROUPUNIQID() + "");

                if(!bill.getInternalCode().equalsIgnoreCase("")) {
                    // Each detail row is matched to its item info by item id. In this branch the
                    // stored values are replaced with the tax, city tax, quantity, price and
                    // amount recorded on the bill.
                    for (SkyBillGroupDtl det : billDtlArray) {
                        Model_VatItemInfo inf = LocalVariables.database.getVatItemInfoByIdemID(det.getITEMID());

                        inf.setNoat(Double.valueOf(det.getVAT()));
                        inf.setNxat(Double.valueOf(det.getCITYTAX()));
                        inf.setCount(Double.valueOf(det.getQUANTITY()));
                        inf.setPrice(Double.valueOf(det.getPRICE()));
                        inf.setAmount(Double.valueOf(det.getAMOUNT()));
                        list.add(inf);
                    }

                } else {
                    // In this branch tax values are not copied, and the loop after it skips them,
                    // so the totals stay 0.
                    for (SkyBillGroupDtl det : billDtlArray) {
                        Model_VatItemInfo inf = LocalVariables.database.getVatItemInfoByIdemID(det.getITEMID());

                        inf.setCount(Double.valueOf(det.getQUANTITY()));
                        inf.setPrice(Double.valueOf(det.getPRICE()));
                        inf.setAmount(Double.valueOf(det.getAMOUNT()));
                        list.add(inf);
                    }
                    // Hides the internal code line, both tax totals and both column headers, and
                    // replaces the talon type label with a fixed text.
                    this.DDTD.setVisibility(View.GONE);
                    this.talonType.setText("Хяналтын талон");
                    this.nxatAmount.setVisibility(View.GONE);
                    this.noatAmount.setVisibility(View.GONE);
                    this.NOAT.setVisibility(View.GONE);
                    this.NXAT.setVisibility(View.GONE);
                }

                for (final Model_VatItemInfo item : list) {
                    LayoutInflater layoutInflater = getLayoutInflater();
                    // Inflating with a null parent means the row root's layout_ attributes are
                    // ignored; addView then gives the row default layout params.
                    View inflatedLayout = layoutInflater.inflate(R.layout.list_product_in_talon, null);

                    TextView productName = (TextView) inflatedLayout.findViewById(R.id.productName);
                    TextView productQuantity = (TextView) inflatedLayout.findViewById(R.id.productCount);
                    TextView NOAT = (TextView) inflatedLayout.findViewById(R.id.NOAT);
                    TextView NXAT = (TextView) inflatedLayout.findViewById(R.id.NXAT);

                    TextView price = (TextView) inflatedLayout.findViewById(R.id.price);
                    TextView amount = (TextView) inflatedLayout.findViewById(R.id.amount);

                    productName.setText(item.getItemName());

                    // For example, two rows with NOAT 100 and 50 leave totalNoat at 150, shown
                    // later as the formatted value followed by ₮.
                    if (!bill.getInternalCode().equalsIgnoreCase("")) {
                        NOAT.setText(mainUtil.formatDoubleHundred(item.getNoat().doubleValue())+"₮");
                        totalNoat += item.getNoat();
                        NXAT.setText(mainUtil.formatDoubleHundred(item.getNxat().doubleValue())+"₮");
                        totalNxat += item.getNxat();
                    } else {
                        NOAT.setVisibility(View.GONE);
                        NXAT.setVisibility(View.GONE);
                    }

                    price.setText(item.getPriceInCurrency());
                    amount.setText(item.getAmountInCurrency());
                    productQuantity.setText(mainUtil.formatDoubleHundred(item.getCount()));
                    this.sectionBottom.addView(inflatedLayout);
                }

                // Each total is prefixed with its string resource. In the no-tax case these views
                // are already hidden, so the 0 totals are not shown.
                this.nxatAmount.setText(getResources().getString(R.string.talonNXATBegin)+mainUtil.formatDoubleHundred(totalNxat)+"₮");
                this.noatAmount.setText(getResources().getString(R.string.talonNOATBegin)+mainUtil.formatDoubleHundred(totalNoat)+"₮");
                logUtil.showLogEnd("setValues");
            }

        } catch (Exception ex) {
            logUtil.showLogError("setValues", ex);
            mainUtil.showErrorAlert("setValues", ex);
        }
        logUtil.showLogEnd("setValues");
    }

    /**
     * Print routing depends on LocalVariables.PrinterType and BTDevice, which are read when the
     * button is tapped, not when the listener is set.
     */
    @SuppressWarnings("all") private void setListeners(){
        logUtil.showLogStart("setListeners");
        try {
            this.close.setOnClickListener(new View.OnClickListener(){
                @Override public void onClick(View v){
                    finish();
                }
            });

            this.print.setOnClickListener(new View.OnClickListener(){
                @Override public void onClick(View v){
                    // For a Bluetooth printer with no device chosen yet, the connection screen
                    // opens instead of printing; the user must tap print again afterwards.
                    if(LocalVariables.BTDevice==null && LocalVariables.PrinterType.equalsIgnoreCase("Bluetooth")) {
                        Intent intent = new Intent(getApplicationContext(), BluetoothConnection.class);
                        startActivity(intent);
                    } else if(LocalVariables.PrinterType.equalsIgnoreCase("AllInOne")){
                        // module_flag 0 and the bitmap folder path tell BluePrinterActivity to
                        // print the section images stored in onResume.
                        Intent bluetooth = new Intent(TalonPopup.this, BluePrinterActivity.class);
                        bluetooth.putExtra("report", LocalVariables.BillBitmapPath);
                        bluetooth.putExtra("module_flag",0);
                        startActivity(bluetooth);
                    } else {
                        // Any other case, including a Bluetooth printer with a device already set,
                        // sends the item list and the bill to BluetoothPrint to be printed from
                        // the data.
                        Intent registerIntent = new Intent(TalonPopup.this, BluetoothPrint.class);
                        registerIntent.putExtra("products",list);
                        registerIntent.putExtra("bill",bill);
                        startActivity(registerIntent);
                    }
                }
            });

        } catch (Exception ex) {
            logUtil.showLogError("setListeners", ex);
            mainUtil.showErrorAlert("setListeners", ex);
        }
        logUtil.showLogEnd("setListeners");
    }
}
