/*
 * Holds app-wide settings and session values as public static fields that other classes read and
 * write directly. It also keeps a static handle to the running Application object. When this class
 * is the app's Application, Android calls onCreate before other components start, and that call
 * stores the handle for getInstance. The URL fields are built from a single domain string when the
 * class loads.
 */
package com.cyvevel.kaccmn;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import com.cyvevel.kaccmn.database.Database;
import com.cyvevel.kaccmn.database.Model_VatItemInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import okhttp3.MediaType;

public class LocalVariables extends Application {
	
	// Бусад класс
	private static LocalVariables instance;
	public static Database database;
	// Дотоод хувьсагч 	
	public static int talonNumber;
	/**
	 * This formatter is one shared instance with 24-hour hours. It uses the default time zone, not
	 * the GMT+8 zone set below, unless a zone is set on it.
	 */
	public static SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // Огноо фомат	
	public static String USER_LOCATION_CODE = "";
	public static String USER_DISTRICT_CODE = "";
	public static String BranchNo = "";
	public static String PrinterType = "BlueTooth";
	public static String IMEI = "";
	public static String pilotTalonExist = "";
	public static String autoTalonSend = "";
	public static String Logo;
	public static int autoTalonSendInterval = 0;
	public static String RememberedSign = "";
	public static String userName = "";
	public static String password = "";
	public static String PrinterSize;
	public static String PrinterLanguage;
	public static String PrinterAge;
	public static String Email = "";
	public static String EmailPassword = "";
	public static String PhoneNumber1 = "";
	public static String PhoneNumber2 = "";
	/**
	 * These values start null, so unboxing one to a double before it is assigned throws
	 * NullPointerException.
	 */
	public static Double VatPercent ;
	public static Double CityPercent ;
	public static String cashierRecId = "";
	public static Double CreditLimit = 0.0;
	public static String Path = "";
	public static String ReportTalonBitmapPath = "";
	public static String ReportMonthBitmapPath = "";
	public static String ReportProductBitmapPath = "";
	public static String BillBitmapPath = "";
	public static int defaultProductId = 0;
	public static int maxAmount = 1000000;
	public static String startDate = "";
	public static String expireDate = "";
	public static BluetoothDevice BTDevice = null;
	public static String mBillHeaderPrint1 = "";
	public static String mBillHeaderPrint2 = "";
	public static String PosBillFooterLineText1 = "";
	public static String PosBillFooterLineText2 = "";
	public static String mPosBillFooterLineText1 = "";
	public static String mPosBillFooterLineText2 = "";
	public static String mShopAdminPassword = "";
	public static String mIsUseDiscountWithWholePrice = "Y";
	public static String mIsVatPayer = "";
	public static String mIsCityPayer = "";
	public static String mIsIncludedVAT = "";
	public static String mIsIncludedCityTax = "";
	public static String mRegistrationID = "";
	public static String mRegistrationName = "";
	public static String mTokenKey = "";
	public static String CharacterSetForBTPrinter = "IBM866";
	public static TimeZone timeZone;
	/**
	 * The assignment inside the argument also sets timeZone to GMT+8. The Calendar keeps the time
	 * from class load and does not advance on its own.
	 */
	public static Calendar calendar = Calendar.getInstance( timeZone = TimeZone.getTimeZone("GMT+8") );	
	public static Double NHAT_PERCENT;
	public static MediaType JSON = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
	public static ArrayList<Model_VatItemInfo> ListVatItemInfos;
	public static Model_VatItemInfo defaultVatItemInfo;
	public static Double NOAT_PERCENT;
	public static String URL_DOMAIN = "https://pos-server.example/";
	/**
	 * These URLs are concatenated once, during static initialisation. Changing URL_DOMAIN later
	 * leaves them on the old domain, so URL_DOWNLOAD_JSON keeps the old domain followed by
	 * "data/getJSON/".
	 */
	public static String URL_DOWNLOAD_JSON = URL_DOMAIN + "data/getJSON/";
	public static String URL_UPLOAD_JSON = URL_DOMAIN + "pos/upload/";
	public static String URL_REQUEST_LOTTERY = URL_DOMAIN + "requestQRCode/";
	public static String URL_REQUEST_UPLOAD = URL_DOMAIN + "pos/upload/1/";	
	public static String URL_CUSTOMER_NAME = "https://info.ebarimt.mn/rest/merchant/info"; // Нэхэмжлэх Харилцагчийн нэрийг тодорхойлох
	/**
	 * This string is identical to URL_MERCHANT. Appending a registration number gives the lookup
	 * query.
	 */
	public static String URL_CUSTOMER_NAME_PLUS = URL_CUSTOMER_NAME + "?regno=";
	public static String URL_MERCHANT = "https://info.ebarimt.mn/rest/merchant/info?regno=";
	public static String URL_RETURN_BILL = URL_DOMAIN + "returnBill/";	
	public static String URL_DOWNLOAD_JSON_PLUS = "";
	
	/**
	 * Returns null until onCreate has run, because instance is assigned only there.
	 */
	public static LocalVariables getInstance() {
		return instance;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
	
}
