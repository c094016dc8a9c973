/*
 * Shows sales talons or sales reports on screen, prints them on a Bluetooth receipt printer, and
 * can pass a bill summary on by SMS or email. The intent extras read in setValues decide what is
 * shown: one or two bills with QR text, a bill without QR, a plain product list, or product, talon
 * or month reports. createTalonView builds the on-screen text through createText, and printTalon
 * builds the same lines through PrintText, which also sends each wrapped line to the
 * BluetoothService. Both passes rewrite shared state: buildedString, smsBill, skyBillGroup and the
 * tax totals. The service's handler prints automatically on the first connection, and later prints
 * come from the print button. SMS and email reuse smsBill and the QR image file left by the most
 * recent print.
 */
package com.cyvevel.kaccmn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrorex.printer.BarcodeCreater;
import com.cyvevel.kaccmn.BuildInPrinter.LogUtil;
import com.cyvevel.kaccmn.BuildInPrinter.UtilMain;
import com.cyvevel.kaccmn.businessProcess.SkyBillGroup;
import com.cyvevel.kaccmn.database.Model_VatItemInfo;
import com.cyvevel.kaccmn.models.PrinterPicture;
import com.cyvevel.kaccmn.models.ReportMonthModel;
import com.cyvevel.kaccmn.models.ReportProductModel;
import com.cyvevel.kaccmn.models.ReportTalonModel;
import com.zj.btsdk.BluetoothService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.mail.Multipart;

/**
 * Work is split across the lifecycle: onCreate reads the extras and starts the Bluetooth
 * connection, onResume fills the talon views, and the handler prints once the link reports that it
 * is connected.
 */
public class BluetoothPrintforA10 extends Activity {
    private LogUtil logUtil;

    /**
     * The application object, cast to LocalVariables in setValues; the mail task reads the sender
     * account from it.
     */
    private LocalVariables locals;

	/**
	 * Built once by setupProgressDialog; MailSendingProcess shows it and then cancels it, at once
	 * on failure or through waiter on success.
	 */
	private ProgressDialog progressDialog;

    // Intent request codes
    private static final int REQUEST_ENABLE_BT = 2;

    //android built in function and class
    BluetoothService mService = null;
    /**
     * Device to connect to, copied from LocalVariables.BTDevice; the print button reconnects to
     * it, and its name fills readBuffer once connected. mService above stays null unless the
     * printer type is Bluetooth.
     */
    BluetoothDevice con_dev = null;

    //widget
    private TextView status;
    /**
     * Shows the connected device's name, set when the handler gets the connected state.
     */
    private TextView readBuffer;
    private TextView title;

    private ImageView logo;

    private ImageView back;
    private ImageView finishButton;

    private Button print;
    private Button emailButton;
    private Button smsButton;

    /**
     * talon receives the first talon's text and talonSecond the second bill's; talonSecond and
     * QRCodeSecond are made visible only when a second bill arrives.
     */
    private TextView talon;
    private TextView talonSecond;
    private ImageView QRCode;
    private ImageView QRCodeSecond;

    /**
     * The mail and phone fields are hidden and shown by the email and SMS buttons and by
     * cancelEvent; only one of the two boxes is open at a time.
     */
    private EditText inputMail;
    private EditText inputNumber;
    private LinearLayout inputMailMother;
    private LinearLayout inputNumberMother;

    //util
    private UtilMain mainUtil;

    //local
    private ArrayList<Model_VatItemInfo> products;
    /**
     * Only one report kind is laid out per build, because each report branch returns: the product
     * report first, then the talon report, then the month report.
     */
    private ArrayList<ReportProductModel> reportProducts;
    private ArrayList<ReportTalonModel>   reportTalons;
    private ArrayList<ReportMonthModel>   reportDays;
    /**
     * skyBillGroup is overwritten during every talon build with the bill for that talon, so after
     * the second talon it holds the second bill; a non-null skyBillGroupSecond switches on
     * two-talon mode everywhere.
     */
    private SkyBillGroup skyBillGroup, skyBillGroupSecond;
    /**
     * Plain-text summary rebuilt during each bill talon build and used as the SMS body and the
     * email body; it stays null until a bill talon is built.
     */
    private String smsBill;
    private Multipart emailBill;
    /**
     * Accumulates every line that createText or PrintText adds; each build starts a new one, and
     * its contents are copied into the matching talon view.
     */
    private StringBuilder buildedString;
    /**
     * An empty string means no QR; it suppresses the reference number, the lottery line and all QR
     * steps, for the second talon as well.
     */
    private String qrText  = "";
    private String qrTextSecond = "";

    /**
     * Sum of item amounts for a receipt built without a bill.
     */
    private double totalAmount;
    /**
     * Tax sums for the current talon only, reset before its item loop.
     */
    private double noatAmount, nxatAmount;

    /**
     * Characters per printed line, used for wrapping, centring and horizontal rules: 32 by
     * default, 64 when the Bluetooth printer size is 80.
     */
    private int paperLength;
    /**
     * Pixel width of the QR bitmap and of the image canvas: 384 by default, 550 for the 80 size.
     */
    private int paperImageLenth;

    /**
     * The QR bitmap from the latest createQR, or null if encoding failed; printTalon saves it to a
     * file before printing.
     */
    private Bitmap bitMapQR = null;

    /**
     * Receives connection state messages from the BluetoothService created in setValues.
     */
    private Handler handler;

    /**
     * True until a bill or plain printTalon finishes; while true, the connected state triggers an
     * automatic print.
     */
    private boolean isFirst = true;
    /**
     * Chooses how the QR is printed: a QR command sent to the printer when true, the stored
     * picture when false.
     */
    private boolean isNewPrinter = true;
    private boolean printReady = false;

