/*
 * Turns a list of Model_VatItemInfo items into tax receipts (talons) through a remote lottery
 * service, saves them in the local database and opens a printer activity; it also uploads stored
 * talons as a file. A sale starts with createTalon. createStockList prices each item through
 * getTax and CalcPrice and splits the items into a VAT group (VatTax "1") and a non-VAT group, and
 * sendRequestToServer posts one group as form-encoded JSON. The OkHttp callback parses the reply
 * into billResult on a background thread and posts a Message to theHandler on the main looper:
 * what 1 means a usable bill id, and the other codes report errors. When both groups exist, the
 * handler decodes the first talon, waits two seconds, sends the second group, and calls
 * goToPrinter only after both replies; reset clears this per-talon state. For uploads,
 * letTalonsUploaded must fill skyBills before sentTalonFileToServer posts them, and an "OK" reply
 * makes configureAfterUploading mark them uploaded and record the upload date.
 */
package com.cyvevel.kaccmn.businessProcess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.cyvevel.kaccmn.BluePrinterActivity;
import com.cyvevel.kaccmn.BluetoothPrint;
import com.cyvevel.kaccmn.BuildInPrinter.LogUtil;
import com.cyvevel.kaccmn.BuildInPrinter.UtilMain;
import com.cyvevel.kaccmn.BuiltInPrinterActivity;
import com.cyvevel.kaccmn.LocalVariables;
import com.cyvevel.kaccmn.database.BarcodeModel;
import com.cyvevel.kaccmn.database.Database;
import com.cyvevel.kaccmn.database.Model_Config;
import com.cyvevel.kaccmn.database.Model_VatItemInfo;
import com.cyvevel.kaccmn.models.TalonModel;
import com.cyvevel.kaccmn.models.TaxModel;
import com.cyvevel.kaccmn.vatClass.BillBankTransaction;
import com.cyvevel.kaccmn.vatClass.ClsBillResult;
import com.cyvevel.kaccmn.vatClass.ClsInfoBillGroup;
import com.cyvevel.kaccmn.vatClass.Company;
import com.cyvevel.kaccmn.vatClass.clsStocks;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One instance handles one talon at a time, because the request, the callbacks and the handler all
 * read and write the same fields; createTalon and createTalonForMonitor call reset first, so a new
 * sale drops whatever the previous one left.
 */
public class BusinessObject {
    private Activity context;
    private LogUtil logUtil;

    /**
     * The first decoded talon; it stays null until a what-1 reply is decoded. theBillSecond is
     * filled only in the double-talon flow.
     */
    private SkyBillGroup theBill;
    private SkyBillGroup theBillSecond;
    /**
     * True until the first reply of a double talon arrives; the handler sets it to false just
     * before it sends the second group, and sendRequestToServer reads it to choose which group to
     * serialize.
     */
    private boolean isItFirst;
    /**
     * Set to true by createStockList only when the sale has both VAT and non-VAT items, which
     * means two server requests and two printed talons.
     */
    private boolean doubleTalon;
    private boolean serverRunning;
    private boolean succeed;
    /**
     * Built once per sale by createStockList. sendRequestToServer rebuilds them only while both
     * are null, so the second request of a double talon reuses them.
     */
    private ClsInfoBillGroup taxedBillGroup;
    private ClsInfoBillGroup unTaxedBillGroup;

    /**
     * The most recent parsed server reply. In a double talon the second reply overwrites the
     * first, which is why each QR string is copied into firstQR or secondQR at decode time.
     */
    private ClsBillResult billResult;
    private String firstQR;
    private String secondQR;

    private Handler theHandler;
    private LocalVariables localVariables;
    private Database database;
    /**
     * Set to true when a talon is requested and back to false on error paths and after a monitor
     * print; it is public, so outside code can read it.
     */
    public boolean printClicked;
    /**
     * Bills pending upload. letTalonsUploaded fills this list, sentTalonFileToServer serializes
     * it, and configureAfterUploading marks its entries uploaded.
     */
    public ArrayList<SkyBillGroup> skyBills;
    private ProgressDialog progressDialog;
    private okhttp3.Callback callback;
    private OkHttpClient client;
    /**
     * Holds the caller's list by reference. createStockList and decodeTalon set tax values and
     * amounts on these same item objects.
     */
    private ArrayList<Model_VatItemInfo> products;
    /**
     * The two groups of items that createStockList appends to. reset replaces them with new empty
     * lists, so appending starts from zero for each sale.
     */
    private ArrayList<Model_VatItemInfo> taxedProducts = new ArrayList<>();
    private ArrayList<Model_VatItemInfo> unTaxedProducs = new ArrayList<>();
    private String returnedJson;
    private String companyRegister;
    private Company company;
    private okhttp3.Callback callbackToUpload;
    private UtilMain mainUtil;

    /**
     * mainUtil is created first and context is assigned before setValues, because setValues builds
     * the dialog from context. setCallBack comes last, and its callbacks use the progressDialog
     * and theHandler that setValues created.
     */
    public BusinessObject(Activity ctxt) {
        mainUtil = new UtilMain(ctxt);
        logUtil = new LogUtil("BusinessObject");
        logUtil.showLogStart("BusinessObject()");
        this.context = ctxt;

        setValues();
        reset();
        setCallBack();

        logUtil.showLogEnd("BusinessObject()");
    }

    private void setValues() {
        logUtil.showLogStart("setValues()");
        theHandler = new Handler();
        localVariables = (LocalVariables) context.getApplication();
        database = LocalVariables.database;

        // One dialog serves both the talon request and the file upload; each step changes its
        // title and message before showing it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Өгөгдөл таталт");
        progressDialog.setTitle("Өгөгдлийг татаж байна");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); //0-spinner, 1-prgressbar
        progressDialog.setMax(100);
        progressDialog.setCancelable(true);

        printClicked = false;
        doubleTalon = false;
        isItFirst = true;

        logUtil.showLogEnd("setValues()");

