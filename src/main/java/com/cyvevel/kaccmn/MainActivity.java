/*
 * Runs the main sales screen of a point-of-sale app. The seller builds a sale from products found
 * by barcode or in a picker, edits count, price or amount on an on-screen keypad, and prints a
 * talon for an individual, for a company looked up by its code, or for a monitor. At startup it
 * reads printer, tax and merchant settings from the local database into the shared LocalVariables
 * application object; when no system configuration is stored yet, it downloads the basic data
 * first. Downloads run as a queue of AsyncTasks that serviceTimeTask starts on one-second ticks,
 * and a task starts only after waiter has freed the queue. setConfigurations closes the queue and
 * sets readyToTalon, which checkAvailability needs before any talon. A separate repeating runnable
 * uploads stored talons at a configured interval until onDestroy removes it.
 */
package com.cyvevel.kaccmn;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvevel.kaccmn.BuildInPrinter.LogUtil;
import com.cyvevel.kaccmn.BuildInPrinter.UtilMain;
import com.cyvevel.kaccmn.businessProcess.BusinessObject;
import com.cyvevel.kaccmn.database.BarcodeModel;
import com.cyvevel.kaccmn.database.Model_Config;
import com.cyvevel.kaccmn.database.Model_SystemConfig;
import com.cyvevel.kaccmn.database.Model_VatItemInfo;
import com.cyvevel.kaccmn.models.PaymentType;
import com.cyvevel.kaccmn.models.clsVatName;
import com.cyvevel.kaccmn.vatClass.Company;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity{
    /**
     * Within this class second is only reset to 0 in setValues.
     */
    public int second;
    public Utils util;
    /**
     * isServerFree gates the download queue: serviceTimeTask starts a task only while it is true
     * and clears it at once, and only waiter (or setValues at startup) sets it back. readyToTalon
     * is held false on every queue tick and becomes true at the end of setConfigurations, and
     * checkAvailability refuses every talon until then.
     */
    private boolean isServerFree,readyToTalon;
    private Model_SystemConfig theConfig;
    /**
     * Both handlers are created in setValues, which runs from onCreate on the main thread, so they
     * post to the main looper. Because of that, doInBackground code can post waiter and the dialog
     * is still closed on the main thread. theHandler carries waiter, and baseHandler carries
     * serviceTimeTask and the talon upload runnable.
     */
    private Handler theHandler,baseHandler;
    /**
     * list holds the products of the current sale in row order, so after createSelectedProductList
     * row i of sectionMother shows list.get(i). source receives a copy of the product catalogue
     * each time the catalogue is loaded.
     */
    private ArrayList<Model_VatItemInfo> list,source;
    private ArrayList<Integer>ids;
    private Company company;
    private BusinessObject business;
    /**
     * sectionMother is the container the sale rows are inflated into. The cells inside it get
     * numeric ids so that the click listeners and the keypad can find them again by id.
     */
    private LinearLayout sectionMother,currencySectionA, organisationSection;
    private EditText barCode;
    private TextView date,talon,n0,n1,n2,n3,n4,n5,n6,n7,n8,n9,n10000,n20000,n5000,dot,print,no,printForIndividual,printForCompany,printForMonitor,paymentView,register,name,organisationName, organisationCode, writeMail;
    /**
     * process is the download queue and serverIndex is the position of the next task to start. A
     * new list is built for each run because an AsyncTask instance can be executed only once.
     */
    private ArrayList<AsyncTask<String,Integer,String>> process;
    private UtilMain mainUtil;
    private ImageView menu,correct,minus,search,delete;
    /**
     * textToChange is the cell being edited through the keypad. While it is non-null,
     * checkAvailability refuses to print until correct commits the value.
     */
    private TextView textToChange;
    /**
     * selectedId encodes the selected cell as row*10+column, with rows counted from 1 and columns
     * 1 count, 2 price, 3 amount and 4 amount container; 0 means nothing is selected.
     * selectedIndex is the row, selectedId/10. payment is the integer being typed on the keypad.
     * Example: id 32 is the price of row 3, which is list.get(2).
     */
    private int payment,selectedIndex,selectedId,serverIndex;
    /**
     * Request code passed to requestPermissions for SEND_SMS and matched again in
     * onRequestPermissionsResult.
     */
    public static final int requestSMS=22;
    private Button update;
    /**
     * companyText is the organisation code typed while the organisation section is visible. The
     * keypad appends to it and the back arrow trims it.
     */
    private String companyText;
    private ProcessOrganizationFromServer processServer;
    private CheckBox remember;
    private LocalVariables localVariables;
    /**
     * smsAvailable is set only from the SEND_SMS permission result. isFirst marks the first keypad
     * press after a rebuild or reset, when the old payment is discarded.
     */
    private boolean smsAvailable,isFirst=true;
    private ProgressDialog progressDialog;
    private LogUtil logUtil;
    /**
     * Sends stored talons to the server when a network is available, then always re-posts itself
     * until onDestroy removes it.
     * The interval is stored in minutes and converted to milliseconds; for example, 60 gives
     * 3,600,000 ms.
     */
    public Runnable executeUploadTalonProcess=new Runnable() {
        @Override
        public void run() {
            util.showLogStart("executeUploadTalonProcess.run");
            if(checkConnection()) {
                // letTalonsUploaded runs before skyBills is read. skyBills is checked for null and
                // then for size, so sentTalonFileToServer is called only when there is at least
                // one talon to send.
                business.letTalonsUploaded();
                if(business.skyBills!=null) {
                    if (business.skyBills.size() > 0) {
                        util.showLogState("executeUploadTalonProcess.run","Илгээх талон "+business.skyBills.size());
                        business.sentTalonFileToServer();
                    }else{
                        util.showLogState("executeUploadTalonProcess.run","Илгээх талон алга");
                    }
                }
            }else{
                // Without a connection nothing is sent this round and only the toast is shown; the
                // repost below still runs, so the upload is tried again one interval later.
                util.showToastLong("Талонуудыг серверлүү илгээхийн тулд та интернетэд холбогдох хэрэгтэй");
            }
            baseHandler.postDelayed(this,(LocalVariables.autoTalonSendInterval*60*1000));
        }
    };
    /**
     * Selects a row cell for keypad editing. It acts only when no cell is selected and the
     * remember box is off, so another tap does nothing until correct rebuilds the rows and clears
     * selectedId. A tap on the amount container (id ending in 4) edits the amount text one id
     * lower. Example: tapping id 34 highlights container 34, edits view 33 and sets selectedIndex
     * to 3, the third list entry.
     */
    private View.OnClickListener amountClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            util.showLogStart("amountClickListener.onClick");
            util.showLogState("amountClickListener.onClick","id :"+v.getId());
            try {
                if (selectedId == 0 && !remember.isChecked()) {
                    util.showLogIfYes("amountClickListener.onClick", "selectedId==0");
                    selectedId = v.getId();
                    // The container itself is highlighted, but the keypad writes to the TextView
                    // inside it (id - 1), because a LinearLayout has no text.
                    if (selectedId % 10 == 4) {
                        textToChange = sectionMother.findViewById(selectedId-1);
                        sectionMother.findViewById(selectedId).setBackground(getResources().getDrawable(R.drawable.list_text_bg_red));
                    }else{
                        textToChange = sectionMother.findViewById(selectedId);
                        textToChange.setBackground(getResources().getDrawable(R.drawable.list_text_bg_red));
                    }
                    // Integer division drops the column digit, so 31, 32, 33 and 34 all give row
                    // 3.
                    selectedIndex = selectedId / 10;
                }
                util.showLogState("amountClickListener.onClick", "selectedIndex :" + selectedIndex);
            }catch(Exception ex){
                // Any failure here, such as a missing view for the computed id, goes to AlertExit
                // rather than just being logged.
                util.AlertExit("amountClickListener.onClick \n"+"Алдаа :"+ex.getMessage());
            }
            util.showLogEnd("amountClickListener.onClick");
        };
        };
    /**
     * Marks the end of one download. It closes the shared progress dialog if it is still showing
     * and frees the queue so serviceTimeTask can start the next task. Tasks post it with a 300 or
     * 1000 ms delay, and that delay adds to the gap before the next task starts on a later
     * one-second tick.
     */
    private Runnable waiter = new Runnable() {
        @Override
        public void run() {
            if(progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            isServerFree = true;
        }
    };
    /**
     * Ticks once a second while the queue has unstarted tasks and starts the next one only when
     * isServerFree is true. Example with seven tasks: each tick either waits or starts task
     * serverIndex. After the seventh starts, serverIndex is 7, so the next tick calls
     * setConfigurations and does not post again. The end is detected by the index alone, so
     * setConfigurations runs one tick after the last task has been started, whether or not that
     * task has finished.
     */
    private Runnable serviceTimeTask=new Runnable() {
        @Override
        public void run() {
            util.showLogStart("serviceTimeTask");
            util.showLogState("serviceTimeTask","isServerFree: "+isServerFree+" serverIndex: "+serverIndex+" process.Size: "+process.size());
            if(serverIndex<process.size()) {
                // Clearing readyToTalon on every tick keeps printing blocked for the whole
                // download, including downloads started from the menu after startup.
                readyToTalon = false;
                // Posting again on every tick, busy or not, is what keeps polling isServerFree.
                // The chain stops only through the else branch.
                baseHandler.postDelayed(this, 1000);
                if (isServerFree) {
                    isServerFree = false;
                    process.get(serverIndex).execute("");
                    serverIndex++;
                }
            }else{
                // Once every queued task has been started, the stored settings are read back into
                // LocalVariables; that method is also what sets readyToTalon to true.
                setConfigurations();
            }
            util.showLogEnd("serviceTimeTask");
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // logUtil and mainUtil are created before anything else because the catch below and
        // handleStateMessage use them.
        logUtil=new LogUtil("BaseActivity");
        logUtil.showLogStart("onCreate");
        mainUtil=new UtilMain(this);
        try {
            setContentView(R.layout.activity_main);
            // Init must run before setValues and reset, which write into the views it looks up.
            // setValues in turn creates util and business, which reset and setListeners use. Any
            // exception is only logged, which can leave the screen partly set up.
            Init();
            setValues();
            reset();
            setListeners();
        }catch(Exception ex){
            logUtil.showLogError("onCreate",ex);
        }
        logUtil.showLogEnd("onCreate");
    }

    @Override
    protected void handleStateMessage(Message msg) {
        logUtil.showLogStart("handleStateMessage");
        try {
            super.handleStateMessage(msg);
            switch (msg.what) {
                case 17:
                    mainUtil.showToastLong("Холбогдсон төхөөрөмж: "+DeviceModel);
                    break;
            }
        }catch(Exception ex){
            logUtil.showLogError("handleStateMessage",ex);
            mainUtil.showErrorAlert("handleStateMessage",ex);
        }
        logUtil.showLogEnd("handleStateMessage");
    }

    /**
     * Builds the screen state at startup in a fixed order: helpers and the progress dialog, the
     * IMEI, printer and tax flags from the config table, then either a first-run download of all
     * basic data or the loading of stored settings, merchant flags and the product catalogue, and
     * finally the automatic talon upload and the SMS permission request. An exception stops the
     * remaining steps and shows an error alert, so a bad value early on (for example a non-numeric
     * AutoTalonSendInterval) also skips the SMS permission request.
     */
    private void setValues(){
        // util is created first because every later step, including the catch block, logs through
        // it.
        util=new Utils(this);
        util.showLogStart("setValues");
        try {
            isServerFree = true;
            readyToTalon = false;
            smsAvailable = false;
            serverIndex = 0;
            localVariables = (LocalVariables) getApplication();
            // One dialog is shared by all download tasks. Each task sets its own message, and
            // waiter closes it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Өгөгдөл таталт");
            progressDialog.setTitle("Өгөгдлийг татаж байна");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMax(100);
            progressDialog.setCancelable(true);
            second = 0;
            date.setText(util.CalendareToString(util.getCurrentCalendar()));
            theHandler = new Handler();
            baseHandler = new Handler();
            // finish() does not return from this method, so the steps below still run and any use
            // of the null database lands in the catch.
            if (localVariables.database == null) {
                util.Alert("Өгөгдлийн сан үүссэнгүй.");
                finish();
            }
            // From API 23 (M), READ_PHONE_STATE is a runtime permission. If it is missing, it is
            // requested with code 10 and the IMEI is read later in onRequestPermissionsResult;
            // otherwise it is read now. Below API 23 the permission is granted at install time and
            // the IMEI is read directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_PHONE_STATE}, 10);
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    String IMEI = "";
                    // getImei exists from API 26 (O); older releases offer only getDeviceId.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        IMEI = telephonyManager.getImei();
                    } else {
                        IMEI = telephonyManager.getDeviceId();
                    }
                    // A null IMEI is stored as an empty string, a non-empty one replaces the
                    // stored value, and an empty one leaves the stored value as it was.
                    if (IMEI == null) {
                        IMEI = "";
                        localVariables.IMEI = IMEI;
                    }
                    if (!IMEI.equalsIgnoreCase("")) {
                        localVariables.IMEI = IMEI;
                    }
                }
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                String IMEI = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    IMEI = telephonyManager.getImei();
                } else {
                    IMEI = telephonyManager.getDeviceId();
                }
                if (IMEI == null) {
                    IMEI = "";
                    localVariables.IMEI = IMEI;
                }
                if (!IMEI.equalsIgnoreCase("")) {
                    localVariables.IMEI = IMEI;
                }
            }
            list = new ArrayList<>();
            business = new BusinessObject(this);
            // Each printer and tax flag is copied from the config table only when its row exists,
            // so a missing row keeps whatever value LocalVariables already holds.
            Model_Config config = LocalVariables.database.getConfig("PrinterType");
            if (config != null) {
                localVariables.PrinterType = config.getValue();
            }
            config = LocalVariables.database.getConfig("PrinterAge");
            if (config != null) {
                localVariables.PrinterAge = config.getValue();
            }
            config = LocalVariables.database.getConfig("PrinterLanguage");
            if (config != null) {
                localVariables.PrinterLanguage = config.getValue();
            }
            config = LocalVariables.database.getConfig("PrinterSize");
            if (config != null) {
                localVariables.PrinterSize = config.getValue();
            }
            config = LocalVariables.database.getConfig("IsVatPayer");
            if (config != null) {
                localVariables.mIsVatPayer = config.getValue();
            }
            config = LocalVariables.database.getConfig("IsCityPayer");
            if (config != null) {
                localVariables.mIsCityPayer = config.getValue();
            }
            // A last id of 0 in tblSystemConfig means no system configuration has been downloaded
            // yet. In that case the stored settings are not read here; the download queue reads
            // them through setConfigurations after it has started all its tasks.
            if (localVariables.database.getLastId("tblSystemConfig", "colpk") == 0) {
                util.showToast("Системийн тохиргоо алга.\n Серверээс өгөгдөл татлаа");
                if (checkConnection()) {
                    refreshBasicDataProcesses();
                } else {
                    util.Alert("Хэрэгцээт өгөгдлөө серверээс \nтатахын тулд та интернетэд холбогд");
                }
            } else {
                // setConfigurations runs before the registration check because it is what loads
                // mRegistrationID from tblSystemConfig.
                setConfigurations();
                // The merchant lookup is keyed by mRegistrationID, so with an empty id the app
                // cannot get the VAT and city-tax flags and shows the exit dialog instead. This
                // fetch runs outside the queue, but its waiter still closes the dialog and frees
                // isServerFree.
                if (localVariables.mRegistrationID.length() > 0) {
                    if (!checkConnection()) {
                        mainUtil.showToast("Интернетэд холбогдоогүй учир мерчантын өгөгдөл авсангүй");
                    } else {
                        ProcessMerchantFromServer process = new ProcessMerchantFromServer();
                        process.execute("");
                    }
                } else {
                    mainUtil.showTitleDialogAndExit("Өгөгдөл дутагдлаа", "Мерчантын мэдээлэл татах хэрэгтэй байна.\nХэрэглэгчийн дугаар алга байна.");
                }
                // source is filled only from a non-empty catalogue. A null or empty catalogue
                // shows an alert but does not stop startup.
                localVariables.ListVatItemInfos = (ArrayList<Model_VatItemInfo>) localVariables.database.getAllVatInfo();
                if (localVariables.ListVatItemInfos == null) {
                    util.Alert("Барааны жагсаалт өгөгдлийн санд үүсээгүй байна.");
                } else if (localVariables.ListVatItemInfos.size() == 0) {
                    util.Alert("Барааны жагсаалт хоосон байна.");
                } else {
                    source = (ArrayList<Model_VatItemInfo>) localVariables.ListVatItemInfos.clone();
                }
            }
            name.setText(localVariables.mRegistrationName);
            register.setText(localVariables.mRegistrationID);
            // This copy also covers the first-run branch: when connected,
            // refreshBasicDataProcesses has just set ListVatItemInfos from the database.
            if (localVariables.ListVatItemInfos != null) {
                source = (ArrayList<Model_VatItemInfo>) localVariables.ListVatItemInfos.clone();
            }
            config = LocalVariables.database.getConfig("AutoTalonSend");
            if (config != null) {
                localVariables.autoTalonSend = config.getValue();
            }
            // A blank interval means 60 minutes. Any other value must parse as an integer, or
            // Integer.valueOf throws into the catch below. A missing row keeps the interval
            // LocalVariables already has.
            config = LocalVariables.database.getConfig("AutoTalonSendInterval");
            if (config != null) {
                if (config.getValue().trim().length() == 0) {
                    localVariables.autoTalonSendInterval = 60;
                } else {
                    localVariables.autoTalonSendInterval = Integer.valueOf(config.getValue());
                }
            }
            // Automatic upload starts 100 ms later only when AutoTalonSend is YES (in any case)
            // and the interval is positive. An interval of 0 or less turns it off even when the
            // flag is on.
            if (localVariables.autoTalonSend.equalsIgnoreCase("YES") && localVariables.autoTalonSendInterval > 0) {
                baseHandler.postDelayed(executeUploadTalonProcess, 100);
            }
            controlSMSPermission();
        }catch(Exception ex){
            util.showLogError("setValues",ex);
            mainUtil.showErrorAlert("setValues",ex);
        }
        util.showLogEnd("setValues");
    }
    /**
     * Only looks up views; it must run after setContentView and before any method that touches
     * these fields.
     */
    private void Init(){
        organisationSection = findViewById(R.id.organisationSection);
        currencySectionA = findViewById(R.id.currencySectionA);
        sectionMother = findViewById(R.id.mother);
        name=findViewById(R.id.name);
        no=findViewById(R.id.no);
        register=findViewById(R.id.register);
        organisationName= findViewById(R.id.organisationName);
        organisationCode= findViewById(R.id.organisationCode);
        menu=findViewById(R.id.homeMenu);
        paymentView=findViewById(R.id.payment);
        printForCompany=findViewById(R.id.printForCompany);
        printForIndividual=findViewById(R.id.printForIndividual);
        printForMonitor = findViewById(R.id.printForMonitor);
        writeMail= findViewById(R.id.writeMail);
        print=findViewById(R.id.print);
        search=findViewById(R.id.search);
        update =findViewById(R.id.update);
        remember=findViewById(R.id.remember);
        n0=findViewById(R.id.n0);
        n1=findViewById(R.id.n1);
        n2=findViewById(R.id.n2);
        n3=findViewById(R.id.n3);
        n4=findViewById(R.id.n4);
        n5=findViewById(R.id.n5);
        n6=findViewById(R.id.n6);
        n7=findViewById(R.id.n7);
        n8=findViewById(R.id.n8);
        n9=findViewById(R.id.n9);
        dot=findViewById(R.id.dot);
        n20000=findViewById(R.id.twentyThousand);
        n10000=findViewById(R.id.tenThousand);
        n5000=findViewById(R.id.fiveThousand);
        talon=findViewById(R.id.talon);
        date=findViewById(R.id.date);
        minus =findViewById(R.id.leftArrow);
        correct=findViewById(R.id.correct);
        barCode = findViewById(R.id.barCode);
    }
    /**
     * Returns the screen to the start of a new sale after printing or cancelling. Company mode is
     * turned off, the print buttons come back, the selection and company are cleared, and a fresh
     * talon number is read from the database. With remember off the sale list is emptied. With it
     * on the list is kept, and an empty list is seeded with the default product at count 1, so the
     * quick-print product is ready for the next sale.
     */
    public void reset(){
        util.showLogStart("reset");
        organisationSection.setVisibility(View.GONE);
        print.setVisibility(View.GONE);
        no.setVisibility(View.GONE);
        currencySectionA.setVisibility(View.VISIBLE);
        printForCompany.setVisibility(View.VISIBLE);
        printForIndividual.setVisibility(View.VISIBLE);
        if (LocalVariables.pilotTalonExist.equalsIgnoreCase("YES")) {
            printForMonitor.setVisibility(View.VISIBLE);
        } else {
            printForMonitor.setVisibility(View.GONE);
        }
        textToChange=null;
        companyText="";
        if(!remember.isChecked()) {
            paymentView.setText(getResources().getString(R.string.totalBeginning));
            barCode.setText("");
            list = new ArrayList<>();
            sectionMother.removeAllViews();
        }else{
            if(localVariables.defaultProductId!=0&&list.size()==0){
                Model_VatItemInfo theProduct=localVariables.database.getVatItemInfo(localVariables.defaultProductId);
                if(theProduct!=null) {
                    theProduct.setCount(1.0);
                    list.add(theProduct);
                }
            }
            createSelectedProductList();
        }
        organisationCode.setText("");
        organisationName.setText("Байгууллагын нэр");
        company=null;
        payment=0;
        // The talon number shown is whatever the database reports as the latest number for today.
        localVariables.talonNumber = LocalVariables.database.getLatestTalonNumberToday();
        talon.setText(getResources().getString(R.string.talonNumber)+": "+localVariables.talonNumber);
        // Clearing printClicked here lets checkAvailability accept a new talon again.
        business.printClicked=false;
        isFirst=true;
        util.showLogEnd("reset");
    }
    /**
     * Rebuilds every row of the sale from list and recomputes the total. Each rebuild clears
     * selectedId and sets isFirst, so any cell selection is dropped and the next keypad press
     * starts a fresh value. Cell ids follow (index+1)*10 + column: for list index 0 the count is
     * 11, the price 12, the amount 13 and its container 14. amountClickListener, correct and the
     * keypad's auto-select of id 13 all rely on these ids.
     */
    private void createSelectedProductList(){
        util.showLogStart("createSelectedProductList");
        double totalPrice;
        int total=0;
        isFirst=true;
        selectedId=0;
        try {
            util.showLogState("createSelectedProductList", "size: " + list.size());
            sectionMother.removeAllViews();
            for (int i = 0; i < list.size(); i++) {
                Model_VatItemInfo theModel = list.get(i);
                View child = getLayoutInflater().inflate(R.layout.home_list_item, null);
                TextView number=child.findViewById(R.id.number);
                TextView theName=child.findViewById(R.id.name);
                TextView count=child.findViewById(R.id.productCount);
                TextView price=child.findViewById(R.id.price);
                TextView amount= child.findViewById(R.id.amount);
                LinearLayout amountContainer=child.findViewById(R.id.fillerA);
                delete=child.findViewById(R.id.delete);
                // The tag holds the list index at build time. Every delete rebuilds all rows, so
                // the tags match the current list again after each removal.
                delete.setTag(i);
                number.setText((i + 1) + "");
                theName.setText(theModel.getItemName());
                // A zero price is replaced by 1.0 in the list entry itself, not just on screen.
                if(theModel.getPrice()==0){
                    theModel.setPrice(1.0);
                }
                count.setText(util.formatDoubleHundred(theModel.getCount()));
                count.setId((i + 1) * 10+1);
                count.setBackground(getResources().getDrawable(R.drawable.list_text_bg));
                price.setText(util.formatDoubleHundred(theModel.getPrice())+"₮");
                price.setId((i + 1) * 10+2);
                price.setBackground(getResources().getDrawable(R.drawable.list_text_bg));
                amount.setText(util.formatDoubleHundred(theModel.getAmount())+"₮");
                amountContainer.setId((i + 1) * 10+4);
                amount.setId((i + 1) * 10+3);
                amount.setBackground(getResources().getDrawable(R.drawable.list_text_bg));
                count.setOnClickListener(amountClickListener);
                price.setOnClickListener(amountClickListener);
                amountContainer.setOnClickListener(amountClickListener);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        util.showLogStart("delete.onClick");
                        try {
                            int indexToRemove = Integer.valueOf(v.getTag().toString());
                            util.showLogState("delete.onClick", "tag: " + indexToRemove);
                            list.remove(indexToRemove);
                            createSelectedProductList();
                        }catch(Exception ex){
                            util.showLogError("delete.onClick",ex);
                        }
                        util.showLogEnd("delete.onClick");
                    }
                });
                sectionMother.addView(child);
                // The running total is an int and is truncated after each item. For amounts 1500.5
                // and 2000.7 it becomes 1500, then 3500.7 truncates to 3500, so the shown total
                // loses fractions item by item.
                totalPrice = total + list.get(i).getAmount();
                total = (int) totalPrice;
            }
            paymentView.setText(getResources().getString(R.string.totalBeginning) + " " + util.formatDoubleHundred(total)+"₮");
        }catch(Exception ex){
            util.showLogError("createSelectedProductList",ex);
            mainUtil.showErrorAlert("createSelectedProductList", ex);
        }
        util.showLogEnd("createSelectedProductList");
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        util.showLogStart("onActivityResult");
        if (resultCode== RESULT_OK){
            switch (requestCode) {
                case 1:
                    util.showLogState("onActivityResult","RESULT_OK, requestCode==1");
                    if(data.hasExtra("list")) {
                        util.showLogIfYes("onActivityResult","data.hasExtra(list)");
                        try {
                            Bundle res = data.getExtras();
                            ArrayList<Model_VatItemInfo> theList = (ArrayList<Model_VatItemInfo>) res.getSerializable("list");
                            for(Model_VatItemInfo model:theList){
                                model.refreshFormatter();
                                list.add(model);
                            }
                            if(list.size()>0){
                                createSelectedProductList();
                            }
                            if (list == null) {
                                util.showLogIfYes("onActivityResult", "list==null");
                            } else {
                                util.showLogIfYes("onActivityResult", "list.size()=" + list.size());
                            }
                            // If both the returned list and the current list are empty,
                            // list.get(-1) throws here and the catch only logs it.
                            barCode.setText(list.get(list.size() - 1).getItemCode());
                        }catch(Exception ex){
                            util.showLogError("onActivityResult", ex.getMessage());
                        }
                    }
                    break;
                case 2:
                    util.showToastLong("Серверт холбогдох үг болон хэвлэгчийн төрлийг амжилттай хадгалагдсан.");
                    util.showLogState("onActivityResult", "SettingActivity, printerType: " + localVariables.PrinterType + " printerSize: " + localVariables.PrinterSize);
                    // serverIndex must be reset before loadBasicData so the ticker starts from the
                    // first task of the new queue.
                    serverIndex = 0;
                    loadBasicData();
                    break;
                case 3:
                    util.showToastLong("Талоныг амжилттай хэвлэсэн");
                    business.printClicked=false;
                    reset();
                    break;
            }
        }else{
            switch (requestCode) {
                case 3:
                    util.showLogStart("onActivityResult" + "requestCode: " + requestCode + "resultCode: DEFAULT");
                    business.printClicked=false;
                    util.showLogEnd("onActivityResult" + "requestCode: " + requestCode + "resultCode: DEFAULT");
                    break;
            }
        }
        util.showLogEnd("onActivityResult");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    String IMEI = "";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        } else {
                            IMEI = telephonyManager.getImei();
                        }
                    } else {
                        IMEI = telephonyManager.getDeviceId();
                    }
                    if (IMEI == null) {
                        IMEI = "";
                        localVariables.IMEI = IMEI;
                        return;
                    }
                    if (!IMEI.equalsIgnoreCase("")) {
                        localVariables.IMEI = IMEI;
                    }
                }
                break;
            case requestSMS: {
                try {
                    logUtil.showLogStart("requestSMS");
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        mainUtil.showToast("Send MSM permission is granted");
                        smsAvailable=true;
                        logUtil.showLogStart("requestSMS");
                    } else {
                        mainUtil.showToast("Send MSM permission is not granted");
                        smsAvailable=false;
                    }
                }catch(Exception ex){
                    logUtil.showLogError("requestSMS",ex);
                }
                return;
            }
        }
    }

    private void setListeners(){
        util.showLogStart("setListeners");
        try {
            barCode.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press makes the barcode field focusable. Returning false lets the
                    // default long-press handling run as well.
                    barCode.setFocusable(true);
                    return false;
                }
            });
            printForMonitor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The monitor talon goes to business after checkAvailability alone, without
                    // the connection check that the other two print buttons make.
                    if (!checkAvailability()) {
                        return;
                    }
                    business.createTalonForMonitor(list);
                }
            });
            // Commits the keypad value into the selected list entry: selectedId % 10 picks the
            // field and selectedIndex - 1 picks the list position. Example: selectedId 22 sets the
            // price of list.get(1) from the edited text with any ₮ removed. The rows are then
            // rebuilt, which clears the selection. With nothing selected the tap is ignored.
            correct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showLogStart("correct.onClick");
                    try {
                        if (textToChange == null) {
                            return;
                        }
                        int selectedProperty = selectedId;
                        if (selectedId != 0) {
                            selectedProperty = selectedProperty % 10;
                            switch (selectedProperty) {
                                case 1:
                                    util.showLogIfYes("correct.onClick", "case '1':");
                                    list.get(selectedIndex - 1).setCount(Double.valueOf(textToChange.getText().toString().replace("₮", "")));
                                    break;
                                case 2:
                                    util.showLogIfYes("correct.onClick", "case '2':");
                                    list.get(selectedIndex - 1).setPrice(Double.valueOf(textToChange.getText().toString().replace("₮", "")));
                                    break;
                                case 3:
                                    util.showLogIfYes("correct.onClick", "case '3':");
                                    list.get(selectedIndex - 1).setAmount(Double.valueOf(textToChange.getText().toString().replace("₮", "")));
                                case 4:
                                    util.showLogIfYes("correct.onClick", "case '3':");
                                    list.get(selectedIndex - 1).setAmount(Double.valueOf(textToChange.getText().toString().replace("₮", "")));
                                    break;
                            }
                            textToChange = null;
                            createSelectedProductList();
                        }
                    }catch (Exception ex){
                        logUtil.showLogError("correct.onClick",ex);
                        mainUtil.showErrorAlert("correct.onClick",ex);
                    }
                    util.showLogEnd("correct.onClick");
                }
            });
            // The current list is passed to the picker when it has items. Whatever comes back as
            // request 1 is appended to list rather than replacing it.
            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showLogStart("search.onClick");
                    Intent intent = new Intent(MainActivity.this, ProductListPopup.class);
                    if (list.size() > 0) {
                        intent.putExtra("list", list);
                    }
                    startActivityForResult(intent, 1);
                    util.showLogEnd("search.onClick");
                }
            });
            // The organisation lookup starts only for a non-blank code. A successful result sets
            // company and shows the print button.
            update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    companyText = organisationCode.getText().toString().trim();
                    if (companyText != null && companyText.length() > 0) {
                        processServer = new ProcessOrganizationFromServer();
                        processServer.execute("");
                    }
                }
            });
            // Cancels company mode through reset, which also keeps or clears the sale according to
            // remember.
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reset();
                }
            });
            // Shared by the digit keys, the three fixed-sum keys and the back arrow. In company
            // mode it edits companyText; otherwise it edits payment and writes it into the
            // selected cell. The value is built as text, the old payment followed by the key's
            // digits: payment 12 and key 5 give 125.
            View.OnClickListener calcClicklistener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With remember on, amountClickListener selects nothing, so a single-row sale
                    // auto-selects the amount of row 1: text view 13 is edited and its container
                    // 14 is highlighted.
                    if (remember.isChecked() && list.size() == 1 && organisationSection.getVisibility()!=View.VISIBLE) {
                        selectedId = 13;
                        LinearLayout theAmountContainer = findViewById(selectedId + 1);
                        textToChange = findViewById(selectedId);
                        selectedIndex = selectedId / 10;
                        theAmountContainer.setBackground(getResources().getDrawable(R.drawable.list_text_bg_red));
                    }
                    String amountText = "";
                    // On the first key press after a rebuild, the previous payment is cleared, so
                    // the typed value replaces the old one instead of adding to it.
                    if (isFirst&&organisationSection.getVisibility()!=View.VISIBLE) {
                        isFirst = false;
                        payment = 0;
                    }
                    amountText = amountText + payment;
                    // The back arrow is checked before the TextView cast below because it is an
                    // ImageView.
                    if (v.getId() == R.id.leftArrow) {
                        if(organisationSection.getVisibility()==View.VISIBLE){
                            if(companyText.length()>0) {
                                companyText = companyText.substring(0, companyText.length() - 1);
                                organisationCode.setText(companyText);
                            }
                        }else {
                            if (textToChange != null) {
                                // Back removes the last digit: 125 becomes 12, a single digit such
                                // as 7 becomes 0, and 0 stays 0.
                                if (payment > 9) {
                                    amountText = amountText.substring(0, amountText.length() - 1);
                                } else if (payment > 0) {
                                    amountText = "0";
                                }
                                payment = Integer.valueOf(amountText);
                                textToChange.setText(payment + "");
                            }
                        }
                    } else {
                        // The key's own label, without ₮ and surrounding spaces, is what gets
                        // appended, so a fixed-sum key adds all the digits its label shows at
                        // once.
                        TextView amountView = (TextView) v;
                        String amountNumber = amountView.getText().toString().trim().replace("₮", "");
                        // Digits go to the organisation code only when the section is visible and
                        // the label is non-empty. An empty label in company mode falls through to
                        // the payment branch.
                        if(organisationSection.getVisibility()==View.VISIBLE&&amountNumber.length()>0){
                            companyText=companyText+amountNumber;
                            organisationCode.setText(companyText);
                        }else {
                            if (textToChange != null) {
                                amountText = amountText + amountNumber;
                                // Example with a CreditLimit of 100000: payment 50000 and key 0
                                // give 500000, which is over the limit, so payment falls back to
                                // 50000 and the cell keeps showing 50000.
                                payment = util.getIntFromString(amountText);
                                // A key press that would go past the credit limit is not shown.
                                // The key's digits are taken off the payment again and the field
                                // keeps its previous value.
                                if (payment > localVariables.CreditLimit) {
                                    payment = util.getIntFromString(amountText.substring(0, amountText.length() - amountNumber.length()));
                                } else {
                                    textToChange.setText(payment + "");
                                }
                            }
                        }
                    }
                }
            };
            // Handles Enter from the barcode field. Only a key-down event is acted on, so IME
            // actions without a key event, and the matching key-up, return false. A code is looked
            // up first as an item code, then through the barcode table to the product's item code.
            // A product already in the sale gets its count raised by 1, a new one is added with
            // count 1, and the rows are rebuilt. Returning true consumes the event.
            barCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            util.showToastLong(textView.getText().toString());
                            boolean found = false;
                            Model_VatItemInfo theModel = localVariables.database.getVatItemInfoByCode(textView.getText().toString().trim());
                            if (theModel == null) {
                                BarcodeModel theBarcode = localVariables.database.getBarcodeByCode(textView.getText().toString().trim());
                                if (theBarcode == null) {
                                    util.showToastLong("Тухайн бар кодтой бараа олдсонгүй");
                                    return false;
                                }else{
                                    theModel=localVariables.database.getVatItemInfoByCode(theBarcode.getProduct());
                                    if(theModel==null){
                                        util.showToastLong("Тухайн бар кодтой бараа олдсонгүй");
                                        return false;
                                    }
                                }
                            }
                            for (Model_VatItemInfo mModel : list) {
                                // Matching is by primary key, so the same product reached by item
                                // code or by barcode ends up in the same row.
                                if (mModel.getPK() == theModel.getPK()) {
                                    mModel.setCount(mModel.getCount() + 1);
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                theModel.setCount(1.0);
                                list.add(theModel);
                                found = true;
                            }
                            if (found) {
                                createSelectedProductList();
                            } else {
                                util.showToastLong("Тухайн бар кодтой бараа олдсонгүй");
                            }
                            return true;
                        }
                        return false;
                }
            });

            n0.setOnClickListener(calcClicklistener);
            n1.setOnClickListener(calcClicklistener);
            n2.setOnClickListener(calcClicklistener);
            n3.setOnClickListener(calcClicklistener);
            n4.setOnClickListener(calcClicklistener);
            n5.setOnClickListener(calcClicklistener);
            n6.setOnClickListener(calcClicklistener);
            n7.setOnClickListener(calcClicklistener);
            n8.setOnClickListener(calcClicklistener);
            n9.setOnClickListener(calcClicklistener);
            n20000.setOnClickListener(calcClicklistener);
            n10000.setOnClickListener(calcClicklistener);
            n5000.setOnClickListener(calcClicklistener);
            minus.setOnClickListener(calcClicklistener);
            // Runs the same checks as individual printing, then switches to company mode instead
            // of printing: the organisation section and cancel button appear, and the keypad
            // section and print buttons are hidden. Printing then waits for a successful
            // organisation lookup and the print button.
            printForCompany.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showLogStart("printForCompany.onClick");
                    if (checkConnection() == false) {
                        util.showToastLong("Та эхлээд интернетэд холбогдоно уу.");
                        return;
                    }
                    if (!checkAvailability()) {
                        return;
                    }
                    // With remember on and a single-item sale of a different product, that product
                    // becomes the stored default before the next step. The default in memory
                    // changes only when createConfig reports success.
                    if (remember.isChecked() && list.size() == 1&&list.get(0).getPK()!=localVariables.defaultProductId) {
                        if(localVariables.database.createConfig(new Model_Config("defaultProductId",""+list.get(0).getPK()))){
                            localVariables.defaultProductId=list.get(0).getPK();
                            util.showToast("Шуурхай хэвлэх бүтээгдэхүүний өөрчлөлтийг  хадгаллаа.");
                        }
                    }
                    organisationSection.setVisibility(View.VISIBLE);
                    no.setVisibility(View.VISIBLE);
                    currencySectionA.setVisibility(View.GONE);
                    printForCompany.setVisibility(View.GONE);
                    printForIndividual.setVisibility(View.GONE);
                    printForMonitor.setVisibility(View.GONE);
                    util.showLogEnd("printForCompany.onClick");
                }
            });
            printForIndividual.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showLogStart("printForIndividual.onClick");
                    if (checkConnection() == false) {
                        util.showToastLong("Та эхлээд интернетэд холбогдоно уу.");
                        return;
                    }
                    if (!checkAvailability()) {
                        return;
                    }
                    if (remember.isChecked() && list.size() == 1&&list.get(0).getPK()!=localVariables.defaultProductId) {
                        if(localVariables.database.createConfig(new Model_Config("defaultProductId",""+list.get(0).getPK()))){
                            localVariables.defaultProductId=list.get(0).getPK();
                            util.showToast("Шуурхай хэвлэх бүтээгдэхүүний өөрчлөлтийг  хадгаллаа.");
                        }
                    }
                    // The talon for an individual is built by business from the current list.
                    business.createTalon(list);
                    util.showLogEnd("printForIndividual.onClick");
                }
            });
            print.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // company is set only by a successful organisation lookup and reset clears it,
                    // so each company sale needs its own lookup.
                    if (company == null) {
                        util.showLogIfYes("print.onClick", "company!=null");
                        util.Alert("Байгууллагын дугаар оруулна уу.");
                        return;
                    }
                    if (remember.isChecked() && list.size() == 1&&list.get(0).getPK()!=localVariables.defaultProductId) {
                        if(localVariables.database.createConfig(new Model_Config("defaultProductId",""+list.get(0).getPK()))){
                            localVariables.defaultProductId=list.get(0).getPK();
                            util.showToast("Шуурхай хэвлэх бүтээгдэхүүний өөрчлөлтийг  хадгаллаа.");
                        }
                    }
                    // checkAvailability is not called again here; it ran when printForCompany
                    // opened this mode. The code sent with the talon is the text in
                    // organisationCode.
                    business.createTalon(list, company, organisationCode.getText().toString());
                }
            });
            // Settings returns as request 2, data download restarts the queue from index 0, and
            // upload and report open their screens without a result.
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //creating a popup menu
                    PopupMenu popup = new PopupMenu(MainActivity.this, menu);
                    //inflating menu from xml resource
                    popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menuSettings:
                                    Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                                    startActivityForResult(intent, 2);
                                    break;
                                case R.id.menuDataDownload:
                                    serverIndex = 0;
                                    loadBasicData();
                                    break;
                                case R.id.menuUpload:
                                    Intent uploadIntent = new Intent(getApplicationContext(), UploadActivity.class);
                                    startActivity(uploadIntent);
                                    break;
                                case R.id.menuReport:
                                    Intent reportIntent = new Intent(getApplicationContext(), ReportActivity.class);
                                    startActivity(reportIntent);
                                    break;
                            }
                            return true;
                        }
                    });
                    //displaying the popup
                    popup.show();
                }
            });
            // Checking the box stores the only item of a single-item sale as the default product;
            // with more or fewer items nothing is stored. Unchecking stores 0, which
            // setConfigurations and reset treat as no default.
            remember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked())
                    {
                        if (list.size() == 1) {
                            if (localVariables.database.createConfig(new Model_Config("defaultProductId", "" + list.get(0).getPK()))) {
                                localVariables.defaultProductId = list.get(0).getPK();
                                util.showToast("Шуурхай хэвлэх бүтээгдэхүүнийг хадгаллаа.");
                            }
                        }
                    }else{
                        if (localVariables.defaultProductId!=0) {
                            if (localVariables.database.createConfig(new Model_Config("defaultProductId", "" + 0))) {
                                localVariables.defaultProductId = 0;
                                util.showToast("Шуурхай хэвлэх бүтээгдэхүүнийг хүчингүй болголоо.");
                            }
                        }
                    }

                }
            });
        }catch(Exception ex){
            util.showLogError("setListeners",ex);
        }
        util.showLogEnd("setListeners");
    }
    /*
    Талон үүсгэхээс өмнө үүнийг шалгана
     */
    private boolean checkAvailability(){
        // Runs the talon preconditions in order and stops at the first that fails, telling the
        // user why: downloads finished, no uncommitted edit, merchant flags present, a Bluetooth
        // device chosen when that printer type is set, no print in progress, at least one item,
        // and a total above 0 and not above CreditLimit. Example with a CreditLimit of 500000:
        // items of 300000 and 250000 total 550000 and are refused.
        double amount=0;
        if(!readyToTalon){
            util.Alert("Та эхлээд серверээс мэдээлэл ирж дуустал хүлээнэ үү.");
            return false;
        }
        if(textToChange!=null){
            util.showToastLong("Та эхлээд зөвтгөх товчийг дарна уу.");
            return false;
        }
        // mIsVatPayer is filled by the merchant lookup or from the IsVatPayer config row, so an
        // empty value means merchant data was never received.
        if(localVariables.mIsVatPayer.length()==0){
            util.showToastLong("Мерчантын мэдээлэл татах хэрэгтэй байна.");
            return false;
        }
        // A missing Bluetooth device opens the connection screen and still refuses this tap, so
        // the user must press print again once connected.
        if(localVariables.BTDevice==null&&localVariables.PrinterType.equalsIgnoreCase("Bluetooth")){
            Intent intent=new Intent(getApplicationContext(),BluetoothConnection.class);
            startActivity(intent);
            return false;
        }
        if(business.printClicked){
            util.showToastLong("Талоны мэдээлэл хийгдэж байна.");
            return false;
        }
        if(list.size()==0){
            util.Alert("Бараа сонгоогүй байна.");
            return false;
        }
        for(Model_VatItemInfo theModel:list){
            amount+=theModel.getAmount();
        }
        // The negated test also refuses a NaN total, which is not greater than 0.
        if(!(amount>0)){
            util.Alert("Нийт дүн буруу байна.");
            return false;
        }
        if(amount>localVariables.CreditLimit){
            util.Alert("Талоны нийт дүнгийн нэг удаа оногдох дээд хязгаараас хэтэрсэн.");
            return false;
        }
        return true;
    }
    /**
     * Counts Wi-Fi or mobile data as available when either is connected or still connecting, so a
     * network that is still coming up also passes.
     */
    private boolean checkConnection(){
        util.showLogStart("checkConnection");
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo.isConnectedOrConnecting()) {
            util.showLogEnd("checkConnection");
            return true;
        }else if(mobNetInfo != null && mobNetInfo.isConnectedOrConnecting()){
            util.showLogEnd("checkConnection");
            return true;
        }
        util.showLogEnd("checkConnection");
        return false;
    }
    /**
     * Copies downloaded and stored settings into LocalVariables and the header views. It reads the
     * taxpayer name and id, bill header and footer lines, tax rates and credit limit from
     * tblSystemConfig, then location, branch, printer, default product and contract dates from the
     * config table. Each value is copied only when its row exists. readyToTalon is set at the very
     * end, so an exception on the way, such as a non-numeric rate in Double.valueOf, stops before
     * it is set.
     */
    private void setConfigurations(){
        util.showLogStart("setConfigurations");
        theConfig=localVariables.database.getSystemConfigByCondition("tblSystemConfig", "coldesign"+"=='CompanyName'");
        if(theConfig!=null){
            localVariables.mRegistrationName=theConfig.getconfigValue();
            // The name view is updated right away so the header matches after a download.
            name.setText(localVariables.mRegistrationName);
        }else{
            util.Alert("Татвар төлөгчийн нэр олдсонгүй");
        }
        theConfig=localVariables.database.getSystemConfigByCondition("tblSystemConfig", "coldesign"+"=='RegistrationID'");
        if(theConfig!=null){
            localVariables.mRegistrationID=theConfig.getconfigValue();
            // A 12-character id is converted for display by ConvertToRegisterTextFromNumber; any
            // other length is shown as stored.
            if(theConfig.getconfigValue().length()==12) {

                localVariables.mRegistrationID = mainUtil.ConvertToRegisterTextFromNumber(theConfig.getconfigValue());
            }
            register.setText(localVariables.mRegistrationID);
        }else{
            util.Alert("Татвар төлөгчийн дугаар олдсонгүй");
        }
        theConfig=localVariables.database.getSystemConfigByCondition("tblSystemConfig", "coldesign"+"=='PosBillHeaderLineText1'");
        if(theConfig!=null){
            localVariables.mBillHeaderPrint1=theConfig.getconfigValue();
        }
        theConfig=localVariables.database.getSystemConfigByCondition("tblSystemConfig", "coldesign"+"=='PosBillHeaderLineText2'");
        if(theConfig!=null){
            localVariables.mBillHeaderPrint2=theConfig.getconfigValue();
        }
        theConfig=localVariables.database.getSystemConfigByCondition("tblSystemConfig", "coldesign"+"=='PosBillFooterLineText1'");
        if(theConfig!=null){
            localVariables.PosBillFooterLineText1=theConfig.getconfigValue();
        }
        theConfig=localVariables.database.getSystemConfigByCondition("tblSystemConfig", "coldesign"+"=='PosBillFooterLineText2'");
        if(theConfig!=null){
            localVariables.PosBillFooterLineText2=theConfig.getconfigValue();
        }
        theConfig=localVariables.database.getSystemConfigByCondition("tblSystemConfig", "coldesign"+"=='isIncludedCityTax'");
        if(theConfig!=null){
            localVariables.mIsIncludedCityTax=theConfig.getconfigValue();
        }
        theConfig=localVariables.database.getSystemConfigByCondition("tblSystemConfig", "coldesign"+"=='isIncludedVAT'");
        if(theConfig!=null){
            localVariables.mIsIncludedVAT=theConfig.getconfigValue();
        }
        theConfig=localVariables.database.getSystemConfigByCondition("tblSystemConfig", "coldesign"+"=='CityTaxRate'");
        if(theConfig!=null){
            // The city-tax rate, VAT rate and credit limit are parsed with Double.valueOf.
            // CreditLimit is the bound that both the keypad and checkAvailability compare against.
            localVariables.CityPercent=Double.valueOf(theConfig.getconfigValue());
        }
        theConfig=localVariables.database.getSystemConfigByCondition("tblSystemConfig", "coldesign"+"=='VATRate'");
        if(theConfig!=null){
            localVariables.VatPercent=Double.valueOf(theConfig.getconfigValue());
        }
        theConfig=localVariables.database.getSystemConfigByCondition("tblSystemConfig", "coldesign"+"=='CreditLimitOfDate'");
        if(theConfig!=null){
            localVariables.CreditLimit=Double.valueOf(theConfig.getconfigValue());
        }
        theConfig=localVariables.database.getSystemConfigByCondition("tblSystemConfig", "coldesign"+"=='WetSite'");
        if(theConfig!=null){
            localVariables.Email=theConfig.getconfigValue();
        }
        theConfig=localVariables.database.getSystemConfigByCondition("tblSystemConfig", "coldesign"+"=='EmailPassword'");
        if(theConfig!=null){
            localVariables.EmailPassword=theConfig.getconfigValue();
        }
        theConfig=localVariables.database.getSystemConfigByCondition("tblSystemConfig", "coldesign"+"=='MobileNumber1'");
        if(theConfig!=null){
            localVariables.PhoneNumber1=theConfig.getconfigValue();
        }
        theConfig=localVariables.database.getSystemConfigByCondition("tblSystemConfig", "coldesign"+"=='MobileNumber2'");
        if(theConfig!=null){
            localVariables.PhoneNumber2=theConfig.getconfigValue();
        }

        theConfig=localVariables.database.getSystemConfigByCondition("tblSystemConfig", "coldesign"+"=='Logo'");
        if(theConfig!=null){
            localVariables.Logo=theConfig.getconfigValue();
            // The logo is downloaded only when its name does not contain nologo, the local Path is
            // known and a network is available. It is saved under Path as logo.
            if(!localVariables.Logo.contains("nologo")){
                if(!localVariables.Path.equalsIgnoreCase("")){
                    new File(localVariables.Path+"logo.png");
                    if(checkConnection()) {
                        ProcessImageDownloadFromServer process = new ProcessImageDownloadFromServer();
                        process.execute("");
                    }
                }else{
                    util.showToastLong("Логоны зам серверээс ирээгүй.");
                }
            }
        }
        Model_Config config = localVariables.database.getConfig("district");
        if (config != null) {
            // A one-character district code gets a leading zero, so 5 becomes 05; longer codes are
            // used as they are.
            if(config.getValue().length()==1){
                localVariables.USER_LOCATION_CODE ="0"+ config.getValue();
            }else {
                localVariables.USER_LOCATION_CODE = config.getValue();
            }
        }
        config = localVariables.database.getConfig("branchNo");
        if (config != null) {
            localVariables.BranchNo  = config.getValue();
        }
        config = localVariables.database.getConfig("PilotTalonExist");
        if (config != null) {
            localVariables.pilotTalonExist  = config.getValue();
        }
        config = localVariables.database.getConfig("PrinterType");
        if (config != null) {
            localVariables.PrinterType=config.getValue();
        }
        config = localVariables.database.getConfig("PrinterAge");
        if (config != null) {
            localVariables.PrinterAge=config.getValue();
        }
        config = localVariables.database.getConfig("PrinterLanguage");
        if (config != null) {
            localVariables.PrinterLanguage=config.getValue();
        }
        config = localVariables.database.getConfig("PrinterSize");
        if (config != null) {
            localVariables.PrinterSize=config.getValue();
        }
        config = localVariables.database.getConfig("defaultProductId");
        if (config != null) {
            // A non-zero default product id ticks remember, which makes reset seed empty sales
            // with that product. setChecked does not fire the box's OnClickListener, so nothing is
            // written back.
            localVariables.defaultProductId=Integer.valueOf(config.getValue());
            if(localVariables.defaultProductId!=0){
                remember.setChecked(true);
            }
        }
        config = localVariables.database.getConfig("start_date");
        if (config != null) {
            localVariables.startDate=config.getValue();
        }
        config = localVariables.database.getConfig("expire_date");
        if (config != null) {
            localVariables.expireDate=config.getValue();
            // When expire_date has passed, showTitleDialogAndExit is called with the contract
            // message; execution of this method continues below it.
            if (mainUtil.isDatePassed(localVariables.expireDate)) {
                mainUtil.showTitleDialogAndExit("Гэрээний хугацаа хэтэрсэн байна", "Та ашиглах хугацаагаа төвтэй холбогдож сунгана уу");
            }
        }
        readyToTalon=true;
        util.showLogEnd("setConfigurations");
    }
    /**
     * Builds the first-run download queue. The product task comes first, and only when the local
     * catalogue is null or empty, so existing products are kept. The other six tasks always follow
     * in this order: settings, merchant, location, payment types, barcodes, terminal. New task
     * objects are built each time because an AsyncTask can run only once. The ticker starts 100 ms
     * later.
     */
    private void refreshBasicDataProcesses(){
        util.showLogStart("refreshBasicDataProcesses");
        if(checkConnection()) {
            process = new ArrayList<>();
            ProcessSystemConfigItemInfosFromServer processSystemConfig = new ProcessSystemConfigItemInfosFromServer();
            ProcessMerchantFromServer processMerchantFromServer = new ProcessMerchantFromServer();
            ProcessVatItemInfosFromServer processVatItemInfosFromServer = new ProcessVatItemInfosFromServer();
            ProcessDistrictInfoFromServer processDistrictInfoFromServer = new ProcessDistrictInfoFromServer();
            ProcessPaymentTypeFromServer processPaymentTypeFromServer = new ProcessPaymentTypeFromServer();
            ProcessBarCodeFromServer processBarCodeFromServer = new ProcessBarCodeFromServer();
            ProcessTerminalFromServer processTerminalFromServer = new ProcessTerminalFromServer();
            localVariables.ListVatItemInfos = (ArrayList<Model_VatItemInfo>) localVariables.database.getAllVatInfo();
            if (localVariables.ListVatItemInfos == null) {
                util.showLogState("refreshBasicDataProcesses", "localVariables.ListVatItemInfos == null");
                process.add(processVatItemInfosFromServer);
            } else if (localVariables.ListVatItemInfos.size() == 0) {
                util.showLogState("refreshBasicDataProcesses", "localVariables.ListVatItemInfos.size() == 0");
                if (process.contains(processVatItemInfosFromServer) == false) {
                    process.add(processVatItemInfosFromServer);
                    util.showLogState("refreshBasicDataProcesses", "localVariables.ListVatItemInfos.size() == 0");
                }
            } else {
                // ArrayList.clone makes a shallow copy: a new list holding the same item objects.
                localVariables.ListVatItemInfos = (ArrayList<Model_VatItemInfo>) localVariables.ListVatItemInfos.clone();
            }
            process.add(processSystemConfig);
            process.add(processMerchantFromServer);
            process.add(processDistrictInfoFromServer);
            process.add(processPaymentTypeFromServer);
            process.add(processBarCodeFromServer);
            process.add(processTerminalFromServer);
            baseHandler.postDelayed(serviceTimeTask, 100);
        }else{
            util.Alert("Интернетэд холбогдоно уу.");
        }
        util.showLogEnd("refreshBasicDataProcesses");
    }
    /**
     * Builds the same queue as refreshBasicDataProcesses, but the product task is always included
     * and runs first, so a manual refresh or a settings change also downloads the catalogue.
     * Callers reset serverIndex beforehand.
     */
    private void loadBasicData(){
        /**
         * Дэлгэц дээр data download гэдэг товч дарагдсан үед эндээс asynchronous process-үүдийг ажиллуулна.
         */
        if(checkConnection()) {
            process = new ArrayList<>();
            ProcessVatItemInfosFromServer processVatItemInfosFromServer = new ProcessVatItemInfosFromServer();
            ProcessSystemConfigItemInfosFromServer processSystemConfig = new ProcessSystemConfigItemInfosFromServer();
            ProcessMerchantFromServer processMerchantFromServer = new ProcessMerchantFromServer();
            ProcessDistrictInfoFromServer processDistrictInfoFromServer = new ProcessDistrictInfoFromServer();
            ProcessPaymentTypeFromServer processPaymentTypeFromServer = new ProcessPaymentTypeFromServer();
            ProcessBarCodeFromServer processBarCodeFromServer = new ProcessBarCodeFromServer();
            ProcessTerminalFromServer processTerminalFromServer = new ProcessTerminalFromServer();
            process.add(processVatItemInfosFromServer);
            process.add(processSystemConfig);
            process.add(processMerchantFromServer);
            process.add(processDistrictInfoFromServer);
            process.add(processPaymentTypeFromServer);
            process.add(processBarCodeFromServer);
            process.add(processTerminalFromServer);
            if(process.size()>0) {
                baseHandler.postDelayed(serviceTimeTask, 100);
            }
        }else{
            util.Alert("Интернетэд холбогдоно уу.");
        }
    }
    /**
     * Looks up a company by the typed organisation code. The response lines are joined without
     * newlines into jsonString, and on any error the text read so far is returned, which may be
     * empty. onPostExecute treats an empty body, or a company with a null or empty name, as a
     * wrong code; on success it shows the name and the print button. The task is not in the
     * download queue but posts waiter, which closes its dialog.
     */
    public class ProcessOrganizationFromServer extends AsyncTask<String,Integer,String> {
        String jsonString="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            util.showLogStart("ProcessOrganizationFromServer.onPreExecute");
            progressDialog.show();
            progressDialog.setMessage("Байгууллагын мэдээлэл татаж байна.");

            util.showLogEnd("ProcessOrganizationFromServer.onPreExecute");
        }
        @Override
        public String doInBackground(String... urlText) {
            InputStream stream;
            String url="";
            InputStreamReader inputStreamReader;
            String line;
            BufferedReader bufferedReader;
            try {
                url = localVariables.URL_CUSTOMER_NAME_PLUS + companyText;
                URL obj = new URL(url);
                stream = obj.openStream();
                inputStreamReader = new InputStreamReader(stream, "UTF-8");
                bufferedReader = new BufferedReader(inputStreamReader);
                while ((line = bufferedReader.readLine()) != null) {
                    this.jsonString += line;
                }
                bufferedReader.close();
                return this.jsonString;

            }catch(Exception ex){
                ex.getMessage();
                return this.jsonString;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Gson gson;
            if(this.jsonString.length()>0){
                gson = new GsonBuilder().create();
                company = gson.fromJson(this.jsonString, Company.class);
                if (company.getName()!=null) {
                    if(!company.getName().toString().equalsIgnoreCase("")){
                        companyText = "Байгууллагын нэр: " + company.getName();
                        organisationName.setText(companyText);
                        // companyText is emptied after the name is shown, so further keypad digits
                        // start a new code while organisationCode keeps the looked-up one for
                        // print.
                        companyText = "";
                        print.setVisibility(View.VISIBLE);
                    } else {
                        util.Alert("Буруу код байна.");
                    }
                } else{
                    util.Alert("Буруу код байна.");
                }
            }else {
                util.Alert("Буруу код байна.");
            }
            theHandler.postDelayed(waiter, 1000);
            super.onPostExecute(result);
        }
    }
    /**
     * Fetches the merchant flags for mRegistrationID and stores, both in LocalVariables and in the
     * config table, whether the merchant pays VAT and city tax, as Y or N. A missing config row is
     * first added with the value true and then overwritten with Y or N through createConfig. If
     * the response is empty or marks the merchant as not found, an alert is shown and the flags
     * stay unchanged.
     */
    public class ProcessMerchantFromServer extends AsyncTask<String,Integer,String> {
        String jsonString="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            util.showLogStart("ProcessMerchantFromServer.onPreExecute");
            progressDialog.show();
            progressDialog.setMessage("Мерчантын мэдээлэл татаж байна.");

            util.showLogEnd("ProcessMerchantFromServer.onPreExecute");
        }
        @Override
        public String doInBackground(String... params) {
            InputStream stream;
            String url="";
            InputStreamReader inputStreamReader;
            String line;
            BufferedReader bufferedReader;
            try {
                url = localVariables.URL_MERCHANT + localVariables.mRegistrationID;
                URL obj = new URL(url);
                stream = obj.openStream();
                inputStreamReader = new InputStreamReader(stream, "UTF-8");
                bufferedReader = new BufferedReader(inputStreamReader);
                while ((line = bufferedReader.readLine()) != null) {
                    this.jsonString += line;
                }
                bufferedReader.close();
                return this.jsonString;

            }catch(Exception ex){
                ex.getMessage();
                return this.jsonString;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Gson gson;
            if(this.jsonString.length()>0){
                gson = new GsonBuilder().create();
                clsVatName merchandModel = gson.fromJson(this.jsonString, clsVatName.class);
                Model_Config modelConfig;
                modelConfig = localVariables.database.getConfig("IsVatPayer");
                if (modelConfig == null) {
                    modelConfig=new Model_Config("IsVatPayer","true");
                    util.showLogState("ProcessMerchantFromServer", "branchNo: " + localVariables.database.addConfig(modelConfig));
                }
                if(merchandModel.isFound()){
                    if (merchandModel.isVatpayer()) {
                        localVariables.mIsVatPayer = "Y";
                        modelConfig.setValue("Y");
                        util.showLogState("ProcessMerchantFromServer", "isVatpayer: " + localVariables.database.createConfig(modelConfig));
                    } else {
                        localVariables.mIsVatPayer = "N";
                        modelConfig.setValue("N");
                        util.showLogState("ProcessMerchantFromServer", "isVatpayer: " + localVariables.database.createConfig(modelConfig));
                    }
                    modelConfig= localVariables.database.getConfig("IsCityPayer");
                    if (modelConfig == null) {
                        modelConfig=new Model_Config("IsCityPayer","true");
                        util.showLogState("ProcessMerchantFromServer", "IsCityPayer: " + localVariables.database.addConfig(modelConfig));
                    }
                    if (merchandModel.isCitypayer()) {
                        localVariables.mIsCityPayer = "Y";
                        modelConfig.setValue("Y");
                        util.showLogState("ProcessMerchantFromServer", "IsCityPayer: " + localVariables.database.createConfig(modelConfig));
                    } else {
                        localVariables.mIsCityPayer = "N";
                        modelConfig.setValue("N");
                        util.showLogState("ProcessMerchantFromServer", "IsCityPayer: " + localVariables.database.createConfig(modelConfig));
                    }
                }else{
                    util.Alert("Мерчантын мэдээлэл ирсэнгүй.");
                }
            }else {
                util.Alert("Мерчантын мэдээлэл ирсэнгүй.");
            }
            // Here waiter runs after 300 ms, sooner than the 1000 ms the other tasks use.
            theHandler.postDelayed(waiter, 300);
            super.onPostExecute(result);
        }
    }
    /**
     * Downloads the logo from URL_DOMAIN plus the Logo path, decodes it as a bitmap and saves it
     * through storeImage under Path as logo. On success waiter is posted from doInBackground and
     * again from onPostExecute; the second run finds the dialog already closed and the flag
     * already free.
     */
    public class ProcessImageDownloadFromServer extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            util.showLogStart("ProcessImageDownloadFromServer.onPreExecute");
            progressDialog.setMessage("Лого татаж байна.");
            progressDialog.show();
            util.showLogEnd("ProcessImageDownloadFromServer.onPreExecute");
        }

        @Override
        public String doInBackground(String... params) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            try {
                String url = localVariables.URL_DOMAIN + localVariables.Logo;
                InputStream obj = new URL(url).openStream();
                util.showLogState("ProcessImageDownloadFromServer.doInBackground", "URL: " + localVariables.URL_DOMAIN + localVariables.Logo);
                Bitmap someBitmap = BitmapFactory.decodeStream(obj);
                util.showLogState("ProcessImageDownloadFromServer.doInBackground", "result: " + util.storeImage(someBitmap, localVariables.Path, "logo"));
                theHandler.postDelayed(waiter, 1000);
                return null;
            } catch (IOException ex) {
                util.showLogError("ProcessImageDownloadFromServer", "IOException: " + ex.getMessage());
            } catch (Exception ex) {
                util.showLogError("ProcessImageDownloadFromServer", "Exception: " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            theHandler.postDelayed(waiter, 1000);
            super.onPostExecute(result);
        }
    }
    /**
     * Downloads the settings list. Each array element has a pk and a fields value, and design,
     * config_name and config_value are read from fields; each element becomes one row through
     * addSystemConfig. setConfigurations later finds these rows by design. Any error is only
     * logged, and onPostExecute still posts waiter so the queue moves on.
     */
    public class ProcessSystemConfigItemInfosFromServer extends AsyncTask<String,Integer,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            util.showLogStart("ProcessSystemConfigItemInfosFromServer.onPreExecute");
            progressDialog.setMessage("Татвар төлөгчийн мэдээлэл татаж байна.");
            progressDialog.show();
            util.showLogEnd("ProcessSystemConfigItemInfosFromServer.onPreExecute");
        }
        @Override
        public String doInBackground(String... params) {
            if(!progressDialog.isShowing()){
                progressDialog.show();
            }
            try{
                String url=localVariables.URL_DOWNLOAD_JSON_PLUS+"settings";
                InputStream obj=new URL(url).openStream();
                InputStreamReader inputStreamReader=new InputStreamReader(obj, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                util.showLogState("ProcessSystemConfigItemInfosFromServer.doInBackground",localVariables.URL_DOWNLOAD_JSON_PLUS+"settings");
                String json=util.readAll(bufferedReader);
                util.showLogState("ProcessSystemConfigItemInfosFromServer.doInBackground","json: "+json);
                JSONObject jsonObject;
                JSONArray jsonArray=new JSONArray(json);
                Model_SystemConfig configs;
                for(int i=0;i<jsonArray.length();i++){
                    jsonObject=(JSONObject)jsonArray.get(i);
                    // getString turns the fields value into text and a new JSONObject parses it
                    // again, so fields is read whether the server sends it as an object or as JSON
                    // text.
                    JSONObject jsonResponse = new JSONObject(jsonObject.getString("fields"));
                    configs=new Model_SystemConfig();
                    configs.setpk(jsonObject.getString("pk"));
                    configs.setdesign(jsonResponse.getString("design"));
                    configs.setconfigName(jsonResponse.getString("config_name"));
                    configs.setconfigValue(jsonResponse.getString("config_value"));
                    util.showLogState("ProcessSystemConfigItemInfosFromServer",configs.getdesign()+": "+localVariables.database.addSystemConfig(configs));
                }
                bufferedReader.close();
                theHandler.postDelayed(waiter, 1000);
                return null;
            }catch (IOException ex){
                util.showLogError("ProcessSystemConfigItemInfosFromServer","IOException: "+ex.getMessage());
            }catch (JSONException ex){
                util.showLogError("ProcessSystemConfigItemInfosFromServer","JSONException: "+ex.getMessage());
            }catch (Exception ex){
                util.showLogError("ProcessSystemConfigItemInfosFromServer","JSONException: "+ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            theHandler.postDelayed(waiter, 1000);
            super.onPostExecute(result);
        }
    }
    /**
     * Downloads the product catalogue and maps each element's fields into a Model_VatItemInfo:
     * unit 1 marks integer quantities with Y, calc_city_tax true sets CalcNXAT to Y, and prices
     * are parsed with getDoubleFromJsonString. All elements are parsed before the database is
     * touched, so a parse error midway saves nothing. Only a non-empty result calls
     * deleteAllDisusedVatInfos and then stores each item; an empty array leaves the stored
     * catalogue as it was.
     */
    public class ProcessVatItemInfosFromServer extends AsyncTask<String,Integer,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            util.showLogStart("ProcessVatItemInfosFromServer.onPreExecute");
            progressDialog.show();
            progressDialog.setMessage("Бараа бүтээгдэхүүнийг татаж байна.");
            util.showLogEnd("ProcessVatItemInfosFromServer.onPreExecute");
        }
        @Override
        public String doInBackground(String... id) {
            util.showLogStart("ProcessVatItemInfosFromServer.doInBackground");
            if(!progressDialog.isShowing()){
                progressDialog.show();
            }
            try{
                String url=localVariables.URL_DOWNLOAD_JSON_PLUS+"products";
                InputStream obj=new URL(url).openStream();
                InputStreamReader inputStreamReader=new InputStreamReader(obj, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String json=util.readAll(bufferedReader);
                JSONObject jsonObject;
                JSONArray jsonArray;
                if(json!=null){
                    jsonArray= new JSONArray(json);
                    ArrayList<Model_VatItemInfo> vatItems=new ArrayList<>();
                    Model_VatItemInfo vatItem;
                    for(int i=0;i<jsonArray.length();i++){
                        jsonObject=(JSONObject)jsonArray.get(i);
                        JSONObject jsonResponse = new JSONObject(jsonObject.getString("fields"));
                        vatItem = new Model_VatItemInfo();
                        // pk must be numeric, or Integer.valueOf throws and the catch drops the
                        // whole download.
                        vatItem.setPK(Integer.valueOf(jsonObject.getString("pk")));
                        vatItem.setItemCode(jsonResponse.getString("code"));
                        vatItem.setItemName(jsonResponse.getString("name"));
                        vatItem.setBillName(jsonResponse.getString("name_in_talon"));
                        if(jsonResponse.getString("unit").toString().trim().equalsIgnoreCase("1")) {
                            vatItem.setisInteger("Y");
                        }else{
                            vatItem.setisInteger("N");
                        }
                        vatItem.setPrice(util.getDoubleFromJsonString(jsonResponse.getString("sell_price")));
                        vatItem.setWHOLEQTY(util.getDoubleFromJsonString(jsonResponse.getString("wholesale_number")));
                        vatItem.setTCWHOLEPRICE(util.getDoubleFromJsonString(jsonResponse.getString("wholesale_price")));
                        if(jsonResponse.getString("calc_city_tax").toString().trim().equalsIgnoreCase("true")) {
                            vatItem.setCalcNXAT("Y");
                        }else{
                            vatItem.setCalcNXAT("N");
                        }
                        vatItem.setdeparmentPK(jsonResponse.getString("sale_department"));
                        //Барааны ангилал
                        vatItem.setCategoryPK(jsonResponse.getString("category"));
                        //НӨАТ ангилал
                        vatItem.setNoatCategoryPK(jsonResponse.getString("noat_category"));
                        vatItem.setVatTax(jsonResponse.getString("vat_tax"));
                        vatItems.add(vatItem);
                    }
                    bufferedReader.close();
                    if(vatItems.size()>0){
                        localVariables.database.deleteAllDisusedVatInfos();
                        for(Model_VatItemInfo theItem:vatItems) {
                            localVariables.database.createVatItemInfo(theItem);
                        }
                    }
                }
                util.showLogEnd("ProcessVatItemInfosFromServer.doInBackground");
                return null;
            }catch (IOException ex){
                util.showLogError("ProcessVatItemInfosFromServer","IOException: "+ex.getMessage());
            }catch (JSONException ex){
                util.showLogError("ProcessVatItemInfosFromServer", "JSONException: " + ex.getMessage());
            }catch (Exception ex){
                util.showLogError("ProcessVatItemInfosFromServer","JSONException: "+ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The catalogue is reloaded from the database whether the download worked or not, so
            // after a failure it holds what was stored before.
            localVariables.ListVatItemInfos = (ArrayList<Model_VatItemInfo>) localVariables.database.getAllVatInfo();
            if (localVariables.ListVatItemInfos == null) {
                util.Alert("Барааны жагсаалт өгөгдлийн санд үүсээгүй байна.");
            } else if (localVariables.ListVatItemInfos.size() == 0) {
                util.Alert("Барааны жагсаалт хоосон байна.");
            } else {
                source = (ArrayList<Model_VatItemInfo>) localVariables.ListVatItemInfos.clone();
            }
            theHandler.postDelayed(waiter, 1000);
            super.onPostExecute(result);
        }
    }
    /**
     * Reads only the first location element. Its pk becomes branchNo, and a non-empty district
     * becomes the district config and USER_LOCATION_CODE, zero-padded to two characters as in
     * setConfigurations. An empty array makes get(0) throw, which the catch logs without changing
     * any value.
     */
    public class ProcessDistrictInfoFromServer extends AsyncTask<String,Integer,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            util.showLogStart("ProcessDistrictInfoFromServer.onPreExecute");
            progressDialog.setMessage("Байршлийн мэдээлэл татаж байна.");
            progressDialog.show();
            util.showLogEnd("ProcessDistrictInfoFromServer.onPreExecute");
        }
        @Override
        public String doInBackground(String... id) {
            if(!progressDialog.isShowing()){
                progressDialog.show();
            }
            try{
                String url=localVariables.URL_DOWNLOAD_JSON_PLUS+"locations";
                InputStream obj=new URL(url).openStream();
                InputStreamReader inputStreamReader=new InputStreamReader(obj, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                util.showLogState("ProcessDistrictInfoFromServer.doInBackground",localVariables.URL_DOWNLOAD_JSON_PLUS+"locations");
                String json=util.readAll(bufferedReader);
                util.showLogState("ProcessDistrictInfoFromServer.doInBackground","json: "+json);
                JSONObject jsonObject;
                JSONArray jsonArray=new JSONArray(json);
                jsonObject=(JSONObject)jsonArray.get(0);
                JSONObject jsonResponse = new JSONObject(jsonObject.getString("fields"));
                Model_Config config=localVariables.database.getConfig("branchNo");
                if(config==null){
                    // A missing row is added with addConfig; an existing one is updated in place
                    // and saved with createConfig.
                    config=new Model_Config("branchNo",jsonObject.getString("pk"));
                    util.showLogState("ProcessDistrictInfoFromServer", "branchNo: " + localVariables.database.addConfig(config));
                }else{
                    config.setValue(jsonObject.getString("pk"));
                    util.showLogState("ProcessDistrictInfoFromServer", "branchNo: " + localVariables.database.createConfig(config));
                }
                localVariables.BranchNo =config.getValue();
                if(!jsonResponse.getString("district").equalsIgnoreCase("")) {
                    config = localVariables.database.getConfig("district");
                    if (config == null) {
                        config = new Model_Config("district", jsonResponse.getString("district"));
                        util.showLogState("ProcessDistrictInfoFromServer", "district: " + localVariables.database.addConfig(config));
                    } else {
                        config.setValue(jsonResponse.getString("district"));
                        util.showLogState("ProcessDistrictInfoFromServer", "district: " + localVariables.database.createConfig(config));
                    }
                    if (config.getValue().length() == 1) {
                        localVariables.USER_LOCATION_CODE = "0" + config.getValue();
                    } else {
                        localVariables.USER_LOCATION_CODE = config.getValue();
                    }
                }
                bufferedReader.close();
                theHandler.postDelayed(waiter, 1000);
                return null;
            }catch (IOException ex){
                util.showLogError("ProcessDistrictInfoFromServer","IOException: "+ex.getMessage());
            }catch (JSONException ex){
                util.showLogError("ProcessDistrictInfoFromServer","JSONException: "+ex.getMessage());
            }catch (Exception ex){
                util.showLogError("ProcessDistrictInfoFromServer","JSONException: "+ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            theHandler.postDelayed(waiter, 1000);
            super.onPostExecute(result);
        }
    }
    /**
     * This task does not post waiter in onPostExecute; doInBackground posts it, after a failure as
     * after success, so the queue moves on either way.
     */
    public class ProcessPaymentTypeFromServer extends AsyncTask<String,Integer,String> {
        @Override
        protected void onPreExecute() {
            // This task and the two after it show a toast instead of the progress dialog; waiter
            // still cancels the dialog if an earlier task left it showing.
            super.onPreExecute();
            util.showLogStart("ProcessPaymentTypeFromServer.onPreExecute");
            util.showToastLong("Төлбөрийн мэдээлэл татаж байна.");
            util.showLogEnd("ProcessPaymentTypeFromServer.onPreExecute");
        }
        @Override
        public String doInBackground(String... id) {
            try{
                String url=localVariables.URL_DOWNLOAD_JSON_PLUS+"paymenttypes";
                InputStream obj=new URL(url).openStream();
                InputStreamReader inputStreamReader=new InputStreamReader(obj, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                util.showLogState("ProcessPaymentTypeFromServer.doInBackground",localVariables.URL_DOWNLOAD_JSON_PLUS+"paymenttypes");
                String json=util.readAll(bufferedReader);
                util.showLogState("ProcessPaymentTypeFromServer.doInBackground","json: "+json);
                JSONObject jsonObject;
                JSONArray jsonArray=new JSONArray(json);
                PaymentType paymentType;
                // Each element's pk and fields become one PaymentType row through
                // insertPaymentType.
                for(int i=0;i<jsonArray.length();i++){
                    jsonObject=(JSONObject)jsonArray.get(i);
                    JSONObject jsonResponse = new JSONObject(jsonObject.getString("fields"));
                    paymentType=new PaymentType();
                    paymentType.setPk(jsonObject.getString("pk"));
                    paymentType.setCode(jsonResponse.getString("code"));
                    paymentType.setName(jsonResponse.getString("name"));
                    paymentType.setPaymentType(jsonResponse.getString("pay_type"));
                    paymentType.setIsActive(jsonResponse.getString("is_active"));
                    paymentType.setCurrency(jsonResponse.getString("currency"));
                    paymentType.setAccount_rec_id(jsonResponse.getString("account_rec_id"));
                    util.showLogState("ProcessPaymentTypeFromServer",paymentType.getName()+": "+localVariables.database.insertPaymentType(paymentType));
                }
                bufferedReader.close();
                theHandler.postDelayed(waiter, 1000);
                return null;
            }catch (IOException ex){
                util.showLogError("ProcessPaymentTypeFromServer","IOException: "+ex.getMessage());
            }catch (JSONException ex){
                util.showLogError("ProcessPaymentTypeFromServer", "JSONException: " + ex.getMessage());
            }catch (Exception ex){
                util.showLogError("ProcessPaymentTypeFromServer","Exception: "+ex.getMessage());
            }
            // Reached only after an exception. The success path posted waiter and returned above,
            // so waiter is posted once either way.
            theHandler.postDelayed(waiter, 1000);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            util.showToast("Төлбөрийн мэдээлэл татагдлаа.");
            super.onPostExecute(result);
        }
    }
    /**
     * Downloads barcodes and stores each one through insertBarcode as a row that links a code to a
     * product code; the barcode field's lookup follows that link to the product. Like the payment
     * task, it posts waiter from doInBackground on both paths, and onPostExecute shows the
     * finished toast even when the download failed.
     */
    public class ProcessBarCodeFromServer extends AsyncTask<String,Integer,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            util.showLogStart("ProcessBarCodeFromServer.onPreExecute");
            util.showToast("Барааны баркодны мэдээлэл татаж байна.");
            util.showLogEnd("ProcessBarCodeFromServer.onPreExecute");
        }
        @Override
        public String doInBackground(String... id) {
            try{
                String url=localVariables.URL_DOWNLOAD_JSON_PLUS+"barcodes";
                InputStream obj=new URL(url).openStream();
                InputStreamReader inputStreamReader=new InputStreamReader(obj, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                util.showLogState("ProcessBarCodeFromServer.doInBackground",localVariables.URL_DOWNLOAD_JSON_PLUS+"barcodes");
                String json=util.readAll(bufferedReader);
                util.showLogState("ProcessBarCodeFromServer.doInBackground","json: "+json);
                JSONObject jsonObject;
                JSONArray jsonArray=new JSONArray(json);
                BarcodeModel barcode;
                for(int i=0;i<jsonArray.length();i++){
                    jsonObject=(JSONObject)jsonArray.get(i);
                    JSONObject jsonResponse = new JSONObject(jsonObject.getString("fields"));
                    barcode=new BarcodeModel();
                    barcode.setPk(jsonObject.getString("pk"));
                    barcode.setCode(jsonResponse.getString("code"));
                    barcode.setProduct(jsonResponse.getString("product"));
                    barcode.setOrganization(jsonResponse.getString("organization"));
                    util.showLogState("ProcessBarCodeFromServer",barcode.getProduct()+": "+localVariables.database.insertBarcode(barcode));
                }
                bufferedReader.close();
                theHandler.postDelayed(waiter, 1000);
                return null;
            }catch (IOException ex){
                util.showLogError("ProcessBarCodeFromServer","IOException: "+ex.getMessage());
            }catch (JSONException ex){
                util.showLogError("ProcessBarCodeFromServer", "JSONException: " + ex.getMessage());
            }catch (Exception ex){
                util.showLogError("ProcessBarCodeFromServer","Exception: "+ex.getMessage());
            }
            theHandler.postDelayed(waiter, 1000);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            util.showToast("Барааны баркодны мэдээлэл татагдлаа.");
            super.onPostExecute(result);
        }
    }
    /**
     * Stores the start_date and expire_date of each terminal element through createConfig, in
     * array order. setConfigurations reads expire_date once the queue is done and calls the expiry
     * dialog when that date has passed.
     */
    public class ProcessTerminalFromServer extends AsyncTask<String,Integer,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            util.showLogStart("ProcessTerminalFromServer.onPreExecute");
            util.showToast("Терминалын мэдээлэл татаж байна.");
            util.showLogEnd("ProcessTerminalFromServer.onPreExecute");
        }
        @Override
        public String doInBackground(String... id) {
            try{
                String url=localVariables.URL_DOWNLOAD_JSON_PLUS+"terminal";
                InputStream obj=new URL(url).openStream();
                InputStreamReader localInputStreamReader=new InputStreamReader(obj, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(localInputStreamReader);
                util.showLogState("ProcessTerminalFromServer.doInBackground",localVariables.URL_DOWNLOAD_JSON_PLUS+"terminal");
                String json=util.readAll(bufferedReader);
                util.showLogState("ProcessTerminalFromServer.doInBackground","json: "+json);
                JSONObject jsonObject;
                JSONArray jsonArray=new JSONArray(json);
                Model_Config config;
                for(int i=0;i<jsonArray.length();i++){
                    jsonObject=(JSONObject)jsonArray.get(i);
                    JSONObject jsonResponse = new JSONObject(jsonObject.getString("fields"));
                    config = new Model_Config("start_date", jsonResponse.getString("start_date"));
                    util.showLogState("ProcessTerminalFromServer", config.getName()+": " + localVariables.database.createConfig(config));
                    config = new Model_Config("expire_date", jsonResponse.getString("expire_date"));
                    util.showLogState("ProcessTerminalFromServer", config.getName()+": " + localVariables.database.createConfig(config));
                }
                bufferedReader.close();
                theHandler.postDelayed(waiter, 1000);
                return null;
            }catch (IOException ex){
                util.showLogError("ProcessTerminalFromServer","IOException: "+ex.getMessage());
            }catch (JSONException ex){
                util.showLogError("ProcessTerminalFromServer", "JSONException: " + ex.getMessage());
            }catch (Exception ex){
                util.showLogError("ProcessTerminalFromServer","Exception: "+ex.getMessage());
            }
            theHandler.postDelayed(waiter, 1000);
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            util.showToast("Терминалын мэдээлэл татагдлаа.");
            super.onPostExecute(result);
        }
    }
    @Override
    protected void onResume() {
        util.showLogStart("onResume");
        super.onResume();
        if (localVariables.pilotTalonExist.equalsIgnoreCase("YES")) {
            printForMonitor.setVisibility(View.VISIBLE);
        }
        util.showLogEnd("onResume");
    }
    @Override
    protected void onDestroy() {
        // The dialog is closed and the automatic upload stopped before the activity is destroyed,
        // so neither outlives its window.
        logUtil.showLogStart("onDestroy");
        try{
            if(progressDialog.isShowing()){
                progressDialog.cancel();
            }
            baseHandler.removeCallbacks(executeUploadTalonProcess);
            // setModuleFlag(9) is sent only when the base activity holds izkcService. A
            // RemoteException from it is logged, and super.onDestroy still runs afterwards.
            if (izkcService != null) {
                izkcService.setModuleFlag(9);
            }
        }catch (RemoteException ex){
            logUtil.showLogError("onDestroy","RemoteException: "+ex.getMessage());
        }
        catch(Exception ex){
            logUtil.showLogError("onDestroy",ex);
        }
        logUtil.showLogEnd("onDestroy");
        super.onDestroy();
    }

    /* Handle the check permission and request permission which would
    send SMS in the application
     */
    protected void controlSMSPermission() {
        // SEND_SMS is requested only when it is not granted and no rationale is due; when a
        // rationale is due, nothing is requested or shown here. The answer arrives in
        // onRequestPermissionsResult under requestSMS.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
           if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.SEND_SMS))
           {
               ActivityCompat.requestPermissions(this,
                       new String[] {Manifest.permission.SEND_SMS},
                       requestSMS);
            }
        }
    }
}
