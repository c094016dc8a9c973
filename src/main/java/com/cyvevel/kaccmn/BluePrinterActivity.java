/*
 * Shows a talon, a plain product list or a multi-page report image and prints it on a printer
 * reached through the inherited izkcService. onCreate finds the views; setValues then reads the
 * intent extras, starts DetectPrinterThread, and either draws talon layouts into mother or decodes
 * report pages. onResume turns detection on and, for talons, queues captures of each layout
 * section into bitmaps. When the thread gets a firmware version it sets printReady and posts
 * message 21, and handleStateMessage passes it to afterPrinterDetected, which prints while isFirst
 * holds. The print button prints again, and the e-mail and SMS buttons send text built while the
 * talon was drawn.
 */
package com.cyvevel.kaccmn;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrorex.printer.BarcodeCreater;
import com.cyvevel.kaccmn.BuildInPrinter.LogUtil;
import com.cyvevel.kaccmn.BuildInPrinter.UtilMain;
import com.cyvevel.kaccmn.database.Model_VatItemInfo;
import com.cyvevel.kaccmn.managers.PNGManager;
import com.cyvevel.kaccmn.models.TalonModel;

import java.util.ArrayList;

import javax.mail.Multipart;

/**
 * Relies on BaseActivity for izkcService, moduleFlag, DeviceModel, sendMessage, sendEmptyMessage
 * and the handleStateMessage callback, through which the detection thread hands its results to the
 * UI thread.
 */
public class BluePrinterActivity extends BaseActivity {
    private Button print = null;
    private Button emailButton;
    private Button smsButton;
    private TextView name, DDTD, talonType, detail;
    private ImageView qrCode = null, back, finishButton;
    private EditText inputMail, inputNumber;
    /**
     * sectionA to sectionD hold the first talon's parts and sectionA2 to sectionD2 the second's.
     * They are taken from each inflated talon layout, not from the activity layout, so they stay
     * null until drawTalonView runs.
     */
    private LinearLayout mother, inputMailMother, inputNumberMother, reportSection, sectionA, sectionB, sectionC, sectionD, sectionA2, sectionB2, sectionC2, sectionD2, fillerA, fillerB;

    /**
     * Images of the sections, filled asynchronously by createBitmapViews; Print and the print
     * button treat any null among A to D as not ready. bitMapQR holds the most recent QR image,
     * which is what the e-mail attaches.
     */
    private Bitmap bitMapTalonA = null, bitMapTalonB = null, bitMapTalonC = null, bitMapTalonD = null, bitMapTalonA2 = null, bitMapTalonB2 = null, bitMapTalonC2 = null, bitMapTalonD2 = null, bitMapQR = null;
    boolean isPrint = true;
    /**
     * printReady is set by the detection thread when the printer answers and is cleared while
     * Print runs. isFirst stays true until a print pass completes, so the automatic print from
     * onResume or afterPrinterDetected happens once.
     */
    private boolean printReady = false, isFirst = true;

    /**
     * Decoded report pages in the order PNGManager lists their files; stays null for talons and
     * product lists.
     */
    private ArrayList<Bitmap> bitmaps;
    /**
     * Non-null only for reports; drawTalonView checks it first to choose between drawing a talon
     * and listing page images.
     */
    private PNGManager manager;
    private Bitmap blank, mBitmap = null;

    /**
     * Running totals shown at the bottom of a talon; they are fields, so each drawTalonView call
     * resets them before summing.
     */
    private double totalAmount, nxatAmount, noatAmount;

    /**
     * smsBill is the text body for both SMS and e-mail and is built only from a talon. With two
     * talons it holds the second one's text, because the second draw overwrites it.
     */
    private String smsBill, reportBitmapPath;
    private Multipart emailBill;

    /**
     * runFlag keeps DetectPrinterThread looping until onDestroy; detectFlag is switched on by
     * onResume and off once the printer answers or times out. Both are volatile because the UI
     * thread writes them and the detection thread reads them.
     */
    private volatile boolean runFlag = true;
    private volatile boolean detectFlag = false;
    /**
     * isTalon chooses section printing over page printing; isDouble marks that a second talon was
     * drawn, so its sections are captured and printed after the first.
     */
    private boolean isTalon, isDouble;
    /**
     * Detection timeout in milliseconds, compared with the elapsed time the detection thread
     * measures from when detection was switched on.
     */
    private float PINTER_LINK_TIMEOUT_MAX = 30000.0F;

    /**
     * The first talon; the e-mail uses it only for the date in the subject.
     */
    private TalonModel talonToMail;
    /**
     * Set only for a product list; drawTalonView checks it to choose the list branch over the
     * talon branch.
     */
    private ArrayList<Model_VatItemInfo> products;

    private ProgressDialog progressDialog;
    private LogUtil logUtil;
    private UtilMain mainUtil;

    LocalVariables localVariables;


