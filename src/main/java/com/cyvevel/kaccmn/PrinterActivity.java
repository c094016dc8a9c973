/*
 * Shows a sales receipt built from a bill and a product list passed in the launching intent,
 * captures three layout sections as bitmaps, and sends the top one to a printer service. onCreate
 * finds the views, starts a background detection thread, fills the receipt from the extras and
 * wires the buttons. onResume turns detection on and posts the bitmap captures so they run after
 * layout. The detection thread polls the service's firmware version until it answers or the
 * timeout passes, then marks the printer ready and, on its first success, starts printing by
 * itself. The flags printReady, isFirst, runFlag and detectFlag are shared between the UI thread,
 * the detection thread and each print thread.
 */
package com.cyvevel.kaccmn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

import com.smartdevice.aidl.IZKCService;
import com.ixrorex.printer.BarcodeCreater;
import com.cyvevel.kaccmn.businessProcess.SkyBillGroup;
import com.cyvevel.kaccmn.database.Model_VatItemInfo;

import java.util.ArrayList;

public class PrinterActivity extends BaseActivity {
    public static final String TAG = "PrinterActivity";
    String status;
    private TextView detail;
    LocalVariables localVariables;
    private ImageView  back;
    private TextView footerA,footerB,lottery;
    private ImageView qrCode = null;
    private Bitmap bitMapQR = null;
    private String qrText;
    private LinearLayout sectionA;
    private LinearLayout sectionBottom;
    private LinearLayout sectionC;
    private TextView TTD;
    private TextView DDTD;
    private TextView sectionTop;
    private LinearLayout fillerA;
    private LinearLayout fillerB;
    private TextView totalNOAT;
    private TextView totalNXAT;
    private TextView amountToPay;
    private TextView amountPayed;
    private TextView amountToReturn;
    private TextView talonNumber;

    /**
     * Running sums of the per-item tax values, added up in the product loop of setValues and shown
     * in totalNXAT and totalNOAT.
     */
    private double nxatAmount;
    private double noatAmount;

    String aidlServiceVersion;
    String printState;

    /**
     * Both are deserialized from the "bill" and "products" intent extras in setValues.
     */
    private SkyBillGroup skyBillGroup;
    private ArrayList<Model_VatItemInfo> products;

    private DetectPrinterThread detectPrinterThread;
    private boolean ErrorPopupShowing;
    private Button print = null;
    private TextView organisationName;
    private TextView customerName;
    private TextView customerTTD;
    private TextView name;
    private TextView date;
    private TextView branch;
    private TextView talonType;
    private ImageView experiment;

    /**
     * Filled from sectionA, sectionBottom and sectionC by the runnables posted in onResume or by
     * createTalon; Print checks that all three are non-null before printing.
     */
    private Bitmap bitMapTalonA = null;
    private Bitmap bitMapTalonB = null;
    private Bitmap bitMapTalonC = null;
    /**
     * A 384x150 ARGB bitmap made in setValues; the only use shown is the non-null check in Print.
     */
    private Bitmap blank;

    private String printTextString = "";
    private boolean checkedPicFlag = false;
    boolean isPrint = true;
    long startTimes = 0L;
    long endTimes = 0L;
    long timeSpace = 0L;

