/*
 * Shows a sales receipt (talon) or one of three reports on screen, prints it on one of three kinds
 * of printer, and can send the receipt text by SMS or email. setValues reads the intent extras
 * into the bill, product and report fields and picks the printer path from
 * LocalVariables.PrinterType: a Bluetooth service, the Weipos (Aclas) SDK, or a detection thread
 * for the izkcService printer. Printing starts from connection or detection callbacks and from the
 * print button, each calling printTalon for the first bill and, if present, for the second.
 * createTalonView builds the same kind of text for the screen on every onResume. The builders
 * share buildedString, smsBill, bitMapQR and the stored qrcode.png, and they reassign skyBillGroup
 * for each receipt. SMS and email read smsBill, so they need a receipt to have been built first.
 */
package com.cyvevel.kaccmn;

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
import android.widget.Toast;

import cn.zenvavan.pos.sdk.IPrint;
import cn.zenvavan.pos.sdk.LatticePrinter;
import cn.zenvavan.pos.sdk.Printer;
import cn.zenvavan.pos.sdk.ServiceManager;
import cn.zenvavan.pos.sdk.Weipos;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;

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
 * Activity that runs the whole print screen: setup in onCreate, preview in onResume, printing from
 * callbacks and buttons, and teardown in onDestroy.
 */
public class BluetoothPrint extends BaseActivity {
	private UtilMain mainUtil = null;
	
	/**
	 * Request code passed with the Bluetooth-enable intent that onResume starts.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	
	/**
	 * Created only for the "Bluetooth" printer type and null for the other types. The print button
	 * and onDestroy test it against null.
	 */
	BluetoothService mService = null;
	/**
	 * Taken from LocalVariables.BTDevice. Its name is shown once the handler reports state 3.
	 */
	BluetoothDevice con_dev = null;
	
	/**
	 * An empty string means the receipt has no QR code. That skips the reference number, the
	 * lottery line, QR creation and the mail attachment.
	 */
	private String qrText = "";
	/**
	 * QR text for the second receipt. createQR and the Bluetooth QR print use it when taxed is
	 * false.
	 */
	private String qrTextSecond = "";
	/**
	 * Plain-text copy of the receipt, built line by line during each bill receipt build. It is the
	 * SMS body and the email text; when null or blank, the SMS button only shows an alert.
	 */
	private String smsBill;
	/**
	 * Bitmap from the latest createQR call. It is null after a failed encode and is printed or
	 * stored by printTalon.
	 */
	private Bitmap bitMapQR = null;
	
	private Button print;
	private Button emailButton;
	private Button smsButton;
	private ImageView finishButton;
	private TextView status;
	private TextView readBuffer;
	private TextView title;
	private TextView talon;
	private TextView talonSecond;
	private ImageView logo;
	private ImageView QRCode;
	private ImageView QRCodeSecond;
	private Multipart emailBill;
	
	private ImageView back;
	
	/**
	 * Shared buffer that createTalonView and printTalon reset, createText and PrintText append to,
	 * and talon or talonSecond display.
	 */
	private StringBuilder buildedString;
	
	/**
	 * True until printTalon finishes a receipt without an early return. It gates the automatic
	 * print on Bluetooth connection and the first receipt on printer detection.
	 */
	private boolean isFirst = true;
	/**
	 * Cleared in setValues when the configured printer age matches any printerAge entry except the
	 * first. It chooses between printQRCode and PrintImage for Bluetooth QR output.
	 */
	private boolean isNewPrinter = true;
	
	/**
	 * Bill of the receipt being built. Each build reloads it from the "bill" extra (taxed) or sets
	 * it to skyBillGroupSecond (not taxed).
	 */
	private SkyBillGroup skyBillGroup;
	/**
	 * Set only when the intent carries both billSecond and qrTextSecond. When set, every print
	 * path also produces a second receipt and the products are split between the two by VAT flag.
	 */
	private SkyBillGroup skyBillGroupSecond;
	private ArrayList<Model_VatItemInfo> products;
	private ArrayList<ReportProductModel> reportProducts;
	
	private ArrayList<ReportTalonModel> reportTalons;
	private ArrayList<ReportMonthModel> reportDays;
	
	private Handler handler;
	private LogUtil logUtil;
	
	private LocalVariables locals;
	
	/**
	 * Characters per line for wrapping and centering: 32, or 64 for an 80 Bluetooth printer.
	 */
	private int paperLength;
	/**
	 * Pixel width of the QR bitmap and the PrintImage canvas: 384, or 550 with the 80 paper size.
	 */
	private int paperImageLenth;
	
	/**
	 * Sum of item amounts, used only for a receipt built without a bill.
	 */
	private double totalAmount;
	/**
	 * Per-receipt tax sums, reset to zero before each item loop.
	 */
	private double noatAmount;
	private double nxatAmount;
	
	private EditText inputMail;
	private EditText inputNumber;
	
	private LinearLayout inputMailMother;
	private LinearLayout inputNumberMother;
	
	private ProgressDialog progressDialog;
	
	private LatticePrinter latticePrinter;
	
	private ServiceManager mServiceManager = null;
	private Printer printer = null;
	
	/**
	 * printReady and detectFlag are set by the detection thread; runFlag keeps its loop alive
	 * until onDestroy clears it.
	 */
	private boolean printReady = false;
	private boolean runFlag = true;
	private boolean detectFlag = false;
	/**
	 * Milliseconds compared with the measured time lapse in DetectPrinterThread.
	 */
	private float PINTER_LINK_TIMEOUT_MAX = 30000.0F;
	
	/**
	 * Message codes handled in handleStateMessage. The detection thread posts 21 and 22.
	 */
	private static final int MSG_BIND_SERVICE_SUCCESS = 17;
	private static final int MSG_DETECT_PRINTER = 21;
	private static final int MSG_GET_PRINTER_LINK_TIMEOUT = 22;

	/**
	 * Started only when the printer type is neither Bluetooth nor Aclas.
	 */
	DetectPrinterThread mDetectPrinterThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logUtil = new LogUtil("BluetoothPrint");
		logUtil.showLogStart("onCreate");

		// Created before the try because the catch block below uses mainUtil to show the error.
		mainUtil = new UtilMain(this);
		
		try{
			// The layout must be set before Init, because findViewById needs it. Init must run
			// before setValues and setListeners, which use the views it finds.
			setContentView(R.layout.activity_bluetooth_print);
			Init();
			setValues();
			setListeners();
		}catch(Exception ex){
			logUtil.showLogError("onCreate", ex);
			mainUtil.showErrorAlert("onCreate",ex);
		}