    DetectPrinterThread mDetectPrinterThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logUtil = new LogUtil("BluePrinterActivity");
        logUtil.showLogStart("onCreate");
        mainUtil = new UtilMain(this);
        try {
            // init must run before setValues and setListeners because both use the views it finds.
            // An exception from any of these steps is logged and shown as an alert, and the
            // remaining steps are skipped.
            setContentView(R.layout.activity_printer);
            init();
            setupProgressDialog();
            setValues();
            setListeners();
        } catch (Exception ex) {
            logUtil.showLogError("onCreate", ex);
            mainUtil.showErrorAlert("onCreate", ex);
        }
        logUtil.showLogEnd("onCreate");
    }

    /**
     * Shown while an e-mail is being sent; it can be cancelled by the user before the send
     * finishes.
     */
    private void setupProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Өгөгдөл таталт");
        progressDialog.setTitle("Өгөгдлийг татаж байна");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.setCancelable(true);
    }

    /**
     * Inflates one talon layout, fills it from theTalon or, when theTalon is null, from the
     * products field, and appends it to mother. first picks whether its sections become sectionA
     * to sectionD or sectionA2 to sectionD2, which createBitmapViews later captures. The image
     * branch instead lists report bitmaps into reportSection.
     */
    private void drawTalonView(TalonModel theTalon, boolean first) {
        logUtil.showLogStart("drawTalonView");
        try {

            // manager is null for talons and product lists, so the check stops at its first half
            // and bitmaps, still null then, is never read.
            if (manager == null || bitmaps.size() <= 1) {
                reportSection.setVisibility(View.GONE);
                View baseViewModel = getLayoutInflater().inflate(R.layout.layout_talon, null);
                // The local DDTD declared here comes from the inflated layout and shadows the
                // field of the same name, so the DDTD text set below lands in this talon.
                TextView organisationName = (TextView) baseViewModel.findViewById(R.id.organisationName), TTD = (TextView) baseViewModel.findViewById(R.id.TTD), DDTD = (TextView) baseViewModel.findViewById(R.id.DDTD), branch = (TextView) baseViewModel.findViewById(R.id.branch), taxType = (TextView) baseViewModel.findViewById(R.id.taxType), customerTTD = (TextView) baseViewModel.findViewById(R.id.customerTTD), customerName = (TextView) baseViewModel.findViewById(R.id.customerName), totalNXAT = (TextView) baseViewModel.findViewById(R.id.totalNXAT), totalNOAT = (TextView) baseViewModel.findViewById(R.id.totalNOAT), lottery = (TextView) baseViewModel.findViewById(R.id.lotteryId), lotteryLabel = (TextView) baseViewModel.findViewById(R.id.lotteryLabel), date = (TextView) baseViewModel.findViewById(R.id.date), sectionTop = (TextView) baseViewModel.findViewById(R.id.sectionTop), talonType = (TextView) baseViewModel.findViewById(R.id.talonType), footerA = (TextView) baseViewModel.findViewById(R.id.footerA), footerB = (TextView) baseViewModel.findViewById(R.id.footerB);
                TextView amountToPay = (TextView) baseViewModel.findViewById(R.id.amountToPay), amountPayed = (TextView) baseViewModel.findViewById(R.id.amountPayed), amountToReturn = (TextView) baseViewModel.findViewById(R.id.amountToReturn), talonNumber = (TextView) baseViewModel.findViewById(R.id.talonNumber);
                // The qrCode field is pointed at this layout's image, which createQRcode draws
                // into; it must be set before createQRcode runs below.
                qrCode = (ImageView) baseViewModel.findViewById(R.id.image);
                LinearLayout fillerA = (LinearLayout) baseViewModel.findViewById(R.id.fillerA);
                LinearLayout fillerB = (LinearLayout) baseViewModel.findViewById(R.id.fillerB);
                // Only one set of section fields is filled per call, so drawing the second talon
                // does not replace the first talon's sections.
                if (first) {
                    sectionA = (LinearLayout) baseViewModel.findViewById(R.id.sectionA);
                    sectionC = (LinearLayout) baseViewModel.findViewById(R.id.sectionC);
                    sectionD = (LinearLayout) baseViewModel.findViewById(R.id.sectionD);
                    sectionB = (LinearLayout) baseViewModel.findViewById(R.id.sectionBottom);
                } else {
                    sectionA2 = (LinearLayout) baseViewModel.findViewById(R.id.sectionA);
                    sectionC2 = (LinearLayout) baseViewModel.findViewById(R.id.sectionC);
                    sectionD2 = (LinearLayout) baseViewModel.findViewById(R.id.sectionD);
                    sectionB2 = (LinearLayout) baseViewModel.findViewById(R.id.sectionBottom);
                }
                // Seller name, ID and header lines come from LocalVariables and are the same for
                // every talon drawn.
                organisationName.setText(LocalVariables.mRegistrationName);
                // A products list comes without a talon (theTalon is null), so it shows no talon
                // number and no tax type.
                if (theTalon != null) {
                    talonNumber.setText(this.getResources().getString(R.string.talonNumber) + theTalon.getSkyBillGroup().getREFERENCE());
                }

                TTD.setText(this.getResources().getString(R.string.talonTTDBegin) + " " + LocalVariables.mRegistrationID);
                if (!LocalVariables.mBillHeaderPrint1.equalsIgnoreCase("")) {
                    branch.setText(this.getResources().getString(R.string.talonBranchBegin) + " " + LocalVariables.mBillHeaderPrint1);
                }
                // The second header line is appended after a line break to the branch text as it
                // stands, whether or not the first line was set.
                if (!LocalVariables.mBillHeaderPrint2.equalsIgnoreCase("")) {
                    branch.setText(branch.getText().toString().trim() + "\n " + LocalVariables.mBillHeaderPrint2);
                }
                // The tax type follows the bill's VAT string parsed as a number: "12.5" picks the
                // first text and "0" the second. A string that does not parse throws and ends the
                // drawing in the catch below.
                if (theTalon == null) {
                    taxType.setText("");
                } else if (Double.valueOf(theTalon.getSkyBillGroup().getVat()) > 0) {
                    taxType.setText("НӨАТ тооцох баримт");
                } else {
                    taxType.setText("НӨАТ тооцохгүй баримт");
                }

                // The fillers, the top section and both customer fields are hidden for every
                // layout drawn here; the customer values below are only set as text.
                fillerA.setVisibility(View.GONE);
                fillerB.setVisibility(View.GONE);
                sectionTop.setVisibility(View.GONE);
                customerTTD.setVisibility(View.GONE);
                customerName.setVisibility(View.GONE);
                // Without this reset the second talon's totals would start from the first talon's
                // sums.
                totalAmount = 0;
                nxatAmount = 0;
                noatAmount = 0;
                // A product list shows the date from LocalVariables.calendar, zero in both tax
                // columns, and hides the tax totals and lottery.
                if (products != null) {
                    date.setText(mainUtil.CalendareToString(LocalVariables.calendar));
                    // Each product adds one list_bill row to sectionB or sectionB2 and its amount
                    // to totalAmount; for amounts 1500 and 2500 the paid and to-pay lines show the
                    // formatted 4000.
                    for (Model_VatItemInfo theModel : products) {
                        totalAmount = totalAmount + theModel.getAmount();
                        View child = getLayoutInflater().inflate(R.layout.list_bill, null);
                        TextView theName = (TextView) child.findViewById(R.id.productName), count = (TextView) child.findViewById(R.id.productCount), noat = (TextView) child.findViewById(R.id.NOAT), nxat = (TextView) child.findViewById(R.id.NXAT), price = (TextView) child.findViewById(R.id.price), total = (TextView) child.findViewById(R.id.amount);
                        theName.setText(theModel.getItemName());
                        noat.setText("0 ₮");
                        nxat.setText("0 ₮");
                        price.setText(mainUtil.formatDoubleHundred(theModel.getPrice()) + "₮ ");
                        total.setText(mainUtil.formatDoubleHundred(theModel.getAmount()) + "₮ ");
                        count.setText(mainUtil.formatDoubleHundred(theModel.getCount()));
                        if (first) {
                            sectionB.addView(child);
                        } else {
                            sectionB2.addView(child);
                        }
                    }
                    totalNXAT.setVisibility(View.GONE);
                    totalNOAT.setVisibility(View.GONE);
                    lottery.setVisibility(View.GONE);
                    lotteryLabel.setVisibility(View.GONE);
                } else {
                    // createQRcode runs first so bitMapQR holds this talon's QR; with two talons
                    // the second call replaces it, and the e-mail then attaches the second talon's
                    // QR.
                    createQRcode(theTalon);
                    DDTD.setText(this.getResources().getString(R.string.talonDDTDBegin) + " " + theTalon.getSkyBillGroup().getInternalCode());
                    date.setText(theTalon.getSkyBillGroup().getACTIONDATE());

                    // A non-empty customer tax ID marks a company bill: the customer values and
                    // talon type are set and the SMS title uses the company string instead of the
                    // individual one.
                    if (!theTalon.getSkyBillGroup().getTAXREGISTERID().equalsIgnoreCase("")) {
                        customerTTD.setText(theTalon.getSkyBillGroup().getTAXREGISTERID());
                        customerName.setText(theTalon.getSkyBillGroup().getTAXCUSTOMNAME());
                        talonType.setText("Байгууллагад очих баримт");
                        smsBill = this.getResources().getString(R.string.talonTitleForCompany);
                    } else {
                        smsBill = this.getResources().getString(R.string.talonTitleForIndividual);
                    }
                    // After the title come the seller ID and internal code on one line, then the
                    // total and the lottery value on their own lines.
                    smsBill = smsBill + "\n" + this.getResources().getString(R.string.talonTTDBegin) + " " + LocalVariables.mRegistrationID;
                    smsBill = smsBill + " " + this.getResources().getString(R.string.talonDDTDBegin) + " " + theTalon.getSkyBillGroup().getInternalCode();

                    // TOTALAMOUNT is parsed as a double here, so a value that does not parse ends
                    // the drawing through the catch.
                    smsBill = smsBill + "\n Дүн " + mainUtil.formatDoubleHundred(Double.valueOf(theTalon.getSkyBillGroup().getTOTALAMOUNT()));
                    smsBill = smsBill + "\n" + this.getResources().getString(R.string.talonLotteryTitle) + ": " + theTalon.getSkyBillGroup().getLottery();

                    lottery.setText(theTalon.getSkyBillGroup().getLottery());

                    // Rows are built as in the list branch, but each also adds its two tax values
                    // to noatAmount and nxatAmount, which feed the two tax totals below.
                    for (Model_VatItemInfo theModel : theTalon.getProducts()) {
                        View child = getLayoutInflater().inflate(R.layout.list_bill, null);
                        TextView theName = (TextView) child.findViewById(R.id.productName), count = (TextView) child.findViewById(R.id.productCount), noat = (TextView) child.findViewById(R.id.NOAT), nxat = (TextView) child.findViewById(R.id.NXAT), price = (TextView) child.findViewById(R.id.price), total = (TextView) child.findViewById(R.id.amount);
                        theName.setText(theModel.getItemName());
                        noat.setText(mainUtil.formatDoubleHundred(theModel.getTax().getNoat()) + "₮");
                        noatAmount = noatAmount + theModel.getTax().getNoat();
                        nxat.setText(mainUtil.formatDoubleHundred(theModel.getTax().getNxat()) + "₮");
                        nxatAmount = nxatAmount + theModel.getTax().getNxat();
                        price.setText(mainUtil.formatDoubleHundred(theModel.getPrice()) + "₮ ");
                        total.setText(mainUtil.formatDoubleHundred(theModel.getAmount()) + "₮ ");
                        count.setText(mainUtil.formatDoubleHundred(theModel.getCount()));
                        totalAmount = totalAmount + theModel.getAmount();
                        if (first) {
                            sectionB.addView(child);
                        } else {
                            sectionB2.addView(child);
                        }
                    }
                    totalNXAT.setText(this.getResources().getString(R.string.talonNXATBegin) + " " + mainUtil.formatDoubleHundred(nxatAmount) + "₮");
                    totalNOAT.setText(this.getResources().getString(R.string.talonNOATBegin) + " " + mainUtil.formatDoubleHundred(noatAmount) + "₮");
                }
                // These append to the label text already in the layout; paid and to-pay both equal
                // the summed total, and change is always the literal 0.0.
                amountPayed.setText(amountPayed.getText().toString() + mainUtil.formatDoubleHundred(totalAmount) + "₮");
                amountToPay.setText(amountToPay.getText().toString() + mainUtil.formatDoubleHundred(totalAmount) + "₮");
                amountToReturn.setText(amountToReturn.getText().toString() + "0.0₮");

                if (!LocalVariables.PosBillFooterLineText1.equalsIgnoreCase("")) {
                    footerA.setText(LocalVariables.PosBillFooterLineText1);
                    footerA.setVisibility(View.GONE);
                } else {
                    footerA.setVisibility(View.GONE);
                }
                // footerB shows the second configured footer line and is hidden when that line is
                // empty.
                if (!LocalVariables.PosBillFooterLineText2.equalsIgnoreCase("")) {
                    footerB.setText(LocalVariables.PosBillFooterLineText2);
                } else {
                    footerB.setVisibility(View.GONE);
                }
                // Adding the layout to mother puts it on screen; its sections must be attached
                // there before createBitmapViews can capture them.
                mother.addView(baseViewModel);
            } else {
                // Each decoded page becomes one list_bitmap row in reportSection, and the method
                // returns before the end log.
                for (int i = 0; i < bitmaps.size(); i++) {

                    View child = getLayoutInflater().inflate(R.layout.list_bitmap, null);
                    ImageView imageRow = (ImageView) child.findViewById(R.id.report);
                    imageRow.setImageBitmap(bitmaps.get(i));
                    reportSection.addView(child);
                }
                return;
            }
        } catch (Exception ex) {
            // Any failure, including a number that does not parse, is logged and alerted; since
            // mother.addView is the last step, a partly filled layout is not added.
            logUtil.showLogError("drawTalonView", ex);
            mainUtil.showErrorAlert("drawTalonView", ex);
        }
        logUtil.showLogEnd("drawTalonView");
    }

    /**
     * Reads the intent extras and prepares one of three contents; with no extras or none of the
     * known keys the activity finishes. The detection thread is started first but only polls once
     * onResume sets detectFlag.
     */
    @SuppressLint("MissingPermission")
    private void setValues() {
        logUtil.showLogStart("setValues");
        Bundle extras = getIntent().getExtras();
        // The Application object is cast to LocalVariables; the e-mail handler and mail task read
        // the sender account and path through it.
        localVariables = (LocalVariables) getApplication();
        back.setVisibility(View.INVISIBLE);
        isDouble = false;
        name.setText("Printer: " + LocalVariables.PrinterType);
        mDetectPrinterThread = new DetectPrinterThread();
        mDetectPrinterThread.start();
        try {
            if (extras != null) {
                if (extras.containsKey("Talon")) {
                    TalonModel talon;
                    talon = (TalonModel) extras.getSerializable("Talon");
                    talonToMail = talon;

                    // The first talon is drawn into the first section set; a TalonSecond extra
                    // draws a second layout into the second set and sets isDouble so both are
                    // captured and printed.
                    drawTalonView(talon, true);
                    if (extras.containsKey("TalonSecond")) {
                        isDouble = true;
                        talon = (TalonModel) extras.getSerializable("TalonSecond");
                        drawTalonView(talon, false);
                    }

                    // The SMS button appears only when the SIM is ready, and the e-mail button
                    // only when a valid sender address and a non-empty password are configured.
                    if (((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimState() == TelephonyManager.SIM_STATE_READY) {
                        smsButton.setVisibility(View.VISIBLE);
                    }
                    if (mainUtil.isValidEmailAddress(LocalVariables.Email) && LocalVariables.EmailPassword.length() > 0) {
                        emailButton.setVisibility(View.VISIBLE);
                    }
                    isTalon = true;
                } else if (extras.containsKey("products")) {
                    // A product list has no talon, so neither send button is made visible here and
                    // smsBill stays null.
                    products = (ArrayList<Model_VatItemInfo>) extras.getSerializable("products");
                    // The list is drawn in the talon layout and printed from its sections, as a
                    // talon is.
                    drawTalonView(null, true);
                    isTalon = true;
                } else if (extras.containsKey("report")) {
                    // PNGManager lists the page files for the report path and each is decoded as
                    // ARGB_8888 in list order. decodeFile returns null for a file it cannot
                    // decode, and that null is kept in the list.
                    reportBitmapPath = extras.getString("report");
                    manager = new PNGManager(this, reportBitmapPath);
                    bitmaps = new ArrayList<>();
                    ArrayList<String> filePaths = new ArrayList<>();
                    filePaths = manager.getFilePathNames();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    for (String fn : filePaths) {
                        bitmaps.add(BitmapFactory.decodeFile(fn, options));
                    }

                    // isTalon false makes onResume skip the capture and makes Print send these
                    // pages instead of sections.
                    isTalon = false;
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } catch (Exception ex) {
            mainUtil.showToastError("setValues", ex);
            logUtil.showLogError("setValues", ex);
        }
        logUtil.showLogEnd("setValues");
    }

    private void createBitmapTalons() {
        manager = new PNGManager(this, LocalVariables.BillBitmapPath);
        bitmaps = new ArrayList<>();
        ArrayList<String> filePaths = new ArrayList<>();
        filePaths = manager.getFilePathNames();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        for (String fn : filePaths) {
            bitmaps.add(BitmapFactory.decodeFile(fn, options));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        logUtil.showLogStart("onResume");
        try {
            // Switching detectFlag on resumes printer polling each time the activity comes to the
            // front.
            detectFlag = true;
            // For a talon not yet printed, captures are queued and Print is called 100 ms later.
            // If the printer has not answered by then, Print returns without printing and
            // afterPrinterDetected prints later while isFirst still holds.
            if (isTalon == true && isFirst) {
                createBitmapViews();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Print();
                    }
                }, 100);
            }
        } catch (Exception ex) {
            logUtil.showLogError("onResume", ex);
        }
        logUtil.showLogEnd("onResume");
    }

    /**
     * Queues one capture per section with View.post, so each runs later on the UI thread once the
     * section is attached. Results land in the image fields whenever the runnables run and nothing
     * here waits for them. A failed capture shows a toast and leaves that field as it was.
     */
    private void createBitmapViews() {
        sectionA.post(new Runnable() {
            @Override
            public void run() {
                logUtil.showLogStart(" sectionA.post");
                try {
                    bitMapTalonA = mainUtil.getBitmapFromView(sectionA);
                    logUtil.showLogState("sectionA.post", "bitMapTalonA.ByteCount: " + mainUtil.getByteToKB(bitMapTalonA.getByteCount()) + "KB");
                } catch (Exception ex) {
                    mainUtil.showToastError("sectionA.post", ex);
                }
                logUtil.showLogEnd("sectionA.post");
            }
        });
        sectionB.post(new Runnable() {
            @Override
            public void run() {
                logUtil.showLogStart(" sectionBottom.post");
                try {
                    bitMapTalonB = mainUtil.getBitmapFromView(sectionB);
                    logUtil.showLogState("bitMapTalonB.post", "bitMapTalonB.ByteCount: " + mainUtil.getByteToKB(bitMapTalonB.getByteCount()) + "KB");
                } catch (Exception ex) {
                    mainUtil.showToastError("sectionBottom.post", ex);
                }
                logUtil.showLogEnd("sectionBottom.post");
            }
        });
        sectionC.post(new Runnable() {
            @Override
            public void run() {
                logUtil.showLogStart(" sectionC.post");
                try {
                    bitMapTalonC = mainUtil.getBitmapFromView(sectionC);
                    logUtil.showLogState("bitMapTalonC.post", "bitMapTalonC.ByteCount: " + mainUtil.getByteToKB(bitMapTalonC.getByteCount()) + "KB");
                } catch (Exception ex) {
                    mainUtil.showToastError("sectionC.post", ex);
                }
                logUtil.showLogEnd("sectionC.post");
            }
        });

        sectionD.post(new Runnable() {
            @Override
            public void run() {
                logUtil.showLogStart(" sectionD.post");
                try {
                    bitMapTalonD = mainUtil.getBitmapFromView(sectionD);
                } catch (Exception ex) {
                    mainUtil.showToastError("sectionD.post", ex);
                }
                logUtil.showLogEnd("sectionD.post");
            }
        });
        // The second set is captured only for two talons, since its section fields are null
        // otherwise.
        if (isDouble) {
            sectionA2.post(new Runnable() {
                @Override
                public void run() {
                    logUtil.showLogStart(" sectionD.post");
                    try {
                        bitMapTalonA2 = mainUtil.getBitmapFromView(sectionA2);
                    } catch (Exception ex) {
                        mainUtil.showToastError("sectionD.post", ex);
                    }
                    logUtil.showLogEnd("sectionD.post");
                }
            });
            sectionB2.post(new Runnable() {
                @Override
                public void run() {
                    logUtil.showLogStart(" sectionD.post");
                    try {
                        bitMapTalonB2 = mainUtil.getBitmapFromView(sectionB2);
                    } catch (Exception ex) {
                        mainUtil.showToastError("sectionD.post", ex);
                    }
                    logUtil.showLogEnd("sectionD.post");
                }
            });
            sectionC2.post(new Runnable() {
                @Override
                public void run() {
                    logUtil.showLogStart(" sectionD.post");
                    try {
                        bitMapTalonC2 = mainUtil.getBitmapFromView(sectionC2);
                    } catch (Exception ex) {
                        mainUtil.showToastError("sectionD.post", ex);
                    }
                    logUtil.showLogEnd("sectionD.post");
                }
            });
            sectionD2.post(new Runnable() {
                @Override
                public void run() {
                    logUtil.showLogStart(" sectionD.post");
                    try {
                        bitMapTalonD2 = mainUtil.getBitmapFromView(sectionD2);
                    } catch (Exception ex) {
                        mainUtil.showToastError("sectionD.post", ex);
                    }
                    logUtil.showLogEnd("sectionD.post");
                }
            });
        }
    }

    /**
     * Looks up the activity layout views; the section fields are not among them because they
     * belong to the inflated talon layouts.
     */
    private void init() {
        logUtil.showLogStart("init");
        try {
            print = (Button) findViewById(R.id.print);
            emailButton = (Button) findViewById(R.id.email);
            smsButton = (Button) findViewById(R.id.sms);
            name = (TextView) findViewById(R.id.name);
            reportSection = (LinearLayout) findViewById(R.id.reportSection);

            mother = (LinearLayout) findViewById(R.id.mother);
            detail = (TextView) findViewById(R.id.detail);
            back = (ImageView) findViewById(R.id.back);
            finishButton = (ImageView) findViewById(R.id.finish);
            inputMail = (EditText) findViewById(R.id.inputMail);
            inputNumber = (EditText) findViewById(R.id.inputNumber);
            inputMailMother = (LinearLayout) findViewById(R.id.inputMailMother);
            inputNumberMother = (LinearLayout) findViewById(R.id.inputNumberMother);
        } catch (Exception ex) {
            logUtil.showLogError("init", ex);
            mainUtil.showErrorAlert("init", ex);
        }
        logUtil.showLogEnd("init");
    }

    private void setListeners() {
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logUtil.showLogStart("emailButton");
                // Opening the mail input hides the phone input. The first tap only reveals the
                // address field; the next tap validates and sends.
                inputNumberMother.setVisibility(View.GONE);
                if (inputMailMother.getVisibility() == View.GONE) {
                    inputMailMother.setVisibility(View.VISIBLE);
                    return;
                } else {
                    String emailText = inputMail.getText().toString();
                    if (emailText == null) {
                        mainUtil.showAlert("Мэйл хаягаа бичнэ үү");
                        return;
                    } else if (emailText.trim().equalsIgnoreCase("")) {
                        mainUtil.showAlert("Мэйл хаягаа бичнэ үү");
                        return;
                    } else if (!mainUtil.isValidEmailAddress(emailText)) {
                        mainUtil.showAlert("Мэйл хаягаа зөв бичнэ үү");
                        return;
                    }
                    // The QR bitmap is written under the base path as talonBitmap, and the mail
                    // task attaches LocalVariables.Path plus talonBitmap.png, so both must keep
                    // the same base path and name.
                    mainUtil.storeImage(bitMapQR, localVariables.Path, "talonBitmap");
                    new MailSendingProcess().execute("");
                    // The input closes as soon as the task starts; success or failure is reported
                    // later by the task.
                    inputMailMother.setVisibility(View.GONE);
                }
                logUtil.showLogEnd("emailButton");
            }
        });
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMailMother.setVisibility(View.GONE);
                // smsBill is null for product lists and reports, so SMS is refused for them.
                if (smsBill == null) {
                    mainUtil.showAlert("Талон үүсээгүй байна.");
                } else if (smsBill.trim().equalsIgnoreCase("") || smsBill.trim().length() == 0) {
                    mainUtil.showAlert("Талон үүсээгүй байна.");
                } else {
                    if (inputNumberMother.getVisibility() == View.GONE) {
                        inputNumberMother.setVisibility(View.VISIBLE);
                    } else {
                        String phoneText = inputNumber.getText().toString();
                        if (phoneText == null) {
                            mainUtil.showAlert("Утасны дугаараа бичнэ үү");
                            return;
                        } else if (phoneText.trim().equalsIgnoreCase("")) {
                            mainUtil.showAlert("Утасны дугаараа бичнэ үү");
                            return;
                        } else if (phoneText.trim().length() != 8) {
                            mainUtil.showAlert("Утасны дугаараа зөв бичнэ үү");
                            return;
                        }
                        inputNumberMother.setVisibility(View.GONE);
                        // The number and text travel as the address and sms_body extras to
                        // whichever messaging app the user picks from the chooser.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("smsto:"));
                        i.setType("vnd.android-dir/mms-sms");
                        i.putExtra("address", phoneText);
                        i.putExtra("sms_body", smsBill);
                        startActivity(Intent.createChooser(i, "Send sms via:"));
                        // RESULT_OK is set once the chooser opens, whether or not a message is
                        // sent.
                        setResult(RESULT_OK);
                    }
                }
            }
        });
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logUtil.showLogStart(" print.onClick");
                if (printReady) {
                    if (isTalon) {
                        // A talon with any of the first four images missing gets a new capture
                        // instead of a print, so the user must tap again once the captures have
                        // run.
                        if (bitMapTalonA == null || bitMapTalonB == null || bitMapTalonC == null || bitMapTalonD == null) {
                            createBitmapViews();
                        } else {
                            Print();
                        }
                    } else {
                        Print();
                    }
                } else {
                    mainUtil.showToastLong("Хэвлэгч завгүй");
                }
                logUtil.showLogEnd(" print.onClick");
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Sends the prepared images to izkcService in order and returns without printing when
     * printReady is false. printReady is restored after the try, so an exception from the service
     * still leaves the next call able to print.
     */
    private void Print() {
        logUtil.showLogStart("Print.Thread.Run");
        if (printReady) {
            printReady = false;
            try {
                if (isTalon) {
                    // All four images must exist or nothing of this talon prints; isFirst is still
                    // cleared below, so the automatic print is not repeated.
                    if (bitMapTalonA != null && bitMapTalonB != null && bitMapTalonC != null && bitMapTalonD != null) {
                        izkcService.printImageGray(bitMapTalonA);
                        izkcService.printImageGray(bitMapTalonB);
                        izkcService.printImageGray(bitMapTalonC);
                        izkcService.printImageGray(bitMapTalonD);

                        if (isDouble) {
                            // The second talon prints after the first only when all four of its
                            // images exist; otherwise it is skipped while the first still prints.
                            if (bitMapTalonA2 != null && bitMapTalonB2 != null && bitMapTalonC2 != null && bitMapTalonD2 != null) {
                                izkcService.printImageGray(bitMapTalonA2);
                                izkcService.printImageGray(bitMapTalonB2);
                                izkcService.printImageGray(bitMapTalonC2);
                                izkcService.printImageGray(bitMapTalonD2);
                            }
                        }
                    }
                    isFirst = false;
                } else {
                    // Pages print only when there are at least two; a single page prints nothing
                    // and leaves isFirst true.
                    if (bitmaps != null && bitmaps.size() > 1) {
                        logUtil.showLogState("Print.Thread.Run", "bitmaps.size: " + bitmaps.size());
                        for (int i = 0; i < bitmaps.size(); i++) {
                            izkcService.printImageGray(bitmaps.get(i));
                        }

                        // reports other than the bill print their last page eight more times
                        if (!LocalVariables.BillBitmapPath.equalsIgnoreCase(reportBitmapPath)) {
                            izkcService.printImageGray(bitmaps.get(bitmaps.size() - 1));
                            izkcService.printImageGray(bitmaps.get(bitmaps.size() - 1));
                            izkcService.printImageGray(bitmaps.get(bitmaps.size() - 1));
                            izkcService.printImageGray(bitmaps.get(bitmaps.size() - 1));
                            izkcService.printImageGray(bitmaps.get(bitmaps.size() - 1));

                            izkcService.printImageGray(bitmaps.get(bitmaps.size() - 1));
                            izkcService.printImageGray(bitmaps.get(bitmaps.size() - 1));
                            izkcService.printImageGray(bitmaps.get(bitmaps.size() - 1));

                        }
                        isFirst = false;
                    }
                }
                // RESULT_OK is set whenever no exception occurred, even if the checks above
                // printed nothing.
                setResult(RESULT_OK);
            } catch (Exception ex) {
                logUtil.showLogError("Print.Thread.Run", ex);
            }
            printReady = true;
        }
        logUtil.showLogEnd("Print.Thread.Run");
    }

    /**
     * Encodes the talon's QR text into a 384 by 384 bitmap, stores it in bitMapQR and shows it in
     * the current layout's image. Empty text leaves both as they were, so bitMapQR keeps any
     * earlier QR.
     */
    private void createQRcode(TalonModel talon) {
        logUtil.showLogStart("createQRcode");
        try {
            if (talon.getQrText().length() > 0) {
                bitMapQR = BarcodeCreater.encode2dAsBitmap(talon.getQrText(), 384, 384);
                qrCode.setImageBitmap(bitMapQR);
            }
        } catch (Exception ex) {
            mainUtil.showToastError("createQRcode", ex.getMessage());
            logUtil.showLogError("createQRcode", ex);
        }
        logUtil.showLogEnd("createQRcode");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    /**
     * Hides both input rows without sending anything.
     */
    public void cancelEvent(View view) {
        logUtil.showLogStart("cancelEvent");
        try {
            inputMailMother.setVisibility(View.GONE);
            inputNumberMother.setVisibility(View.GONE);
        } catch (Exception ex) {
            logUtil.showLogError("cancelEvent", ex);
        }
        logUtil.showLogEnd("cancelEvent");
    }

    /**
     * Sends the talon by e-mail off the UI thread. doInBackground returns null once the mail is
     * sent, or the error when building or sending it failed; onPostExecute shows the success
     * alert a second later only in the first case, and the failure alert at once otherwise.
     */
    public class MailSendingProcess extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            logUtil.showLogStart("MailSendingProcess.onPreExecute");
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            logUtil.showLogEnd("MailSendingProcess.onPreExecute");
        }

        @Override
        public String doInBackground(String... url) {
            String s = url[0];
            try {
                logUtil.showLogStart("MailSendingProcess.doInBackground");

                GMailSender sender = new GMailSender(localVariables.Email, localVariables.EmailPassword);
                // The subject date comes from the first talon even when two were drawn.
                String subject = "Үйлчлүүлэгч таны талоны баримт " + BluePrinterActivity.this.getResources().getString(R.string.talonDateBegin) + " " + talonToMail.getSkyBillGroup().getACTIONDATE();
                sender.createMail(subject, smsBill, localVariables.Email, inputMail.getText().toString().trim());

                sender.addAttachment(LocalVariables.Path + "talonBitmap.png", "T\u0430\u043b\u043e\u043d\u044b \u0437\u0443\u0440\u0433\u0430\u043d \u0445\u044d\u043b\u0431\u044d\u0440");
                sender.sendMail();
                logUtil.showLogEnd("MailSendingProcess.doInBackground");
                setResult(RESULT_OK);
            } catch (Exception ex) {
                logUtil.showLogError("MailSendingProcess.doInBackground", "Exception: " + ex.getMessage());
                // The exception's text is returned so onPostExecute can tell failure from success;
                // the progress dialog stays up until then.
                return String.valueOf(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            logUtil.showLogStart("MailSendingProcess.onPostExecute");
            if (s == null) {
                new Handler().postDelayed(waiter, 1000);
            } else {
                progressDialog.cancel();
                mainUtil.showAlert("Мэйл илгээгдсэнгүй");
            }
            logUtil.showLogEnd("MailSendingProcess.onPostExecute");
        }
    }

    /**
     * Posted by onPostExecute after a successful send; it closes the dialog and shows the success
     * alert on the UI thread.
     */
    private Runnable waiter = new Runnable() {
        @Override
        public void run() {
            progressDialog.cancel();
            mainUtil.showAlert("Мэйл амжилттай илгээгдлээ");
        }
    };

    @Override
    protected void handleStateMessage(Message message) {
        super.handleStateMessage(message);
        logUtil.showLogStart("handleStateMessage");
        try {
            // Codes 21 and 22 come from DetectPrinterThread: 21 carries the firmware version
            // string in obj and 22 reports the timeout. Codes 17 and 18 only show toasts, and
            // other codes are ignored.
            switch (message.what) {
                case 17:
                    mainUtil.showToast("Service bind success");
                    break;
                case 18:
                    mainUtil.showToast("Service bind failed");
                    break;
                case 21:
                    afterPrinterDetected((String) message.obj);
                    break;
                case 22:
                    mainUtil.showToast(getString(R.string.printer_link_timeout));
                    break;
            }

        } catch (Exception ex) {
            logUtil.showLogError("handleStateMessage", ex);
        }
        logUtil.showLogEnd("handleStateMessage");
    }

    /**
     * Runs when the printer first answers. createBitmapViews only queues captures, so the Print
     * called right after it uses the images that already exist.
     */
    private void afterPrinterDetected(String printerSoftVersion) {
        logUtil.showLogStart("afterPrinterBindSuccess");
        try {
            if (isTalon) {
                if (bitMapTalonA == null || bitMapTalonB == null || bitMapTalonC == null || bitMapTalonD == null) {
                    createBitmapViews();
                }
            }
            if (isFirst) {
                Print();
            }
            // Shows the version passed from the thread followed by the service's status text;
            // getPrinterStatus can throw RemoteException, which is caught below.
            detail.setText(printerSoftVersion + mainUtil.correctTextValue(izkcService.getPrinterStatus()));
            name.setText("Хэвлэгч: " + DeviceModel);

        } catch (RemoteException e) {
            logUtil.showLogError("afterPrinterBindSuccess", "RemoteException: " + e.getMessage());
        } catch (Exception ex) {
            logUtil.showLogError("afterPrinterBindSuccess", ex);
        }
        logUtil.showLogEnd("afterPrinterBindSuccess");
    }

    @Override
    protected void onDestroy() {
        logUtil.showLogStart("onDestroy");
        if (mDetectPrinterThread != null) {
            // Clearing runFlag ends the loop on its next pass; the interrupt alone would not,
            // because SystemClock.sleep does not throw when interrupted.
            runFlag = false;
            mDetectPrinterThread.interrupt();
            mDetectPrinterThread = null;
        }
        logUtil.showLogEnd("onDestroy");
        super.onDestroy();

    }

    /**
     * Polls izkcService about once per millisecond while detectFlag is on, sending message 21 with
     * the firmware version on success or 22 on timeout, and keeps looping idle until runFlag is
     * cleared.
     */
    class DetectPrinterThread extends Thread {
        @Override
        public void run() {
            super.run();
            logUtil.showLogStart("DetectPrinterThread.run");
            try {
                // poll the printer until it reports a firmware version or the link times out
                long start_time = SystemClock.elapsedRealtime();
                while (runFlag) {
                    if (detectFlag) {
                        try {

                            // While izkcService is null the loop keeps waiting and the elapsed
                            // time is not checked.
                            if (izkcService != null) {
                                String printerSoftVersion = izkcService.getFirmwareVersion1();
                                if (TextUtils.isEmpty(printerSoftVersion)) {
                                    // An empty version means the printer has not answered yet;
                                    // moduleFlag is passed to the service again on each such pass
                                    // before the timeout check.
                                    izkcService.setModuleFlag(moduleFlag);
                                    // With start_time at 5000 and the clock at 35001, time_lapse
                                    // is 30001, above the 30000 limit, so detection stops.
                                    float time_lapse = SystemClock.elapsedRealtime() - start_time;
                                    // When the time since detection was turned on passes the
                                    // 30000 ms limit, detection stops and message 22 is posted, so
                                    // the handler shows the link-timeout toast. printReady stays
                                    // false, so Print() and the print button will not send
                                    // anything.
                                    if (time_lapse > PINTER_LINK_TIMEOUT_MAX) {
                                        detectFlag = false;
                                        printReady = false;
                                        sendEmptyMessage(22);
                                    }
                                } else {
                                    // Clearing detectFlag stops polling until onResume sets it
                                    // again. The loop itself keeps running until onDestroy clears
                                    // runFlag. printReady is set before message 21 is sent, so the
                                    // first print it starts finds the printer ready.
                                    detectFlag = false;
                                    printReady = true;
                                    sendMessage(21, printerSoftVersion);
                                }
                            }
                        } catch (RemoteException e) {
                            // A remote failure is only printed; the loop retries on its next pass
                            // and start_time is kept, so the timeout keeps counting.
                            e.printStackTrace();
                        }
                    } else {
                        // While detection is off the start time follows the clock, so the
                        // timeout counts from the moment onResume turns detection on.
                        start_time = SystemClock.elapsedRealtime();
                    }
                    // The short sleep keeps the loop from spinning without pause between polls.
                    SystemClock.sleep(1);
                }
            } catch (Exception ex) {
                logUtil.showLogError("DetectPrinterThread.run", ex);
            }
            logUtil.showLogEnd("DetectPrinterThread.run");
        }
    }
}