    /**
     * Sum of every item's amount; setValues shows it as both the amount paid and the amount to
     * pay.
     */
    private double totalAmount;
    private Utils util;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init must run before setValues and setListeners, because both dereference the view
        // fields it fills. setPrinter starts the thread early, but the thread stays idle until
        // onResume sets detectFlag.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer);
        util = new Utils(this);
        util.showLogStart("onCreate");
        init();
        setPrinter();
        setValues();
        setListeners();
        util.showLogEnd("onCreate");

    }


    private void setPrinter() {
        util.showLogStart("setPrinter");

        //create detectPrinter thread
        ErrorPopupShowing = false;
        detectPrinterThread = new DetectPrinterThread();
        detectPrinterThread.start();
        // Clearing printReady makes a click before detection succeeds show the busy toast instead
        // of printing.
        printReady = false;
        if (ErrorPopupShowing)
            return;
        util.showLogEnd("setPrinter");
    }


    /**
     * Looks up each view once. A missing id leaves its field null, and later calls on that field
     * throw NullPointerException.
     */
    private void init() {

        print = (Button) findViewById(R.id.print);
        qrCode = (ImageView) findViewById(R.id.image);
        name = (TextView) findViewById(R.id.name);
        organisationName = (TextView) findViewById(R.id.organisationName);
        sectionBottom = (LinearLayout) findViewById(R.id.sectionBottom);
        sectionA = (LinearLayout) findViewById(R.id.sectionA);
        sectionC = (LinearLayout) findViewById(R.id.sectionC);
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
        detail = (TextView) findViewById(R.id.detail);
        footerA = (TextView) findViewById(R.id.footerA);
        footerB = (TextView) findViewById(R.id.footerB);
        back = (ImageView) findViewById(R.id.back);
        experiment = (ImageView) findViewById(R.id.experiment);
        findViewById(R.id.basicBillSection).setVisibility(View.VISIBLE);

    }


    /**
     * Fills the receipt from the intent extras. With no extras, or without all three keys "bill",
     * "products" and "qrText", the activity finishes. finish() only schedules the close, so
     * onCreate still goes on to setListeners.
     */
    private void setValues() {
        util.showLogStart("setValues");
        name.setText("Хэвлэгч: " + LocalVariables.PrinterType);
        // Only nxatAmount is reset here; noatAmount and totalAmount start from the field default
        // of zero.
        nxatAmount = 0.0f;
        blank = Bitmap.createBitmap(384, 150, Bitmap.Config.ARGB_8888);
        Bundle extras = getIntent().getExtras();
        // The cast requires the application object to be a LocalVariables instance; otherwise it
        // throws ClassCastException.
        localVariables = (LocalVariables) getApplication();
        talonNumber.setText(getResources().getString(R.string.talonNumber) + String.valueOf(localVariables.talonNumber));

        if (extras != null) {
            util.showLogIfYes("setValues","extras != null");
            if (extras.containsKey("bill") && extras.containsKey("products") && extras.containsKey("qrText")) {
                util.showLogIfYes("setValues","extras.containsKey(qrText) && extras.containsKey(products)" +
                        "extras.containsKey(bill)");
                products = (ArrayList<Model_VatItemInfo>) extras.getSerializable("products");
                skyBillGroup = (SkyBillGroup) extras.getSerializable("bill");
                util.showLogState("setValues","LocalVariables.mRegistrationName: "+LocalVariables.mRegistrationName);
                organisationName.setText(LocalVariables.mRegistrationName);
                date.setText(skyBillGroup.getACTIONDATE());
                TTD.setText(getResources().getString(R.string.talonTTDBegin) + " " + localVariables.mRegistrationID);
                DDTD.setText(getResources().getString(R.string.talonDDTDBegin) + " " + skyBillGroup.getInternalCode());
                // Up to two header lines build the branch text. The second line is appended after
                // a newline to whatever text is already there. For lines "A" and "B" the result is
                // the branch prefix, " A", a newline, then " B".
                if (!localVariables.mBillHeaderPrint1.equalsIgnoreCase(""))
                    branch.setText(getResources().getString(R.string.talonBranchBegin) + " " + localVariables.mBillHeaderPrint1);
                if (!localVariables.mBillHeaderPrint2.equalsIgnoreCase(""))
                    branch.setText(branch.getText().toString().trim() + "\n " + localVariables.mBillHeaderPrint2);
                qrText = extras.getString("qrText");
                // An empty tax register ID hides the filler rows and the top section. Otherwise
                // the customer's ID and name are shown and the receipt is labelled as the
                // organisation's copy. A null ID would throw here.
                if (skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("")) {
                    fillerA.setVisibility(View.GONE);
                    fillerB.setVisibility(View.GONE);
                    sectionTop.setVisibility(View.GONE);
                } else {
                    customerTTD.setText(skyBillGroup.getTAXREGISTERID());
                    customerName.setText(skyBillGroup.getTAXCUSTOMNAME());
                    talonType.setText("Байгууллагад очих баримт");
                }

                // Appends to the label text from the layout; the change shown is always 0.0 in
                // this code.
                amountToReturn.setText(amountToReturn.getText().toString() + "0.0₮");
                lottery.setText(skyBillGroup.getLottery());

                // Each product inflates one list_bill row and formats tax, price, amount and count
                // through util.formatDoubleHundred. The loop also adds to the sums: two items with
                // NOAT 10 and 5 give noatAmount 15 in totalNOAT.
                for (Model_VatItemInfo theModel : products) {
                    // Inflating with a null parent drops the root's layout_ attributes, so the row
                    // takes sectionBottom's default layout params when it is added.
                    View child = getLayoutInflater().inflate(R.layout.list_bill, null);
                    TextView theName = (TextView) child.findViewById(R.id.productName);
                    TextView count = (TextView) child.findViewById(R.id.productCount);
                    TextView noat = (TextView) child.findViewById(R.id.NOAT);
                    TextView nxat = (TextView) child.findViewById(R.id.NXAT);
                    TextView price = (TextView) child.findViewById(R.id.price);
                    TextView total = (TextView) child.findViewById(R.id.amount);
                    theName.setText(theModel.getItemName());
                    noat.setText(util.formatDoubleHundred(theModel.getTax().getNoat()) + "₮");
                    noatAmount += theModel.getTax().getNoat();
                    nxat.setText(util.formatDoubleHundred(theModel.getTax().getNxat()) + "₮");
                    nxatAmount += theModel.getTax().getNxat();
                    price.setText(util.formatDoubleHundred(theModel.getPrice().doubleValue()) + "₮ ");
                    total.setText(util.formatDoubleHundred(theModel.getAmount().doubleValue()) + "₮ ");
                    count.setText(util.formatDoubleHundred(theModel.getCount()));
                    // getAmount is auto-unboxed here, so a null amount would throw
                    // NullPointerException.
                    totalAmount += theModel.getAmount();
                    sectionBottom.addView(child);

                }

                totalNXAT.setText(getResources().getString(R.string.talonNXATBegin) + " " + util.formatDoubleHundred(nxatAmount) + "₮");
                totalNOAT.setText(getResources().getString(R.string.talonNOATBegin) + " " + util.formatDoubleHundred(noatAmount) + "₮");
                amountPayed.setText(amountPayed.getText().toString() + util.formatDoubleHundred(totalAmount) + "₮");
                amountToPay.setText(amountToPay.getText().toString() + util.formatDoubleHundred(totalAmount) + "₮");
                if(!localVariables.PosBillFooterLineText1.equalsIgnoreCase("")) {
                 footerA.setText(localVariables.PosBillFooterLineText1);
                    footerA.setVisibility(View.GONE);
                }
                else
                {
                    footerA.setVisibility(View.GONE);
                }
                // footerB stays visible only when the second footer text is non-empty.
                if(!localVariables.PosBillFooterLineText2.equalsIgnoreCase("")) {
                    footerB.setText(localVariables.PosBillFooterLineText2);
                }

                else
                {
                    footerB.setVisibility(View.GONE);
                }
                // Runs last, after qrText has been read from the extras.
                createQRcode();
            } else {
                finish();
            }
        } else {
            finish();
        }
        util.showLogEnd("setValues");
    }

    private void createBitMap() {

    }


    /**
     * Captures each section into its bitmap and then hides that section. Each capture must come
     * before setVisibility(GONE), because the capture uses the view's current size.
     */
    public void createTalon() {
        util.showLogStart("createTalon");
        bitMapTalonA = getBitmapFromView(sectionA);
        sectionA.setVisibility(View.GONE);
        bitMapTalonB = getBitmapFromView(sectionBottom);
        sectionBottom.setVisibility(View.GONE);
        bitMapTalonC = getBitmapFromView(sectionC);
        sectionC.setVisibility(View.GONE);
        util.showLogEnd("createTalon");
    }


    /**
     * Encodes qrText into a 384x384 bitmap and shows it in the image view. A null qrText throws
     * inside the try and ends in the error toast, as does any failure in the encoder.
     */
    private void createQRcode() {
        util.showLogStart("createQRcode");
        try {
            if (qrText.length() > 0) {
                util.showLogIfYes("createQRcode","qrText.length() > 0");
                bitMapQR = BarcodeCreater.encode2dAsBitmap(qrText, 384, 384);
                qrCode.setImageBitmap(bitMapQR);
            }

        } catch (Exception ex) {
            util.showToast("createQRcode Алдаа: " + ex.getMessage());
            util.showLogError("createQRcode",ex);
        }
        util.showLogEnd("createQRcode");
    }

    /**
     * Bitmap.createBitmap throws IllegalArgumentException when the view's width or height is zero,
     * so this only works after the view has been laid out.
     */
    private Bitmap getBitmapFromView(View view) {

        //Define a bitmap with the same size as the view.
        // CreateBitmap : Returns a mutable bitmap with the specified width and height
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        } else {
            //does not have background drawable, then draw black background on the canvas
            canvas.drawColor(Color.BLACK);
        }
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    /**
     * Print clicks start printing only when detection has set printReady; the back icon closes the
     * activity, since the hardware back key is disabled.
     */
    public void setListeners() {
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                util.showLogStart(" print.onClick");
                if (printReady)
                    Print();
                else
                    util.showToast("Хэвлэгч завгүй");
                util.showLogEnd(" print.onClick");
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    ;

    /**
     * Prints on a new thread so the service call does not block the UI. printReady is false while
     * the call runs and is set back afterwards, even when the print throws.
     */
    private void Print() {



        Thread thread = new Thread() {
            @Override
            public void run() {
                util.showLogStart("Print.Thread.Run");
                if (printReady) {

                    printReady = false;
                    try {
                        // If any capture is missing, nothing is printed, but isFirst is still
                        // cleared below.
                        if (bitMapTalonA != null&&bitMapTalonB!=null&&bitMapTalonC!=null && blank!=null) {
                            util.showLogIfYes("Print.Thread.Run","bitMapTalon != null && blank!=null");
                            izkcService.printImageGray(bitMapTalonA);
                            // RESULT_OK is set only when printImageGray returns without an
                            // exception.
                            PrinterActivity.this.setResult(RESULT_OK);
                        }
                        // Clearing isFirst stops the detection thread from starting another
                        // automatic print on later successes.
                        isFirst = false;
                    } catch (Exception ex) {
                        util.showLogError("Print.Thread.Run",ex);
                    }
                    printReady = true;
                }

                util.showLogEnd("Print.Thread.Run");
            }
        };
        thread.start();
    }


    private volatile boolean runFlag = true;
    private volatile boolean detectFlag = false;
    private boolean printReady = false;
    private boolean isFirst = true;

    @Override
    protected void onResume() {

        super.onResume();

        // Each resume turns detection on again, so returning to the activity re-runs the printer
        // check and can trigger the first automatic print.
        detectFlag = true;

        // post queues the capture behind the pending layout pass, so the section has its measured
        // size when getBitmapFromView runs.
        sectionA.post(new Runnable() {
            @Override
            public void run() {
                util.showLogStart(" sectionA.post");
                try {
                    bitMapTalonA = getBitmapFromView(sectionA);
                    // Shows the captured top section in the experiment image view as an on-screen
                    // preview. Unlike the other two captures, this one catches failures and shows
                    // a toast.
                    experiment.setImageBitmap(bitMapTalonA);
                }catch (Exception ex)
                {
                    util.showToastLong("sectionA.post.Runnable алдаа: "+ex.getMessage());
                }
                util.showLogEnd("sectionA.post");
            }
        });

        sectionBottom.post(new Runnable() {
            @Override
            public void run() {
                util.showLogStart(" sectionA.post");
                bitMapTalonB = getBitmapFromView(sectionBottom);
                util.showLogEnd("sectionA.post");
            }
        });

        sectionC.post(new Runnable() {
            @Override
            public void run() {
                util.showLogStart(" sectionA.post");
                bitMapTalonC = getBitmapFromView(sectionC);
                // Makes sectionC visible again after its capture, which undoes a GONE set earlier
                // by createTalon.
                sectionC.setVisibility(View.VISIBLE);
                util.showLogEnd("sectionA.post");
            }
        });
    }


    @Override
    public void onBackPressed() {
        // back button is disabled
    }

    /**
     * Shows a modal notice with a single neutral button that only dismisses it.
     */
    public void showAlert(String reason) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Анхаар");
        alertDialog.setMessage(reason);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Хаах",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Codes 21 and 22 are sent by DetectPrinterThread for detection success and timeout. Codes 17
     * and 18 report the service bind result; any other code is ignored.
     */
    @Override
    protected void handleStateMessage(Message msg) {
        switch (msg.what) {
            case 17:
                util.showToast(getString(R.string.service_bind_success));
                break;
            case 18:
                util.showToast(getString(R.string.service_bind_fail));
                break;
            case 21:
                util.showToast(getString(R.string.detect_printer_success));
                break;
            case 22:
                util.showToast(getString(R.string.printer_link_timeout_mn));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        util.showLogStart("onDestroy");
        // Clearing runFlag ends the detection loop at its next check. SystemClock.sleep ignores
        // interrupts, so the flag, not interrupt(), is what stops the thread.
        if (detectPrinterThread != null) {
            runFlag = false;
            detectPrinterThread.interrupt();
            detectPrinterThread = null;
        }

        util.showLogEnd("onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    public boolean bindSuccessFlag = false;
    /**
     * Polls about once per millisecond while detectFlag is set. An empty firmware version means
     * the printer is not answering yet: the module flag is sent again and the timeout is checked.
     * A non-empty version marks the printer ready. A RemoteException is logged, and the loop keeps
     * polling.
     */
    class DetectPrinterThread extends Thread {
        @Override
        public void run() {
            super.run();

            long start_time = SystemClock.elapsedRealtime();
            while (runFlag) {
                if (detectFlag) {
                    try {
                        if (izkcService != null) {
                            util.showLogIfYes("DetectPrinterThread.run","izkcService!=null");
                            String printerSoftVersion = izkcService.getFirmwareVersion1();
                            util.showLogState("DetectPrinterThread.run","printerSoftVersion=: "+printerSoftVersion);
                            if (TextUtils.isEmpty(printerSoftVersion)) {
                                util.showLogState("DetectPrinterThread.run","TextUtils.isEmpty(printerSoftVersion)");
                                izkcService.setModuleFlag(BaseActivity.moduleFlag);
                                util.showLogState("DetectPrinterThread.run"," izkcService.setModuleFlag(8)");
                                // The lapse is measured on the elapsed-time clock from when
                                // detection was turned on, so the sleeps between passes count.
                                float time_lapse = SystemClock.elapsedRealtime() - start_time;
                                // For example, if detection started at time t and the service
                                // keeps answering empty, then at t+30001 ms the lapse exceeds
                                // 30000. Detection stops, the printer stays not ready and code 22
                                // shows the timeout toast until the next onResume.
                                if (time_lapse > PINTER_LINK_TIMEOUT_MAX) {
                                    detectFlag = false;
                                    printReady = false;
                                    sendEmptyMessage(22);
                                }
                            } else {
                                // Once the firmware version is non-empty, detection stops and the
                                // printer is marked ready.
                                sendEmptyMessage(21);
                                detectFlag = false;
                                printReady = true;
                                // isFirst stays true until a print thread gets through its try
                                // block, so the first successful detection prints without a click.
                                if(isFirst)
                                    Print();
                            }

                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        util.showLogError("DetectPrinterThread.run",e);
                    }
                } else {
                    // While detection is off the start time follows the clock, so the timeout
                    // counts from the moment onResume turns detection on.
                    start_time = SystemClock.elapsedRealtime();
                }
                SystemClock.sleep(1);
            }
        }
    }

    /**
     * Compared against millisecond differences of SystemClock.elapsedRealtime in
     * DetectPrinterThread.
     */
    private float PINTER_LINK_TIMEOUT_MAX = 30000;	// 30s timeout
}