    /**
     * Runs Init, setValues and setListeners in that order: the last two use the widget fields Init
     * fills in, so reordering would meet null views. Any exception from the three steps is logged
     * and shown in an alert, and the activity is not ended.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because every later method, including the catch blocks, logs through it.
        logUtil = new LogUtil("BluetoothPrintforA10");
        logUtil.showLogStart("onCreate");

        // Needed before Init, whose catch block shows an alert through it.
        mainUtil = new UtilMain(this);

        try{
            //setup view
            setContentView(R.layout.activity_bluetooth_print);

            //init
            Init();

            //set values on view
            setValues();

            //listeners
            setListeners();
        } catch (Exception ex) {
            logUtil.showLogError("onCreate", ex);

            mainUtil.showErrorAlert("onCreate", ex);
        }

        logUtil.showLogEnd("onCreate");
    }

    /**
     * Looks up each widget by id into its field; a failure is logged and alerted, and fields after
     * the failing lookup stay null.
     */
    private void Init() {
        logUtil.showLogStart("init");
        try {
            status = (TextView)findViewById(R.id.status);
            readBuffer = (TextView)findViewById(R.id.readBuffer);
            title = (TextView)findViewById(R.id.name);

            logo = (ImageView)findViewById(R.id.logo);

            print = (Button)findViewById(R.id.print);
            emailButton = (Button)findViewById(R.id.email);
            smsButton   = (Button)findViewById(R.id.sms);

            talon = (TextView)findViewById(R.id.talon);
            talonSecond = (TextView)findViewById(R.id.talonSecond);

            back = (ImageView)findViewById(R.id.back);
            finishButton = (ImageView)findViewById(R.id.finish);

            QRCode = (ImageView)findViewById(R.id.QRCode);
            QRCodeSecond = (ImageView)findViewById(R.id.QRCodeSecond);

            inputMail = (EditText)findViewById(R.id.inputMail);
            inputNumber = (EditText)findViewById(R.id.inputNumber);
            inputMailMother = (LinearLayout)findViewById(R.id.inputMailMother);
            inputNumberMother = (LinearLayout)findViewById(R.id.inputNumberMother);
        } catch (Exception ex) {
            logUtil.showLogError("init", ex);

            mainUtil.showErrorAlert("init", ex);
        }
        logUtil.showLogEnd("init");
    }