		logUtil.showLogEnd("onCreate");
	}
	
	private void Init(){
		logUtil.showLogStart("init");

		try{
			// A failed lookup stops the lookups after it. Those fields stay null, and later use of
			// them fails inside the callers' try blocks.
			status=(TextView)findViewById(R.id.status);
			readBuffer=(TextView)findViewById(R.id.readBuffer);
			title=(TextView)findViewById(R.id.name);
			logo=(ImageView)findViewById(R.id.logo);
			print=(Button)findViewById(R.id.print);
			emailButton = (Button)findViewById(R.id.email);
			smsButton = (Button)findViewById(R.id.sms);
			talon=(TextView)findViewById(R.id.talon);
			talonSecond=(TextView)findViewById(R.id.talonSecond);
			back=(ImageView)findViewById(R.id.back);
			finishButton=(ImageView)findViewById(R.id.finish);
			QRCode=(ImageView)findViewById(R.id.QRCode);
			QRCodeSecond=(ImageView)findViewById(R.id.QRCodeSecond);
			inputMail=(EditText)findViewById(R.id.inputMail);
			inputNumber=(EditText)findViewById(R.id.inputNumber);
			inputMailMother=(LinearLayout)findViewById(R.id.inputMailMother);
			inputNumberMother=(LinearLayout)findViewById(R.id.inputNumberMother);
			
		}catch(Exception ex){
			logUtil.showLogError("init", ex);
			mainUtil.showErrorAlert("init", ex);
		}

		logUtil.showLogEnd("init");
	}
	
	private void setupProgressDialog(){
		// Used only by MailSendingProcess. It is cancelable, so the user can dismiss it while mail
		// is sending.
		progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("Өгөгдөл таталт");
        progressDialog.setTitle("Өгөгдлийг татаж байна");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.setCancelable(true);
	}
	
	private void classifyProducts(){
		
	}
	
	private void setValues(){
		logUtil.showLogStart("setValues");

		try{
			title.setText("Bluetooth хэвлэгч");
			print.setClickable(false);
			setupProgressDialog();
			back.setVisibility(View.INVISIBLE);
			
			// Four shapes of extras are checked in order: bill, products and qrText (with an
			// optional second bill); then bill and products; then products alone; then any report
			// list. Anything else closes the screen.
			Bundle bundle=getIntent().getExtras();
			if(bundle!=null){
				if(bundle.containsKey("bill") && bundle.containsKey("products") && bundle.containsKey("qrText")){
					products=(ArrayList<Model_VatItemInfo>)bundle.getSerializable("products");
					
					// The second bill is read only together with its QR text, and its views are
					// made visible only then.
					if(bundle.containsKey("billSecond") && bundle.containsKey("qrTextSecond")){
						skyBillGroupSecond=(SkyBillGroup)bundle.getSerializable("billSecond");
						qrTextSecond = bundle.getString("qrTextSecond");
						
						talonSecond.setVisibility(View.VISIBLE);
						QRCodeSecond.setVisibility(View.VISIBLE);
					}
					
					skyBillGroup=(SkyBillGroup)bundle.getSerializable("bill");
					qrText = bundle.getString("qrText");
				}else if(bundle.containsKey("bill") && bundle.containsKey("products")){
					skyBillGroup=(SkyBillGroup)bundle.getSerializable("bill");
					products=(ArrayList<Model_VatItemInfo>)bundle.getSerializable("products");
				}else if(bundle.containsKey("products")){
					products=(ArrayList<Model_VatItemInfo>)bundle.getSerializable("products");
				}else if(bundle.containsKey("reportTalon") || bundle.containsKey("reportProduct") || bundle.containsKey("reportMonth")){
					if(bundle.containsKey("reportProduct")){
						reportProducts = (ArrayList<ReportProductModel>)bundle.getSerializable("reportProduct");
					}
					
					if(bundle.containsKey("reportTalon")){
						reportTalons = (ArrayList<ReportTalonModel>)bundle.getSerializable("reportTalon");
					}
					
					if(bundle.containsKey("reportMonth")){
						reportDays = (ArrayList<ReportMonthModel>)bundle.getSerializable("reportMonth");
					}
				}else{
					// finish() only schedules the close, so the rest of setValues still runs.
					finish();
				}
			}else{
				finish();
			}
			
			// The application object. The mail task reads its sender credentials through it.
			locals=(LocalVariables)getApplication();
			
			paperLength = 32;
			paperImageLenth = 384;
			
			// Three printer paths: a Bluetooth service, the Weipos (Aclas) SDK, and otherwise the
			// izkcService printer found by DetectPrinterThread.
			if(LocalVariables.PrinterType.equalsIgnoreCase("Bluetooth")){
				String[] printerAgeNames = getResources().getStringArray(R.array.printerAge);
				
				// Example: with printerAge entries [A, B, C], a PrinterAge of "b" matches index 1
				// and clears isNewPrinter, while "a" matches index 0 and leaves it true.
				for(int i = 0; i<printerAgeNames.length; i++){
					if(printerAgeNames[i].equalsIgnoreCase(LocalVariables.PrinterAge) && i != 0){
						isNewPrinter = false;
					}
				}
				
				// Receives BluetoothService events: what 1 carries a connection state in arg1, and
				// 5 and 6 report other connection events.
				handler = new Handler() {
		            @Override
		            public void handleMessage(Message msg) {
		                switch (msg.what) {
		                case 1: // connection state changed
		                    // States 0 and 1 both show the failure text.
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
		                    case 3: // connected
		                    	readBuffer.setText(con_dev.getName());
		                    	status.setText("Холбогдсон");
		                    	print.setClickable(true);
		                    	
		                    	// Only the first successful connection prints automatically.
		                    	// printTalon clears isFirst, so later reconnects wait for the
		                    	// print button.
		                    	if(isFirst){
		                    		byte[] cc = new byte[]{0x1B,0x21,0x00};
		                    		
		                    		byte[] lineFeed = new byte[]{0x0a,0x0d,0x00};
		                    		
		                    		printTalon(true);
		                    		
		                    		// The second receipt is sent right after the first on the same
		                    		// connection.
		                    		if(skyBillGroupSecond != null){
		                    			printTalon(false);
		                    		}
		                    	}
		                    	logUtil.showLogState("handler.handleMessage", "Төлөв: Холбогдсон");
		                        break;
		                    }
		                    break;
		                case 5:
		                	status.setText("Төхөөрөмжийн холболт тасарсан.");
		                	logUtil.showLogState("handler.handleMessage", "Төлөв: Төхөөрөмжийн холболт тасарсан.");
		                    break;
		                case 6:
		                	status.setText("Холбогдох боломжгүй байна.");
		                	logUtil.showLogState("handler.handleMessage", "Төлөв: Холбогдох боломжгүй байна.");
		                    break;
		                }
					}
				};
				
				// The service reports through the handler, so the handler must exist before the
				// service is created.
				mService = new BluetoothService(this, handler);

				con_dev = LocalVariables.BTDevice;
				// The connection result arrives later through handler message 1, not from this
				// call.
				mService.connect(con_dev);

				if(!mService.isAvailable())
					mainUtil.showToast("Bluetooth is not available");
					
				// The wider paper settings are applied only on the Bluetooth path.
				if(LocalVariables.PrinterSize.equalsIgnoreCase("80")){
					paperLength = 64;
					paperImageLenth = 550;
				}
			}else if(LocalVariables.PrinterType.equalsIgnoreCase("Aclas")){
				title.setText("Aclas өөр дээрээ хэвлэгч");
				
				 // Initialization reports through callbacks. onInitOk opens the service manager
				 // and printers, then prints both receipts at once, without the isFirst check.
				 WeiposImpl.as().init(this,new Weipos.OnInitListener(){
			    	@Override
					public void onInitOk() {
			    		// Device initialization completed
			    		logUtil.showLogStart("WeiposImpl.as().init.onInitOk()");
			    		// Get device information
						String deviceInfo = WeiposImpl.as().getDeviceInfo();
						
						status.setText(deviceInfo);

						// Connect to the service manager
						mServiceManager = WeiposImpl.as().openServiceManager();
						// Open the printer; a non-null printer means one is present
						try{
							// A failure here leaves printer null. PrintText and PrintImage use
							// printer for this printer type.
							printer = WeiposImpl.as().openPrinter();
						}catch(Exception ex){}
						try{
							latticePrinter = WeiposImpl.as().openLatticePrinter();
						}catch(Exception ex){
							logUtil.showLogError("WeiposImpl.as().init.onInitOk()", ex);
						}

						// Notify the UI thread
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(BluetoothPrint.this, "WangPOS device initialization is complete",Toast.LENGTH_SHORT).show();
							}
						});

						printTalon(true);
						
						if(skyBillGroupSecond != null){
				    		printTalon(false);
				        }
					}

					@Override
					public void onError(String message) {
						logUtil.showLogError("WeiposImpl.as().init.onError()", message.toString());
						final String msg = message;
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(BluetoothPrint.this, msg, Toast.LENGTH_LONG).show();
							}
						});
					}

					@Override
					public void onDestroy() {
						
					}
			    }); 
			}else{
				// detectFlag must be true before the thread starts, or the thread loops without
				// polling.
				detectFlag = true;
				mDetectPrinterThread = new DetectPrinterThread();
				mDetectPrinterThread.start();
			}
			
			// The SMS button is shown only when the SIM reports ready.
			TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			
			if(tMgr.getSimState() == TelephonyManager.SIM_STATE_READY){
				smsButton.setVisibility(View.VISIBLE);
			}
			
			// The email button needs a valid sender address and a non-empty password in
			// LocalVariables.
			if(mainUtil.isValidEmailAddress(LocalVariables.Email) && LocalVariables.EmailPassword.length() > 0){
				emailButton.setVisibility(View.VISIBLE);
			}

		}catch(Exception ex){
			logUtil.showLogError("setValues", ex);
		}

		logUtil.showLogEnd("setValues");
	}
	
	/**
	 * Builds the receipt or report text into buildedString without sending anything to a printer.
	 * taxed picks the first (true) or second (false) receipt, which sets its bill, QR text, target
	 * view and VAT filter.
	 */
	private void createTalonView(boolean taxed){
		logUtil.showLogStart("createTalonView");
        		
		try{
			buildedString = new StringBuilder();
			
			if(reportProducts != null){
				createText(mainUtil.getCenterString("Барааны тайлан", paperLength));
				
				String headlineDate = "";
				
				// A date line is written whenever the date differs from the previous row. For rows
				// dated d1, d1, d2, headers come before rows 1 and 3. The column header appears
				// only before the first row.
				for(int i = 0;i<reportProducts.size(); i++){
					ReportProductModel theModel = reportProducts.get(i);
					
					if(headlineDate.equalsIgnoreCase("")){
						createText("     " + theModel.getDate());
					}else if(!headlineDate.equalsIgnoreCase(theModel.getDate())){
						createText("     " + theModel.getDate());
					}
					
					headlineDate = theModel.getDate();
					
					if(i == 0){
						createText("Нэр     Үнэ    Тоо хэмжээ  Нийт дүн");
					}
					
					createText(theModel.getName() + "    " + theModel.getPrice() + "    " + theModel.getCount() + "    " + theModel.getTotal());
				}
				
				createText("\n");
				createText("\n");
				createText("\n");
				// Report branches return here, skipping the trailing feeds, setResult and the
				// on-screen text below.
				return;
			}else if(reportTalons != null){
				// The title takes the first row's date, and the total and count lines come from
				// the last row. An empty list throws, which the catch below shows as an error
				// alert.
				createText(mainUtil.getCenterString("Талоны тайлан: " + reportTalons.get(0).getDate(), paperLength));
				createText(mainUtil.getCenterString(reportTalons.get(reportTalons.size() - 1).getTotal(), paperLength));
				createText(mainUtil.getCenterString(reportTalons.get(reportTalons.size() - 1).getTalonCount(), paperLength));
				
				for(int i = 0; i<reportTalons.size(); i++){
					ReportTalonModel theModel = reportTalons.get(i);
					
					if(!theModel.getName().equalsIgnoreCase("") && !theModel.getName().equalsIgnoreCase("null")){
						createText(theModel.getNumber() + ": Байгууллага " + theModel.getAmount());
						createText(theModel.getName() + " " + theModel.getRegister());
					}else{
						createText(theModel.getNumber() + ": Хувь хүн " +theModel.getAmount());
					}
				}
				
				createText("\n");
				createText("\n");
				createText("\n");
				return;
			}else if(reportDays != null){
				// Keeps the first seven characters of the first date. A "YYYY-MM-DD" value gives
				// "YYYY-MM"; a shorter string throws and is caught below.
				String theDate = reportDays.get(0).getDate().substring(0, 7);
				createText(mainUtil.getCenterString("Сарын тайлан: " + theDate, paperLength));
				createText(mainUtil.getCenterString(reportDays.get(reportDays.size() - 1).getTotal(), paperLength));
				createText(mainUtil.getCenterString(reportDays.get(reportDays.size() - 1).getTalonCount(), paperLength));
				
				for(int i = 0; i<reportDays.size(); i++){
					ReportMonthModel theModel = reportDays.get(i);
					createText(theModel.getDate() + "  " + theModel.getAmount());
				}
				
				createText("\n");
				createText("\n");
				createText("\n");
				createText("\n");
				return;
			}else{
				// A tax register ID that is neither empty nor the text "null" selects the company
				// title. The same test decides the customer block further down.
				if(skyBillGroup != null){
					if(!skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("") && !skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("null")){
						createText(getResources().getString(R.string.talonTitleForCompany));
						smsBill = getResources().getString(R.string.talonTitleForCompany);
					}else{
						createText(getResources().getString(R.string.talonTitleForIndividual));
						smsBill = getResources().getString(R.string.talonTitleForIndividual);
					}
				}
				
				createText(mainUtil.getCenterString(LocalVariables.mRegistrationName, paperLength));
				
				// Each header line is shown unless it is empty or exactly Y or N, in any case.
				if(!LocalVariables.mBillHeaderPrint1.equalsIgnoreCase("") && !LocalVariables.mBillHeaderPrint1.equalsIgnoreCase("Y") && !LocalVariables.mBillHeaderPrint1.equalsIgnoreCase("N")){
					createText(mainUtil.getCenterString(LocalVariables.mBillHeaderPrint1, paperLength));
				}
				
				if(!LocalVariables.mBillHeaderPrint2.equalsIgnoreCase("") && !LocalVariables.mBillHeaderPrint2.equalsIgnoreCase("Y") && !LocalVariables.mBillHeaderPrint2.equalsIgnoreCase("N")){
					createText(mainUtil.getCenterString(LocalVariables.mBillHeaderPrint2, paperLength));
				}
				
				// The second receipt shows skyBillGroupSecond, and the first the bill it was given.
				if(!taxed){
					skyBillGroup = skyBillGroupSecond;
				}else{
					skyBillGroup = (SkyBillGroup)getIntent().getSerializableExtra("bill");
				}
				
				if(!qrText.equalsIgnoreCase("")){
					createText(getResources().getString(R.string.talonNumberBegin) + " " + skyBillGroup.getREFERENCE());
				}
				
				createText(getResources().getString(R.string.talonSellerBeging));
				createText(getResources().getString(R.string.talonTTDBegin) + " " + LocalVariables.mRegistrationID);
				smsBill = smsBill + "\n" + getResources().getString(R.string.talonTTDBegin) + " " + LocalVariables.mRegistrationID;
				
				if(skyBillGroup != null){
					createText(getResources().getString(R.string.talonDateBegin) + " " + skyBillGroup.getACTIONDATE());
					createText(getResources().getString(R.string.talonDDTDBegin) + " " + skyBillGroup.getInternalCode());
					smsBill = smsBill + " " + getResources().getString(R.string.talonDDTDBegin) + " " + skyBillGroup.getInternalCode();
					createText(mainUtil.getHorizontalLine(paperLength));
					
					if(!skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("") && !skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("null")){
						createText(getResources().getString(R.string.talonCustomerTitle));
						createText(getResources().getString(R.string.talonOrganisationTTDBegin) + " " + skyBillGroup.getTAXREGISTERID());
						createText(getResources().getString(R.string.talonOrganisationNameBegin) + " " + skyBillGroup.getTAXCUSTOMNAME());
					}
					
					createText(getResources().getString(R.string.talonProductTitle));
					
					// A null or non-positive city tax gives the count/NOAT/price/amount layout; a
					// positive one adds an NXAT column. Double.valueOf throws on non-numeric text,
					// which the catch below handles.
					if(skyBillGroup.getCityTax() == null){
						createText(getResources().getString(R.string.talonCountTitle) + " " + getResources().getString(R.string.talonNOATTitle) + "  " + getResources().getString(R.string.talonPriceTitle) + "    " + getResources().getString(R.string.talonAMOUNTTitle));
	                }else if(Double.valueOf(skyBillGroup.getCityTax()) > 0){
	                	createText(getResources().getString(R.string.talonCountTitle) +"  " + getResources().getString(R.string.talonNXATTitle) + "   " + getResources().getString(R.string.talonNOATTitle) + "    " + getResources().getString(R.string.talonPriceTitle) + "    " + getResources().getString(R.string.talonAMOUNTTitle));
	                }else{
	                	createText(getResources().getString(R.string.talonCountTitle) + " " + getResources().getString(R.string.talonNOATTitle) + "  " + getResources().getString(R.string.talonPriceTitle) + "    " + getResources().getString(R.string.talonAMOUNTTitle));
	                }
					
					noatAmount = 0;
	                nxatAmount = 0;
					
					for(Model_VatItemInfo theModel:products){
						// With a second bill, the first receipt keeps items whose getVatTax is "1"
						// and the second keeps the rest. For flags 1, 0, 1, items 1 and 3 go on
						// the first receipt and item 2 on the second. Without a second bill, every
						// item is listed.
						if(skyBillGroupSecond != null){
							if(taxed){
								if(!theModel.getVatTax().equalsIgnoreCase("1")){
									continue;
								}
							}else{
								if(theModel.getVatTax().equalsIgnoreCase("1")){
									continue;
								}
							}
						}
						
						createText(theModel.getItemName());
						if(skyBillGroup.getCityTax() == null){
							createText(mainUtil.formatDouble(theModel.getCount()) + " " + mainUtil.formatDoubleHundred(theModel.getNoat()) + "₮ " + theModel.getPriceInCurrency() + " " + mainUtil.formatDoubleHundred(theModel.getAmount()) + "₮");
		                }else if(Double.valueOf(skyBillGroup.getCityTax()) > 0){
		                	createText(mainUtil.formatDouble(theModel.getCount()) + " " + mainUtil.formatDoubleHundred(theModel.getNxat()) + "₮ " + mainUtil.formatDoubleHundred(theModel.getNoat()) + "₮ " + theModel.getPriceInCurrency() + " " + mainUtil.formatDoubleHundred(theModel.getAmount()) + "₮");
		                }else{
		                	createText(mainUtil.formatDouble(theModel.getCount()) + " " + mainUtil.formatDoubleHundred(theModel.getNoat()) + "₮ " + theModel.getPriceInCurrency() + " " + mainUtil.formatDoubleHundred(theModel.getAmount()) + "₮");
		                }
						
						// The sums include only the items that passed the filter above.
						noatAmount = noatAmount + theModel.getNoat();
						nxatAmount = nxatAmount + theModel.getNxat();
					}
					
					createText(mainUtil.getHorizontalLine(paperLength));
					
					if(skyBillGroup.getCityTax() == null){
						createText(getResources().getString(R.string.talonNXATBegin) + " " + mainUtil.formatDoubleHundred(nxatAmount) + "₮ " + getResources().getString(R.string.talonNOATBegin) + " " + mainUtil.formatDoubleHundred(noatAmount));
		            }else if(Double.valueOf(skyBillGroup.getCityTax()) > 0){
		            	createText(getResources().getString(R.string.talonNXATBegin) + " " + mainUtil.formatDoubleHundred(nxatAmount) + "₮ " + getResources().getString(R.string.talonNOATBegin) + " " + mainUtil.formatDoubleHundred(noatAmount));
		            }else{
		            	createText(getResources().getString(R.string.talonNOATBegin) + " " + mainUtil.formatDoubleHundred(noatAmount) + "₮");
		            }					
					
					// The total shown comes from the bill's TOTALAMOUNT string, not from the item
					// sums.
					createText(getResources().getString(R.string.talonAmount) + " " + mainUtil.formatDoubleHundred(Double.valueOf(skyBillGroup.getTOTALAMOUNT())));
					smsBill = smsBill + "\n Дүн " +   mainUtil.formatDoubleHundred(Double.valueOf(skyBillGroup.getTOTALAMOUNT()));
					
					createText(mainUtil.getCenterString(getResources().getString(R.string.talonEBarimtAmount) + " " + mainUtil.formatDoubleHundred(Double.valueOf(skyBillGroup.getTOTALAMOUNT())), paperLength));
		            
					// The lottery line needs the tax register ID to be exactly empty, so the text
					// "null" does not count as empty here. It also needs QR text.
					if(skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("") && !qrText.equalsIgnoreCase("")){
						smsBill = smsBill + "\n" + getResources().getString(R.string.talonLotteryTitle) + ": " + skyBillGroup.getLottery();
						createText(mainUtil.getCenterString(getResources().getString(R.string.talonLotteryTitle) + ": " + skyBillGroup.getLottery(), paperLength)) ; 
					}
					
					if(!qrText.equalsIgnoreCase("")){
						createQR(taxed);
					}
				}else{
					// Without a bill, the date comes from LocalVariables.calendar and the total is
					// summed from item amounts: items of 1500 and 2500 give 4000.
					createText(getResources().getString(R.string.talonDateBegin) + " " + mainUtil.CalendareToString(LocalVariables.calendar));
					createText(getResources().getString(R.string.talonProductTitle));
					createText(getResources().getString(R.string.talonCountTitle) + "  " + getResources().getString(R.string.talonPriceTitle) + "    " + getResources().getString(R.string.talonAMOUNTTitle));
				
					totalAmount = 0;
					
					for(Model_VatItemInfo theModel:products){
						totalAmount = totalAmount + theModel.getAmount();
						
						createText(theModel.getItemName());
						createText(mainUtil.formatDouble(theModel.getCount()) + "   " + mainUtil.formatDoubleHundred(theModel.getPrice()) + "   " + mainUtil.formatDoubleHundred(theModel.getAmount()) + "₮");
					}
					
					createText(mainUtil.getHorizontalLine(paperLength));
					createText(getResources().getString(R.string.talonAmount) + " " + mainUtil.formatDoubleHundred(totalAmount) + "₮");
					
					if(!LocalVariables.PosBillFooterLineText1.equalsIgnoreCase("")){
						createText(mainUtil.getCenterString(LocalVariables.PosBillFooterLineText1, paperLength)) ;
					}
					
					if(!LocalVariables.PosBillFooterLineText2.equalsIgnoreCase("")){
						createText(mainUtil.getCenterString(LocalVariables.PosBillFooterLineText2, paperLength)) ;
					}
				}
			}
			
			createText("\n");
			createText("\n");
			createText("\n");
			
			// Reports success to the calling activity once the receipt has been built.
			setResult(RESULT_OK);
						
			if(taxed){
				talon.setText(buildedString);
			}else{
				talonSecond.setText(buildedString);
			}
			
		}catch(Exception ex){
			logUtil.showLogError("createTalonView", ex);
			mainUtil.showErrorAlert("createTalonView", ex);
		}
		
		logUtil.showLogEnd("createTalonView");
	}
	
	/**
	 * Same layout as createTalonView, but each line goes through PrintText, which also sends it to
	 * the printer, and the QR code is printed too. Called from the Bluetooth handler, Aclas init,
	 * the print button and afterPrinterDetected.
	 */
	private void printTalon(boolean taxed){
		logUtil.showLogStart("printTalon");
        		
		try{
			buildedString = new StringBuilder();
			// Resets printer formatting before any text is sent.
			resetPrint();
			
			if(reportProducts != null){
				PrintText(mainUtil.getCenterString("Барааны тайлан", paperLength));
				
				String headlineDate = "";
				
				for(int i = 0;i<reportProducts.size(); i++){
					ReportProductModel theModel = reportProducts.get(i);
					
					if(headlineDate.equalsIgnoreCase("")){
						PrintText("     " + theModel.getDate());
					}else if(!headlineDate.equalsIgnoreCase(theModel.getDate())){
						PrintText("     " + theModel.getDate());
					}
					
					headlineDate = theModel.getDate();
					
					if(i == 0){
						PrintText("Нэр     Үнэ    Тоо хэмжээ  Нийт дүн");
					}
					
					PrintText(theModel.getName() + "    " + theModel.getPrice() + "    " + theModel.getCount() + "    " + theModel.getTotal());
				}
				
				PrintText("\n");
				PrintText("\n");
				PrintText("\n");
				return;
			}else if(reportTalons != null){
				PrintText(mainUtil.getCenterString("Талоны тайлан: " + reportTalons.get(0).getDate(), paperLength));
				PrintText(mainUtil.getCenterString(reportTalons.get(reportTalons.size() - 1).getTotal(), paperLength));
				PrintText(mainUtil.getCenterString(reportTalons.get(reportTalons.size() - 1).getTalonCount(), paperLength));
				
				for(int i = 0; i<reportTalons.size(); i++){
					ReportTalonModel theModel = reportTalons.get(i);
					
					if(!theModel.getName().equalsIgnoreCase("") && !theModel.getName().equalsIgnoreCase("null")){
						PrintText(theModel.getNumber() + ": Байгууллага " + theModel.getAmount());
						PrintText(theModel.getName() + " " + theModel.getRegister());
					}else{
						PrintText(theModel.getNumber() + ": Хувь хүн " +theModel.getAmount());
					}
				}
				
				PrintText("\n");
				PrintText("\n");
				PrintText("\n");
				return;
			}else if(reportDays != null){
				String theDate = reportDays.get(0).getDate().substring(0, 7);
				PrintText(mainUtil.getCenterString("Сарын тайлан: " + theDate, paperLength));
				PrintText(mainUtil.getCenterString(reportDays.get(reportDays.size() - 1).getTotal(), paperLength));
				PrintText(mainUtil.getCenterString(reportDays.get(reportDays.size() - 1).getTalonCount(), paperLength));
				
				for(int i = 0; i<reportDays.size(); i++){
					ReportMonthModel theModel = reportDays.get(i);
					PrintText(theModel.getDate() + "  " + theModel.getAmount());
				}
				
				PrintText("\n");
				PrintText("\n");
				PrintText("\n");
				PrintText("\n");
				return;
			}else{
				if(skyBillGroup != null){
					if(!skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("") && !skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("null")){
						PrintText(getResources().getString(R.string.talonTitleForCompany));
						smsBill = getResources().getString(R.string.talonTitleForCompany);
					}else{
						PrintText(getResources().getString(R.string.talonTitleForIndividual));
						smsBill = getResources().getString(R.string.talonTitleForIndividual);
					}
				}
				
				PrintText(mainUtil.getCenterString(LocalVariables.mRegistrationName, paperLength));
				
				if(!LocalVariables.mBillHeaderPrint1.equalsIgnoreCase("") && !LocalVariables.mBillHeaderPrint1.equalsIgnoreCase("Y") && !LocalVariables.mBillHeaderPrint1.equalsIgnoreCase("N")){
					PrintText(mainUtil.getCenterString(LocalVariables.mBillHeaderPrint1, paperLength));
				}
				
				if(!LocalVariables.mBillHeaderPrint2.equalsIgnoreCase("") && !LocalVariables.mBillHeaderPrint2.equalsIgnoreCase("Y") && !LocalVariables.mBillHeaderPrint2.equalsIgnoreCase("N")){
					PrintText(mainUtil.getCenterString(LocalVariables.mBillHeaderPrint2, paperLength));
				}
				
				// As in createTalonView, each receipt takes its own bill.
				if(!taxed){
					skyBillGroup = skyBillGroupSecond;
				}else{
					skyBillGroup = (SkyBillGroup)getIntent().getSerializableExtra("bill");
				}
				
				if(!qrText.equalsIgnoreCase("")){
					PrintText(getResources().getString(R.string.talonNumberBegin) + " " + skyBillGroup.getREFERENCE());
				}
				
				PrintText(getResources().getString(R.string.talonSellerBeging));
				PrintText(getResources().getString(R.string.talonTTDBegin) + " " + LocalVariables.mRegistrationID);
				smsBill = smsBill + "\n" + getResources().getString(R.string.talonTTDBegin) + " " + LocalVariables.mRegistrationID;
				
				if(skyBillGroup != null){
					PrintText(getResources().getString(R.string.talonDateBegin) + " " + skyBillGroup.getACTIONDATE());
					PrintText(getResources().getString(R.string.talonDDTDBegin) + " " + skyBillGroup.getInternalCode());
					smsBill = smsBill + " " + getResources().getString(R.string.talonDDTDBegin) + " " + skyBillGroup.getInternalCode();
					PrintText(mainUtil.getHorizontalLine(paperLength));
					
					if(!skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("") && !skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("null")){
						PrintText(getResources().getString(R.string.talonCustomerTitle));
						PrintText(getResources().getString(R.string.talonOrganisationTTDBegin) + " " + skyBillGroup.getTAXREGISTERID());
						PrintText(getResources().getString(R.string.talonOrganisationNameBegin) + " " + skyBillGroup.getTAXCUSTOMNAME());
					}
					
					PrintText(getResources().getString(R.string.talonProductTitle));
					
					if(skyBillGroup.getCityTax() == null){
						PrintText(getResources().getString(R.string.talonCountTitle) + "  " + getResources().getString(R.string.talonNXATTitle) + "   " + getResources().getString(R.string.talonNOATTitle) + "    " + getResources().getString(R.string.talonPriceTitle) + "    " + getResources().getString(R.string.talonAMOUNTTitle));
	                }else if(Double.valueOf(skyBillGroup.getCityTax()) > 0){
	                	PrintText(getResources().getString(R.string.talonCountTitle) + "  " + getResources().getString(R.string.talonNXATTitle) + "   " + getResources().getString(R.string.talonNOATTitle) + "    " + getResources().getString(R.string.talonPriceTitle) + "    " + getResources().getString(R.string.talonAMOUNTTitle));
	                }else{
	                	PrintText(getResources().getString(R.string.talonCountTitle) + " " + getResources().getString(R.string.talonNOATTitle) + "  " + getResources().getString(R.string.talonPriceTitle) + "    " + getResources().getString(R.string.talonAMOUNTTitle));
	                }
					
					noatAmount = 0;
	                nxatAmount = 0;
					
					for(Model_VatItemInfo theModel:products){
						if(skyBillGroupSecond != null){
							if(taxed){
								if(!theModel.getVatTax().equalsIgnoreCase("1")){
									continue;
								}
							}else{
								if(theModel.getVatTax().equalsIgnoreCase("1")){
									continue;
								}
							}
						}
						
						PrintText(theModel.getItemName());
						if(skyBillGroup.getCityTax() == null){
							PrintText(mainUtil.formatDouble(theModel.getCount()) + " " + mainUtil.formatDoubleHundred(theModel.getNxat()) + "₮ " + mainUtil.formatDoubleHundred(theModel.getNoat()) + "₮ " + theModel.getPriceInCurrency() + " " + mainUtil.formatDoubleHundred(theModel.getAmount()) + "₮");
		                }else if(Double.valueOf(skyBillGroup.getCityTax()) > 0){
		                	PrintText(mainUtil.formatDouble(theModel.getCount()) + " " + mainUtil.formatDoubleHundred(theModel.getNxat()) + "₮ " + mainUtil.formatDoubleHundred(theModel.getNoat()) + "₮ " + theModel.getPriceInCurrency() + " " + mainUtil.formatDoubleHundred(theModel.getAmount()) + "₮");
		                }else{
		                	PrintText(mainUtil.formatDouble(theModel.getCount()) + " " + mainUtil.formatDoubleHundred(theModel.getNoat()) + "₮ " + theModel.getPriceInCurrency() + " " + mainUtil.formatDoubleHundred(theModel.getAmount()) + "₮");
		                }
						
						noatAmount = noatAmount + theModel.getNoat();
						nxatAmount = nxatAmount + theModel.getNxat();
					}
					
					PrintText(mainUtil.getHorizontalLine(paperLength));
					
					if(skyBillGroup.getCityTax() == null){
						PrintText(getResources().getString(R.string.talonNXATBegin) + " " + mainUtil.formatDoubleHundred(nxatAmount) + "₮ " + getResources().getString(R.string.talonNOATBegin) + " " + mainUtil.formatDoubleHundred(noatAmount));
		            }else if(Double.valueOf(skyBillGroup.getCityTax()) > 0){
		            	PrintText(getResources().getString(R.string.talonNXATBegin) + " " + mainUtil.formatDoubleHundred(nxatAmount) + "₮ " + getResources().getString(R.string.talonNOATBegin) + " " + mainUtil.formatDoubleHundred(noatAmount));
		            }else{
		            	PrintText(getResources().getString(R.string.talonNOATBegin) + " " + mainUtil.formatDoubleHundred(noatAmount) + "₮");
		            }					
					
					PrintText(getResources().getString(R.string.talonAmount) + " " + mainUtil.formatDoubleHundred(Double.valueOf(skyBillGroup.getTOTALAMOUNT())));
					smsBill = smsBill + "\n Дүн " +   mainUtil.formatDoubleHundred(Double.valueOf(skyBillGroup.getTOTALAMOUNT()));
					
					PrintText(mainUtil.getCenterString(getResources().getString(R.string.talonEBarimtAmount) + " " + mainUtil.formatDoubleHundred(Double.valueOf(skyBillGroup.getTOTALAMOUNT())), paperLength));
		            
					if(skyBillGroup.getTAXREGISTERID().equalsIgnoreCase("") && !qrText.equalsIgnoreCase("")){
						smsBill = smsBill + "\n" + getResources().getString(R.string.talonLotteryTitle) + ": " + skyBillGroup.getLottery();
						PrintText(mainUtil.getCenterString(getResources().getString(R.string.talonLotteryTitle) + ": " + skyBillGroup.getLottery(), paperLength)) ; 
					}
					
					// QR output depends on the printer type. AllInOne prints the raster image.
					// Other non-Bluetooth types store the image, print it through the Weipos
					// printer and feed three lines. Bluetooth stores qrcode.png, then sends either
					// the QR text or the stored image.
					if(!qrText.equalsIgnoreCase("")){
						createQR(taxed);
						
						if(LocalVariables.PrinterType.equalsIgnoreCase("AllInOne")){
							izkcService.printRasterImage(bitMapQR);
							
							// This return skips the trailing feeds, setResult, the on-screen text
							// and the clearing of isFirst.
							return;
						}else if(!LocalVariables.PrinterType.equalsIgnoreCase("Bluetooth")){
							// The stored file is also what the mail task attaches.
							mainUtil.storeImage(bitMapQR, LocalVariables.Path, "qrcode");
							printer.printImage(mainUtil.bitmap2Bytes(bitMapQR), IPrint.Gravity.CENTER);
							
							PrintText("\n");
							
							PrintText("\n");
							
							PrintText("\n");
							
							return;
						}
						
						// If storing the image fails, the Bluetooth path prints no QR code.
						if(mainUtil.storeImage(bitMapQR, LocalVariables.Path, "qrcode")){
							// Printers with isNewPrinter set receive the QR text for the printer
							// to render. The others receive the stored PNG through PrintImage.
							if(isNewPrinter){
								String tempQrText = qrText;
								
								if(!taxed){
									tempQrText = qrTextSecond;
								}
								
								printQRCode(tempQrText);
							}else{
								PrintImage("qrcode");
							}
						}
					}
				}else{
					PrintText(getResources().getString(R.string.talonDateBegin) + " " + mainUtil.CalendareToString(LocalVariables.calendar));
					PrintText(getResources().getString(R.string.talonProductTitle));
					PrintText(getResources().getString(R.string.talonCountTitle) + "  " + getResources().getString(R.string.talonPriceTitle) + "    " + getResources().getString(R.string.talonAMOUNTTitle));
				
					totalAmount = 0;
					
					for(Model_VatItemInfo theModel:products){
						totalAmount = totalAmount + theModel.getAmount();
						
						PrintText(theModel.getItemName());
						PrintText(mainUtil.formatDouble(theModel.getCount()) + "   " + mainUtil.formatDoubleHundred(theModel.getPrice()) + "   " + mainUtil.formatDoubleHundred(theModel.getAmount()) + "₮");
					}
					
					PrintText(mainUtil.getHorizontalLine(paperLength));
					PrintText(getResources().getString(R.string.talonAmount) + " " + mainUtil.formatDoubleHundred(totalAmount) + "₮");
					
					if(!LocalVariables.PosBillFooterLineText1.equalsIgnoreCase("")){
						PrintText(mainUtil.getCenterString(LocalVariables.PosBillFooterLineText1, paperLength)) ;
					}
					
					if(!LocalVariables.PosBillFooterLineText2.equalsIgnoreCase("")){
						PrintText(mainUtil.getCenterString(LocalVariables.PosBillFooterLineText2, paperLength)) ;
					}
				}
			}
			
			PrintText("\n");
			PrintText("\n");
			PrintText("\n");
			setResult(RESULT_OK);
			
			if(taxed){
				talon.setText(buildedString);
			}else{
				talonSecond.setText(buildedString);
			}
			
			// Reached only when no branch returned early and nothing threw.
			isFirst = false;
		}catch(Exception ex){
			logUtil.showLogError("printTalon", ex);
			mainUtil.showErrorAlert("printTalon", ex);
		}
		
		logUtil.showLogEnd("printTalon");
	}
	
	private void setListeners(){
		print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	logUtil.showLogStart("print.onClick");

                // mService is null for the Aclas and izkcService types, so printing goes straight
                // to printTalon.
                if(mService == null) {
                	printTalon(true);
                	
                	if(skyBillGroupSecond != null){
                		printTalon(false);
                	}
                	
                	return;
                }
                
                // 3 = connected, 2 = connecting
                if(mService.getState() == 3 || mService.getState() == 2) {
                	printTalon(true);
                	
                	if(skyBillGroupSecond != null){
                		printTalon(false);
                	}
                } 
                else {
                     // After the first print, a successful reconnect does not print on its own
                     // because isFirst is already false. The user taps print again.
                     mainUtil.showToastLong("Дахин холболт хийж байна");
                     mService.connect(con_dev);
                }

                logUtil.showLogEnd("print.onClick");
            }
        });
		
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		smsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				inputMailMother.setVisibility(View.GONE);
				
				// The SMS needs receipt text, which createTalonView builds on resume or printTalon
				// builds while printing.
				if(smsBill == null){ 
					mainUtil.showAlert("Талон үүсээгүй байна.");
					return;
				}else if(smsBill.trim().equalsIgnoreCase("") || smsBill.trim().length() == 0){
					mainUtil.showAlert("Талон үүсээгүй байна.");
					return;
				}

				// Two-tap flow: the first tap reveals the number field and returns; the next tap
				// reads and checks the number.
				if(inputNumberMother.getVisibility() == View.GONE){
					inputNumberMother.setVisibility(View.VISIBLE);
					return;
				}
				
				String phoneText = inputNumber.getText().toString();
				
				if(phoneText == null){
					mainUtil.showAlert("Утасны дугаараа бичнэ үү");
					return;
				}else if(phoneText.trim().equalsIgnoreCase("")){
					mainUtil.showAlert("Утасны дугаараа бичнэ үү");
					return;
				}else if(phoneText.trim().length() != 8){
					mainUtil.showAlert("Утасны дугаараа зөв бичнэ үү");
					return;
				}
				
				inputNumberMother.setVisibility(View.GONE);
				
				// Opens a chooser for a messaging app, passing the number and smsBill as extras.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("smsto:"));   
				i.setType("vnd.android-dir/mms-sms");
				
				i.putExtra("address"  , phoneText);
				i.putExtra("sms_body", smsBill);
				 
				startActivity(Intent.createChooser(i, "Send sms via:"));
				
				setResult(RESULT_OK);
			}
		});
		
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logUtil.showLogStart("emailButton");

				inputNumberMother.setVisibility(View.GONE);
				
				// Same two-tap flow as SMS, this time for the email field.
				if(inputMailMother.getVisibility() == View.GONE){
					inputMailMother.setVisibility(View.VISIBLE);
					return;
				}
				
				String emailText = inputMail.getText().toString();
				
				if(emailText == null){
					mainUtil.showAlert("Мэйл хаягаа бичнэ үү");
					return;
				}else if(emailText.trim().equalsIgnoreCase("")){
					mainUtil.showAlert("Мэйл хаягаа бичнэ үү");
					return;
				}else if(!mainUtil.isValidEmailAddress(emailText)){
					mainUtil.showAlert("Мэйл хаягаа зөв бичнэ үү");
					return;
				}
				
				// Sending runs off the UI thread; the progress dialog is shown in onPreExecute.
				new MailSendingProcess().execute("");
				
				inputMailMother.setVisibility(View.GONE);

				logUtil.showLogEnd("emailButton");
			}
		});
	}
	
	/**
	 * Hides both input panels. It takes a View, the signature layout click handlers use.
	 */
	public void cancelEvent(View view){
		logUtil.showLogStart("cancelEvent");

		try{
			inputMailMother.setVisibility(View.GONE);
			inputNumberMother.setVisibility(View.GONE);
		}catch(Exception ex){
			logUtil.showLogError("cancelEvent", ex);
		}

		logUtil.showLogEnd("cancelEvent");
	}
	
	/**
	 * Posted one second after a successful send. It closes the dialog and shows the success alert.
	 */
	private Runnable waiter = new Runnable() {
        @Override
        public void run() {
        	progressDialog.cancel();
            mainUtil.showAlert("Мэйл амжилттай илгээгдлээ");
        }
    };
	
	/**
	 * Sends the receipt by mail on a background thread. A null result means success; any other
	 * result is the message shown to the user.
	 */
	public class MailSendingProcess extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			logUtil.showLogStart("MailSendingProcess.onPreExecute");
			
			if(!progressDialog.isShowing())
				progressDialog.show();

			logUtil.showLogEnd("MailSendingProcess.onPreExecute");
		}

		@Override
		public String doInBackground(String... url) {
			try {
				logUtil.showLogStart("MailSendingProcess.doInBackground");
				
				// Sender address and password come from the LocalVariables fields read through the
				// application object.
				GMailSender sender = new GMailSender(locals.Email, locals.EmailPassword);
				
				// The subject includes the bill's action date, so a null skyBillGroup throws here
				// and ends as the failure message. The body is smsBill and the recipient is the
				// trimmed input.
				sender.createMail("Үйлчлүүлэгч таны талоны баримт " + getResources().getString(R.string.talonDateBegin) + " " +skyBillGroup.getACTIONDATE() , smsBill, locals.Email, inputMail.getText().toString().trim());
				
				// The attachment is the QR image that printTalon saved under this name. A talon
				// without QR text (one printed again from the list) has no QR of its own; the
				// file then holds another talon's.
				if(!qrText.equalsIgnoreCase("")){
					sender.addAttachment(LocalVariables.Path +  "qrcode.png", smsBill + "\n QR code: ");
				}

				sender.sendMail();
				
				logUtil.showLogEnd("MailSendingProcess.doInBackground");

				setResult(RESULT_OK);
			} catch (Exception ex) {
				logUtil.showLogError("MailSendingProcess.doInBackground", "Exception: " + ex.getMessage());
				// Every failure is reduced to this one message; the details go only to the log.
				return "Мэйл илгээгдсэнгүй";
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			logUtil.showLogStart("MailSendingProcess.onPostExecute");

			// A sent mail closes the progress dialog and shows success one second after the task
			// ends; a failed one closes it and shows the failure at once.
			if(result == null){
				new Handler().postDelayed(waiter, 1000);
			}else{
				progressDialog.cancel();
				mainUtil.showAlert(result);
			}
			
			logUtil.showLogEnd("MailSendingProcess.onPostExecute");
		}
    }
    
    /**
     * Bluetooth-only path that lets the printer render the QR code: it writes the align bytes,
     * then a header carrying the data length, then the encoded text.
     */
    public void printQRCode(String qrCode){
    	try{
    		byte[] align = new byte[] {0x1B, 0x61, 1};
			mService.write(align);
    		
			// The text is GBK-encoded, and the header counts bytes after encoding.
			byte[] Qrdata = qrCode.getBytes("GBK");
			// The length is split into a low byte and a high byte: 300 bytes gives 300%256=44 and
			// 300/256=1.
			byte[] dataLength = {0x1B,0x5A, 0, 2 , 6 , (byte) (Qrdata.length%256),  (byte) (Qrdata.length/256)};
			mService.write(dataLength);
			  
			mService.write(Qrdata);
    	}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
    }
    
    /**
     * Loads LocalVariables.Path + name + ".png", draws it at the top-left corner of a canvas
     * paperImageLenth pixels wide, and converts the drawing into printer bytes.
     */
    private void PrintImage(String name){
    	PrinterPicture pg = new PrinterPicture();
		
		//paper width
		pg.initCanvas(paperImageLenth);
		pg.initPaint();
		/*
		 * x: distance from the upper left corner along the x axis
		 * y: distance from the upper left corner along the y axis
		 */
	    pg.drawImage(0, 0, LocalVariables.Path + name + ".png");
	
		byte[] sendData = pg.printDraw();
		
		// Bluetooth receives the raw bytes; other types go to the Weipos printer, centered.
		if(LocalVariables.PrinterType.equalsIgnoreCase("Bluetooth"))
			mService.write(sendData);
		else
			printer.printImage(sendData, IPrint.Gravity.CENTER);
    }
	
	//QR create
	public void createQR(boolean taxed){
		logUtil.showLogStart("createQR");
		
		// The second receipt encodes qrTextSecond; the first encodes qrText.
		String tempQrText = qrText;
		
		if(!taxed){
			tempQrText = qrTextSecond;
		}
		
		logUtil.showLogState("createQR", tempQrText);
		
		try{
			// The bitmap is paperImageLenth wide and 384 high: 384x384 on default paper, 550x384
			// on 80 paper.
			Bitmap bitmap = BarcodeCreater.encode2dAsBitmap(tempQrText, paperImageLenth, 384);
			bitMapQR = bitmap;
			
			// Both builders call this, so the bitmap and its view are regenerated on each preview
			// and each print.
			if(taxed){
				QRCode.setImageBitmap(bitmap);
			}else{
				QRCodeSecond.setImageBitmap(bitmap);
			}
		}catch(Exception e){
			// On failure the QR is dropped and a toast shows the text that failed to encode.
			bitMapQR = null;
			logUtil.showLogError("createQR", tempQrText);
			
			mainUtil.showToastError("createQR", tempQrText);	
		}
		logUtil.showLogEnd("createQR");
	}

	/**
	* Reset print
	*/
	private void resetPrint(){
	  logUtil.showLogStart("resetPrint");
	  // Writes the default color, left alignment and bold-off commands, then byte 10 as a line
	  // feed. Any failure is only logged.
	  try{
		  mService.write(PrinterCommands.ESC_FONT_COLOR_DEFAULT);
		  mService.write(PrinterCommands.ESC_ALIGN_LEFT);
		  mService.write(PrinterCommands.ESC_CANCEL_BOLD);
		  mService.write(new byte[]{10});
	  }catch(Exception ex){
		  logUtil.showLogError("resetPrint", ex);
	  }
	  logUtil.showLogEnd("resetPrint");
	}   

	@Override
	public void onResume() {
		super.onResume();
		// For the Bluetooth type, asks the user to turn Bluetooth on when it is off.
		if(LocalVariables.PrinterType.equalsIgnoreCase("Bluetooth") && !mService.isBTopen()) {
		     Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		     startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		
		// Rebuilds the on-screen receipts on every resume, for example when returning from the SMS
		// app.
		createTalonView();
	}
	
	/**
	 * Previews the first receipt always and the second only when a second bill exists.
	 */
	private void createTalonView(){
		createTalonView(true);
		
		if(skyBillGroupSecond != null){
			createTalonView(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stops the Bluetooth service, which is present only for the Bluetooth type.
		if(mService != null) {
			mService.stop();
		}
		
		if(mDetectPrinterThread != null){
			// runFlag is cleared first because the thread's loop ends only when it sees the flag
			// false.
			runFlag = false;
			mDetectPrinterThread.interrupt();
			mDetectPrinterThread = null;
		}
		
		if(LocalVariables.PrinterType.equalsIgnoreCase("Aclas"))
			WeiposImpl.as().destroy();
		
		mService = null;
	}
	
	/**
	 * An empty body disables the back key, so the screen is left only through the finish button.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void handleStateMessage(Message msg) {
		super.handleStateMessage(msg);
		logUtil.showLogStart("handleStateMessage");
		
		try {
			switch (msg.what) {
				case MSG_BIND_SERVICE_SUCCESS:
					mainUtil.showToast("Service bind success");
					// connected
					break;
				case 18:
					mainUtil.showToast("Service bind failed");
					// connect failed
					break;
				case MSG_DETECT_PRINTER:
					mainUtil.showToast("Хэвлэгч амжилттай олдлоо");
					// obj is the firmware version string the detection thread found.
					afterPrinterDetected((String)msg.obj);
					break;
				case MSG_GET_PRINTER_LINK_TIMEOUT:
					mainUtil.showToast(getString(R.string.printer_link_timeout));
					break;
			}
		} catch (Exception e) {
			logUtil.showLogError("handleStateMessage", e);
		}

		logUtil.showLogEnd("handleStateMessage");
	}
	
	/**
	 * Prints the first receipt only while isFirst is true, but prints the second whenever a second
	 * bill exists. It then shows the firmware text with the printer status, and the device model.
	 */
	private void afterPrinterDetected(String text) {
		logUtil.showLogStart("afterPrinterBindSuccess");

		try {
			if(isFirst){
				printTalon(true);
			}
			
			if(skyBillGroupSecond != null){
				printTalon(false);
        	}
			
			status.setText(text + mainUtil.correctTextValue(izkcService.getPrinterStatus()));
			readBuffer.setText("Хэвлэгч: " + DeviceModel);
		} catch (RemoteException e) {
	    	logUtil.showLogError("afterPrinterBindSuccess", "RemoteException: " + e.getMessage());
	    } catch (Exception e) {
			logUtil.showLogError("afterPrinterBindSuccess", e);
		}

		logUtil.showLogEnd("afterPrinterBindSuccess");
	}
	
	/**
	 * Wraps the text to paperLength, adds it to the preview, then sends it by printer type.
	 * Bluetooth gets Latin transliteration or the font fix in Cp866, AllInOne gets Unicode text,
	 * and other types get the Weipos printer in small, left-aligned Song font.
	 */
	private void PrintText(String buffer){
		logUtil.showLogStart("PrintText");
		
		String textToDisplay = FixTextInPaperLength(buffer);
		
		try{
			// A bare newline is a paper feed only and is left out of the preview.
			if(!textToDisplay.equalsIgnoreCase("\n")){
				buildedString.append(textToDisplay + "\n");
			}
			
			if(LocalVariables.PrinterType.equalsIgnoreCase("Bluetooth")){
				if(LocalVariables.PrinterLanguage.equalsIgnoreCase("Latin"))
					mService.sendMessage(mainUtil.ConvertToLatin(textToDisplay), "Cp866");
				else
					mService.sendMessage(mainUtil.FixForRussianFont(textToDisplay), "Cp866");
				return;
			}else if(LocalVariables.PrinterType.equalsIgnoreCase("AllInOne")){
				izkcService.printUnicodeText(textToDisplay);
				return;
			}else{
				printer.printText(mainUtil.FixForRussianFont(textToDisplay), Printer.FontFamily.SONG, Printer.FontSize.SMALL, Printer.FontStyle.NORMAL, IPrint.Gravity.LEFT);
			}
		}catch(Exception ex){
			logUtil.showLogError("PrintText", ex);
			mainUtil.showErrorAlert("PrintText",ex);
		}
		
		logUtil.showLogEnd("PrintText");
	}
	
	/**
	 * Preview-only counterpart of PrintText: it wraps and appends to buildedString but sends
	 * nothing.
	 */
	private void createText(String text){
		logUtil.showLogStart("createText");

		String textToDisplay = FixTextInPaperLength(text);
		
		try{
			if(!textToDisplay.equalsIgnoreCase("\n")){
				buildedString.append(textToDisplay + "\n");
			}
		}catch(Exception ex){
			logUtil.showLogError("createText", ex);
			mainUtil.showErrorAlert("createText", ex);
		}
		
		logUtil.showLogEnd("createText");
	}
	
	/**
	 * Splits text into paperLength-character lines. With 32, a 70-character text becomes 32 +
	 * newline + 32 + newline + 6 + newline, while text of 32 or fewer characters is returned
	 * unchanged. Wrapped text ends in a newline, so the caller's appended newline leaves a blank
	 * line after it. Returns null if splitting throws.
	 */
	private String FixTextInPaperLength(String text){
		logUtil.showLogStart("FixTextInPaperLength");
		String textToDisplay = "";
		
		if(text.length() <= paperLength){
			textToDisplay = text;
		}else{
			String tempText = text;
			
			try{
				do{
					textToDisplay = textToDisplay + tempText.substring(0, paperLength) + "\n";
					tempText = tempText.substring(paperLength);
				}while(tempText.length() > paperLength);
				
				textToDisplay = textToDisplay + tempText + "\n";
			}catch(Exception ex){
				logUtil.showLogError("FixTextInPaperLength", "size: " + tempText.length() + " " + ex);
				
				return null;
			}
		}
		
		logUtil.showLogEnd("FixTextInPaperLength");
		
		return textToDisplay;
	}
	
	/**
	 * Polls izkcService for a firmware version. An empty version means the printer is not linked
	 * yet: it sets the module flag and checks the timeout. A non-empty one posts
	 * MSG_DETECT_PRINTER, stops polling, marks the printer ready and sets its language.
	 */
	class DetectPrinterThread extends Thread {
		@Override
		public void run() {
			super.run();
			logUtil.showLogStart("DetectPrinterThread.run");

			try {
				float start_time;
				float time_lapse;

				while (runFlag) {
					// currentThreadTimeMillis measures this thread's CPU time, and start_time is
					// reset on every pass.
					start_time =  SystemClock.currentThreadTimeMillis();
					if (detectFlag) {
						try {
							if (izkcService != null) {
								String printerSoftVersion = izkcService.getFirmwareVersion1();
								if (TextUtils.isEmpty(printerSoftVersion)) {
									izkcService.setModuleFlag(moduleFlag);
									time_lapse = SystemClock.currentThreadTimeMillis() - start_time;
									if(time_lapse > PINTER_LINK_TIMEOUT_MAX){
										detectFlag = false;
										printReady = false;
										// The timeout stops polling and posts
										// MSG_GET_PRINTER_LINK_TIMEOUT for handleStateMessage to
										// show.
										BluetoothPrint.this.sendEmptyMessage(MSG_GET_PRINTER_LINK_TIMEOUT);
									}
								} else {
									BluetoothPrint.this.sendMessage(MSG_DETECT_PRINTER, printerSoftVersion);
									detectFlag = false;
									printReady = true;
									izkcService.setPrinterLanguage("CP866", 21);
								}

							}
						} catch (RemoteException e) {
							e.printStackTrace();
						} 
					}
					// Sleeps 1 ms between passes. After detection the loop keeps running idle
					// until runFlag is cleared in onDestroy.
					SystemClock.sleep(1);
				}
			} catch (Exception ex) {
				logUtil.showLogError("DetectPrinterThread.run", ex);
			}

			logUtil.showLogEnd("DetectPrinterThread.run");
		}
	}
}
