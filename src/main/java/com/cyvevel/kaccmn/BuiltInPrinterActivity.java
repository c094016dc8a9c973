/*
 * Shows a sales receipt or a set of report images on screen and sends them to a built-in printer
 * through the inherited izkcService. onCreate finds the views, reads the intent extras and builds
 * one of three layouts: a plain item bill, a tax receipt with a QR code, or a column of images
 * loaded from a report folder. A background thread polls the printer until it reports a firmware
 * version or times out. It then posts message 21 or 22 to handleStateMessage, and the first
 * successful detection prints automatically. The volatile printReady flag is shared between that
 * thread and the print paths, and a print runs only while it is true.
 */
package com.cyvevel.kaccmn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrorex.printer.BarcodeCreater;
import com.cyvevel.kaccmn.BuildInPrinter.LogUtil;
import com.cyvevel.kaccmn.BuildInPrinter.UtilMain;
import com.cyvevel.kaccmn.database.Model_VatItemInfo;
import com.cyvevel.kaccmn.managers.PNGManager;
import com.cyvevel.kaccmn.models.TalonModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Bill mode draws the receipt into four layout sections that are snapshotted into bitmaps once
 * laid out; report mode prints the decoded files one after another.
 */
public class BuiltInPrinterActivity extends BaseActivity {
    private TextView amountToReturn, amountPayed, amountToPay, totalNXAT, totalNOAT, lottery, lotteryLabel, TTD, DDTD, branch, organisationName, talonType,
            date, customerTTD, customerName, detail, footerA, footerB, sectionTop, name, talonNumber;
    private ImageView qrCode, back;
    private Button Bprint = null;
    private Bitmap bitMapTalonA = null, bitMapTalonB = null, bitMapTalonC = null, bitMapTalonD = null, bitMapQR = null;
    boolean isPrint = true;
    /**
     * Volatile because DetectPrinterThread reads and writes these while the UI side reads and
     * writes them too; runFlag ends the thread, detectFlag turns polling on, and isFirst stays
     * true until one print finishes without an exception.
     */
    private volatile boolean printReady = false, runFlag = true, detectFlag = false, isFirst = true;
    /**
     * Milliseconds on the SystemClock.elapsedRealtime clock, compared against a float lapse in the
     * detection loop.
     */
    private float PINTER_LINK_TIMEOUT_MAX = 30000;
    /**
     * noatAmount and nxatAmount are never reset, so their sums are right only because
     * drawTalonView runs once per activity instance, starting from the field default of zero.
     */
    private double totalAmount, noatAmount, nxatAmount;
    private LinearLayout sectionD, sectionA, sectionC, billSection, reportSection, sectionBottom, fillerA, fillerB;
    /**
     * Printed by printBitmapRaster and printBitmapGray only when non-null; nothing in this class
     * assigns it.
     */
    private Bitmap mBitmap = null;
    private TalonModel talon;
    private ArrayList<Model_VatItemInfo> products;
    /**
     * Decoded report images, filled only in report mode; Print walks this list when the four
     * section bitmaps are not all present.
     */
    private ArrayList<Bitmap> bitmaps;
    /**
     * Non-null exactly when the "report" extra was given, so it doubles as the switch between bill
     * mode and report mode in drawTalonView and onResume.
     */
    private PNGManager manager;
    private String reportBitmapPath;
    LocalVariables localVariables;
    /**
     * Started in setValues and stopped in onDestroy through runFlag.
     */
    DetectPrinterThread mDetectPrinterThread;
    private UtilMain mainUtil;
    private LogUtil logUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logUtil = new LogUtil("BuiltInPrinterActivity");
        logUtil.showLogStart("onCreate");
        mainUtil = new UtilMain(BuiltInPrinterActivity.this);
        // The order matters: init must fill the view fields before setListeners and drawTalonView
        // use them, and setValues must read talon, products or the report before drawTalonView
        // chooses a layout from them. Any exception is logged and shown in an alert rather than
        // ending the activity.
        try {
            setContentView(R.layout.activity_printer);
            init();
            setListeners();
            setValues();
            drawTalonView();
        } catch (Exception ex) {
            logUtil.showLogError("onCreate", ex);
            mainUtil.showErrorAlert("onCreate", ex);
        }
        logUtil.showLogEnd("onCreate");
    }

    /**
     * Fills the bill layout once. Example: products with amounts 1500 and 2500 give totalAmount
     * 4000, and that formatted value is appended to the paid and to-pay labels.
     */
    private void drawTalonView() {
        logUtil.showLogStart("drawTalonView");
        try {
            // The bill layout is used when no report was given; a report folder shows its images,
            // however many it holds.
            if (manager == null) {
                // Bill mode: the report area is hidden and the header is built from the
                // registration data held in LocalVariables.
                billSection.setVisibility(View.VISIBLE);
                reportSection.setVisibility(View.GONE);

                organisationName.setText(LocalVariables.mRegistrationName);
                TTD.setText(getResources().getString(R.string.talonTTDBegin) + " " + LocalVariables.mRegistrationID);
                // An empty header line leaves the branch text as the layout set it; a second line
                // is appended after a newline.
                if (!LocalVariables.mBillHeaderPrint1.equalsIgnoreCase("")) {
                    branch.setText(getResources().getString(R.string.talonBranchBegin) + " " + LocalVariables.mBillHeaderPrint1);
                }
                if (!LocalVariables.mBillHeaderPrint2.equalsIgnoreCase("")) {
                    branch.setText(branch.getText().toString().trim() + "\n " + LocalVariables.mBillHeaderPrint2);
                }
                fillerA.setVisibility(View.GONE);
                fillerB.setVisibility(View.GONE);

                sectionTop.setVisibility(View.GONE);
                customerTTD.setVisibility(View.GONE);
                customerName.setVisibility(View.GONE);
                // Reset here before either loop adds item amounts to it.
                totalAmount = 0;


                // A products list wins over talon here because setValues sets only one of them;
                // when products is null the talon branch assumes talon was given.
                if (products != null) {
                    date.setText(mainUtil.CalendareToString(LocalVariables.calendar));

                    // Each item inflates one list_bill row and adds it to sectionBottom, so that
                    // section grows with the item count before it is snapshotted.
                    for (Model_VatItemInfo theModel : products) {
                        totalAmount = totalAmount + theModel.getAmount();

                        View child = getLayoutInflater().inflate(R.layout.list_bill, null);
                        TextView theName = child.findViewById(R.id.productName);
                        TextView count = child.findViewById(R.id.productCount);
                        TextView noat = child.findViewById(R.id.NOAT);
                        TextView nxat = child.findViewById(R.id.NXAT);
                        TextView price = child.findViewById(R.id.price);
                        TextView total = child.findViewById(R.id.amount);

                        theName.setText(theModel.getItemName());

                        // The plain bill has no tax data, so both tax columns show zero and the
                        // tax totals and lottery lines are hidden below.
                        noat.setText("0 ₮");
                        nxat.setText("0 ₮");
                        price.setText(mainUtil.formatDoubleHundred(theModel.getPrice()) + "₮ ");
                        total.setText(mainUtil.formatDoubleHundred(theModel.getAmount()) + "₮ ");
                        count.setText(mainUtil.formatDoubleHundred(theModel.getCount()));

                        sectionBottom.addView(child);
                    }
                    totalNXAT.setVisibility(View.GONE);
                    totalNOAT.setVisibility(View.GONE);
                    lottery.setVisibility(View.GONE);
                    lotteryLabel.setVisibility(View.GONE);
                } else {
                    // The talon branch draws the QR code and fills the receipt id, date and
                    // lottery from the bill group.
                    createQRcode();
                    DDTD.setText(getResources().getString(R.string.talonDDTDBegin) + " " + talon.getSkyBillGroup().getInternalCode());
                    date.setText(talon.getSkyBillGroup().getACTIONDATE());
                    // A non-empty customer tax register id fills the customer fields and replaces
                    // the receipt type text.
                    if (!talon.getSkyBillGroup().getTAXREGISTERID().equalsIgnoreCase("")) {
                        customerTTD.setText(talon.getSkyBillGroup().getTAXREGISTERID());
                        customerName.setText(talon.getSkyBillGroup().getTAXCUSTOMNAME());
                        talonType.setText("Байгууллагад очих баримт");
                    }
                    lottery.setText(talon.getSkyBillGroup().getLottery());

                    for (Model_VatItemInfo theModel : talon.getProducts()) {
                        View child = getLayoutInflater().inflate(R.layout.list_bill, null);

                        TextView theName = child.findViewById(R.id.productName);
                        TextView count = child.findViewById(R.id.productCount);
                        TextView noat = child.findViewById(R.id.NOAT);
                        TextView nxat = child.findViewById(R.id.NXAT);
                        TextView price = child.findViewById(R.id.price);
                        TextView total = child.findViewById(R.id.amount);

                        theName.setText(theModel.getItemName());
                        noat.setText(mainUtil.formatDoubleHundred(theModel.getTax().getNoat()) + "₮");
                        // The per-item NOAT and NXAT values are shown in the row and also summed
                        // for the totals line after the loop.
                        noatAmount = noatAmount + theModel.getTax().getNoat();
                        nxat.setText(mainUtil.formatDoubleHundred(theModel.getTax().getNxat()) + "₮");
                        nxatAmount = nxatAmount + theModel.getTax().getNxat();
                        price.setText(mainUtil.formatDoubleHundred(theModel.getPrice()) + "₮ ");
                        total.setText(mainUtil.formatDoubleHundred(theModel.getAmount()) + "₮ ");
                        count.setText(mainUtil.formatDoubleHundred(theModel.getCount()));

                        totalAmount = totalAmount + theModel.getAmount();

                        sectionBottom.addView(child);
                    }
                    totalNXAT.setText(getResources().getString(R.string.talonNXATBegin) + " " + mainUtil.formatDoubleHundred(nxatAmount) + "₮");
                    totalNOAT.setText(getResources().getString(R.string.talonNOATBegin) + " " + mainUtil.formatDoubleHundred(noatAmount) + "₮");
                }
                // Appends to whatever label text the layout holds, so calling this twice would
                // append the amount twice.
                amountPayed.setText(amountPayed.getText().toString() + mainUtil.formatDoubleHundred(totalAmount) + "₮");
                amountToPay.setText(amountToPay.getText().toString() + mainUtil.formatDoubleHundred(totalAmount) + "₮");
                amountToReturn.setText(amountToReturn.getText().toString() + "0.0₮");

                // A non-empty second footer line is shown; an empty one hides its view.
                if (!LocalVariables.PosBillFooterLineText1.equalsIgnoreCase("")) {
                    footerA.setText(LocalVariables.PosBillFooterLineText1);
                    footerA.setVisibility(View.GONE);
                } else {
                    footerA.setVisibility(View.GONE);
                }
                if (!LocalVariables.PosBillFooterLineText2.equalsIgnoreCase("")) {
                    footerB.setText(LocalVariables.PosBillFooterLineText2);
                } else {
                    footerB.setVisibility(View.GONE);
                }
            } else {
                // Report mode: one list_bitmap row per decoded image, in the order the manager
                // returned the paths.
                for (int i = 0; i < bitmaps.size(); i++) {
                    View child = getLayoutInflater().inflate(R.layout.list_bitmap, null);

                    ImageView imageRow = child.findViewById(R.id.report);
                    imageRow.setImageBitmap(bitmaps.get(i));

                    reportSection.addView(child);
                }
                // Returning here skips the end log line that the bill path writes.
                return;
            }
        } catch (Exception ex) {
            logUtil.showLogError("drawTalonView", ex);
            mainUtil.showErrorAlert("drawTalonView", ex);
        }
        logUtil.showLogEnd("drawTalonView");
    }

    /**
     * Starts printer detection and then decides the mode from the intent extras: "Talon" wins over
     * "products", which wins over "report". Missing extras, or none of these keys, close the
     * activity.
     */
    private void setValues() {
        logUtil.showLogStart("setValues");
        // The thread only polls once onResume sets detectFlag, so starting it before the extras
        // are read is harmless.
        mDetectPrinterThread = new DetectPrinterThread();
        mDetectPrinterThread.start();

        Bundle extras = getIntent().getExtras();
        // Cast to LocalVariables, so the application class must be LocalVariables or this throws.
        localVariables = (LocalVariables) getApplication();

        talonNumber.setText(getResources().getString(R.string.talonNumber) + String.valueOf(LocalVariables.talonNumber));

        try {
            if (extras != null) {
                if (extras.containsKey("Talon")) {
                    talon = (TalonModel) extras.getSerializable("Talon");
                } else if (extras.containsKey("products")) {
                    products = (ArrayList<Model_VatItemInfo>) extras.getSerializable("products");
                } else if (extras.containsKey("report")) {
                    reportBitmapPath = extras.getString("report");

                    manager = new PNGManager(BuiltInPrinterActivity.this, reportBitmapPath);
                    bitmaps = new ArrayList<Bitmap>();

                    ArrayList<String> paths = new ArrayList<String>();
                    paths = manager.getFilePathNames();
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // ARGB_8888 keeps full colour before the printer service converts each image
                    // to grey.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    for (String path : paths) {
                        // BitmapFactory.decodeFile returns null for a file it cannot decode, so
                        // the list can hold null entries.
                        bitmaps.add(BitmapFactory.decodeFile(path, options));
                    }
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


    @Override
    protected void onResume() {
        logUtil.showLogStart("onResume");
        try {
            // Each resume turns detection back on, and the thread restarts its timeout from this
            // moment.
            detectFlag = true;
            // Only bill mode has sections to snapshot; report mode prints the decoded files
            // directly.
            if (manager == null) {
                createBitmapViews();
            }
            super.onResume();
        } catch (Exception ex) {
            logUtil.showLogError("onResume", ex);
        }
        logUtil.showLogEnd("onResume");
    }

    /**
     * Posts one task per section; a posted task runs after the view is laid out, so
     * getBitmapFromView sees a measured view. Failures show a toast and leave that bitmap null,
     * which blocks Print until the button retries.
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

        // sectionBottom holds the inflated item rows, so its bitmap height grows with the item
        // count.
        sectionBottom.post(new Runnable() {
            @Override
            public void run() {
                logUtil.showLogStart(" sectionBottom.post");
                try {
                    bitMapTalonB = mainUtil.getBitmapFromView(sectionBottom);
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

        // Unlike the other three tasks, this one logs no byte count.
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
    }

    @Override
    protected void handleStateMessage(Message message) {
        // The base handler runs first; this one only adds toasts and the post-detection work.
        super.handleStateMessage(message);
        logUtil.showLogStart("handleStateMessage");
        try {
            // Codes 17 and 18 only show a bind toast, 21 carries the firmware version from
            // DetectPrinterThread, and 22 is the timeout sent by that thread.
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
     * Prints automatically on the first detection, then shows the version with the printer status
     * and the device model.
     */
    private void afterPrinterDetected(String printerSoftVersion) {
        logUtil.showLogStart("afterPrinterBindSuccess");
        try {
            // After one print finishes without an exception, isFirst is false, so later resumes
            // only refresh the status text.
            if (isFirst) {
                Print();
            }

            // getPrinterStatus goes through the remote service and can throw RemoteException,
            // which is logged below.
            detail.setText(printerSoftVersion + mainUtil.correctTextValue(izkcService.getPrinterStatus()));
            name.setText("Хэвлэгч: " + DeviceModel);
        } catch (RemoteException e) {

            logUtil.showLogError("afterPrinterBindSuccess", "RemoteException: " + e.getMessage());
        } catch (Exception ex) {
            logUtil.showLogError("afterPrinterBindSuccess", ex);
        }
        logUtil.showLogEnd("afterPrinterBindSuccess");
    }

    /**
     * Looks up every view used by the other methods; an id missing from activity_printer leaves
     * that field null.
     */
    private void init() {
        logUtil.showLogStart("init");
        try {
            Bprint = (Button) findViewById(R.id.print);
            qrCode = (ImageView) findViewById(R.id.image);
            name = (TextView) findViewById(R.id.name);

            organisationName = (TextView) findViewById(R.id.organisationName);

            billSection = (LinearLayout) findViewById(R.id.basicBillSection);
            reportSection = (LinearLayout) findViewById(R.id.reportSection);


            sectionBottom = (LinearLayout) findViewById(R.id.sectionBottom);
            sectionA = (LinearLayout) findViewById(R.id.sectionA);
            sectionC = (LinearLayout) findViewById(R.id.sectionC);
            sectionD = (LinearLayout) findViewById(R.id.sectionD);
            fillerA = (LinearLayout) findViewById(R.id.fillerA);
            fillerB = (LinearLayout) findViewById(R.id.fillerB);
            customerName = (TextView) findViewById(R.id.customerName);
            customerTTD = (TextView) findViewById(R.id.customerTTD);
            date = (TextView) findViewById(R.id.date);
            branch = (TextView) findViewById(R.id.branch);
            talonType = (TextView) findViewById(R.id.talonType);
            TTD = (TextView) findViewById(R.id.TTD);
            DDTD = (TextView) findViewById(R.id.DDTD);
            sectionTop = (TextView) findViewById(R.id.sectionTop);
            totalNOAT = (TextView) findViewById(R.id.totalNOAT);
            totalNXAT = (TextView) findViewById(R.id.totalNXAT);
            amountToPay = (TextView) findViewById(R.id.amountToPay);
            amountPayed = (TextView) findViewById(R.id.amountPayed);
            amountToReturn = (TextView) findViewById(R.id.amountToReturn);
            talonNumber = (TextView) findViewById(R.id.talonNumber);
            lottery = (TextView) findViewById(R.id.lotteryId);
            lotteryLabel = (TextView) findViewById(R.id.lotteryLabel);
            detail = (TextView) findViewById(R.id.detail);
            footerA = (TextView) findViewById(R.id.footerA);
            footerB = (TextView) findViewById(R.id.footerB);
            back = (ImageView) findViewById(R.id.back);
        } catch (Exception ex) {
            logUtil.showLogError("init", ex);
            mainUtil.showErrorAlert("init", ex);
        }
        logUtil.showLogEnd("init");
    }

    /**
     * The print button needs printReady from detection and all four section bitmaps; if any bitmap
     * is missing it requests them again, and the user must press once more after they are built.
     */
    private void setListeners() {
        Bprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logUtil.showLogStart(" print.onClick");

                if (printReady) {
                    if (bitMapTalonA != null && bitMapTalonB != null && bitMapTalonC != null && bitMapTalonD != null) {

                        Print();
                    } else {
                        createBitmapViews();
                    }
                } else {
                    mainUtil.showToastLong("Хэвлэгч завгүй");
                }
                logUtil.showLogEnd(" print.onClick");
            }
        });

        // The back image is the only way out, since onBackPressed does nothing.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Uses printReady as a busy flag: it is cleared for the whole job and set again afterwards,
     * even when a print call throws, so a call made while a job runs does nothing.
     */
    private void Print() {
        logUtil.showLogStart("Print.Thread.Run");
        if (printReady) {
            printReady = false;
            try {
                // Bill mode sends the header section with printBitmap and the other three as grey
                // images, top to bottom.
                if (bitMapTalonA != null && bitMapTalonB != null && bitMapTalonC != null && bitMapTalonD != null) {
                    izkcService.printBitmap(bitMapTalonA);
                    izkcService.printImageGray(bitMapTalonB);
                    izkcService.printImageGray(bitMapTalonC);
                    izkcService.printImageGray(bitMapTalonD);
                } else if (bitmaps.size() > 0) {
                    logUtil.showLogState("Print.Thread.Run", "bitmaps.size: " + bitmaps.size());
                    for (int i = 0; i < bitmaps.size(); i++) {
                        izkcService.printImageGray(bitmaps.get(i));
                    }

                    // For a folder other than the bill bitmap folder, the last image is sent eight
                    // more times after the full set.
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
                }

                // RESULT_OK and clearing isFirst happen only when every print call above returned
                // normally.
                setResult(RESULT_OK);
                isFirst = false;
            } catch (Exception ex) {
                logUtil.showLogError("Print.Thread.Run", ex);
            }
            printReady = true;
        }
        logUtil.showLogEnd("Print.Thread.Run");
    }

    /**
     * Sends a 3-byte raw command, waits 100 ms, then sends the UTF-8 bytes of the two strings
     * joined.
     */
    private void printUTFText() {
        logUtil.showLogStart("printUTFText");
        String s1 = "Ардын буйдан";
        String s2 = "UTF8编码打印:\u0107\u017e\u0111\u0161\u0111\u0107\u017e\u010d\u0107ccc \n";

        try {
            String sText;
            byte[] btUTF8 = null;
            sText = s2 + s1;
            btUTF8 = sText.getBytes("UTF-8");

            // Stored as a byte, this value becomes the third byte of the command.
            byte codeType = (byte) 0xFF;
            byte[] btBuf = new byte[]{0x1C, 0x43, codeType};

            izkcService.sendRAWData("print", btBuf);

            SystemClock.sleep(100);
            izkcService.sendRAWData("print", btUTF8);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (RemoteException e) {

            logUtil.showLogError("printUTFText", "RemoteException - 远程服务未连接: " + e.getMessage());
        }

        logUtil.showLogEnd("printUTFText");
    }

    /**
     * Sends mBitmap as a raster image when it is set.
     */
    private void printBitmapRaster() {
        logUtil.showLogStart("printBitmapRaster");
        try {

            if (mBitmap != null) {
                izkcService.printRasterImage(mBitmap);
            }
        } catch (RemoteException e) {
            logUtil.showLogError("printBitmapRaster", "RemoteException: 远程服务未连接... :" + e.getMessage());
            e.printStackTrace();
        } catch (Exception ex) {
            logUtil.showLogError("printBitmapRaster", ex);
        }
        logUtil.showLogEnd("printBitmapRaster");
    }

    /**
     * Sends mBitmap as a grey image when it is set.
     */
    private void printBitmapGray() {
        logUtil.showLogStart("printBitmapGray");
        try {
            if (mBitmap != null) {
                izkcService.printImageGray(mBitmap);
            }
        } catch (RemoteException e) {
            logUtil.showLogError("printBitmapGray", "RemoteException: 远程服务未连接... :" + e.getMessage());
            e.printStackTrace();
        } catch (Exception ex) {
            logUtil.showLogError("printBitmapGray", ex);
        }
        logUtil.showLogEnd("printBitmapGray");
    }

    /**
     * Encodes the talon QR text as a 384 by 384 image; empty text leaves the image view unchanged,
     * and errors show a toast.
     */
    private void createQRcode() {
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

    /**
     * Polls the printer every millisecond until runFlag is cleared, and only while detectFlag is
     * on.
     */
    class DetectPrinterThread extends Thread {

        @Override
        public void run() {
            super.run();
            logUtil.showLogStart("DetectPrinterThread.run");
            try {
                // Example: with a start of 100000 ms, a check at 130001 ms gives a lapse of 30001,
                // which exceeds 30000 and sends message 22.
                long start_time = SystemClock.elapsedRealtime();
                while (runFlag) {
                    if (detectFlag) {
                        try {
                            // Until the service is bound this pass does nothing, and the lapse
                            // keeps growing toward the timeout.
                            if (izkcService != null) {
                                String printerSoftVersion = izkcService.getFirmwareVersion1();

                                if (TextUtils.isEmpty(printerSoftVersion)) {
                                    // While the version is still empty, the module flag is set
                                    // again on every pass.
                                    izkcService.setModuleFlag(moduleFlag);
                                    float time_lapse = SystemClock
                                            .elapsedRealtime()
                                            - start_time;
                                    // The timeout is the time since detection was turned on, on
                                    // the elapsed-time clock, so sleeping and waiting on the
                                    // printer count toward the 30000 limit.
                                    if (time_lapse > PINTER_LINK_TIMEOUT_MAX) {
                                        detectFlag = false;
                                        printReady = false;
                                        sendEmptyMessage(22);
                                    }
                                } else {
                                    // A non-empty version means the printer is linked: printReady
                                    // is set so that Print() and the print button can act, and
                                    // then message 21 carries the version string to the UI
                                    // thread, where the first print finds the printer ready.
                                    // Detection stops once the printer is found; onResume sets
                                    // detectFlag again, so each resume probes the printer once
                                    // more.
                                    detectFlag = false;
                                    printReady = true;
                                    sendMessage(21,
                                            printerSoftVersion);
                                }
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // While detection is off the start time follows the clock, so the
                        // timeout counts from the moment onResume turns detection on.
                        start_time = SystemClock.elapsedRealtime();
                    }
                    // SystemClock.sleep does not throw on interrupt, so the loop ends through the
                    // runFlag check rather than the interrupt.
                    SystemClock.sleep(1);
                }
            } catch (Exception ex) {
                logUtil.showLogError("DetectPrinterThread.run", ex);
            }
            logUtil.showLogEnd("DetectPrinterThread.run");
        }

    }

    @Override
    protected void onDestroy() {
        logUtil.showLogStart("onDestroy");

        // Clearing runFlag stops the detection loop within one pass; dropping the reference lets a
        // second onDestroy skip this block.
        if (mDetectPrinterThread != null) {
            runFlag = false;
            mDetectPrinterThread.interrupt();
            mDetectPrinterThread = null;
        }
        logUtil.showLogEnd("onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Overridden without calling super, so the system back action does nothing here.
     */
    @Override
    public void onBackPressed() {
    }
}