    /**
     * Prepares the dialog once; the mail task only shows and cancels it.
     */
    private void setupProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Өгөгдөл таталт");
        progressDialog.setTitle("Өгөгдлийг татаж байна");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.setCancelable(true);
    }


    private void classifyProducts() {
    }
    /**
     * Decides what this screen shows from the intent extras, sets paper sizes, creates the
     * Bluetooth service and handler when the printer type is Bluetooth, and reveals the SMS and
     * email buttons when they can work. Missing extras or any exception closes the activity.
     */
    private void setValues() {
        logUtil.showLogStart("setValues");

        try {
            title.setText("Bluetooth хэвлэгч");

            // Printing stays off until the handler reports the connected state, which makes the
            // button clickable.
            print.setClickable(false);
            /* Setup the construct progress dialog */
            setupProgressDialog();

            // The back icon is hidden and onBackPressed is empty, so the finish button is the way
            // out.
            back.setVisibility(View.INVISIBLE);

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String keys = "Bundle{";
                for (String key : extras.keySet()) {
                    keys += " " + key + "\n";
                }
                keys += " }Bundle";
                // bill is read whenever present; the first two branches below read it again.
                if (extras.containsKey("bill")) {
                    skyBillGroup = (SkyBillGroup) extras.getSerializable("bill");
                }

                // Branches are tried in order, so bill plus products plus qrText wins. For
                // example, extras with bill and products but no qrText take the second branch and
                // leave qrText empty, which prints the bill without a QR.
                if (extras.containsKey("bill") && extras.containsKey("products")
                        && extras.containsKey("qrText")) {
                    products = (ArrayList<Model_VatItemInfo>) extras.getSerializable("products");
                    // A second talon needs both billSecond and qrTextSecond; without either, the
                    // first talon carries all products.
                    if (extras.containsKey("billSecond") && extras.containsKey("qrTextSecond")) {
                        skyBillGroupSecond = (SkyBillGroup)extras.getSerializable("billSecond");
                        qrTextSecond = extras.getString("qrTextSecond");
                        talonSecond.setVisibility(View.VISIBLE);
                        QRCodeSecond.setVisibility(View.VISIBLE);
                    }

                    skyBillGroup = (SkyBillGroup)extras.getSerializable("bill");
                    qrText = extras.getString("qrText");
                } else if (extras.containsKey("bill") && extras.containsKey("products")) {
                    skyBillGroup = (SkyBillGroup)extras.getSerializable("bill");

                    products = (ArrayList<Model_VatItemInfo>) extras.getSerializable("products");
                } else if (extras.containsKey("products")) {
                    products = (ArrayList<Model_VatItemInfo>) extras.getSerializable("products");
                } else if (extras.containsKey("reportTalon") || extras.containsKey("reportProduct")
                            || extras.containsKey("reportMonth")) {
                    // Any combination of report extras is loaded, but the builders print only the
                    // first one in the order product, talon, month.
                    if (extras.containsKey("reportProduct")) {
                        reportProducts = (ArrayList<ReportProductModel>) extras.getSerializable("reportProduct");
                    }
                    if (extras.containsKey("reportTalon")) {
                        reportTalons = (ArrayList<ReportTalonModel>) extras.getSerializable("reportTalon");
                    }
                    if (extras.containsKey("reportMonth")) {
                        reportDays   = (ArrayList<ReportMonthModel>) extras.getSerializable("reportMonth");
                    }
                } else
                    finish();
            } else
                finish();

            // The application class must be LocalVariables; otherwise the cast throws and the
            // catch below closes the activity.
            locals = (LocalVariables) getApplication();
            // Defaults for the smaller paper; the 80 size overrides them below for Bluetooth
            // printers.
            paperLength = 32;
            paperImageLenth = 384;

            // Only the Bluetooth printer type creates the handler and service; any other type
            // leaves mService null, which the print button checks.
            if (LocalVariables.PrinterType.equalsIgnoreCase("Bluetooth")) {
                // isNewPrinter turns false when PrinterAge matches any entry after the first. For
                // example, with entries A, B and C, an age of B gives i == 1 and sets false; an
                // age of A, or an age matching none, keeps it true.
                String[] printerAgeNames = getResources().getStringArray(R.array.printerAge);
                for (int i = 0; i < printerAgeNames.length; i++) {
                    // only the first printer age entry is the new printer model
                    if (printerAgeNames[i].equalsIgnoreCase(LocalVariables.PrinterAge) && i != 0) {
                        isNewPrinter = false;
                    }
                }

                // Created before the service so that every state message reaches it. A Handler
                // built without a Looper binds to the current thread, here the main thread, so it
                // may update views.
                handler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            // state change, arg1 holds the connection state
                            case 1:
                                switch (msg.arg1) {
                                    case 0:
                                    case 1:
                                        status.setText("Холболт амжилтгүй боллоо");
                                        logUtil.showLogState("handler.handleMessage", "Төлөв: Холболт амжилтгүй боллоо");
                                        break;
                                    case 2:
                                        status.setText("Холболт хийгдэж байна.");
                                        logUtil.showLogState("handler.handleMessage", "Төлөв: Холболт хийгдэж байна.");
                                        break;
                                    case 3:
                                        // The connected state enables printing and, on the first
                                        // connection only, prints the first talon and the second
                                        // one if a second bill exists. isFirst turns false after a
                                        // bill or plain print, so later reconnects do not print by
                                        // themselves.
                                        readBuffer.setText(con_dev.getName());
                                        status.setText("Холбогдсон");
                                        print.setClickable(true);
                                        if (isFirst) {
                                            byte[] cc = new byte[]{0x1B, 0x21, 0};  // 0- normal size text
                                            byte[] cc1 = new byte[]{0x0A, 0x0D, 0};
                                            printTalon(true);
                                            if (skyBillGroupSecond != null)
                                                printTalon(false);
                                        }
                                        logUtil.showLogState("handler.handleMessage", "Төлөв: Холбогдсон");
                                        break;
                                }
                                break;
                            // connection lost
                            case 5:

                                status.setText("Төхөөрөмжийн холболт тасарсан.");
                                logUtil.showLogState("handler.handleMessage", "Төлөв: Төхөөрөмжийн холболт тасарсан.");
                                break;
                            // unable to connect
                            case 6:

                                status.setText("Холбогдох боломжгүй байна.");
                                logUtil.showLogState("handler.handleMessage", "Төлөв: Холбогдох боломжгүй байна.");

                                break;

                        }
                    }

                };

                // Connecting starts here; its outcome arrives later as handler messages, not as a
                // return value.
                mService = new BluetoothService(this, handler);
                con_dev = LocalVariables.BTDevice;
                mService.connect(con_dev);

                // Only a toast; nothing else here depends on availability.
                if (!mService.isAvailable()) {
                    mainUtil.showToast("Bluetooth is not available");
                }
                // The 80 size doubles the characters per line and widens the QR and image canvas.
                if (LocalVariables.PrinterSize.equalsIgnoreCase("80")) {
                    paperLength = 64;
                    paperImageLenth = 550;
                }
            }

            // The SMS button appears only when a ready SIM is present.
            TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

            if (tMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
                smsButton.setVisibility(View.VISIBLE);
            }

            // The email button appears only when a configured sender address passes validation and
            // a password is set.
            if (mainUtil.isValidEmailAddress(LocalVariables.Email)
                    && LocalVariables.EmailPassword.length() > 0) {
                emailButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            // Any failure while reading extras or setting up the printer closes the activity,
            // unlike onCreate's alert.
            logUtil.showLogError("setValues", ex);

            finish();
        }
        logUtil.showLogEnd("setValues");
    }

    /**
     * Builds one talon's on-screen text into buildedString through createText, line for line with
     * printTalon, but sends nothing to the printer. taxed true means the first talon, taken from
     * the intent's bill and qrText; false means the second, taken from skyBillGroupSecond and
     * qrTextSecond. Keep the two builders in step when changing a line.
     */
    private void createTalonView(boolean taxed) {
        logUtil.showLogStart("createTalonView");
        try {
            // A new builder for each build, so the text from the first talon does not carry into
            // the second.
            buildedString = new StringBuilder();

            // Report branches return early, skipping the bill layout and the shared tail at the
            // end that fills the talon view.
            if (reportProducts != null) {
                createText(mainUtil.getCenterString("Барааны тайлан", paperLength));

                String headlineDate = "";
                // A date heading is written before the first row and whenever the date changes.
                // For example, rows dated X, X, Y get headings before rows one and three only.
                for (int i = 0; i < reportProducts.size(); i++) {
                    ReportProductModel theModel = reportProducts.get(i);
                    if (headlineDate.equalsIgnoreCase(""))
                        createText("     " + theModel.getDate());
                    else if (!headlineDate.equalsIgnoreCase(theModel.getDate())) {
                        createText("     " + theModel.getDate());
                    }

                    headlineDate = theModel.getDate();

                    // The column header goes out once, after the first date heading.
                    if (i == 0) {
                        createText("Нэр     Үнэ    Тоо хэмжээ  Нийт дүн");
                    }

                    createText(theModel.getName() + "    " + theModel.getPrice() + "    "
                            + theModel.getCount() + "    " + theModel.getTotal());
                }

                // createText drops lines that are exactly a newline, so these leave the view
                // unchanged; they mirror the paper feed in printTalon.
                createText("\n");
                createText("\n");
                createText("\n");
                return;
            }
            if (reportTalons != null) {
                // The title uses the first element's date, while the total and count lines come
                // from the last element. An empty list throws on get(0) and ends in the catch
                // below.
                createText(mainUtil.getCenterString("Талоны тайлан: " + reportTalons.get(0).getDate(), paperLength));
                createText(mainUtil.getCenterString(reportTalons.get(reportTalons.size()-1).getTotal(), paperLength));
                createText(mainUtil.getCenterString(reportTalons.get(reportTalons.size() - 1).getTalonCount(), paperLength));

                for (int i = 0; i < reportTalons.size(); i++) {
                    ReportTalonModel theModel = reportTalons.get(i);
                    // An empty or "null" name gives a single individual line; any other name gives
                    // a company line followed by the name and register.
                    if (theModel.getName().equalsIgnoreCase("") || theModel.getName().equalsIgnoreCase("null") ) {
                        createText(theModel.getNumber() + ": Хувь хүн " + theModel.getAmount());
                    } else {
                        createText(theModel.getNumber() + ": Байгууллага " + theModel.getAmount());
                        createText(theModel.getName() + " " + theModel.getRegister());
                    }
                }

                createText("\n");
                createText("\n");
                createText("\n");
                return;
            }
            if (reportDays != null) {
                // The title uses the first seven characters of the first day's date; a shorter
                // date throws and is caught below.
                String theDate = reportDays.get(0).getDate().substring(0,7);
                createText(mainUtil.getCenterString("Сарын тайлан: " + theDate, paperLength));
                createText(mainUtil.getCenterString(reportDays.get(reportDays.size()-1).getTotal(), paperLength));
                createText(mainUtil.getCenterString(reportDays.get(reportDays.size()-1).getTalonCount(), paperLength));

                for (int i = 0; i < reportDays.size(); i++) {
                    ReportMonthModel theModel = reportDays.get(i);
                    createText(theModel.getDate() + "  " + theModel.getAmount());
                }

                createText("\n");
                createText("\n");
                createText("\n");
                createText("\n");
                return;
            }
            // The title and the start of smsBill depend on the tax register id of skyBillGroup as
            // it stands on entry, before the swap below; smsBill is restarted here, so it ends up
            // describing the last talon built.
            if (skyBillGroup != null) {
                if (!skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("")
                        && !skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("null")) {
                    createText(getResources().getString(R.string.talonTitleForCompany));
                    smsBill = getResources().getString(R.string.talonTitleForCompany);
                } else {
                    createText(getResources().getString(R.string.talonTitleForIndividual));
                    smsBill = getResources().getString(R.string.talonTitleForIndividual);
                }
            }

            // The registration name heads every non-report talon.
            createText(mainUtil.getCenterString(LocalVariables.mRegistrationName, paperLength));

            // Header lines print only when they hold real text, not when they are empty or a bare
            // Y or N flag.
            if (!LocalVariables.mBillHeaderPrint1.equalsIgnoreCase("") && !LocalVariables.mBillHeaderPrint1.equalsIgnoreCase("Y") &&
                    !LocalVariables.mBillHeaderPrint1.equalsIgnoreCase("N"))
                createText(mainUtil.getCenterString(LocalVariables.mBillHeaderPrint1, paperLength));

            if (!LocalVariables.mBillHeaderPrint2.equalsIgnoreCase("") && !LocalVariables.mBillHeaderPrint2.equalsIgnoreCase("Y") &&
                    !LocalVariables.mBillHeaderPrint2.equalsIgnoreCase("N"))
                createText(mainUtil.getCenterString(LocalVariables.mBillHeaderPrint2, paperLength));

            // The second talon reads the second bill, and the first the bill it was given.
            if (!taxed)
                skyBillGroup = skyBillGroupSecond;
            else
                skyBillGroup = (SkyBillGroup) getIntent().getSerializableExtra("bill");

            // The reference line depends on qrText for both talons.
            if (!qrText.equalsIgnoreCase(""))
                createText(getResources().getString(R.string.talonNumberBegin) + " " + skyBillGroup.getREFERENCE());
            createText(getResources().getString(R.string.talonSellerBeging));
            createText(getResources().getString(R.string.talonTTDBegin) + " " + LocalVariables.mRegistrationID);
            smsBill += "\n" + getResources().getString(R.string.talonTTDBegin) + " " + LocalVariables.mRegistrationID;
            // With no bill, the else branch below lays out a plain receipt with no tax columns.
            if (skyBillGroup != null) {
                createText(getResources().getString(R.string.talonDateBegin) + " " + skyBillGroup.getACTIONDATE());
                createText(getResources().getString(R.string.talonDDTDBegin) + " " + skyBillGroup.getInternalCode());
                smsBill += " " + getResources().getString(R.string.talonDDTDBegin) + " " + skyBillGroup.getInternalCode();
                createText(mainUtil.getHorizontalLine(paperLength));

                // The customer block appears only for a real tax register id, meaning one that is
                // neither empty nor "null".
                if (!skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("") && !skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("null")) {
                    createText(getResources().getString(R.string.talonCustomerTitle));
                    createText(getResources().getString(R.string.talonOrganisationTTDBegin) + " " + skyBillGroup.getTAXREGISTERID());
                    createText(getResources().getString(R.string.talonOrganisationNameBegin) + " " + skyBillGroup.getTAXCUSTOMNAME());
                }

                createText(getResources().getString(R.string.talonProductTitle));

                // A positive city tax adds the extra tax column to the header and to each item
                // row.
                if (Double.valueOf(skyBillGroup.getCityTax()) > 0) {
                    createText(getResources().getString(R.string.talonCountTitle) + "  " + getResources().getString(R.string.talonNXATTitle)
                            + "   " + getResources().getString(R.string.talonNOATTitle) + "    "
                            + getResources().getString(R.string.talonPriceTitle) + "    " + getResources().getString(R.string.talonAMOUNTTitle));
                } else {
                    createText(getResources().getString(R.string.talonCountTitle) + " " + getResources().getString(R.string.talonNOATTitle)
                            + "  " + getResources().getString(R.string.talonPriceTitle) + "    " + getResources().getString(R.string.talonAMOUNTTitle));
                }

                // Reset for each talon so that the totals cover only the items printed on it.
                noatAmount = 0;
                nxatAmount = 0;

                // With a second bill, items are split by getVatTax. For example, items marked "1",
                // "0", "1" put the first and third on the first talon and the second on the other;
                // without a second bill all three go on one talon.
                for (Model_VatItemInfo theModel : products) {
                    if (skyBillGroupSecond != null) {
                        if (taxed) {
                            if (!theModel.getVatTax().equalsIgnoreCase("1"))
                                continue;
                        } else {
                            if (theModel.getVatTax().equalsIgnoreCase("1"))
                                continue;
                        }
                    }
                    createText(theModel.getItemName());

                    if (Double.valueOf(skyBillGroup.getCityTax()) > 0)
                        createText(mainUtil.formatDouble(theModel.getCount()) + " " + mainUtil.formatDoubleHundred(theModel.getNxat()) +
                                "₮ " + mainUtil.formatDoubleHundred(theModel.getNoat()) + "₮ " + theModel.getPriceInCurrency() + " " +
                                mainUtil.formatDoubleHundred(theModel.getAmount()) + "₮");
                    else
                        createText(mainUtil.formatDouble(theModel.getCount()) + " " + mainUtil.formatDoubleHundred(theModel.getNoat()) +
                                "₮ " + theModel.getPriceInCurrency() + " " + mainUtil.formatDoubleHundred(theModel.getAmount()) + "₮");

                    // The tax columns are summed from the items shown, while the amount below
                    // comes from the bill itself.
                    noatAmount += theModel.getNoat();
                    nxatAmount += theModel.getNxat();
                }
                createText(mainUtil.getHorizontalLine(paperLength));

                // The totals line shows both tax sums when the city tax is positive, and only the
                // noat sum otherwise.
                if (Double.valueOf(skyBillGroup.getCityTax()) > 0) {
                    createText(getResources().getString(R.string.talonNXATBegin) + " " +
                            mainUtil.formatDoubleHundred(nxatAmount) + "₮ " + getResources().getString(R.string.talonNOATBegin) + " " +
                            mainUtil.formatDoubleHundred(noatAmount));
                } else {
                    createText(getResources().getString(R.string.talonNOATBegin) + " " + mainUtil.formatDoubleHundred(noatAmount) + "₮");
                }

                // The printed total is the bill's TOTALAMOUNT, not a sum of item amounts.
                createText(getResources().getString(R.string.talonAmount) + " " + mainUtil.formatDoubleHundred(Double.valueOf(skyBillGroup.getTOTALAMOUNT())));

                smsBill += "\n Дүн " + mainUtil.formatDoubleHundred(Double.valueOf(skyBillGroup.getTOTALAMOUNT()));
                createText(mainUtil.getCenterString(getResources().getString(R.string.talonEBarimtAmount) + " " + mainUtil.formatDoubleHundred(Double.valueOf(skyBillGroup.getTOTALAMOUNT())), paperLength));
                // The lottery line appears only when the tax register id is the empty string and
                // QR text exists; it is also added to smsBill.
                if (skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("") && !qrText.equalsIgnoreCase("")) {
                    smsBill = smsBill + "\n" + getResources().getString(R.string.talonLotteryTitle) + ": " + skyBillGroup.getLottery();
                    createText(mainUtil.getCenterString(getResources().getString(R.string.talonLotteryTitle) + ": " + skyBillGroup.getLottery(), paperLength));
                }

                // Here the QR is drawn into the screen view only; printTalon also saves and prints
                // it.
                if (!qrText.equalsIgnoreCase("")) {
                    createQR(taxed);
                }
            } else {
                // Plain receipt: the date comes from LocalVariables.calendar, and each row shows
                // count, price and amount.
                createText(getResources().getString(R.string.talonDateBegin) + " " + mainUtil.CalendareToString(LocalVariables.calendar));
                createText(getResources().getString(R.string.talonProductTitle));

                createText(getResources().getString(R.string.talonCountTitle) + "  " + getResources().getString(R.string.talonPriceTitle) + "    " + getResources().getString(R.string.talonAMOUNTTitle));

                // For example, items with amounts 1500 and 2500 give a total of 4000.
                totalAmount = 0;
                for (Model_VatItemInfo theModel : products) {
                    totalAmount += theModel.getAmount();

                    createText(theModel.getItemName());

                    createText(mainUtil.formatDouble(theModel.getCount()) + "   " + mainUtil.formatDoubleHundred(theModel.getPrice()) + "   " + mainUtil.formatDoubleHundred(theModel.getAmount())+ "₮");

                }
                createText(mainUtil.getHorizontalLine(paperLength));

                createText(getResources().getString(R.string.talonAmount) + " " + mainUtil.formatDoubleHundred(totalAmount) + "₮");

                // Footer lines print only when configured as non-empty.
                if (!LocalVariables.PosBillFooterLineText1.equalsIgnoreCase("")) {
                    createText(mainUtil.getCenterString(LocalVariables.PosBillFooterLineText1, paperLength));
                }

                if (!LocalVariables.PosBillFooterLineText2.equalsIgnoreCase("")) {
                    createText(mainUtil.getCenterString(LocalVariables.PosBillFooterLineText2, paperLength));
                }
            }

            // Again no effect on the view, since createText drops bare newlines.
            createText("\n");
            createText("\n");
            createText("\n");

            // Reached only by bill and plain receipts; the text is copied into the view that
            // matches the talon.
            setResult(Activity.RESULT_OK);
            if (taxed)
                talon.setText(buildedString);
            else
                talonSecond.setText(buildedString);
        } catch(Exception ex) {
            logUtil.showLogError("createTalonView", ex);

            mainUtil.showErrorAlert("createTalonView", ex);
        }
        logUtil.showLogEnd("createTalonView");
    }

    /**
     * Lays out the same lines as createTalonView, but each goes through PrintText, which appends
     * it to buildedString and also sends it to the printer. resetPrint runs first so that the
     * printer starts with default color, left alignment and bold off. On success the built text
     * replaces the matching talon view and isFirst is cleared.
     */
    private void printTalon(boolean taxed) {
        logUtil.showLogStart("printTalon");
        try {
            buildedString = new StringBuilder();

            // Must come before any text, or leftover alignment or bold from earlier output would
            // apply to this talon.
            resetPrint();

            // Report branches match createTalonView and also return before isFirst is cleared.
            if (reportProducts != null) {
                PrintText(mainUtil.getCenterString("Барааны тайлан", paperLength));

                String headlineDate = "";
                for (int i = 0; i < reportProducts.size(); i++) {
                    ReportProductModel theModel = reportProducts.get(i);
                    if (headlineDate.equalsIgnoreCase(""))
                        PrintText("     " + theModel.getDate());
                    else if (!headlineDate.equalsIgnoreCase(theModel.getDate())) {
                        PrintText("     " + theModel.getDate());
                    }

                    headlineDate = theModel.getDate();

                    if (i == 0) {
                        PrintText("Нэр     Үнэ    Тоо хэмжээ  Нийт дүн");
                    }

                    PrintText(theModel.getName() + "    " + theModel.getPrice() + "    "
                            + theModel.getCount() + "    " + theModel.getTotal());
                }

                // Unlike in createTalonView, these newlines reach the printer and feed paper,
                // while buildedString skips them.
                PrintText("\n");
                PrintText("\n");
                PrintText("\n");
                return;
            }
            if (reportTalons != null) {
                PrintText(mainUtil.getCenterString("Талоны тайлан: " + reportTalons.get(0).getDate(), paperLength));
                PrintText(mainUtil.getCenterString(reportTalons.get(reportTalons.size()-1).getTotal(), paperLength));
                PrintText(mainUtil.getCenterString(reportTalons.get(reportTalons.size() - 1).getTalonCount(), paperLength));

                for (int i = 0; i < reportTalons.size(); i++) {
                    ReportTalonModel theModel = reportTalons.get(i);
                    if (theModel.getName().equalsIgnoreCase("") || theModel.getName().equalsIgnoreCase("null") ) {
                        PrintText(theModel.getNumber() + ": Хувь хүн " + theModel.getAmount());
                    } else {
                        PrintText(theModel.getNumber() + ": Байгууллага " + theModel.getAmount());
                        PrintText(theModel.getName() + " " + theModel.getRegister());
                    }
                }

                PrintText("\n");
                PrintText("\n");
                PrintText("\n");
                return;
            }
            if (reportDays != null) {
                String theDate = reportDays.get(0).getDate().substring(0,7);
                PrintText(mainUtil.getCenterString("Сарын тайлан: " + theDate, paperLength));
                PrintText(mainUtil.getCenterString(reportDays.get(reportDays.size()-1).getTotal(), paperLength));
                PrintText(mainUtil.getCenterString(reportDays.get(reportDays.size()-1).getTalonCount(), paperLength));

                for (int i = 0; i < reportDays.size(); i++) {
                    ReportMonthModel theModel = reportDays.get(i);
                    PrintText(theModel.getDate() + "  " + theModel.getAmount());
                }

                PrintText("\n");
                PrintText("\n");
                PrintText("\n");
                PrintText("\n");
                return;
            }
            // Restarts smsBill, with the title chosen from skyBillGroup before the swap below.
            if (skyBillGroup != null) {
                if (!skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("")
                         && !skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("null")) {
                    PrintText(getResources().getString(R.string.talonTitleForCompany));
                    smsBill = getResources().getString(R.string.talonTitleForCompany);
                } else {
                    PrintText(getResources().getString(R.string.talonTitleForIndividual));
                    smsBill = getResources().getString(R.string.talonTitleForIndividual);
                }
            }

            PrintText(mainUtil.getCenterString(LocalVariables.mRegistrationName, paperLength));

            if (!LocalVariables.mBillHeaderPrint1.equalsIgnoreCase("") && !LocalVariables.mBillHeaderPrint1.equalsIgnoreCase("Y") &&
                    !LocalVariables.mBillHeaderPrint1.equalsIgnoreCase("N"))
                PrintText(mainUtil.getCenterString(LocalVariables.mBillHeaderPrint1, paperLength));

            if (!LocalVariables.mBillHeaderPrint2.equalsIgnoreCase("") && !LocalVariables.mBillHeaderPrint2.equalsIgnoreCase("Y") &&
                    !LocalVariables.mBillHeaderPrint2.equalsIgnoreCase("N"))
                PrintText(mainUtil.getCenterString(LocalVariables.mBillHeaderPrint2, paperLength));

            // As in createTalonView, each talon takes its own bill.
            if (!taxed)
                skyBillGroup = skyBillGroupSecond;
            else
                skyBillGroup = (SkyBillGroup) getIntent().getSerializableExtra("bill");

            if (!qrText.equalsIgnoreCase(""))
                PrintText(getResources().getString(R.string.talonNumberBegin) + " " + skyBillGroup.getREFERENCE());
            PrintText(getResources().getString(R.string.talonSellerBeging));
            PrintText(getResources().getString(R.string.talonTTDBegin) + " " + LocalVariables.mRegistrationID);
            smsBill += "\n" + getResources().getString(R.string.talonTTDBegin) + " " + LocalVariables.mRegistrationID;
            if (skyBillGroup != null) {
                PrintText(getResources().getString(R.string.talonDateBegin) + " " + skyBillGroup.getACTIONDATE());
                PrintText(getResources().getString(R.string.talonDDTDBegin) + " " + skyBillGroup.getInternalCode());
                smsBill += " " + getResources().getString(R.string.talonDDTDBegin) + " " + skyBillGroup.getInternalCode();
                PrintText(mainUtil.getHorizontalLine(paperLength));

                if (!skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("") && !skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("null")) {
                    PrintText(getResources().getString(R.string.talonCustomerTitle));
                    PrintText(getResources().getString(R.string.talonOrganisationTTDBegin) + " " + skyBillGroup.getTAXREGISTERID());
                    PrintText(getResources().getString(R.string.talonOrganisationNameBegin) + " " + skyBillGroup.getTAXCUSTOMNAME());
                }

                PrintText(getResources().getString(R.string.talonProductTitle));

                if (Double.valueOf(skyBillGroup.getCityTax()) > 0) {
                    PrintText(getResources().getString(R.string.talonCountTitle) + "  " + getResources().getString(R.string.talonNXATTitle) + "   "
                            + getResources().getString(R.string.talonNOATTitle) + "    " + getResources().getString(R.string.talonPriceTitle) + "    "
                            + getResources().getString(R.string.talonAMOUNTTitle));
                } else {
                    PrintText(getResources().getString(R.string.talonCountTitle) + " " + getResources().getString(R.string.talonNOATTitle) + "  "
                            + getResources().getString(R.string.talonPriceTitle) + "    " + getResources().getString(R.string.talonAMOUNTTitle));
                }

                // Sums restart for each printed talon.
                noatAmount = 0;
                nxatAmount = 0;

                // Uses the same getVatTax split as the view, so the screen and the paper list the
                // same items per talon.
                for (Model_VatItemInfo theModel : products) {
                    if (skyBillGroupSecond != null) {
                        if (taxed) {
                            if (!theModel.getVatTax().equalsIgnoreCase("1"))
                                continue;
                        } else {
                            if (theModel.getVatTax().equalsIgnoreCase("1"))
                                continue;
                        }
                    }
                    PrintText(theModel.getItemName());

                    if (Double.valueOf(skyBillGroup.getCityTax()) > 0) {
                        PrintText(mainUtil.formatDouble(theModel.getCount()) + " " + mainUtil.formatDoubleHundred(theModel.getNxat()) +
                                "₮ " + mainUtil.formatDoubleHundred(theModel.getNoat()) + "₮ " + theModel.getPriceInCurrency() + " " +
                                mainUtil.formatDoubleHundred(theModel.getAmount()) + "₮");
                    } else {
                        PrintText(mainUtil.formatDouble(theModel.getCount()) + " " + mainUtil.formatDoubleHundred(theModel.getNoat()) +
                                "₮ " + theModel.getPriceInCurrency() + " " +
                                mainUtil.formatDoubleHundred(theModel.getAmount()) + "₮");
                    }

                    noatAmount += theModel.getNoat();
                    nxatAmount += theModel.getNxat();
                }
                PrintText(mainUtil.getHorizontalLine(paperLength));

                if (Double.valueOf(skyBillGroup.getCityTax()) > 0) {
                    PrintText(getResources().getString(R.string.talonNXATBegin) + " " +
                            mainUtil.formatDoubleHundred(nxatAmount) + "₮ " + getResources().getString(R.string.talonNOATBegin)
                            + " " + mainUtil.formatDoubleHundred(noatAmount));
                } else {
                    PrintText(getResources().getString(R.string.talonNOATBegin) + " " + mainUtil.formatDoubleHundred(noatAmount) + "₮");
                }

                PrintText(getResources().getString(R.string.talonAmount) + " " + mainUtil.formatDoubleHundred(Double.valueOf(skyBillGroup.getTOTALAMOUNT())));

                smsBill += "\n Дүн " + mainUtil.formatDoubleHundred(Double.valueOf(skyBillGroup.getTOTALAMOUNT()));
                PrintText(mainUtil.getCenterString(getResources().getString(R.string.talonEBarimtAmount) + " " + mainUtil.formatDoubleHundred(Double.valueOf(skyBillGroup.getTOTALAMOUNT())), paperLength));
                if (skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("") && !qrText.equalsIgnoreCase("")) {
                    smsBill = smsBill + "\n" + getResources().getString(R.string.talonLotteryTitle) + ": " + skyBillGroup.getLottery();
                    PrintText(mainUtil.getCenterString(getResources().getString(R.string.talonLotteryTitle) + ": " + skyBillGroup.getLottery(), paperLength));
                }

                // Prints the QR only if createQR produced a bitmap that storeImage saved as
                // "qrcode" under LocalVariables.Path. A new printer then gets a QR command built
                // from the talon's text, and an older one gets the saved picture.
                if (!qrText.equalsIgnoreCase("")) {
                    createQR(taxed);

                    if (mainUtil.storeImage(bitMapQR, LocalVariables.Path, "qrcode")) {
                        if (isNewPrinter) {
                            // The QR text has to match the talon: qrText for the first,
                            // qrTextSecond for the second.
                            String tempQrText = qrText;
                            if (!taxed)
                                tempQrText = qrTextSecond;

                            printQRCode(tempQrText);
                        } else {
                            // Prints the file saved just above, so it always shows the QR of this
                            // talon.
                            PrintImage("qrcode");
                        }
                    }
                }
            } else {
                // Plain receipt, as in createTalonView, but sent to the printer as well.
                PrintText(getResources().getString(R.string.talonDateBegin) + " " + mainUtil.CalendareToString(LocalVariables.calendar));
                PrintText(getResources().getString(R.string.talonProductTitle));

                PrintText(getResources().getString(R.string.talonCountTitle) + "  " + getResources().getString(R.string.talonPriceTitle) + "    " + getResources().getString(R.string.talonAMOUNTTitle));

                totalAmount = 0;
                for (Model_VatItemInfo theModel : products) {
                    totalAmount += theModel.getAmount();

                    PrintText(theModel.getItemName());

                    PrintText(mainUtil.formatDouble(theModel.getCount()) + "   " + mainUtil.formatDoubleHundred(theModel.getPrice()) + "   " + mainUtil.formatDoubleHundred(theModel.getAmount())+ "₮");
                }
                PrintText(mainUtil.getHorizontalLine(paperLength));

                PrintText(getResources().getString(R.string.talonAmount) + " " + mainUtil.formatDoubleHundred(totalAmount) + "₮");

                if (!LocalVariables.PosBillFooterLineText1.equalsIgnoreCase("")) {
                    PrintText(mainUtil.getCenterString(LocalVariables.PosBillFooterLineText1, paperLength));
                }

                if (!LocalVariables.PosBillFooterLineText2.equalsIgnoreCase("")) {
                    PrintText(mainUtil.getCenterString(LocalVariables.PosBillFooterLineText2, paperLength));
                }
            }

            // Feeds paper past the cutter; buildedString ignores these lines.
            PrintText("\n");
            PrintText("\n");
            PrintText("\n");

            setResult(Activity.RESULT_OK);
            if (taxed)
                talon.setText(buildedString);
            else
                talonSecond.setText(buildedString);

            // Once a bill or plain talon has printed, later connected states no longer print by
            // themselves.
            isFirst = false;
        } catch (Exception ex) {
            logUtil.showLogError("printTalon", ex);

            mainUtil.showErrorAlert("printTalon", ex);
        }
        logUtil.showLogEnd("printTalon");
    }

    /**
     * Wires the buttons: print, finish, SMS and email. SMS and email each take two taps, the first
     * opening an input box and the second validating it and sending.
     */
    private void setListeners() {
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logUtil.showLogStart("print.onClick");
                // No service means the printer type is not Bluetooth; printTalon is called
                // directly.
                if (mService == null) {
                    printTalon(true);
                    if (skyBillGroupSecond != null) {
                        printTalon(false);
                    }
                    return;
                }

                // states 2 and 3: connecting or connected
                if (mService.getState() != 2 && mService.getState() != 3) {
                    // Not connecting or connected, so reconnect to the same device. The handler's
                    // connected message then makes the button clickable again, and prints by
                    // itself only while isFirst is still true.
                    mainUtil.showToastLong("Дахин холболт хийж байна");
                    mService.connect(con_dev);
                } else {
                    // Connecting or connected: prints the first talon, then the second if a second
                    // bill exists.
                    printTalon(true);
                    if (skyBillGroupSecond != null) {
                        printTalon(false);
                    }
                }
                logUtil.showLogEnd("print.onClick");
            }
        });

        // The only way out, since the back key is ignored.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opens the phone box on the first tap; on the second tap it validates the number and
        // hands smsBill to an SMS app.
        smsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                inputMailMother.setVisibility(View.GONE);

                // smsBill must hold visible text, which means a bill talon has already been built.
                if (smsBill != null && !smsBill.trim().equalsIgnoreCase("") && smsBill.trim().length() != 0) {
                    // The first tap only reveals the number box.
                    if (inputNumberMother.getVisibility() == View.GONE) {
                        inputNumberMother.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        // Only the trimmed length is checked: "12345678" passes and "1234567"
                        // fails. The untrimmed text is what goes into the address extra.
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

                        // An SMS intent with the address and sms_body extras, offered through a
                        // chooser.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("smsto:"));
                        i.setType("vnd.android-dir/mms-sms");
                        i.putExtra("address", phoneText);
                        i.putExtra("sms_body", smsBill);
                        startActivity(Intent.createChooser(i, "Send sms via:"));
                        // Marks the screen's result as OK once the SMS app is offered.
                        setResult(Activity.RESULT_OK);
                    }
                } else {
                    mainUtil.showAlert("Талон үүсээгүй байна.");
                }
            }

        });

        // Opens the mail box on the first tap; on the second it validates the address and starts
        // MailSendingProcess.
        emailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logUtil.showLogStart("emailButton");
                inputNumberMother.setVisibility(View.GONE);

                // The first tap only reveals the mail box.
                if (inputMailMother.getVisibility() == View.GONE) {
                    inputMailMother.setVisibility(View.VISIBLE);
                    return;
                } else {
                    // An empty or invalid address stops here with an alert and leaves the box
                    // open.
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

                    // Sending runs in the background; the box is hidden right after the start,
                    // before the mail has been sent.
                    new MailSendingProcess().execute("");

                    inputMailMother.setVisibility(View.GONE);
                    logUtil.showLogEnd("emailButton");
                }
            }

        });
    }
    /**
     * Hides both input boxes; its public View parameter matches the form used for android:onClick
     * handlers.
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
     * Wraps text into lines of paperLength characters. With 32 and a 70-character text, the loop
     * emits 32 characters and a newline, then 32 more, leaving 6, which get their own newline.
     * Text of 32 characters or fewer comes back unchanged and without a trailing newline.
     */
    private String FixTextInPaperLength(String text) {
        logUtil.showLogStart("FixTextInPaperLength");

        String textToDisplay;
        if (text.length() <= paperLength)
            textToDisplay = text;
        else {
            textToDisplay = "";
            String tempText = text;
            try {
                do {
                    // The loop runs at least once and stops when at most paperLength characters
                    // remain. With exactly 64 characters it emits one chunk of 32, then appends
                    // the remaining 32 after the loop.
                    textToDisplay += tempText.substring(0, paperLength) + "\n";
                    tempText = tempText.substring(paperLength);
                } while (tempText.length() > paperLength);

                textToDisplay += tempText + "\n";
            } catch (Exception ex) {
                logUtil.showLogError("FixTextInPaperLength", "size: " + tempText.length() + " " + ex);

                return null;
            }
        }

        logUtil.showLogEnd("FixTextInPaperLength");

        return textToDisplay;
    }

    /**
     * Wraps the text, records it in buildedString and sends it to the printer.
     */
    private void PrintText(String text) {
        logUtil.showLogStart("PrintText");

        String textToDisplay = FixTextInPaperLength(text);
        try {
            // A bare newline is sent to the printer but is not recorded for the screen.
            if (!textToDisplay.equalsIgnoreCase("\n"))
                buildedString.append(textToDisplay + "\n");

            // The text passes through FixForRussianFont and is sent in the Cp866 charset.
            mService.sendMessage(mainUtil.FixForRussianFont(textToDisplay), "Cp866");
        } catch (Exception ex) {
            logUtil.showLogError("PrintText", ex);

            mainUtil.showErrorAlert("PrintText", ex);
        }
        logUtil.showLogEnd("PrintText");
    }
    /**
     * Same wrapping and recording as PrintText, without printing, for the on-screen talon.
     */
    private void createText(String text) {
        logUtil.showLogStart("createText");

        String textToDisplay = FixTextInPaperLength(text);
        try {
            if (!textToDisplay.equalsIgnoreCase("\n"))
                buildedString.append(textToDisplay + "\n");
        } catch (Exception ex) {
            logUtil.showLogError("createText", ex);

            mainUtil.showErrorAlert("createText", ex);
        }
        logUtil.showLogEnd("createText");
    }

    /**
     * Sends a centre alignment, then a QR command header, then the QR text encoded as GBK bytes.
     */
    public void printQRCode(String qrCode) {
        try {
            byte[] new_ESC_ALIGN_CENTER = {27, 97, 1};
            mService.write(new_ESC_ALIGN_CENTER);
            byte[] qrd = qrCode.getBytes("GBK");
            byte sizeqr = 2;
            byte biqr = 6;
            // The last two bytes carry the data length, low byte first. For example, 300 bytes
            // give 44 and 1, since 300 = 1 × 256 + 44.
            byte[] sendMessage = {27, 90, 0, sizeqr, biqr, (byte) (qrd.length % 256), (byte) (qrd.length / 256)};
            mService.write(sendMessage);
            mService.write(qrd);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the saved PNG at the top left of a canvas paperImageLenth pixels wide and writes the
     * resulting bytes to the printer.
     */
    private void PrintImage(String name) {
        PrinterPicture pg = new PrinterPicture();
        pg.initCanvas(paperImageLenth);
        pg.initPaint();
        pg.drawImage(0, 0, LocalVariables.Path + name + ".png");
        mService.write(pg.printDraw());
    }

    /**
     * Encodes the QR text for the chosen talon into a bitmap, keeps it in bitMapQR for printTalon,
     * and shows it in the matching image view.
     */
    public void createQR(boolean taxed) {
        logUtil.showLogStart("createQR");

        String tempQrText = qrText;
        if (!taxed)
            tempQrText = qrTextSecond;

        logUtil.showLogState("createQR", tempQrText);
        try {
            // Width follows paperImageLenth and height is fixed: 384 by 384 on the default paper,
            // 550 by 384 on the 80 size.
            Bitmap bm = BarcodeCreater.encode2dAsBitmap(tempQrText, paperImageLenth, 384);
            bitMapQR = bm;

            if (taxed)
                QRCode.setImageBitmap(bm);
            else
                QRCodeSecond.setImageBitmap(bm);
        } catch (Exception e) {
            // A failure clears bitMapQR, so the save step in printTalon gets null rather than the
            // bitmap from an earlier talon.
            bitMapQR = null;
            logUtil.showLogError("createQR", tempQrText);

            mainUtil.showToastError("createQR", tempQrText);
        }
        logUtil.showLogEnd("createQR");
    }
    /**
     * Returns the printer to default color, left alignment and bold off, then feeds a line;
     * failures are only logged, so printing continues.
     */
    private void resetPrint() {
        logUtil.showLogStart("resetPrint");
        try {
            mService.write(PrinterCommands.ESC_FONT_COLOR_DEFAULT);

            mService.write(PrinterCommands.ESC_ALIGN_LEFT);
            mService.write(PrinterCommands.ESC_CANCEL_BOLD);
            // 0x0A is the ASCII line feed.
            mService.write(new byte[]{0x0A});
        } catch (Exception ex) {
            logUtil.showLogError("resetPrint", ex);
        }
        logUtil.showLogEnd("resetPrint");
    }

    /**
     * Runs after onCreate and on every return to the screen; mService here was created in
     * setValues for the Bluetooth printer type.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Asks the user to turn Bluetooth on when it is off.
        if (LocalVariables.PrinterType.equalsIgnoreCase("Bluetooth") && (!mService.isBTopen()))
        {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }

        // Rebuilds the talon views each time the screen resumes.
        createTalonView();
    }

    /**
     * Builds the first talon, and the second only when a second bill exists.
     */
    private void createTalonView() {
        createTalonView(true);
        if (skyBillGroupSecond != null) {
            createTalonView(false);
        }
    }

    /**
     * Stops the service and drops the reference so that no connection outlives the screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mService != null) mService.stop();
        mService = null;
    }

    /**
     * Empty on purpose, so the back key does nothing.
     */
    @Override
    public void onBackPressed() {}

    /**
     * Sends smsBill by mail off the main thread, with the progress dialog shown for the duration.
     */
    public class MailSendingProcess extends AsyncTask<String, Integer, String> {

        /**
         * Runs on the main thread before the background work starts, and shows the dialog unless
         * it is already up.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            logUtil.showLogStart("MailSendingProcess.onPreExecute");
            if(!progressDialog.isShowing())
                progressDialog.show();
            logUtil.showLogEnd("MailSendingProcess.onPreExecute");
        }

        /**
         * Sends the mail and returns null on success, or a message for onPostExecute on failure.
         */
        @Override
        public String doInBackground(String... url) {
            String firstUrl = url[0];

            try{
                logUtil.showLogStart("MailSendingProcess.doInBackground");
                // Sends from the configured account to the trimmed address the user typed.
                GMailSender sender = new GMailSender(locals.Email, locals.EmailPassword);
                // The subject uses the action date of whatever bill skyBillGroup holds after the
                // last build.
                sender.createMail("Үйлчлүүлэгч таны талоны баримт " + getResources().getString(R.string.talonDateBegin) + " "
                        + skyBillGroup.getACTIONDATE(), smsBill, locals.Email, inputMail.getText().toString().trim());
                // Attaches the QR file last written by storeImage. A talon without QR text has no
                // QR of its own; the file then holds another talon's.
                if (!qrText.equalsIgnoreCase(""))
                    sender.addAttachment(LocalVariables.Path + "qrcode.png", smsBill + "\n QR code: ");

                // Any exception, from building or sending the mail, returns the failure message
                // instead of null.
                sender.sendMail();

                logUtil.showLogEnd("MailSendingProcess.doInBackground");
                // Marks the screen's result as OK once the mail is sent.
                setResult(Activity.RESULT_OK);
            } catch (Exception ex) {
                logUtil.showLogError("MailSendingProcess.doInBackground", "Exception: " + ex.getMessage());
                return "Мэйл илгээгдсэнгүй";
            }
            // null tells onPostExecute that the mail went out.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            logUtil.showLogStart("MailSendingProcess.onPostExecute");

            Handler h = new Handler();
            // A sent mail closes the dialog one second after the background work ends; a failed
            // one closes it and shows the failure at once.
            if (result == null) {
                h.postDelayed(waiter, 1000);
            } else {
                progressDialog.cancel();
                mainUtil.showAlert(result);
            }

            logUtil.showLogEnd("MailSendingProcess.onPostExecute");
        }
    }

    /**
     * Posted with a delay after a successful send; it cancels the dialog and then shows the
     * success alert.
     */
    private Runnable waiter = new Runnable() {
        @Override
        public void run() {
            progressDialog.cancel();

            mainUtil.showAlert("Мэйл амжилттай илгээгдлээ");
        }
    };
}