        // This handler replaces the one created above. It is bound to the main looper, so the
        // dialogs, toasts and startActivityForResult calls it makes run on the UI thread, even
        // though the OkHttp callbacks that post to it run on background threads.
        theHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                // what 1 is posted only when the reply parsed and carried a non-empty bill id
                // other than "null".
                if (inputMessage.what == 1) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    // The reply goes into theBill when theBill is still null and into
                    // theBillSecond otherwise, so the slot depends on theBill rather than on
                    // isItFirst. If the first decode returned null, the second reply also lands in
                    // theBill.
                    if (doubleTalon == true) {
                        if (theBill == null) {
                            theBill = decodeTalon();
                            firstQR = billResult.getQrData();
                        } else {
                            theBillSecond = decodeTalon();
                            secondQR = billResult.getQrData();
                        }
                        // After the second reply, the talon that did decode is passed to
                        // deleteTalonRequest when the other slot is null, and nothing is printed;
                        // only when both slots are set does printing start.
                        if (isItFirst == false) {
                            if (theBill == null) {
                                mainUtil.deleteTalonRequest(theHandler, theBillSecond);
                                return;
                            } else if (theBillSecond == null) {
                                mainUtil.deleteTalonRequest(theHandler, theBill);
                                return;
                            }
                            goToPrinter();
                        } else {
                            // The first reply of a double talon leads here. The two-second pause
                            // and the second sendRequestToServer both run inside handleMessage on
                            // the main looper thread, and the second call sends unTaxedBillGroup
                            // because isItFirst is now false.
                            isItFirst = false;
                            //хоёр дахь талоныг илгээхийн өмнө хүлээх
                            try {
                                logUtil.showLogState("handleMessage", "First Time: " + mainUtil.CalendareToSecondString(mainUtil.getCurrentCalendar()));
                                Thread.sleep(2000);
                                logUtil.showLogState("handleMessage", "Second Time: " + mainUtil.CalendareToSecondString(mainUtil.getCurrentCalendar()));
                                sendRequestToServer();
                            }
                            catch(InterruptedException ex) {
                                // If the wait is interrupted, the second group is never sent and
                                // the first talon is handed to deleteTalonRequest.
                                mainUtil.deleteTalonRequest(theHandler, theBill);
                            }
                        }
                    } else {
                        // Single talon: decode the reply, keep its QR text and go straight to
                        // printing.
                        theBill = decodeTalon();
                        firstQR = billResult.getQrData();
                        goToPrinter();
                    }
                } else if (inputMessage.what == 2) {
                    mainUtil.showToastLong(inputMessage.obj.toString());
                } else if (inputMessage.obj.toString().contains("duplicate")) {
                    mainUtil.showAlert("Төхөөрөмжийн тоо хэтэрсэн");
                } else if (inputMessage.what == 11) {
                    mainUtil.showDialog("Талон дутуу ирсэн", "Талон буцаагдлаа");
                    printClicked = false;
                    reset();
                } else if (inputMessage.what == 22) {
                    mainUtil.showAlert(inputMessage.obj.toString());
                } else {
                    if (isItFirst == false) {
                        if (theBill == null) {
                            mainUtil.deleteTalonRequest(theHandler, theBillSecond);
                            return;
                        } else if (theBillSecond == null) {
                            mainUtil.deleteTalonRequest(theHandler, theBill);
                            return;
                        }
                    }
                    printClicked = false;
                    mainUtil.showAlert("Серверээс алдаа хэлж байна.");
                    mainUtil.showToastLong(inputMessage.obj.toString());
                }
            }
        };
    }

    /**
     * Clears the per-talon fields only; products, printClicked and skyBills keep their values. The
     * item lists are replaced with new lists, not cleared, so lists that earlier steps still hold
     * are left alone.
     */
    private void reset() {
        logUtil.showLogStart("reset");
        theBill = null;
        theBillSecond = null;
        isItFirst = true;
        doubleTalon = false;
        serverRunning = false;
        billResult = null;
        firstQR = "";
        secondQR = "";
        returnedJson = "";
        companyRegister = "";
        company = null;
        taxedBillGroup = null;
        unTaxedBillGroup = null;
        taxedProducts = new ArrayList<>();
        unTaxedProducs = new ArrayList<>();
        logUtil.showLogEnd("reset");
    }

    /**
     * companyRegister stays empty here, so createStockList sets billType "1" and decodeTalon
     * writes empty register and name fields.
     */
    public void createTalon(ArrayList<Model_VatItemInfo> list) {
        logUtil.showLogStart("createTalon");
        reset();
        printClicked = true;
        products = list;
        if (list != null) logUtil.showLogState("BusinessObject()", "list.size: " + list.size());
        sendRequestToServer();
        logUtil.showLogEnd("createTalon");
    }

    /**
     * The register number becomes the group's customerNo, which switches billType to "3", and
     * decodeTalon copies the register and company name into the saved bill.
     */
    public void createTalon(ArrayList<Model_VatItemInfo> list, Company theCompany, String theCompanyRegister) {
        logUtil.showLogStart("createTalonForCompany");
        reset();
        printClicked = true;
        products = list;
        if (list != null) logUtil.showLogState("BusinessObject()", "list.size: " + list.size());
        companyRegister = theCompanyRegister;
        company = theCompany;
        sendRequestToServer();
        logUtil.showLogEnd("createTalonForCompany");
    }

    private void detectIfDoubleTalon() {

    }

    /**
     * Picks the payload. With only VAT items it sends taxedBillGroup, and with only non-VAT items
     * it sends unTaxedBillGroup. With both, it sends taxedBillGroup while isItFirst is true and
     * unTaxedBillGroup on the second call.
     */
    private void sendRequestToServer() {
        progressDialog.setTitle("Сервертэй харьцаж байна");
        progressDialog.setMessage("Татвартай талоныг серверлүү шидэж байна.");
        progressDialog.show();
        client = new OkHttpClient();

        // The groups are built only on the first call of a sale; rebuilding on the second call
        // would append every item to taxedProducts and unTaxedProducs a second time.
        if (taxedBillGroup == null && unTaxedBillGroup == null)
            createStockList();

        String json;
        if (doubleTalon) {
            if (isItFirst)
                json = new Gson().toJson(taxedBillGroup);
            else
                json = new Gson().toJson(unTaxedBillGroup);
        } else {
            if (unTaxedBillGroup == null)
                json = new Gson().toJson(taxedBillGroup);
            else
                json = new Gson().toJson(unTaxedBillGroup);
        }

        // The server reads a form field named billgroup, so the JSON goes out URL-encoded as
        // "billgroup=<json>" under a form-urlencoded type.
        try {
            json = "billgroup=" + URLEncoder.encode(json, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        logUtil.showLogState("sendRequestToServer.doInBackground", "json: " + json);

        MediaType JSON = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json);

        String fullUrl = "";
        // Example: with IMEI "" the URL is base + "?key=" + token + "&uid=1"; with an IMEI set,
        // "&imei=" and its value are added at the end.
        if (LocalVariables.IMEI.equalsIgnoreCase("")) {
            fullUrl = LocalVariables.URL_REQUEST_LOTTERY + "?key=" + LocalVariables.mTokenKey + "&uid=1";
        } else {
            fullUrl = LocalVariables.URL_REQUEST_LOTTERY + "?key=" + LocalVariables.mTokenKey + "&uid=1&imei=" + LocalVariables.IMEI;
        }

        Request request = new Request.Builder()
                .url(fullUrl)
                .post(body)
                .build();
        // enqueue returns at once; callback runs later on an OkHttp worker thread and talks back
        // only through theHandler messages.
        client.newCall(request).enqueue(callback);
    }

    /**
     * Records and prints a talon with no server call: VAT and city tax are "0.00", and the total
     * is the plain sum of item amounts. The bill, its payment and its detail rows go into the
     * database before the printer opens.
     */
    public void createTalonForMonitor(ArrayList<Model_VatItemInfo> list) {
        logUtil.showLogStart("createTalonForMonitor");
        reset();
        printClicked = true;
        products = list;
        if (list != null) logUtil.showLogState("BusinessObject()", "list.size: " + list.size());

        theBill = new SkyBillGroup();
        theBill.setREFERENCE(LocalVariables.talonNumber);
        theBill.setTERMINALRECID("null");
        theBill.setDATEID(mainUtil.CalendareToString(LocalVariables.calendar));

        // Example: items with amounts 1500 and 2500 give TOTALAMOUNT "4000.0", since
        // String.valueOf prints the double as it is.
        double amountForTemporary = 0.0;
        for (Model_VatItemInfo theModel : products) {
            amountForTemporary += theModel.getAmount();
        }
        theBill.setTOTALAMOUNT(String.valueOf(amountForTemporary));

        theBill.setInternalCode("");
        theBill.setTAXREGISTERID("");
        theBill.setCREATEDDATE(mainUtil.CalendareToString(LocalVariables.calendar));

        theBill.setTAXDDTDN("");
        theBill.setTAXDDTDNRET("");
        theBill.setTAXDDTD0("");
        theBill.setTAXDDTD0RET("");
        theBill.setTAXDDTDY("");
        theBill.setTAXDDTDYRET("");
        theBill.setCUSTOMERRECID("");
        theBill.setCARDID("");
        theBill.setCARDTYPE("");
        theBill.setCARDPERCENT("");

        theBill.setACTIONBY("");
        // POS number is the cashier record id plus 1000, for example "7" gives "1007";
        // Integer.valueOf throws NumberFormatException if cashierRecId is not a whole number.
        theBill.setPosNo(String.valueOf(Integer.valueOf(LocalVariables.cashierRecId) + 1000));
        Date currentTime = Calendar.getInstance().getTime();
        theBill.setACTIONDATE(LocalVariables.dateTimeFormatter.format(currentTime));
        theBill.setCASHIERRECID(LocalVariables.cashierRecId);
        theBill.setLOCATIONRECID(LocalVariables.BranchNo);
        // Branch code is cut to at most three characters and then left-padded with zeros: "5"
        // becomes "005", "42" becomes "042", "12345" becomes "123", and an empty string stays
        // empty.
        String tempBranch = LocalVariables.BranchNo;
        if (tempBranch.length() > 3) {
            tempBranch = tempBranch.substring(0, 3);
        }
        if (tempBranch.length() == 1) {
            tempBranch = "00" + tempBranch;
        }
        if (tempBranch.length() == 2) {
            tempBranch = "0" + tempBranch;
        }
        theBill.setBranchNo(tempBranch);

        theBill.setCityTax("0.00");
        theBill.setVat("0.00");

        // The new row id from getLastId is the foreign key that links the payment row and every
        // detail row to this bill. If the insert fails, nothing further happens and no printer
        // opens.
        if (database.addSkyBillGroup(theBill)) {
            int ForeignKey = database.getLastId("tblSkyBillGroup", "colGROUPUNIQID");
            theBill.setGROUPUNIQID(ForeignKey);

            SkyBillGroupPayment payment = new SkyBillGroupPayment(String.valueOf(ForeignKey), "1", "", "1", "1", mainUtil.formatDouble(Double.valueOf(theBill.getTOTALAMOUNT())), mainUtil.formatDouble(Double.valueOf(theBill.getTOTALAMOUNT())), "", theBill.getACTIONDATE());
            logUtil.showLogState("createTalonForMonitor", "SkyBillGroupPayment saved: " + database.insertPayment(payment));

            for (Model_VatItemInfo objStock : products) {
                SkyBillGroupDtl objDtl = new SkyBillGroupDtl();
                objDtl.setPARENTUNIQID(String.valueOf(ForeignKey));
                objDtl.setSECTIONRECID("1");
                objDtl.setITEMRECID(String.valueOf(objStock.getPK()));
                objDtl.setITEMNAME(objStock.getItemName());
                objDtl.setITEMID(objStock.getItemCode());
                objDtl.setQUANTITY(mainUtil.formatDouble(objStock.getCount()));
                objDtl.setRETURNQ("");
                objDtl.setPRICETYPE("P");
                objDtl.setPRICE(mainUtil.formatDouble(objStock.getPrice()));
                objDtl.setAMOUNT(mainUtil.formatDouble(objStock.getAmount()));
                objDtl.setDISCOUNT("");
                objDtl.setACTIONBY("1");
                objDtl.setACTIONDATE(theBill.getACTIONDATE());
                database.addSkyGroupDtl(objDtl);
            }
            logUtil.showLogState("BusinessObject", "Өгөгдлийн санд хадгалагдлаа.");

            // A "Bluetooth" printer type opens BluetoothPrint without module_flag; any other type
            // opens BuiltInPrinterActivity with module_flag 0. Both receive the item list and use
            // request code 3.
            Intent intent = new Intent(context, BuiltInPrinterActivity.class);
            if (LocalVariables.PrinterType.equalsIgnoreCase("Bluetooth")) {
                intent = new Intent(context, BluetoothPrint.class);
            } else {
                intent.putExtra("module_flag", 0);
            }
            intent.putExtra("products", products);
            context.startActivityForResult(intent, 3);
            reset();
            printClicked = false;
        }
    }

    /**
     * Builds and saves one talon from billResult. When success is not "true" it returns a new,
     * unset SkyBillGroup without touching the database; when the bill id is null, blank or "null"
     * it shows an alert, clears printClicked and returns null.
     */
    private SkyBillGroup decodeTalon() {
        logUtil.showLogStart("createIndividualTalon");
        SkyBillGroup tempBill = new SkyBillGroup();

        if ("true".equals(billResult.getSuccess().toString())) {
            logUtil.showLogState("decodeTalon", "true.equals(billResult.getSuccess().toString()");
            if (billResult.getBillId() == null) {
                mainUtil.showAlert("ДДТД null гэж ирлээ.");
                printClicked = false;
                return null;
            } else {
                if (billResult.getBillId().trim().equalsIgnoreCase("") || billResult.getBillId().trim().equalsIgnoreCase("null")) {
                    mainUtil.showAlert("ДДТД ирсэнгүй.");
                    printClicked = false;
                    return null;
                }

                // The first talon uses talonNumber as its reference; when theBill is already set,
                // this is the second talon and it uses talonNumber + 1.
                if (theBill == null) {
                    tempBill.setREFERENCE(LocalVariables.talonNumber);
                } else {
                    tempBill.setREFERENCE(LocalVariables.talonNumber + 1);
                }
                tempBill.setTERMINALRECID("null");

                // Dates shorter than ten characters are stored as the literal text "null".
                if(billResult.getDate().length()  >= 10)
                    tempBill.setDATEID(billResult.getDate());
                else
                    tempBill.setDATEID("null");

                tempBill.setTOTALAMOUNT(billResult.getAmount());
                // The server's internal code is stored in TAXDDTDY, and its bill id is stored in
                // the InternalCode field.
                tempBill.setTAXDDTDY(billResult.getInternalCode());
                if (company == null) {
                    tempBill.setTAXREGISTERID("");
                    tempBill.setTAXCUSTOMNAME("");
                } else {
                    tempBill.setTAXREGISTERID(companyRegister);
                    tempBill.setTAXCUSTOMNAME(company.getName());
                }
                tempBill.setInternalCode(billResult.getBillId());
                tempBill.setLottery(billResult.getLottery());
                tempBill.setCREATEDDATE(billResult.getDate());
                tempBill.setVat(billResult.getVat());
                tempBill.setCityTax(billResult.getCityTax());

                tempBill.setTAXDDTDN("");
                tempBill.setTAXDDTDNRET("");
                tempBill.setTAXDDTD0("");
                tempBill.setTAXDDTD0RET("");
                tempBill.setTAXDDTDYRET("");
                tempBill.setCUSTOMERRECID("");
                tempBill.setCARDID("");
                Date currentTime = Calendar.getInstance().getTime();
                tempBill.setACTIONDATE(LocalVariables.dateTimeFormatter.format(currentTime));
                tempBill.setCASHIERRECID(LocalVariables.cashierRecId);
                tempBill.setLOCATIONRECID(LocalVariables.BranchNo);

                if (database.addSkyBillGroup(tempBill)) {
                    int ForeignKey = database.getLastId("tblSkyBillGroup", "colGROUPUNIQID");
                    tempBill.setGROUPUNIQID(ForeignKey);

                    // Double.valueOf throws if the server amount is not numeric text. Payment
                    // amounts use the server total, not a sum of local items.
                    SkyBillGroupPayment payment = new SkyBillGroupPayment(String.valueOf(ForeignKey), "1", "", "1", "1", mainUtil.formatDouble(Double.valueOf(tempBill.getTOTALAMOUNT())), mainUtil.formatDouble(Double.valueOf(tempBill.getTOTALAMOUNT())), "", billResult.getDate());
                    logUtil.showLogState("", "SkyBillGroupPayment saved: " + database.insertPayment(payment));

                    // In a double talon the first bill gets the taxed items and the second the
                    // untaxed ones.
                    for (Model_VatItemInfo objStock : !doubleTalon ? products : theBill == null ? taxedProducts : unTaxedProducs) {
                        SkyBillGroupDtl objDtl = new SkyBillGroupDtl();
                        objDtl.setPARENTUNIQID(String.valueOf(ForeignKey));

                        // Every detail row of this bill gets the same VAT status, taken from
                        // whether the seller is a VAT payer, not from the item.
                        if (LocalVariables.mIsVatPayer.equalsIgnoreCase("Y")) {
                            objDtl.setVATSTATUS("Y");
                        } else {
                            objDtl.setVATSTATUS("N");
                        }

                        // City tax is written only for items whose calcNXAT is "Y"; other items
                        // get "0.00" and keep their earlier nxat value.
                        if (objStock.getCalcNXAT().equalsIgnoreCase("Y")) {
                            objDtl.setCITYTAX(String.valueOf(mainUtil.formatDouble(objStock.getTax().getNxat())));
                            objStock.setNxat(objStock.getTax().getNxat());
                        } else {
                            objDtl.setCITYTAX("0.00");
                        }

                        // The item's VAT and amount are overwritten with the values getTax worked
                        // out, so the item objects passed on to the printer carry the tax-adjusted
                        // amount.
                        objStock.setNoat(objStock.getTax().getNoat());
                        objStock.setAmount(objStock.getTax().getAmount());

                        objDtl.setSECTIONRECID("1");
                        objDtl.setITEMRECID(String.valueOf(objStock.getPK()));
                        objDtl.setITEMNAME(objStock.getItemName());
                        objDtl.setITEMID(objStock.getItemCode());
                        // Quantity, price and amount are written with String.valueOf, for example
                        // "2.0", while VAT and city tax go through formatDouble.
                        objDtl.setQUANTITY(String.valueOf(objStock.getCount()));
                        objDtl.setRETURNQ("");
                        objDtl.setPRICETYPE("P");
                        objDtl.setPRICE(String.valueOf(objStock.getPrice()));
                        objDtl.setAMOUNT(String.valueOf(objStock.getAmount()));
                        objDtl.setDISCOUNT("");
                        objDtl.setVAT(String.valueOf(mainUtil.formatDouble(objStock.getTax().getNoat())));

                        objDtl.setACTIONBY("1");
                        objDtl.setACTIONDATE(billResult.getDate());
                        database.addSkyGroupDtl(objDtl);
                    }
                    logUtil.showLogState("BusinessObject", "Өгөгдлийн санд хадгалагдлаа.");
                }
            }
        }
        logUtil.showLogEnd("createIndividualTalon");
        return tempBill;
    }

    /**
     * Uses the AllInOne printer activity, which gets TalonModel extras; any other printer type
     * uses BluetoothPrint with raw extras. The QR codes come from firstQR and secondQR, kept as
     * each reply came.
     */
    private void goToPrinter() {
        logUtil.showLogStart("goToPrinter");
        try {
            // BluePrinterActivity is the default target; for any type other than "AllInOne" it is
            // replaced by BluetoothPrint.
            Intent intent = new Intent(context, BluePrinterActivity.class);
            if (LocalVariables.PrinterType.equalsIgnoreCase("AllInOne")) {
                if (theBillSecond != null) {
                    // With two talons, billResult holds the second reply, so the first talon
                    // takes firstQR.
                    TalonModel talonModel = new TalonModel(theBill, taxedProducts, firstQR);
                    intent.putExtra("module_flag", 0);
                    intent.putExtra("Talon", talonModel);
                    TalonModel talonModelSecond = new TalonModel(theBillSecond, unTaxedProducs, secondQR);
                    intent.putExtra("TalonSecond", talonModelSecond);
                } else {
                    // With a single talon, billResult is still the only reply, so its QR data
                    // matches firstQR.
                    TalonModel talonModel = new TalonModel(theBill, products, billResult.getQrData());
                    intent.putExtra("module_flag", 0);
                    intent.putExtra("Talon", talonModel);

                }
            } else {
                // BluetoothPrint always receives the full item list, even when two talons are
                // printed, plus the bill or bills and their QR strings.
                intent = new Intent(context, BluetoothPrint.class);
                intent.putExtra("products", products);
                intent.putExtra("bill", theBill);
                if (theBillSecond != null) {
                    intent.putExtra("billSecond", theBillSecond);
                    intent.putExtra("qrTextSecond", secondQR);
                }
                intent.putExtra("qrText", firstQR);
            }
            if(theBillSecond != null)
                mainUtil.showToastLong("2 талон хэвлэгдэнэ");
            // Request code 3 is used. reset runs right after, once the intent already holds the
            // bill objects and QR strings.
            context.startActivityForResult(intent, 3);
            reset();
        } catch (Exception ex) {
            logUtil.showLogError("goToPrinter", ex);
        }
        logUtil.showLogEnd("goToPrinter");
    }

    private void setCallBack() {
        // Handles the upload of the talon file. Only a body equal to "OK", ignoring case, counts
        // as success; any other body is posted as a what-3 error. A transport failure is only
        // logged, and the progress dialog is not dismissed.
        callbackToUpload = new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logUtil.showLogError("callback.onFailure", e);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                logUtil.showLogStart("callback.onResponse");
                String theResult = response.body().string();
                if (theResult.equalsIgnoreCase("OK")) {
                    // configureAfterUploading runs on the OkHttp thread here, so it reports
                    // progress only through handler messages.
                    configureAfterUploading();
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    logUtil.showLogEnd("callback.onResponse");
                    return;
                }
                Message message = theHandler.obtainMessage(3, theResult);
                message.sendToTarget();
            }
        };

        // Handles the talon request. Each outcome ends in exactly one message: what 1 with "YES"
        // on a usable bill id, otherwise what 3 with the error or reply text.
        callback = new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                printClicked = false;
                logUtil.showLogError("callback.onFailure", e.getMessage());
                if (progressDialog.isShowing())
                    progressDialog.cancel();
                // String.valueOf turns a null exception message into "null", so the handler always
                // gets a non-null obj.
                Message message = theHandler.obtainMessage(3, String.valueOf(e.getMessage()));
                message.sendToTarget();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                logUtil.showLogStart("callback.onResponse");
                String myResponse = response.body().string();

                if (response.isSuccessful()) {
                    // Double quotes are changed to single quotes before parsing; Gson's fromJson
                    // reads such single-quoted text leniently.
                    returnedJson = myResponse.replace("\"", "'");
                    logUtil.showLogState("callback.onResponse", returnedJson);
                    Gson gson = new Gson();
                    try {
                        if (progressDialog.isShowing())
                            progressDialog.cancel();

                        // These are plain substring checks on the whole reply: a reply containing
                        // "duplicate" or "false" anywhere, such as {'success':false,...}, is
                        // reported as an error without being parsed.
                        if (returnedJson.contains("duplicate")) {
                            Message message = theHandler.obtainMessage(3, returnedJson);
                            message.sendToTarget();
                            return;
                        } else if (returnedJson == null) {
                            Message message = theHandler.obtainMessage(3, "returnedJson is null");
                            message.sendToTarget();
                            return;
                        } else if (returnedJson.contains("false")) {
                            Message message = theHandler.obtainMessage(3, returnedJson);
                            message.sendToTarget();
                            return;
                        }

                        billResult = gson.fromJson(returnedJson, ClsBillResult.class);

                        if (billResult == null) {
                            Message message = theHandler.obtainMessage(3, "json is null");
                            message.sendToTarget();
                        } else if (billResult.getBillId() == null) {
                            Message message = theHandler.obtainMessage(3, returnedJson);
                            message.sendToTarget();
                        } else if (billResult.getBillId().equalsIgnoreCase("") || billResult.getBillId().equalsIgnoreCase("null")) {
                            Message message = theHandler.obtainMessage(3, returnedJson);
                            message.sendToTarget();
                        } else {
                            Message message = theHandler.obtainMessage(1, "YES");
                            message.sendToTarget();
                        }
                    } catch (JsonSyntaxException e) {
                        if (progressDialog.isShowing())
                            progressDialog.cancel();
                        printClicked = false;
                        logUtil.showLogError("callback.onResponse", e.getMessage());
                        e.printStackTrace();
                        Message message = theHandler.obtainMessage(3, returnedJson);
                        message.sendToTarget();
                        return;
                    }
                } else {
                    // A non-2xx HTTP status sends the raw body to the handler as a what-3 error.
                    printClicked = false;

                    if (progressDialog.isShowing())
                        progressDialog.cancel();
                    logUtil.showLogState("callback.onResponse", myResponse);
                    Message message = theHandler.obtainMessage(3, myResponse);
                    message.sendToTarget();
                }
                logUtil.showLogEnd("callback.onResponse");
            }
        };
    }

    /**
     * Strips taxes already included in a price. The rate adds CityPercent when the item uses city
     * tax and the seller includes it and pays it, and adds VatPercent when the seller pays VAT and
     * includes it. Example: VAT 10 and city 2, both included: 1120 / ((100 + 12) / 100) = 1000.
     * With neither included the rate is 0 and the amount comes back unchanged.
     */
    public double CalcPrice(double amount, String useCityTax) {
        logUtil.showLogStart("callback.CalcPrice");
        double bodohniithubi = 0;

        if (useCityTax.equalsIgnoreCase("Y")) {
            if (LocalVariables.mIsIncludedCityTax.equalsIgnoreCase("Y")) {
                if (LocalVariables.mIsCityPayer.equalsIgnoreCase("Y")) {
                    bodohniithubi += LocalVariables.CityPercent;
                }
            }
        }
        if (LocalVariables.mIsVatPayer.equalsIgnoreCase("Y")) {
            if (LocalVariables.mIsIncludedVAT.equalsIgnoreCase("Y")) {
                bodohniithubi += LocalVariables.VatPercent;
            }
        }
        logUtil.showLogEnd("callback.CalcPrice");
        return amount / ((100 + bodohniithubi) / 100);
    }

    /**
     * Prices every item through getTax and stores the result on the item. It then sorts each stock
     * line and item by getVatTax() == "1" and builds one ClsInfoBillGroup per non-empty side.
     */
    private void createStockList() {
        logUtil.showLogStart("createStockList");
        ArrayList<clsStocks> taxedStockes = new ArrayList<>();
        ArrayList<clsStocks> unTaxedStockes = new ArrayList<>();
        String vatTaxType = "";
        double taxedTotalAmount = 0;
        double unTaxedTotalAmount = 0;
        double taxedTotalVat = 0;
        double unTaxedTotalVat = 0;
        double taxedTotalCityTax = 0;
        double unTaxedTotalCityTax = 0;
        TaxModel tax;
        for (Model_VatItemInfo theModel : products) {
            tax = getTax(theModel);
            vatTaxType = theModel.getVatTax();
            clsStocks stock = new clsStocks();

            // The product's barcode is used when one is stored; otherwise the item code doubles as
            // the barcode.
            BarcodeModel theBar = LocalVariables.database.getBarcodeByProduct(String.valueOf(theModel.getPK()));
            if (theBar == null)
                stock.setBarCode(theModel.getItemCode());
            else
                stock.setBarCode(theBar.getCode());

            stock.setCode(theModel.getItemCode());
            stock.setName(theModel.getItemName());
            stock.setMeasureUnit("ш");
            stock.setQty(mainUtil.formatDouble(theModel.getCount()));
            stock.setUnitPrice(mainUtil.formatDouble(theModel.getPrice()));
            // A stock line carries the item's own amount, while the group total below adds the
            // tax-adjusted amount from getTax, so the two can differ when taxes are not included
            // in the price.
            stock.setTotalAmount(mainUtil.formatDouble(theModel.getAmount()));
            stock.setVat(mainUtil.formatDouble(tax.getNoat()));
            stock.setCityTax(mainUtil.formatDouble(tax.getNxat()));
            theModel.setTax(tax);
            if (theModel.getVatTax().equalsIgnoreCase("1")) {
                taxedStockes.add(stock);
                taxedProducts.add(theModel);
                taxedTotalAmount += tax.getAmount();
                taxedTotalVat += tax.getNoat();
                taxedTotalCityTax += tax.getNxat();
            } else {
                unTaxedStockes.add(stock);
                unTaxedProducs.add(theModel);
                unTaxedTotalAmount += tax.getAmount();
                unTaxedTotalVat += tax.getNoat();
                unTaxedTotalCityTax += tax.getNxat();
            }
        }

        // Each group is paid fully in cash: cashAmount equals the total and nonCashAmount is
        // "0.00". An empty customerNo gives billType "1" and a register number gives "3".
        if (taxedStockes.size() > 0) {
            taxedBillGroup = new ClsInfoBillGroup();
            taxedBillGroup.setDistrictCode(LocalVariables.USER_LOCATION_CODE);
            taxedBillGroup.setPosNo(String.valueOf(Integer.valueOf(LocalVariables.cashierRecId) + 1000));
            taxedBillGroup.setCustomerNo(companyRegister);

            if (taxedBillGroup.getCustomerNo().equalsIgnoreCase(""))
                taxedBillGroup.setBillType("1");
            else
                taxedBillGroup.setBillType("3");

            taxedBillGroup.setBillIdSuffix(mainUtil.getDefaultBillIdSuffix());

            String tempBranch = LocalVariables.BranchNo;
            if (tempBranch.length() > 3) {
                tempBranch = tempBranch.substring(0, 3);
            }
            if (tempBranch.length() == 1) {
                tempBranch = "00" + tempBranch;
            }
            if (tempBranch.length() == 2) {
                tempBranch = "0" + tempBranch;
            }
            taxedBillGroup.setBranchNo(tempBranch);
            // vatTaxType holds the VAT type of the last item in the loop, and both groups receive
            // that same value.
            taxedBillGroup.setTaxType(vatTaxType);
            taxedBillGroup.setStocks(taxedStockes);
            taxedBillGroup.setAmount(mainUtil.formatDouble(taxedTotalAmount));
            taxedBillGroup.setVat(mainUtil.formatDouble(taxedTotalVat));
            taxedBillGroup.setCashAmount(mainUtil.formatDouble(taxedTotalAmount));
            taxedBillGroup.setNonCashAmount("0.00");
            taxedBillGroup.setCityTax(mainUtil.formatDouble(taxedTotalCityTax));
            List<BillBankTransaction> objTrans = null;
            taxedBillGroup.setBankTransactions(objTrans);
            taxedBillGroup.setReturnBillId("");
            taxedBillGroup.setReportMonth("");
        }

        if (unTaxedStockes.size() > 0) {
            unTaxedBillGroup = new ClsInfoBillGroup();
            unTaxedBillGroup.setDistrictCode(LocalVariables.USER_LOCATION_CODE);
            unTaxedBillGroup.setPosNo(String.valueOf(Integer.valueOf(LocalVariables.cashierRecId) + 1000));
            unTaxedBillGroup.setCustomerNo(companyRegister);

            if (unTaxedBillGroup.getCustomerNo().equalsIgnoreCase(""))
                unTaxedBillGroup.setBillType("1");
            else
                unTaxedBillGroup.setBillType("3");

            unTaxedBillGroup.setBillIdSuffix(mainUtil.getDefaultBillIdSuffix());

            String tempBranch = LocalVariables.BranchNo;
            if (tempBranch.length() > 3) {
                tempBranch = tempBranch.substring(0, 3);
            }
            if (tempBranch.length() == 1) {
                tempBranch = "00" + tempBranch;
            }
            if (tempBranch.length() == 2) {
                tempBranch = "0" + tempBranch;
            }
            unTaxedBillGroup.setBranchNo(tempBranch);
            unTaxedBillGroup.setTaxType(vatTaxType);
            unTaxedBillGroup.setStocks(unTaxedStockes);
            unTaxedBillGroup.setAmount(mainUtil.formatDouble(unTaxedTotalAmount));
            unTaxedBillGroup.setVat(mainUtil.formatDouble(unTaxedTotalVat));
            unTaxedBillGroup.setCashAmount(mainUtil.formatDouble(unTaxedTotalAmount));
            unTaxedBillGroup.setNonCashAmount("0.00");
            unTaxedBillGroup.setCityTax(mainUtil.formatDouble(unTaxedTotalCityTax));
            List<BillBankTransaction> objTrans = null;
            unTaxedBillGroup.setBankTransactions(objTrans);
            unTaxedBillGroup.setReturnBillId("");
            unTaxedBillGroup.setReportMonth("");
        }

        // A double talon is flagged only when both sides have items; a sale with one kind of item
        // stays a single request.
        if (taxedStockes.size() > 0 && unTaxedStockes.size() > 0)
            doubleTalon = true;
        logUtil.showLogEnd("createStockList");
    }

    /**
     * Returns a TaxModel built from city tax, VAT and final amount, in that order. Items whose
     * VatTax is not "1", and VAT items when the seller is not a VAT payer, get zero taxes and
     * their amount unchanged.
     */
    private TaxModel getTax(Model_VatItemInfo theModel) {
        logUtil.showLogStart("getTax");
        double amount = theModel.getAmount();
        double calcStandartValue;
        double creatAmount = amount;
        double createVAT = 0;
        double createNXAT = 0;

        if (theModel.getVatTax().equalsIgnoreCase("1")) {
            if (LocalVariables.mIsVatPayer.equalsIgnoreCase("N")) {
                TaxModel tax = new TaxModel(createNXAT, createVAT, creatAmount);
                logUtil.showLogEnd("getTax");
                return tax;
            }
        } else {
            TaxModel tax = new TaxModel(createNXAT, createVAT, creatAmount);
            logUtil.showLogEnd("getTax");
            return tax;
        }

        // Base price without included taxes. Example: VAT 10 and city 2, both included: amount
        // 1120 gives base 1000, VAT 100, city tax 20 and final amount 1120. With both excluded,
        // base is 1000, and the final amount becomes 1000 + 100 + 20 = 1120.
        calcStandartValue = CalcPrice(amount, theModel.getCalcNXAT());

        if (LocalVariables.mIsVatPayer.equalsIgnoreCase("Y")) {
            if (LocalVariables.mIsIncludedVAT.equalsIgnoreCase("N")) {
                // When VAT is not included in the price, it is added on top, and so is city tax
                // below.
                creatAmount = (amount) + (calcStandartValue * LocalVariables.VatPercent / 100);
            }
        }
        if (theModel.getCalcNXAT().equalsIgnoreCase("Y")) {
            if (LocalVariables.mIsIncludedCityTax.equalsIgnoreCase("N")) {
                if (LocalVariables.mIsCityPayer.equalsIgnoreCase("Y")) {
                    creatAmount = (creatAmount) + (calcStandartValue * LocalVariables.CityPercent / 100);
                }
            }
        }

        if (LocalVariables.mIsVatPayer.equalsIgnoreCase("Y")) {
            Double TempNoat;
            TempNoat = LocalVariables.VatPercent;
            // A null VatPercent counts as 0 for the VAT figure.
            if (TempNoat == null)
                TempNoat = 0.00;

            double noat = TempNoat;
            createVAT = (calcStandartValue * noat / 100);
        }
        if (theModel.getCalcNXAT().equalsIgnoreCase("Y")) {
            if (LocalVariables.mIsCityPayer.equalsIgnoreCase("Y")) {
                double city = LocalVariables.CityPercent;
                createNXAT = (calcStandartValue * city / 100.00);
            }
        }

        TaxModel tax = new TaxModel(createNXAT, createVAT, creatAmount);
        logUtil.showLogEnd("getTax");
        return tax;
    }

    /**
     * Loads the limited list of stored bills with their details, drops the ones already marked
     * "YES", and fills in payments, tax totals, POS number and branch code for the rest. It must
     * run before sentTalonFileToServer, which sends skyBills as they are.
     */
    public void letTalonsUploaded() {
        skyBills = (ArrayList<SkyBillGroup>) database.getAllSkyBillGroupWithDetailsLimited();

        logUtil.showLogStart("letTalonsUploaded");
        int counter = 0;
        try {
            SkyBillGroupPayment payment;
            while (counter < skyBills.size()) {
                // The counter is not advanced after a removal, because remove shifts the next bill
                // into the same index.
                if (skyBills.get(counter).getIsUploaded() != null && skyBills.get(counter).getIsUploaded().equalsIgnoreCase("YES")) {
                    skyBills.remove(counter);
                } else {
                    payment = database.getPaymentbyForeignKey(String.valueOf(skyBills.get(counter).getGROUPUNIQID()));
                    ArrayList<SkyBillGroupPayment> payments = new ArrayList<>();
                    if (payment != null)
                        payments.add(payment);
                    skyBills.get(counter).setPayments(payments);

                    double totalVat = 0;
                    double totalCityTax = 0;
                    ArrayList<SkyBillGroupDtl> details = skyBills.get(counter).getDetails();
                    if (details != null) {
                        if (details.size() > 0) {
                            for (SkyBillGroupDtl detail : details) {
                                // A detail whose VAT or city-tax text is "null" adds zero.
                                // Example: VAT values "100.00" and "null" give a total of 100.00.
                                if (detail.getVAT().equalsIgnoreCase("null")) {
                                    totalVat += 0.00;
                                } else {
                                    totalVat += Double.valueOf(detail.getVAT());
                                }
                                if (detail.getCITYTAX().equalsIgnoreCase("null")) {
                                    totalCityTax += 0.00;
                                } else {
                                    totalCityTax += Double.valueOf(detail.getCITYTAX());
                                }
                            }
                        }
                    }

                    skyBills.get(counter).setVat("" + mainUtil.formatDouble(totalVat));
                    skyBills.get(counter).setCityTax("" + mainUtil.formatDouble(totalCityTax));
                    // Both fields are set to "null" and then overwritten just below with the POS
                    // number (cashier id + 1000) and the three-character branch code.
                    skyBills.get(counter).setPosNo("null");
                    skyBills.get(counter).setBranchNo("null");

                    skyBills.get(counter).setPosNo(String.valueOf(Integer.valueOf(LocalVariables.cashierRecId) + 1000));
                    String tempBranch = LocalVariables.BranchNo;
                    if (tempBranch.length() > 3) {
                        tempBranch = tempBranch.substring(0, 3);
                    }
                    if (tempBranch.length() == 1) {
                        tempBranch = "00" + tempBranch;
                    }
                    if (tempBranch.length() == 2) {
                        tempBranch = "0" + tempBranch;
                    }

                    skyBills.get(counter).setBranchNo(tempBranch);
                    counter++;
                }
            }
        } catch (Exception ex) {
            logUtil.showLogError("letTalonsUploaded", "counter :" + counter + " size: " + skyBills.size() + "Error: " + ex);
            mainUtil.showToastLong("letTalonsUploaded counter :" + counter + " size: " + skyBills.size() + "Error: " + ex);
        }
        logUtil.showLogEnd("letTalonsUploaded");
    }

    /**
     * Runs after an "OK" upload reply. It marks each bill in skyBills uploaded and saves it,
     * stopping at the first failed database update, then reports the result and stores the current
     * date under the "LastUploadDate" config key.
     */
    private void configureAfterUploading() {
        logUtil.showLogStart("configureAfterUploading");
        Message message = theHandler.obtainMessage(2, "Талонын файлыг амжилттай илгээлээ");
        message.sendToTarget();

        boolean databaseSaved = true;
        for (SkyBillGroup bill : skyBills) {
            if (!databaseSaved)
                break;

            // The flag is set in memory before the database update, so the bill whose update fails
            // still carries "YES" in skyBills.
            bill.setIsUploaded("YES");
            databaseSaved = database.updateSkyBillGroup(bill);
        }

        if (!databaseSaved) {
            theHandler.obtainMessage(3, "Өгөгдлийн санд бүртгэхэд алдаа гарлаа.").sendToTarget();
        } else {
            theHandler.obtainMessage(2, skyBills.size() + " талоныг илгээгдсэн төлөвт оруулллаа.".replace("оруулллаа", "орууллаа")).sendToTarget();
        }

        String lastDateText = mainUtil.CalendareToString(mainUtil.getCurrentCalendar());
        Model_Config config = database.getConfig("LastUploadDate");
        // On first use there is no config row, so one is added; later uploads update the existing
        // row. A failed add posts a what-3 error, while a failed update posts a what-2 message
        // with the bill count.
        if (config == null) {
            logUtil.showLogState("configureAfterUploading", "configObject: null");
            config = new Model_Config("LastUploadDate", lastDateText);
            if (!database.addConfig(config)) {
                theHandler.obtainMessage(3, "Сүүлийн огноо хадгалагдсангүй.").sendToTarget();
                return;
            }
        } else {
            logUtil.showLogState("configureAfterUploading", "configObject: " + config.getValue());
            config.setValue(lastDateText);
            if (!database.updateConfig(config)) {
                theHandler.obtainMessage(2, skyBills.size() + " талоныг өгөгдлийн санд хадгаллаа.").sendToTarget();
                return;
            }
        }
    }

    /**
     * Serializes skyBills to JSON, writes it to file.txt in the app's external files directory, or
     * in internal storage when external storage is unavailable, and posts it as the multipart form
     * part "file".
     */
    public void sentTalonFileToServer() {
        OkHttpClient client = new OkHttpClient();

        String json = new Gson().toJson(skyBills);

        String filename = "file.txt";
        File path = context.getExternalFilesDir(null);
        if (path == null) {
            path = context.getFilesDir();
        }

        File file = mainUtil.createFile(json, path.getAbsolutePath().toString() + "/" + filename);
        if(file == null){
            mainUtil.showAlert("Файл үүссэнгүй");
            return;
        }

        MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "file",
                        RequestBody.create(mediaType, file))
                .build();

        String fullUrl = "";
        // Example: with IMEI "" the URL is base + "?key=" + token; otherwise "&imei=" and its
        // value are added. Unlike the talon request, no uid parameter is sent.
        if (LocalVariables.IMEI.equalsIgnoreCase("")) {
            fullUrl = LocalVariables.URL_REQUEST_UPLOAD + "?key=" + LocalVariables.mTokenKey;
        } else {
            fullUrl = LocalVariables.URL_REQUEST_UPLOAD + "?key=" + LocalVariables.mTokenKey + "&imei=" + LocalVariables.IMEI;
        }

        Request request = new Request.Builder()
                .url(fullUrl)
                .post(requestBody)
                .build();

        progressDialog.setMessage("Талоныг серверлүү шидэж байна.");
        if (!progressDialog.isShowing())
            progressDialog.show();
        // callbackToUpload handles the reply on an OkHttp thread; skyBills must not change until
        // it finishes, because configureAfterUploading marks the same list.
        client.newCall(request).enqueue(callbackToUpload);
    }
}
