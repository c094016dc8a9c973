/*
 * Keeps this app's sales data in one local SQLite file. The file holds bill groups with their
 * detail lines and payments, VAT item records, cashiers, payment types, barcodes, and two separate
 * name/value configuration tables. The constructor fixes where the file lives, and onCreate builds
 * all nine tables the first time the file is opened. Most methods take the helper's connection,
 * run a single insert, update, delete or select, and copy values between cursor columns and model
 * setters one by one. Most write methods close the connection afterwards, while the readers leave
 * it open, so composite readers can call other readers while their own cursor is still being
 * walked. The insert and create methods look a row up by key first and then choose between add and
 * update.
 */
package com.cyvevel.kaccmn.database;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvevel.kaccmn.Utils;
import com.cyvevel.kaccmn.businessProcess.SkyBillGroup;
import com.cyvevel.kaccmn.businessProcess.SkyBillGroupDtl;
import com.cyvevel.kaccmn.businessProcess.SkyBillGroupPayment;
import com.cyvevel.kaccmn.models.Cashier;
import com.cyvevel.kaccmn.models.PaymentType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One helper object owns every table. The table-name fields are instance fields, unlike the static
 * column names, so code outside this class reaches table names only through an instance. Each
 * column constant is the exact text used in both the DDL strings and the ContentValues keys, so
 * renaming one changes the schema of new files only.
 */
@SuppressWarnings("all")
public class Database extends SQLiteOpenHelper{
	
	private static final String LOG = "Database";
	/**
	 * Only the last part of the file path; the constructor puts it under the directory the caller
	 * passes in. Two helpers built with different paths therefore work on two independent
	 * databases.
	 */
	private static final String  DATABASE_NAME = "Database";
    /**
     * Version handed to SQLiteOpenHelper. onUpgrade below does nothing, so raising this number by
     * itself changes no table in a file that already exists.
     */
    private static final int DATABASE_VERSION = 1;
    
    /**
     * Columns of the bill detail table. COLUMN_PARENTUNIQID holds the owning group's
     * SKYBILL_GROUPUNIQID as text. COLUMN_ITEMRECID is compared with VAT_PK when deciding whether
     * a VAT item row is still referenced.
     */
    public static final String COLUMN_BILLUNIQID="colBILLUNIQID";
    public static final String COLUMN_PARENTUNIQID="colPARENTUNIQID";
    public static final String COLUMN_VATSTATUS="colVATSTATUS";
    public static final String COLUMN_SECTIONRECID="colSECTIONRECID";
    public static final String COLUMN_ITEMRECID="colITEMRECID";
    public static final String COLUMN_ITEMNAME="colITEMNAME";
    public static final String COLUMN_ITEMID="colITEMID";
    public static final String COLUMN_QUANTITY="colQUANTITY";
    public static final String COLUMN_RETURNQ="colRETURNQ";
    public static final String COLUMN_PRICETYPE="colPRICETYPE";
    public static final String COLUMN_PRICE="colPRICE";
    public static final String COLUMN_AMOUNT="colAMOUNT";
    public static final String COLUMN_DISCOUNT="colDISCOUNT";
    public static final String COLUMN_VAT="colVAT";
    public static final String COLUMN_CITYTAX="colCITYTAX";
    public static final String COLUMN_ACTIONBY="colACTIONBY";
    public static final String COLUMN_ACTIONDATE="colACTIONDATE";
    
    /**
     * The VAT item table. Its VAT_PK values are supplied by callers, not by autoincrement, and
     * they are the ids that detail lines refer to through COLUMN_ITEMRECID.
     */
    public final String tableVatItemInfo="tblVatItemInfo";
    public static final String VAT_PK="colPK";
    public static final String VAT_ItemCode="colItemCode";
    public static final String VAT_ItemName="colItemName";
    public static final String VAT_BillName="colBillName";
    public static final String VAT_isInteger="colisInteger";
    public static final String VAT_Price="colPrice";
    public static final String VAT_WHOLEQTY="colWHOLEQTY";
    public static final String VAT_TCWHOLEPRICE="colTCWHOLEPRICE";
    public static final String VAT_CalcNXAT="colCalcNXAT";
    public static final String VAT_deparmentPK="coldeparmentPK";
    public static final String VAT_CategoryPK="colCategoryPK";
    public static final String VAT_NoatCategoryPK="colNoatCategoryPK";
    public static final String VAT_Tax="colTax";
    
    
    /**
     * System configuration table. Its key is declared INTEGER PRIMARY KEY, but the model carries
     * it as a String, so the text must be an integer numeral for writes to succeed.
     */
    public static final String tableSystemConfig="tblSystemConfig";
    public static final String SYSCONF_pk="colpk";
    public static final String SYSCONF_design="coldesign";
    public static final String SYSCONF_configName="colconfigName";
    public static final String SYSCONF_configValue="colconfigValue";
    
    
    /**
     * Header and detail tables of a bill. Both keys autoincrement. Detail lines point to their
     * header only through the text column COLUMN_PARENTUNIQID, with no foreign-key constraint, so
     * deleting a header never removes its lines by itself.
     */
    public final String tableSkyBillGroup="tblSkyBillGroup";
    public final String TABLEName_SkyBillGroupDtl="tblSkyBillGroupDtl";
    
    /**
     * tableConfig is a name/value store looked up by name through getConfig, kept apart from
     * tableSystemConfig, which is looked up by numeric key or by a raw condition.
     */
    public final String tableConfig="tblConfig";
    public final String tableCashier="tblCashier";
    public final String tablePaymentType="tblPaymentType";
    public final String tablePayment="tblPayment";
    public final String tableBarcode="tblBarcode";
    
    /**
     * Columns of tableConfig. CONF_NAME is not declared unique, so the database accepts several
     * rows with one name; getConfig then returns the first row its cursor yields.
     */
    public static final String CONF_ID = "confID";
    public static final String CONF_NAME = "confName";
    public static final String CONF_VALUE = "confValue";
    
    /**
     * Columns of the bill group table. SKYBILL_REFERENCE is the only INTEGER data column and holds
     * the number that getLatestTalonNumberToday computes per day. Totals, tax figures and ids are
     * stored as TEXT.
     */
    public static final String SKYBILL_GROUPUNIQID="colGROUPUNIQID";
    public static final String SKYBILL_TERMINALRECID="colTERMINALRECID";
    public static final String SKYBILL_CASHIERRECID="colCASHIERRECID";
    public static final String SKYBILL_LOCATIONRECID="colLOCATIONRECID";
    public static final String SKYBILL_REFERENCE="colREFERENCE";
    public static final String SKYBILL_DATEID="colDATEID";
    public static final String SKYBILL_INTERNALCODE="colINTERNALCODE";
    /**
     * Upload flag. getAllSkyBillGroupWithDetailsLimited treats every value other than the exact
     * text 'YES' as not uploaded, including NULL.
     */
    public static final String SKYBILL_ISUPLOADED="colUPLOADED";
    public static final String SKYBILL_TOTALAMOUNT="colTOTALAMOUNT";
    public static final String SKYBILL_TAXDDTDN="colTAXDDTDN";
    public static final String SKYBILL_TAXDDTDNRET="colTAXDDTDNRET";
    public static final String SKYBILL_TAXDDTD0="colTAXDDTD0";
    public static final String SKYBILL_TAXDDTD0RET="colTAXDDTD0RET";
    public static final String SKYBILL_TAXDDTDY="colTAXDDTDY";
    public static final String SKYBILL_TAXDDTDYRET="colTAXDDTDYRET";
    public static final String SKYBILL_TAXREGISTERID="colTAXREGISTERID";
    public static final String SKYBILL_TAXCUSTOMNAME="colTAXCUSTOMNAME";
    public static final String SKYBILL_CUSTOMERRECID="colCUSTOMERRECID";
    public static final String SKYBILL_CARDID="colCARDID";
    public static final String SKYBILL_CARDTYPE="colCARDTYPE";
    public static final String SKYBILL_CARDPERCENT="colCARDPERCENT";
    public static final String SKYBILL_CREATEDDATE="colCREATEDDATE";
    public static final String SKYBILL_ACTIONBY="colACTIONBY";
    /**
     * Date-time text. The per-day queries match its leading 'yyyy-MM-dd' part with LIKE 'date%',
     * so it must be written starting with the year, month and day in that form.
     */
    public static final String SKYBILL_ACTIONDATE="colACTIONDATE";
    
    /**
     * Columns of tblPayment. Unlike the other tables, these names have no 'col' prefix.
     * PAYMENT_PARENTUNIQID stores the group id that getPaymentbyForeignKey searches by.
     */
    public static final String PAYMENT_UNIQID="PAYMENT_UNIQID";
    public static final String PAYMENT_PARENTUNIQID="PAYMENT_PARENTUNIQID";
    public static final String PAYMENT_TYPERECID="PAYMENT_TYPERECID";
    public static final String PAYMENT_TRACKINFO="PAYMENT_TRACKINFO";
    public static final String PAYMENT_CURRENCYRECID="PAYMENT_CURRENCYRECID";
    public static final String PAYMENT_CURRATE="PAYMENT_CURRATE";
    public static final String PAYMENT_CURAMOUNT="PAYMENT_CURAMOUNT";
    public static final String PAYMENT_AMOUNT="PAYMENT_AMOUNT";
    public static final String PAYMENT_ACTIONBY="PAYMENT_ACTIONBY";
    public static final String PAYMENT_ACTIONDATE="PAYMENT_ACTIONDATE";
    
    
    /**
     * Payment type columns. The key is TEXT, so lookups bind it exactly as given and compare it as
     * text, with no numeric conversion.
     */
    public static final String PAYMENT_TYPE_pk="payment_pk";
    public static final String PAYMENT_TYPE_type="payment_type";
    public static final String PAYMENT_TYPE_code="payment_code";
    public static final String PAYMENT_TYPE_name="payment_name";
    public static final String PAYMENT_TYPE_active="payment_active";
    public static final String PAYMENT_TYPE_currency="payment_currency";
    public static final String PAYMENT_TYPE_account_rec_id="payment_account_rec_id";
    
    
    /**
     * Cashier columns. The key is an INTEGER chosen by the caller. getCashier(String, String)
     * compares username and password with SQL equality on the stored text.
     */
    public static final String CASHIER_pk="cash_pk";
    public static final String CASHIER_startdate="cash_start_date";
    public static final String CASHIER_expiredate="cash_expire_date";
    public static final String CASHIER_organisation="cash_organization";
    public static final String CASHIER_password="cash_password";
    public static final String CASHIER_username="cash_username";
    public static final String CASHIER_name="cash_name";
    
    /**
     * Barcode columns. BARCODE_pk is an INTEGER PRIMARY KEY while the model passes it as a String,
     * so the pk text must be an integer numeral or the write fails.
     */
    public static final String BARCODE_pk="barcode_pk";
    public static final String BARCODE_code="barcode_code";
    public static final String BARCODE_organization="barcode_organization";
    public static final String BARCODE_product="barcode_product";
	
	/**
	 * Kept from the constructor. The Utils instance built from it performs every log call in this
	 * class.
	 */
	private final Activity context;
	private Utils util;
	SimpleDateFormat formatter;
	
	/**
	 * Builds the helper for the file path + "/Database". Nothing is opened here: SQLiteOpenHelper
	 * waits for the first getReadableDatabase or getWritableDatabase call, and that call runs
	 * onCreate if the file is new.
	 */
	public Database(Activity context,String path) {
		super(context, path+"/"+DATABASE_NAME, null, DATABASE_VERSION);
		
		this.context = context;
    	util=new Utils(context);
    	
    	formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * DDL for the VAT item table. Price, whole quantity and whole price are DOUBLE and are read
	 * back with getDouble. Every other table keeps its numbers as TEXT.
	 */
	private String CREATE_TABLE_VAT_ITEM_INFO = "CREATE TABLE IF NOT EXISTS " 
			+ tableVatItemInfo+"("
			+ VAT_PK + " INTEGER PRIMARY KEY,"
			+ VAT_ItemCode + " TEXT,"
    		+ VAT_ItemName + " TEXT,"
    		+ VAT_BillName + " TEXT,"
    		+ VAT_isInteger + " TEXT,"
    		+ VAT_Price + " DOUBLE,"
    		+ VAT_WHOLEQTY + " DOUBLE,"
    		+ VAT_TCWHOLEPRICE + " DOUBLE,"
    		+ VAT_CalcNXAT + " TEXT,"
    		+ VAT_deparmentPK + " TEXT,"
    		+ VAT_CategoryPK + " TEXT,"
    		+ VAT_NoatCategoryPK + " TEXT,"
    		+ VAT_Tax + " TEXT"
    		+")";

	/**
	 * DDL for system configuration. IF NOT EXISTS makes running it against a file that already has
	 * the table a no-op, which holds for every DDL string here.
	 */
	private String CREATE_TABLE_SYSTEM_CONFIG = "CREATE TABLE IF NOT EXISTS " 
			+ tableSystemConfig +"("
			+ SYSCONF_pk + " INTEGER PRIMARY KEY,"
			+ SYSCONF_design + " TEXT,"
    		+ SYSCONF_configName + " TEXT,"
    		+ SYSCONF_configValue + " TEXT"
    		+")";

	/**
	 * DDL for barcodes. The key comes from the caller, so addBarcode includes it in the insert.
	 */
	private String CREATE_TABLE_BARCODE = "CREATE TABLE IF NOT EXISTS " 
			+ tableBarcode +"("
			+ BARCODE_pk + " INTEGER PRIMARY KEY,"
			+ BARCODE_organization + " TEXT,"
			+ BARCODE_product + " TEXT,"
    		+ BARCODE_code + " TEXT"
    		+")";
	
	/**
	 * DDL for bill groups. GROUPUNIQID autoincrements, so addSkyBillGroup leaves it out and SQLite
	 * assigns it. REFERENCE is INTEGER, so MAX compares it as a number: 10 beats 9, whereas as
	 * text '9' would beat '10'.
	 */
	private String CREATE_TABLE_SKY_BILL = "CREATE TABLE IF NOT EXISTS " 
			+ tableSkyBillGroup+"("
			+ SKYBILL_GROUPUNIQID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ SKYBILL_TERMINALRECID + " TEXT,"
    		+ SKYBILL_CASHIERRECID + " TEXT,"
    		+ SKYBILL_LOCATIONRECID + " TEXT,"
    		+ SKYBILL_REFERENCE + " INTEGER,"
    		+ SKYBILL_DATEID + " TEXT,"
    		+ SKYBILL_INTERNALCODE + " TEXT,"
    		+ SKYBILL_ISUPLOADED + " TEXT,"
    		+ SKYBILL_TOTALAMOUNT + " TEXT,"
    		+ SKYBILL_TAXDDTDN + " TEXT,"
    		+ SKYBILL_TAXDDTDNRET + " TEXT,"
    		+ SKYBILL_TAXDDTD0 + " TEXT,"
    		+ SKYBILL_TAXDDTD0RET + " TEXT,"
    		+ SKYBILL_TAXDDTDY + " TEXT,"
    		+ SKYBILL_TAXDDTDYRET + " TEXT,"
    		+ SKYBILL_TAXREGISTERID + " TEXT,"
    		+ SKYBILL_TAXCUSTOMNAME + " TEXT,"
    		+ SKYBILL_CUSTOMERRECID + " TEXT,"
    		+ SKYBILL_CARDID + " TEXT,"
    		+ SKYBILL_CARDTYPE + " TEXT,"
    		+ SKYBILL_CARDPERCENT + " TEXT,"
    		+ SKYBILL_CREATEDDATE + " TEXT,"
    		+ SKYBILL_ACTIONBY + " TEXT,"
    		+ SKYBILL_ACTIONDATE + " TEXT"
    		+")";
	
	/**
	 * DDL for payments. PAYMENT_UNIQID autoincrements. Rates and amounts are TEXT, so any
	 * arithmetic on them is done by callers after reading.
	 */
	private String CREATE_TABLE_SKYBILL_PAYMENT = "CREATE TABLE IF NOT EXISTS " 
			+ tablePayment+"("
			+ PAYMENT_UNIQID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ PAYMENT_PARENTUNIQID + " TEXT,"
    		+ PAYMENT_TYPERECID + " TEXT,"
    		+ PAYMENT_TRACKINFO + " TEXT,"
    		+ PAYMENT_CURRENCYRECID + " TEXT,"
    		+ PAYMENT_CURRATE + " TEXT,"
    		+ PAYMENT_CURAMOUNT + " TEXT,"
    		+ PAYMENT_AMOUNT + " TEXT,"
    		+ PAYMENT_ACTIONBY + " TEXT,"
    		+ PAYMENT_ACTIONDATE + " TEXT"
    		+")";
	
	/**
	 * DDL for detail lines. Quantity and amount are TEXT. getAllGroupDtl(String) relies on
	 * SQLite's SUM converting numeric-looking text, so '2' and '3' add up to 5.
	 */
	private String CREATE_TABLE_SKY_BILL_DT = "CREATE TABLE IF NOT EXISTS " 
			+ TABLEName_SkyBillGroupDtl+"("
			+ COLUMN_BILLUNIQID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_PARENTUNIQID + " TEXT,"
    		+ COLUMN_VATSTATUS + " TEXT,"
    		+ COLUMN_SECTIONRECID + " TEXT,"
    		+ COLUMN_ITEMRECID + " TEXT,"
    		+ COLUMN_ITEMNAME + " TEXT,"
    		+ COLUMN_ITEMID + " TEXT,"
    		+ COLUMN_QUANTITY + " TEXT,"
    		+ COLUMN_RETURNQ + " TEXT,"
    		+ COLUMN_PRICETYPE + " TEXT,"
    		+ COLUMN_PRICE + " TEXT,"
    		+ COLUMN_AMOUNT + " TEXT,"
    		+ COLUMN_DISCOUNT + " TEXT,"
    		+ COLUMN_VAT + " TEXT,"
    		+ COLUMN_CITYTAX + " TEXT,"
    		+ COLUMN_ACTIONBY + " TEXT,"
    		+ COLUMN_ACTIONDATE + " TEXT"
    		+")";

	/**
	 * DDL for cashiers. Dates are TEXT and are never compared here; they are only stored and
	 * returned.
	 */
	private String CREATE_TABLE_CASHIER = "CREATE TABLE IF NOT EXISTS " 
			+ tableCashier+"("
			+ CASHIER_pk + " INTEGER PRIMARY KEY,"
			+ CASHIER_username + " TEXT,"
    		+ CASHIER_name + " TEXT,"
    		+ CASHIER_expiredate + " TEXT,"
    		+ CASHIER_organisation + " TEXT,"
    		+ CASHIER_password + " TEXT,"
    		+ CASHIER_startdate + " TEXT"
    		+")";
	
	/**
	 * DDL for payment types. This is the only table whose primary key is TEXT, so a second insert
	 * with the same key fails, which is why insertPaymentType checks first.
	 */
	private String CREATE_TABLE_PAYMENT_TYPE = "CREATE TABLE IF NOT EXISTS " 
			+ tablePaymentType+"("
			+ PAYMENT_TYPE_pk + " TEXT PRIMARY KEY,"
			+ PAYMENT_TYPE_type + " TEXT,"
			+ PAYMENT_TYPE_code + " TEXT,"
    		+ PAYMENT_TYPE_name + " TEXT,"
    		+ PAYMENT_TYPE_active + " TEXT,"
    		+ PAYMENT_TYPE_currency + " TEXT,"
    		+ PAYMENT_TYPE_account_rec_id + " TEXT"
    		+")";
	
	/**
	 * DDL for name/value configuration. CONF_ID autoincrements, so addConfig never supplies it.
	 */
	private String CREATE_TABLE_CONFIG = "CREATE TABLE IF NOT EXISTS " 
			+ tableConfig+"("
			+ CONF_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ CONF_NAME + " TEXT,"
    		+ CONF_VALUE + " TEXT"
    		+")";
	
	private int mPAYMENTUNIQID;
	private String mPARENTUNIQID;
	private String mPAYMENTTYPERECID;
	private String mPAYMENTTRACKINFO;
	private String mCURRENCYRECID;
	private String mCURRATE;
	private String mCURAMOUNT;
	private String mAMOUNT;
	private String mACTIONBY;
	private String mACTIONDATE;
	
	
	/**
	 * Runs once, when the helper opens a file with no schema version yet. All nine statements
	 * share one try block. If one fails, its message is logged and the tables after it are not
	 * created. Because the exception is caught, the helper treats creation as finished and does
	 * not call onCreate again for that file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try{
			util.showLogStart("Database.onCreate");
			db.execSQL(CREATE_TABLE_VAT_ITEM_INFO);
			db.execSQL(CREATE_TABLE_SYSTEM_CONFIG);
			db.execSQL(CREATE_TABLE_SKY_BILL);
			db.execSQL(CREATE_TABLE_SKY_BILL_DT);
			db.execSQL(CREATE_TABLE_CONFIG);
			db.execSQL(CREATE_TABLE_CASHIER);
			db.execSQL(CREATE_TABLE_SKYBILL_PAYMENT);
			db.execSQL(CREATE_TABLE_PAYMENT_TYPE);
			db.execSQL(CREATE_TABLE_BARCODE);
			util.showLogEnd("Database.onCreate");
		}catch(Exception ex){
			util.showLogError("Database.onCreate", ex.getMessage());
		}
	}

	/**
	 * Does nothing: a version change alters no existing table or column, and a file created
	 * earlier keeps the schema it already has.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	/**
	 * Returns the largest value of column id in table. Both names are pasted into the SQL text
	 * rather than bound, so they must be real table and column names. Uses the readable connection
	 * and does not close it.
	 */
	public int getLastId(String table, String id){
		int lastId = 0;

        String selectQuery = "SELECT MAX("+id+") AS lastId FROM "+ table;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // An aggregate query always produces exactly one row, so this branch runs even when the
        // table is empty. In that case MAX yields NULL.
        if (cursor.moveToFirst()) {
            lastId = cursor.getInt(cursor.getColumnIndex("lastId"));
        }
        cursor.close();
        return lastId;
	}
	
	/**
	 * Returns the next talon number for today: the highest SKYBILL_REFERENCE among groups whose
	 * action date starts with today's yyyy-MM-dd, plus one. No group today gives 1, a maximum of 5
	 * gives 6, and a maximum of 0 or below is returned unchanged. Any exception is logged and the
	 * value reached so far is returned, which is 1 if it happens before the read.
	 */
	public int getLatestTalonNumberToday(){
		util.showLogStart("getLatestTalonNumberToday()");
		
		// Result when today has no groups yet, and when anything fails before a stored value has
		// been read.
		int talon=1;
		try{
			Date currentTime = Calendar.getInstance().getTime();
			ArrayList<String> myArrayList = new ArrayList<String>();
		
			// Get reference of writable database.
			SQLiteDatabase db = this.getWritableDatabase();

	    	// Uses the device's local date, so the count restarts when the local date changes.
	    	// Stored action dates must begin with the same yyyy-MM-dd pattern, or LIKE will not
	    	// match them and every call returns 1.
	    	SimpleDateFormat theFormatter = new SimpleDateFormat("yyyy-MM-dd");
	    	String dateText = theFormatter.format(new Date());
	    	
	    	util.showLogState("getLatestTalonNumberToday()", "dateText :"+dateText);
	    	
	    	// dateText is produced by the formatter above, not by a caller, so the prefix placed
	    	// in the SQL text is always four digits, a hyphen, two digits, a hyphen, two digits.
	    	String selectQuery = "SELECT MAX("+SKYBILL_REFERENCE+") AS lastId FROM "+ tableSkyBillGroup
	    			+" WHERE "+SKYBILL_ACTIONDATE+" LIKE '"+dateText+"%'";
			
			formatter.format(currentTime);
			formatter.format(new Date());
			
			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				// When no group matches, MAX returns its single row with NULL. This check leaves
				// talon at 1 instead of passing null to Integer.valueOf.
				if(!cursor.isNull(cursor.getColumnIndex("lastId"))){
					// The column is read as text and parsed. A stored value that is not an integer
					// numeral throws NumberFormatException, which ends in the catch with talon
					// still at 1.
					talon = Integer.valueOf(
							cursor.getString(cursor.getColumnIndex("lastId")));
					// Only a positive maximum is incremented. A stored maximum of 0 skips this
					// step, so 0 is returned.
					if(talon>0)
						talon=talon+1;
				}
			}
			cursor.close();
		}catch(Exception ex){
			util.showLogError("getLatestTalonNumberToday()", ex.getMessage());
		}
		
		util.showLogState("getLatestTalonNumberToday()", "Talon: "+talon);
		util.showLogEnd("getLatestTalonNumberToday()");
		return talon;
	}
	
	/**
	 * Counts rows by fetching the whole table and reading the cursor size, so the cost grows with
	 * the table. The table name is pasted into the SQL text and must be an existing table.
	 */
	public int getRowCount(String table){
		String countQuery = "SELECT  * FROM " +table;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
	}
	
	//LOCATION BARCODE START
	public boolean updateBarcode(BarcodeModel item) {
		// Overwrites all four barcode columns of the row whose key equals item.getPk(). Returns
		// true only when a row changed; returns false when no row has that key or an error was
		// caught and logged.
		util.showLogStart("updateBarcode()");
    	try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues initialValues = new ContentValues();
			initialValues.put(BARCODE_pk, item.getPk());
			initialValues.put(BARCODE_code, item.getCode());
			initialValues.put(BARCODE_organization, item.getOrganization());
			initialValues.put(BARCODE_product, item.getProduct());

			// update returns the number of rows changed, so a key with no row gives 0 and
			// therefore false.
			successed = db.update(tableBarcode, initialValues,
					BARCODE_pk + " = ?", new String[] { String.valueOf(item.getPk()) }) > 0;
			// Closing after the write means the next call in this class gets a newly opened
			// connection from the helper.
			db.close();
			util.showLogEndWithBoolean("updateBarcode()", successed);
			return successed;
		} catch (Exception ex) {
			util.showLogError("updateBarcode()", ex);
			return false;
		}
    }
	
	/**
	 * Inserts the barcode with the caller's key. insert returns -1 on failure, for example when
	 * the key already exists, and the > 0 test turns that into false.
	 */
	public boolean addBarcode(BarcodeModel item) {
		util.showLogStart("addBarcode()");
    	try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues initialValues = new ContentValues();
			initialValues.put(BARCODE_pk, item.getPk());
			initialValues.put(BARCODE_code, item.getCode());
			initialValues.put(BARCODE_organization, item.getOrganization());
			initialValues.put(BARCODE_product, item.getProduct());

			successed = db.insert(tableBarcode, null, initialValues) > 0;
			db.close();
			util.showLogEndWithBoolean("addBarcode()", successed);
			return successed;
		} catch (Exception ex) {
			util.showLogError("addBarcode()", ex);
			return false;
		}
    }
	
	/**
	 * Insert-or-update by key: getBarcode decides which path runs. If getBarcode catches an error
	 * it returns null, so the add path is tried and reports its own result.
	 */
	public boolean insertBarcode(BarcodeModel item){
		BarcodeModel barcode = getBarcode(item.getPk());
		if(barcode==null)
			return addBarcode(item);
		else
			return updateBarcode(item);
	}
	
	/**
	 * Returns the row with the given key as a BarcodeModel, or null when there is no such row or
	 * an error was caught. It takes the writable connection but leaves it open, like the other
	 * readers.
	 */
	public BarcodeModel getBarcode(String pKey) {
		util.showLogStart("getBarcode()");
		BarcodeModel result = null;
		try {
			String selectQuery = "SELECT * FROM " + tableBarcode
					+ " WHERE "+BARCODE_pk+" = ?";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, 
					new String[]{pKey});
			
			// moveToFirst returns false for an empty result, so result stays null and null is
			// returned.
			if (cursor.moveToFirst()) {
				result = new BarcodeModel();
				result.setPk(cursor.getString(cursor.getColumnIndex(BARCODE_pk)));
				result.setOrganization(cursor.getString(cursor.getColumnIndex(BARCODE_organization)));
				result.setProduct(cursor.getString(cursor.getColumnIndex(BARCODE_product)));
				result.setCode(cursor.getString(cursor.getColumnIndex(BARCODE_code)));
			}
			cursor.close();
			return result;
		} catch (Exception ex) {
			util.showLogError("getBarcode()", ex);
			return result;
		}
	}
	
	/**
	 * Same mapping as getBarcode but matched on the barcode text. If several rows share one code,
	 * only the first row the cursor returns is used. A null code is bound as the text 'null',
	 * because String.valueOf is applied to it.
	 */
	public BarcodeModel getBarcodeByCode(String code) {
		util.showLogStart("getBarcodeByCode()");
		BarcodeModel result = null;
		try {
			String selectQuery = "SELECT * FROM " + tableBarcode
					+ " WHERE "+BARCODE_code+"=?";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery,
					new String[]{String.valueOf(code)});
			
			if (cursor.moveToFirst()) {
				result = new BarcodeModel();
				result.setPk(cursor.getString(cursor.getColumnIndex(BARCODE_pk)));
				result.setOrganization(cursor.getString(cursor.getColumnIndex(BARCODE_organization)));
				result.setProduct(cursor.getString(cursor.getColumnIndex(BARCODE_product)));
				result.setCode(cursor.getString(cursor.getColumnIndex(BARCODE_code)));
			}
			cursor.close();
			return result;
		} catch (Exception ex) {
			util.showLogError("getBarcodeByCode()", ex);
			return result;
		}
	}
	
	/**
	 * Same lookup as getBarcodeByCode, but matched on the product column. Only the first matching
	 * row is mapped.
	 */
	public BarcodeModel getBarcodeByProduct(String product) {
		util.showLogStart("getBarcodeByCode()");
		BarcodeModel result = null;
		try {
			String selectQuery = "SELECT * FROM " + tableBarcode
					+ " WHERE "+BARCODE_product+"=?";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery,
					new String[]{String.valueOf(product)});
			
			if (cursor.moveToFirst()) {
				result = new BarcodeModel();
				result.setPk(cursor.getString(cursor.getColumnIndex(BARCODE_pk)));
				result.setOrganization(cursor.getString(cursor.getColumnIndex(BARCODE_organization)));
				result.setProduct(cursor.getString(cursor.getColumnIndex(BARCODE_product)));
				result.setCode(cursor.getString(cursor.getColumnIndex(BARCODE_code)));
			}
			cursor.close();
			return result;
		} catch (Exception ex) {
			util.showLogError("getBarcodeByCode()", ex);
			return result;
		}
	}
	//LOCATION BARCODE END
	
	//LOCATION SKYBILL PAYMENT START
	public boolean addPayment(SkyBillGroupPayment item) {
		// Inserts a payment without its key, so SQLite assigns a new PAYMENT_UNIQID. The assigned
		// id is not written back into item, and the method reports only success or failure.
		util.showLogStart("addPayment()");
    	try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues initialValues = new ContentValues();
			
			initialValues.put(PAYMENT_PARENTUNIQID, item.getPARENTUNIQID());
			initialValues.put(PAYMENT_TYPERECID, item.getPAYMENTTYPERECID());
			initialValues.put(PAYMENT_TRACKINFO, item.getPAYMENTTRACKINFO());
			initialValues.put(PAYMENT_CURRENCYRECID, item.getCURRENCYRECID());
			initialValues.put(PAYMENT_CURRATE, item.getCURRATE());
			initialValues.put(PAYMENT_CURAMOUNT, item.getCURAMOUNT());
			initialValues.put(PAYMENT_AMOUNT, item.getAMOUNT());
			initialValues.put(PAYMENT_ACTIONBY, item.getACTIONBY());
			initialValues.put(PAYMENT_ACTIONDATE, item.getACTIONDATE());

			successed = db.insert(tablePayment, null, initialValues) > 0;
			db.close();
			util.showLogEndWithBoolean("addPayment()", successed);
			return successed;
		} catch (Exception ex) {
			util.showLogError("addPayment()", ex);
			return false;
		}
    }
	
	/**
	 * Rewrites every column of the payment whose PAYMENT_UNIQID equals item's id, including
	 * writing that same id back. An id with no row gives false.
	 */
	public boolean updatePayment(SkyBillGroupPayment item) {
		util.showLogStart("updatePayment()");
    	try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues initialValues = new ContentValues();
			initialValues.put(PAYMENT_UNIQID, item.getPAYMENTUNIQID());
			initialValues.put(PAYMENT_PARENTUNIQID, item.getPARENTUNIQID());
			initialValues.put(PAYMENT_TYPERECID, item.getPAYMENTTYPERECID());
			initialValues.put(PAYMENT_TRACKINFO, item.getPAYMENTTRACKINFO());
			initialValues.put(PAYMENT_CURRENCYRECID, item.getCURRENCYRECID());
			initialValues.put(PAYMENT_CURRATE, item.getCURRATE());
			initialValues.put(PAYMENT_CURAMOUNT, item.getCURAMOUNT());
			initialValues.put(PAYMENT_AMOUNT, item.getAMOUNT());
			initialValues.put(PAYMENT_ACTIONBY, item.getACTIONBY());
			initialValues.put(PAYMENT_ACTIONDATE, item.getACTIONDATE());

			successed = db.update(tablePayment, initialValues,
					PAYMENT_UNIQID + " = ?",
					new String[] { String.valueOf(item.getPAYMENTUNIQID()) }) > 0;
			db.close();
			util.showLogEndWithBoolean("updatePayment()", successed);
			return successed;
		} catch (Exception ex) {
			util.showLogError("updatePayment()", ex);
			return false;
		}
    }
	
	/**
	 * Looks a payment up by its autoincrement key and returns the values as stored, nulls
	 * included, unlike getPaymentbyForeignKey.
	 */
	public SkyBillGroupPayment getPayment(int pKey) {
		util.showLogStart("getPayment()");
		SkyBillGroupPayment result = null;
		try {
			String selectQuery = "SELECT * FROM " + tablePayment
					+ " WHERE "+PAYMENT_UNIQID+" = ?";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, 
					new String[]{String.valueOf(pKey)});
			
			if (cursor.moveToFirst()) {
				result = new SkyBillGroupPayment();
				
				result.setPAYMENTUNIQID(cursor.getInt(cursor.getColumnIndex(PAYMENT_UNIQID)));
				result.setPARENTUNIQID(cursor.getString(cursor.getColumnIndex(PAYMENT_PARENTUNIQID)));
				result.setPAYMENTTYPERECID(cursor.getString(cursor.getColumnIndex(PAYMENT_TYPERECID)));
				result.setPAYMENTTRACKINFO(cursor.getString(cursor.getColumnIndex(PAYMENT_TRACKINFO)));
				result.setCURRENCYRECID(cursor.getString(cursor.getColumnIndex(PAYMENT_CURRENCYRECID)));
				result.setCURRATE(cursor.getString(cursor.getColumnIndex(PAYMENT_CURRATE)));
				result.setCURAMOUNT(cursor.getString(cursor.getColumnIndex(PAYMENT_CURAMOUNT)));
				result.setAMOUNT(cursor.getString(cursor.getColumnIndex(PAYMENT_AMOUNT)));
				result.setACTIONBY(cursor.getString(cursor.getColumnIndex(PAYMENT_ACTIONBY)));
				result.setACTIONDATE(cursor.getString(cursor.getColumnIndex(PAYMENT_ACTIONDATE)));
			}
			cursor.close();
			return result;
		} catch (Exception ex) {
			util.showLogError("getPayment()", ex);
			return result;
		}
	}
	
	/**
	 * Returns only the first payment whose parent id equals forKey, or null if there is none.
	 * Every text field passes through getFixedString, so NULL or empty columns arrive as the text
	 * 'null'.
	 */
	public SkyBillGroupPayment getPaymentbyForeignKey(String forKey) {
		util.showLogStart("getPaymentbyForeignKey()");
		SkyBillGroupPayment result = null;
		try {
			String selectQuery = "SELECT * FROM " + tablePayment
					+ " WHERE "+PAYMENT_PARENTUNIQID+"=?";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, 
					new String[]{String.valueOf(forKey)});
			
			if (cursor.moveToFirst()) {
				result = new SkyBillGroupPayment();
				
				result.setPAYMENTUNIQID(cursor.getInt(cursor.getColumnIndex(PAYMENT_UNIQID)));
				result.setPARENTUNIQID(getFixedString(cursor.getString(cursor.getColumnIndex(PAYMENT_PARENTUNIQID))));
				result.setPAYMENTTYPERECID(getFixedString(cursor.getString(cursor.getColumnIndex(PAYMENT_TYPERECID))));
				result.setPAYMENTTRACKINFO(getFixedString(cursor.getString(cursor.getColumnIndex(PAYMENT_TRACKINFO))));
				result.setCURRENCYRECID(getFixedString(cursor.getString(cursor.getColumnIndex(PAYMENT_CURRENCYRECID))));
				result.setCURRATE(getFixedString(cursor.getString(cursor.getColumnIndex(PAYMENT_CURRATE))));
				result.setCURAMOUNT(getFixedString(cursor.getString(cursor.getColumnIndex(PAYMENT_CURAMOUNT))));
				result.setAMOUNT(getFixedString(cursor.getString(cursor.getColumnIndex(PAYMENT_AMOUNT))));
				result.setACTIONBY(getFixedString(cursor.getString(cursor.getColumnIndex(PAYMENT_ACTIONBY))));
				result.setACTIONDATE(getFixedString(cursor.getString(cursor.getColumnIndex(PAYMENT_ACTIONDATE))));
			}
			cursor.close();
			return result;
		} catch (Exception ex) {
			util.showLogError("getPaymentbyForeignKey()", ex);
			return result;
		}
	}
	
	/**
	 * Maps every payment row into a new object. The method never returns null: an empty table
	 * gives an empty list, and an error midway gives the rows mapped before it.
	 */
	public ArrayList<SkyBillGroupPayment> getAllPayment(){
		util.showLogStart("getAllPayment()");
		SkyBillGroupPayment result = null;
		ArrayList<SkyBillGroupPayment> itemList = 
				new ArrayList<SkyBillGroupPayment>();
		
		try {
			String selectQuery = "SELECT * FROM " + tablePayment;
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);
			
			if (cursor.moveToFirst()) {
				do {
					result = new SkyBillGroupPayment();
					
					result.setPAYMENTUNIQID(cursor.getInt(cursor.getColumnIndex(PAYMENT_UNIQID)));
					result.setPARENTUNIQID(cursor.getString(cursor.getColumnIndex(PAYMENT_PARENTUNIQID)));
					result.setPAYMENTTYPERECID(cursor.getString(cursor.getColumnIndex(PAYMENT_TYPERECID)));
					result.setPAYMENTTRACKINFO(cursor.getString(cursor.getColumnIndex(PAYMENT_TRACKINFO)));
					result.setCURRENCYRECID(cursor.getString(cursor.getColumnIndex(PAYMENT_CURRENCYRECID)));
					result.setCURRATE(cursor.getString(cursor.getColumnIndex(PAYMENT_CURRATE)));
					result.setCURAMOUNT(cursor.getString(cursor.getColumnIndex(PAYMENT_CURAMOUNT)));
					result.setAMOUNT(cursor.getString(cursor.getColumnIndex(PAYMENT_AMOUNT)));
					result.setACTIONBY(cursor.getString(cursor.getColumnIndex(PAYMENT_ACTIONBY)));
					result.setACTIONDATE(cursor.getString(cursor.getColumnIndex(PAYMENT_ACTIONDATE)));
					itemList.add(result);
				} while (cursor.moveToNext());
			}
			cursor.close();
			util.showLogEndWithBoolean("getAllPayment()", itemList.size()>0);
			return itemList;
		} catch (Exception ex) {
			util.showLogError("getAllPayment()", ex);
			return itemList;
		}
	}
	
	/**
	 * Insert-or-update keyed on PAYMENTUNIQID. A new item whose int id is still 0 finds no row,
	 * because SQLite autoincrement starts at 1, so it is added and gets a fresh id.
	 */
	public boolean insertPayment(SkyBillGroupPayment item){
		SkyBillGroupPayment payment = getPayment(item.getPAYMENTUNIQID());
		if(payment==null)
			return addPayment(item);
		else
			return updatePayment(item);
	}
	//LOCATION SKYBILL PAYMENT END
	
	//LOCATION PAYMENT TYPE START
	public boolean addPaymentType(PaymentType item) {
		// Inserts a payment type with the caller's text key. If the key already exists, insert
		// returns -1 and this method returns false.
		util.showLogStart("addPaymentType()");
    	try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues initialValues = new ContentValues();
			
			
			initialValues.put(PAYMENT_TYPE_pk, item.getPk());
			initialValues.put(PAYMENT_TYPE_type, item.getPaymentType());
			initialValues.put(PAYMENT_TYPE_code, item.getCode());
			initialValues.put(PAYMENT_TYPE_name, item.getName());
			initialValues.put(PAYMENT_TYPE_active, item.getIsActive());
			initialValues.put(PAYMENT_TYPE_currency, item.getCurrency());
			initialValues.put(PAYMENT_TYPE_account_rec_id, item.getAccountRecId());

			successed = db.insert(tablePaymentType, null, initialValues) > 0;
			db.close();
			util.showLogEndWithBoolean("addPaymentType()", successed);
			return successed;
		} catch (Exception ex) {
			util.showLogError("addPaymentType()", ex);
			return false;
		}
    }
	
	/**
	 * Rewrites the payment type whose text key equals item.getPk(). A null key cannot be bound as
	 * a selection argument; the resulting exception is caught and reported as false.
	 */
	public boolean updatePaymentType(PaymentType item) {
		util.showLogStart("updatePaymentType()");
    	try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues initialValues = new ContentValues();
			initialValues.put(PAYMENT_TYPE_pk, item.getPk());
			initialValues.put(PAYMENT_TYPE_type, item.getPaymentType());
			initialValues.put(PAYMENT_TYPE_code, item.getCode());
			initialValues.put(PAYMENT_TYPE_name, item.getName());
			initialValues.put(PAYMENT_TYPE_active, item.getIsActive());
			initialValues.put(PAYMENT_TYPE_currency, item.getCurrency());
			initialValues.put(PAYMENT_TYPE_account_rec_id, item.getAccountRecId());

			successed = db.update(tablePaymentType, initialValues,
					PAYMENT_TYPE_pk + " = ?",
					new String[] { item.getPk() }) > 0;
			db.close();
			util.showLogEndWithBoolean("updatePaymentType()", successed);
			return successed;
		} catch (Exception ex) {
			util.showLogError("updatePaymentType()", ex);
			return false;
		}
    }
	
	/**
	 * Returns the payment type whose text key equals pKey, or null. The comparison is exact text,
	 * so '01' and '1' are different keys.
	 */
	public PaymentType getPaymentType(String pKey) {
		util.showLogStart("getPaymentType()");
		PaymentType result = null;
		try {
			String selectQuery = "SELECT * FROM " + tablePaymentType
					+ " WHERE "+PAYMENT_TYPE_pk+" = ?";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, 
					new String[]{pKey});
			
			if (cursor.moveToFirst()) {
				result = new PaymentType();
				
				result.setPk(cursor.getString(cursor.getColumnIndex(PAYMENT_TYPE_pk)));
				result.setPaymentType(cursor.getString(cursor.getColumnIndex(PAYMENT_TYPE_type)));
				result.setCode(cursor.getString(cursor.getColumnIndex(PAYMENT_TYPE_code)));
				result.setName(cursor.getString(cursor.getColumnIndex(PAYMENT_TYPE_name)));
				result.setIsActive(cursor.getString(cursor.getColumnIndex(PAYMENT_TYPE_active)));
				result.setCurrency(cursor.getString(cursor.getColumnIndex(PAYMENT_TYPE_currency)));
				result.setAccount_rec_id(cursor.getString(cursor.getColumnIndex(PAYMENT_TYPE_account_rec_id)));
			}
			cursor.close();
			return result;
		} catch (Exception ex) {
			util.showLogError("getPaymentType()", ex);
			return result;
		}
	}
	
	/**
	 * Maps every payment type row. It returns an empty list, never null, when the table is empty
	 * or the query fails before any row is read.
	 */
	public ArrayList<PaymentType> getAllPaymentType(){
		util.showLogStart("getAllPaymentType()");
		PaymentType result = null;
		ArrayList<PaymentType> itemList = 
				new ArrayList<PaymentType>();
		
		try {
			String selectQuery = "SELECT * FROM " + tablePaymentType;
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);
			
			if (cursor.moveToFirst()) {
				do {
					result = new PaymentType();
					
					result.setPk(cursor.getString(cursor.getColumnIndex(PAYMENT_TYPE_pk)));
					result.setPaymentType(cursor.getString(cursor.getColumnIndex(PAYMENT_TYPE_type)));
					result.setCode(cursor.getString(cursor.getColumnIndex(PAYMENT_TYPE_code)));
					result.setName(cursor.getString(cursor.getColumnIndex(PAYMENT_TYPE_name)));
					result.setIsActive(cursor.getString(cursor.getColumnIndex(PAYMENT_TYPE_active)));
					result.setCurrency(cursor.getString(cursor.getColumnIndex(PAYMENT_TYPE_currency)));
					result.setAccount_rec_id(cursor.getString(cursor.getColumnIndex(PAYMENT_TYPE_account_rec_id)));
					itemList.add(result);
				} while (cursor.moveToNext());
			}
			cursor.close();
			util.showLogEndWithBoolean("getAllPaymentType()", itemList.size()>0);
			return itemList;
		} catch (Exception ex) {
			util.showLogError("getAllPaymentType()", ex);
			return itemList;
		}
	}
	
	/**
	 * Insert-or-update on the text key: getPaymentType decides whether addPaymentType or
	 * updatePaymentType runs.
	 */
	public boolean insertPaymentType(PaymentType item){
		PaymentType payment = getPaymentType(item.getPk());
		if(payment==null)
			return addPaymentType(item);
		else
			return updatePaymentType(item);
	}
	//LOCATION PAYMENT TYPE END
	
	//LOCATION CASHIER START
	public boolean addCashier(Cashier item) {
		// Inserts a cashier with the integer key from the caller. An existing key makes insert
		// return -1, so the method returns false.
		util.showLogStart("addCashier()");
    	try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues initialValues = new ContentValues();
			
			
			initialValues.put(CASHIER_pk, item.getPk());
			initialValues.put(CASHIER_username, item.getUsername());
			initialValues.put(CASHIER_name, item.getName());
			initialValues.put(CASHIER_organisation, item.getOrganization());
			initialValues.put(CASHIER_expiredate, item.getExpire_date());
			initialValues.put(CASHIER_password, item.getPassword());
			initialValues.put(CASHIER_startdate, item.getStart_date());

			successed = db.insert(tableCashier, null, initialValues) > 0;
			db.close();
			util.showLogEndWithBoolean("addCashier()", successed);
			return successed;
		} catch (Exception ex) {
			util.showLogError("addCashier()", ex);
			return false;
		}
    }
	
	/**
	 * Insert-or-update on the integer key via getCashier(int). The update path rewrites every
	 * column, the password included.
	 */
	public boolean insertCashier(Cashier item){
		Cashier cash = getCashier(item.getPk());
		if(cash==null)
			return addCashier(item);
		else
			return updateCashier(item);
	}
	
	/**
	 * Rewrites every column of the cashier whose key equals item.getPk(). It returns false when no
	 * row has that key.
	 */
	public boolean updateCashier(Cashier item) {
		util.showLogStart("addCashier()");
    	try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues initialValues = new ContentValues();
			initialValues.put(CASHIER_pk, item.getPk());
			initialValues.put(CASHIER_username, item.getUsername());
			initialValues.put(CASHIER_name, item.getName());
			initialValues.put(CASHIER_organisation, item.getOrganization());
			initialValues.put(CASHIER_expiredate, item.getExpire_date());
			initialValues.put(CASHIER_password, item.getPassword());
			initialValues.put(CASHIER_startdate, item.getStart_date());

			successed = db.update(tableCashier, initialValues,
					CASHIER_pk + " = ?",
					new String[] { String.valueOf(item.getPk()) }) > 0;
			db.close();
			util.showLogEndWithBoolean("addCashier()", successed);
			return successed;
		} catch (Exception ex) {
			util.showLogError("addCashier()", ex);
			return false;
		}
    }
	
	public ArrayList<Cashier> getAllCashier(){
		// Maps every cashier row, reading the key with getInt. The list is empty rather than null
		// when there are no cashiers.
		util.showLogStart("getCashier()");
		Cashier result = null;
		ArrayList<Cashier> itemList = 
				new ArrayList<Cashier>();
		
		try {
			String selectQuery = "SELECT * FROM " + tableCashier;
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);
			
			if (cursor.moveToFirst()) {
				do {
					result = new Cashier();
					
					result.setPk(cursor.getInt(cursor.getColumnIndex(CASHIER_pk)));
					result.setUsername(cursor.getString(cursor.getColumnIndex(CASHIER_username)));
					result.setName(cursor.getString(cursor.getColumnIndex(CASHIER_name)));
					result.setExpire_date(cursor.getString(cursor.getColumnIndex(CASHIER_expiredate)));
					result.setOrganization(cursor.getString(cursor.getColumnIndex(CASHIER_organisation)));
					result.setPassword(cursor.getString(cursor.getColumnIndex(CASHIER_password)));
					result.setStart_date(cursor.getString(cursor.getColumnIndex(CASHIER_startdate)));
					itemList.add(result);
				} while (cursor.moveToNext());
			}
			cursor.close();
			util.showLogEndWithBoolean("getCashier()", itemList.size()>0);
			return itemList;
		} catch (Exception ex) {
			util.showLogError("getCashier()", ex);
			return itemList;
		}
	}
	
	/**
	 * Returns the cashier with the given integer key, or null when there is none or an error was
	 * caught.
	 */
	public Cashier getCashier(int pKey) {
		util.showLogStart("getCashier()");
		Cashier result = null;
		try {
			String selectQuery = "SELECT * FROM " + tableCashier
					+ " WHERE "+CASHIER_pk+" = ?";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, 
					new String[]{String.valueOf(pKey)});
			
			if (cursor.moveToFirst()) {
				result = new Cashier();
				
				result.setPk(cursor.getInt(cursor.getColumnIndex(CASHIER_pk)));
				result.setUsername(cursor.getString(cursor.getColumnIndex(CASHIER_username)));
				result.setName(cursor.getString(cursor.getColumnIndex(CASHIER_name)));
				result.setExpire_date(cursor.getString(cursor.getColumnIndex(CASHIER_expiredate)));
				result.setOrganization(cursor.getString(cursor.getColumnIndex(CASHIER_organisation)));
				result.setPassword(cursor.getString(cursor.getColumnIndex(CASHIER_password)));
				result.setStart_date(cursor.getString(cursor.getColumnIndex(CASHIER_startdate)));
			}
			cursor.close();
			return result;
		} catch (Exception ex) {
			util.showLogError("getCashier()", ex);
			return result;
		}
	}
	
	/**
	 * Returns the first cashier whose stored username and password both equal the arguments, or
	 * null. SQL equality is case-sensitive here, so 'Anna' does not match 'anna'. A null argument
	 * cannot be bound; the exception is caught and gives null.
	 */
	public Cashier getCashier(String name, String password) {
		util.showLogStart("getCashier()");
		Cashier result = null;
		try {
			String selectQuery = "SELECT * FROM " + tableCashier
					+ " WHERE "+CASHIER_username+" = ?"
					+ " AND "+CASHIER_password+" = ?";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, 
					new String[]{name,password});
			
			if (cursor.moveToFirst()) {
				result = new Cashier();
				
				result.setPk(cursor.getInt(cursor.getColumnIndex(CASHIER_pk)));
				result.setUsername(cursor.getString(cursor.getColumnIndex(CASHIER_username)));
				result.setName(cursor.getString(cursor.getColumnIndex(CASHIER_name)));
				result.setExpire_date(cursor.getString(cursor.getColumnIndex(CASHIER_expiredate)));
				result.setOrganization(cursor.getString(cursor.getColumnIndex(CASHIER_organisation)));
				result.setPassword(cursor.getString(cursor.getColumnIndex(CASHIER_password)));
				result.setStart_date(cursor.getString(cursor.getColumnIndex(CASHIER_startdate)));
			}
			cursor.close();
			return result;
		} catch (Exception ex) {
			util.showLogError("getCashier()", ex);
			return result;
		}
	}
	
	/**
	 * Deletes every cashier row: a null where clause matches all rows, and delete returns how many
	 * went. An already empty table therefore gives false. There is no try block, so a database
	 * error reaches the caller.
	 */
	public boolean deleteCashiers() {
		util.showLogStart("Database.deleteCashiers");
		boolean successed = false;
		SQLiteDatabase db = this.getWritableDatabase();
		
		successed = db.delete(tableCashier, null, null) > 0;
		util.showLogEnd("Database.deleteCashiers");
		return successed;
	}
	//LOCATION CASHIER END
	
	//LOCATION CONFIGURATION START
	public boolean addConfig(Model_Config item){
		// Adds a name/value pair under a new CONF_ID. Duplicate names are not rejected here, which
		// is why createConfig looks the name up first.
		util.showLogStart("addConfig()");
    	try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues initialValues = new ContentValues();
			initialValues.put(CONF_NAME, item.getName());
			initialValues.put(CONF_VALUE, item.getValue());
			
			successed = db.insert(tableConfig, CONF_ID, initialValues) > 0;
			db.close();
			util.showLogEndWithBoolean("addConfig()", successed);
			return successed;
		} catch (Exception ex) {
			util.showLogError("addConfig()", ex);
			return false;
		}
	}
	
	/**
	 * Rewrites the row whose CONF_ID equals item.getId(), so the item must carry an id taken from
	 * the table, as createConfig's path does.
	 */
	public boolean updateConfig(Model_Config item){
		util.showLogStart("updateConfig()");
    	try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues initialValues = new ContentValues();
			initialValues.put(CONF_ID, item.getId());
			initialValues.put(CONF_NAME, item.getName());
			initialValues.put(CONF_VALUE, item.getValue());
			
			successed = db.update(tableConfig, initialValues,
					CONF_ID + " = ?",
					new String[] { String.valueOf(item.getId()) }) > 0;
			db.close();
			util.showLogEndWithBoolean("updateConfig()", successed);
			return successed;
		} catch (Exception ex) {
			util.showLogError("updateConfig()", ex);
			return false;
		}
	}
	
	/**
	 * Sets a named value. If getConfig finds the name, that stored row keeps its id and takes the
	 * new value; otherwise a new row is added. Example: with 'X' stored as '1' under id 4,
	 * createConfig('X', '2') updates row 4 to '2'.
	 */
	public boolean createConfig(Model_Config config){
		Model_Config result = getConfig(config.getName());
		if(result==null){
			return addConfig(config);
		}else{
			// The fetched row is updated instead of config, so the id comes from the table even
			// when config carries none.
			result.setValue(config.getValue());
			return updateConfig(result);
		}
	}

	/**
	 * Returns the first row whose name equals name, as a Model_Config holding id, name and value,
	 * or null. A null name is bound as the text 'null'.
	 */
	public Model_Config getConfig(String name) {
		util.showLogStart("getConfig()");
		Model_Config item = null;
		try {
			String selectQuery = "SELECT * FROM " + tableConfig
					+ " WHERE "+CONF_NAME+"=?";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, 
					new String[]{String.valueOf(name)});
			
			if (cursor.moveToFirst()) {
				item = new Model_Config(cursor.getInt(
						cursor.getColumnIndex(CONF_ID)), 
						cursor.getString(
								cursor.getColumnIndex(CONF_NAME)), 
								cursor.getString(
										cursor.getColumnIndex(CONF_VALUE)));
			}
			cursor.close();
			util.showLogEndWithBoolean("getConfig()", (item==null?false:true));
			return item;
		} catch (Exception ex) {
			util.showLogError("getConfig()", ex);
			return item;
		}
	}
	//LOCATION CONFIGURATION END
	
	//LOCATION SKYBILL START
	public boolean addSkyBillGroup(SkyBillGroup item) {
		// Inserts a bill group without its key, so SQLite assigns GROUPUNIQID. The new id is not
		// returned. Code that needs it to link detail or payment rows can read it back, for
		// example with getLastId(tableSkyBillGroup, SKYBILL_GROUPUNIQID).
		util.showLogStart("addSkyBillGroup()");
		try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues initialValues = new ContentValues();
			initialValues.put(SKYBILL_TERMINALRECID, item.getTERMINALRECID());
			initialValues.put(SKYBILL_CASHIERRECID, item.getCASHIERRECID());
			initialValues.put(SKYBILL_LOCATIONRECID, item.getLOCATIONRECID());
			initialValues.put(SKYBILL_REFERENCE, item.getREFERENCE());
			initialValues.put(SKYBILL_DATEID, item.getDATEID());
			initialValues.put(SKYBILL_INTERNALCODE, item.getInternalCode());
			initialValues.put(SKYBILL_ISUPLOADED, item.getIsUploaded());
			initialValues.put(SKYBILL_TOTALAMOUNT, item.getTOTALAMOUNT());
			initialValues.put(SKYBILL_TAXDDTDN, item.getTAXDDTDN());
			initialValues.put(SKYBILL_TAXDDTDNRET, item.getTAXDDTDNRET());
			initialValues.put(SKYBILL_TAXDDTD0, item.getTAXDDTD0());
			initialValues.put(SKYBILL_TAXDDTD0RET, item.getTAXDDTD0RET());
			initialValues.put(SKYBILL_TAXDDTDY, item.getTAXDDTDY());
			initialValues.put(SKYBILL_TAXDDTDYRET, item.getTAXDDTDYRET());
			initialValues.put(SKYBILL_TAXREGISTERID, item.getTAXREGISTERID());
			initialValues.put(SKYBILL_TAXCUSTOMNAME, item.getTAXCUSTOMNAME());
			initialValues.put(SKYBILL_CUSTOMERRECID, item.getCUSTOMERRECID());
			initialValues.put(SKYBILL_CARDID, item.getCARDID());
			initialValues.put(SKYBILL_CARDTYPE, item.getCARDTYPE());
			initialValues.put(SKYBILL_CARDPERCENT, item.getCARDPERCENT());
			initialValues.put(SKYBILL_CREATEDDATE, item.getCREATEDDATE());
			initialValues.put(SKYBILL_ACTIONBY, item.getACTIONBY());
			initialValues.put(SKYBILL_ACTIONDATE, item.getACTIONDATE());

			// SKYBILL_GROUPUNIQID is passed as the null-column hack, which SQLite uses only when
			// the values are empty. Here the values always hold the other columns.
			successed = db.insert(tableSkyBillGroup, SKYBILL_GROUPUNIQID,
					initialValues) > 0;
			db.close();
			util.showLogEndWithBoolean("addSkyBillGroup()", successed);
			return successed;
		} catch (Exception ex) {
			util.showLogError("addSkyBillGroup()", ex);
			return false;
		}
	}

	/**
	 * Overwrites every column of the group whose GROUPUNIQID matches. Fields left unset in item
	 * replace the stored values with whatever their getters return.
	 */
	public boolean updateSkyBillGroup(SkyBillGroup item) {
		util.showLogStart("updateSkyBillGroup()");
		try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues initialValues = new ContentValues();
			initialValues.put(SKYBILL_GROUPUNIQID, item.getGROUPUNIQID());
			initialValues.put(SKYBILL_TERMINALRECID, item.getTERMINALRECID());
			initialValues.put(SKYBILL_CASHIERRECID, item.getCASHIERRECID());
			initialValues.put(SKYBILL_LOCATIONRECID, item.getLOCATIONRECID());
			initialValues.put(SKYBILL_REFERENCE, item.getREFERENCE());
			initialValues.put(SKYBILL_DATEID, item.getDATEID());
			initialValues.put(SKYBILL_INTERNALCODE, item.getInternalCode());
			initialValues.put(SKYBILL_ISUPLOADED, item.getIsUploaded());
			initialValues.put(SKYBILL_TOTALAMOUNT, item.getTOTALAMOUNT());
			initialValues.put(SKYBILL_TAXDDTDN, item.getTAXDDTDN());
			initialValues.put(SKYBILL_TAXDDTDNRET, item.getTAXDDTDNRET());
			initialValues.put(SKYBILL_TAXDDTD0, item.getTAXDDTD0());
			initialValues.put(SKYBILL_TAXDDTD0RET, item.getTAXDDTD0RET());
			initialValues.put(SKYBILL_TAXDDTDY, item.getTAXDDTDY());
			initialValues.put(SKYBILL_TAXDDTDYRET, item.getTAXDDTDYRET());
			initialValues.put(SKYBILL_TAXREGISTERID, item.getTAXREGISTERID());
			initialValues.put(SKYBILL_TAXCUSTOMNAME, item.getTAXCUSTOMNAME());
			initialValues.put(SKYBILL_CUSTOMERRECID, item.getCUSTOMERRECID());
			initialValues.put(SKYBILL_CARDID, item.getCARDID());
			initialValues.put(SKYBILL_CARDTYPE, item.getCARDTYPE());
			initialValues.put(SKYBILL_CARDPERCENT, item.getCARDPERCENT());
			initialValues.put(SKYBILL_CREATEDDATE, item.getCREATEDDATE());
			initialValues.put(SKYBILL_ACTIONBY, item.getACTIONBY());
			initialValues.put(SKYBILL_ACTIONDATE, item.getACTIONDATE());

			successed = db.update(tableSkyBillGroup, initialValues,
					SKYBILL_GROUPUNIQID + " = ?",
					new String[] { String.valueOf(item.getGROUPUNIQID()) }) > 0;
			db.close();
			util.showLogEndWithBoolean("updateSkyBillGroup()", successed);
			return successed;
		} catch (Exception ex) {
			util.showLogError("updateSkyBillGroup()", ex);
			return false;
		}
	}
	
	/**
	 * Deletes only the header row. Its detail lines are removed by removeSkyBillGroupDtl with the
	 * same id, and its payments stay in tblPayment.
	 */
	public boolean removeSkyBillGroup(SkyBillGroup item) {
		util.showLogStart("removeSkyBillGroup()");
		try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();
			successed = db.delete(tableSkyBillGroup,
					SKYBILL_GROUPUNIQID + " = ?",
					new String[] { String.valueOf(item.getGROUPUNIQID()) }) > 0;
			db.close();
			util.showLogEndWithBoolean("removeSkyBillGroup()", successed);
			return successed;
		} catch (Exception ex) {
			util.showLogError("removeSkyBillGroup()", ex);
			return false;
		}
	}

	/**
	 * Returns every header without details or payments, with values as stored. REFERENCE is read
	 * as an int, and the other data columns are read as strings.
	 */
	public List<SkyBillGroup> getAllSkyBillGroup() {
		util.showLogStart("getAllSkyBillGroup()");
		SkyBillGroup result = null;
		List<SkyBillGroup> itemList = new ArrayList<SkyBillGroup>();

		try {
			String selectQuery = "SELECT * FROM " + tableSkyBillGroup;
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					result = new SkyBillGroup();
					result.setGROUPUNIQID(cursor
							.getInt(cursor
									.getColumnIndex(SKYBILL_GROUPUNIQID)));
					result.setTERMINALRECID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TERMINALRECID)));
					result.setCASHIERRECID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CASHIERRECID)));
					result.setLOCATIONRECID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_LOCATIONRECID)));
					result.setREFERENCE(cursor.getInt(cursor
							.getColumnIndex(SKYBILL_REFERENCE)));
					result.setDATEID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_DATEID)));
					result.setInternalCode(cursor.getString(cursor
							.getColumnIndex(SKYBILL_INTERNALCODE)));
					result.setIsUploaded(cursor.getString(cursor
							.getColumnIndex(SKYBILL_ISUPLOADED)));
					result.setTOTALAMOUNT(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TOTALAMOUNT)));
					result.setTAXDDTDN(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDN)));
					result.setTAXDDTDNRET(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDNRET)));
					result.setTAXDDTD0(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTD0)));
					result.setTAXDDTD0RET(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTD0RET)));
					result.setTAXDDTDY(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDY)));
					result.setTAXDDTDYRET(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDYRET)));
					result.setTAXREGISTERID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXREGISTERID)));
					result.setTAXCUSTOMNAME(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXCUSTOMNAME)));
					result.setCUSTOMERRECID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CUSTOMERRECID)));
					result.setCARDID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CARDID)));
					result.setCARDTYPE(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CARDTYPE)));
					result.setCARDPERCENT(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CARDPERCENT)));
					result.setCREATEDDATE(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CREATEDDATE)));
					result.setACTIONBY(cursor.getString(cursor
							.getColumnIndex(SKYBILL_ACTIONBY)));
					result.setACTIONDATE(cursor.getString(cursor
							.getColumnIndex(SKYBILL_ACTIONDATE)));
					itemList.add(result);
				} while (cursor.moveToNext());
			}
			cursor.close();
			util.showLogEndWithBoolean("getAllSkyBillGroup()",
					itemList.size() > 0);
			return itemList;
		} catch (Exception ex) {
			util.showLogError("getAllSkyBillGroup()", ex);
			return itemList;
		}
	}
	
	/**
	 * Returns headers whose action date starts with date; the argument is bound as date + '%'.
	 * Passing 'yyyy-MM-dd' selects one day and 'yyyy-MM' a month. A null date becomes the pattern
	 * 'null%'.
	 */
	public List<SkyBillGroup> getAllSkyBillGroup(String date) {
		util.showLogStart("getAllSkyBillGroup(date)");
		SkyBillGroup result = null;
		List<SkyBillGroup> itemList = new ArrayList<SkyBillGroup>();

		try {
			String selectQuery = "SELECT * FROM " + tableSkyBillGroup +" WHERE "+SKYBILL_ACTIONDATE+" LIKE ?";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, new String[]{date+"%"});

			if (cursor.moveToFirst()) {
				do {
					result = new SkyBillGroup();
					result.setGROUPUNIQID(cursor
							.getInt(cursor.getColumnIndex(SKYBILL_GROUPUNIQID)));
					result.setTERMINALRECID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TERMINALRECID)));
					result.setCASHIERRECID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CASHIERRECID)));
					result.setLOCATIONRECID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_LOCATIONRECID)));
					result.setREFERENCE(cursor.getInt(cursor
							.getColumnIndex(SKYBILL_REFERENCE)));
					result.setDATEID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_DATEID)));
					result.setInternalCode(cursor.getString(cursor
							.getColumnIndex(SKYBILL_INTERNALCODE)));
					result.setIsUploaded(cursor.getString(cursor
							.getColumnIndex(SKYBILL_ISUPLOADED)));
					result.setTOTALAMOUNT(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TOTALAMOUNT)));
					result.setTAXDDTDN(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDN)));
					result.setTAXDDTDNRET(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDNRET)));
					result.setTAXDDTD0(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTD0)));
					result.setTAXDDTD0RET(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTD0RET)));
					result.setTAXDDTDY(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDY)));
					result.setTAXDDTDYRET(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDYRET)));
					result.setTAXREGISTERID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXREGISTERID)));
					result.setTAXCUSTOMNAME(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXCUSTOMNAME)));
					result.setCUSTOMERRECID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CUSTOMERRECID)));
					result.setCARDID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CARDID)));
					result.setCARDTYPE(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CARDTYPE)));
					result.setCARDPERCENT(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CARDPERCENT)));
					result.setCREATEDDATE(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CREATEDDATE)));
					result.setACTIONBY(cursor.getString(cursor
							.getColumnIndex(SKYBILL_ACTIONBY)));
					result.setACTIONDATE(cursor.getString(cursor
							.getColumnIndex(SKYBILL_ACTIONDATE)));
					itemList.add(result);
				} while (cursor.moveToNext());
			}
			cursor.close();
			util.showLogEndWithBoolean("getAllSkyBillGroup(date)",
					itemList.size() > 0);
			return itemList;
		} catch (Exception ex) {
			util.showLogError("getAllSkyBillGroup(date)", ex);
			return itemList;
		}
	}
	
	/**
	 * Normalises column text for the readers that use it: null and the empty string both become
	 * the four-letter text 'null', and anything else comes back unchanged. Example: '' gives
	 * 'null', while ' ' and '0' stay as they are.
	 */
	private String getFixedString(String text){
		String result = "null";
		if(text==null){
			return result;
		}
		
		if(text.equalsIgnoreCase(""))
			return result;
		
		return text;
	}
	
	/**
	 * Returns every header with its detail lines attached. For each row,
	 * getAllGroupDtlByForeignKey runs with the group id as text while this cursor is still open,
	 * which works because that reader does not close the connection. A group with no lines never
	 * has setDetails called.
	 */
	public List<SkyBillGroup> getAllSkyBillGroupWithDetails() {
		util.showLogStart("getAllSkyBillGroup()");
		SkyBillGroup result = null;
		List<SkyBillGroup> itemList = new ArrayList<SkyBillGroup>();

		try {
			String selectQuery = "SELECT * FROM " + tableSkyBillGroup;
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);
			
			if (cursor.moveToFirst()) {
				do {
					result = new SkyBillGroup();
					result.setGROUPUNIQID(cursor
							.getInt(cursor
									.getColumnIndex(SKYBILL_GROUPUNIQID)));
					result.setTERMINALRECID(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TERMINALRECID))));
					result.setCASHIERRECID(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CASHIERRECID))));
					result.setLOCATIONRECID(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_LOCATIONRECID))));
					result.setREFERENCE(cursor.getInt(cursor
							.getColumnIndex(SKYBILL_REFERENCE)));
					result.setDATEID(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_DATEID))));
					result.setInternalCode(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_INTERNALCODE))));
					result.setIsUploaded(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_ISUPLOADED))));
					result.setTOTALAMOUNT(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TOTALAMOUNT))));
					result.setTAXDDTDN(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDN))));
					result.setTAXDDTDNRET(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDNRET))));
					result.setTAXDDTD0(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTD0))));
					result.setTAXDDTD0RET(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTD0RET))));
					result.setTAXDDTDY(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDY))));
					result.setTAXDDTDYRET(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDYRET))));
					result.setTAXREGISTERID(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXREGISTERID))));
					result.setTAXCUSTOMNAME(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXCUSTOMNAME))));
					result.setCUSTOMERRECID(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CUSTOMERRECID))));
					result.setCARDID(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CARDID))));
					result.setCARDTYPE(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CARDTYPE))));
					result.setCARDPERCENT(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CARDPERCENT))));
					result.setCREATEDDATE(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CREATEDDATE))));
					result.setACTIONBY(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_ACTIONBY))));
					result.setACTIONDATE(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_ACTIONDATE))));
					
					// The cast holds because getAllGroupDtlByForeignKey always builds and returns
					// an ArrayList.
					ArrayList<SkyBillGroupDtl> details = 
							(ArrayList<SkyBillGroupDtl>) 
							getAllGroupDtlByForeignKey(result.getGROUPUNIQID()+"");
					if(details!=null){
						if(details.size()>0)
							result.setDetails(details);
					}
					
					itemList.add(result);
				} while (cursor.moveToNext());
			}
			cursor.close();
			util.showLogEndWithBoolean("getAllSkyBillGroup()",
					itemList.size() > 0);
			return itemList;
		} catch (Exception ex) {
			util.showLogError("getAllSkyBillGroup()", ex);
			return itemList;
		}
	}
	
	/**
	 * Like getAllSkyBillGroupWithDetails, but limited to at most 1000 headers whose upload flag is
	 * not 'YES'. Headers whose internal code is missing are then dropped, so the list can hold
	 * fewer than 1000 even when more rows are waiting.
	 */
	public List<SkyBillGroup> getAllSkyBillGroupWithDetailsLimited() {
		util.showLogStart("getAllSkyBillGroup()");
		SkyBillGroup result = null;
		List<SkyBillGroup> itemList = new ArrayList<SkyBillGroup>();

		try {
			String selectQuery = "SELECT * FROM " + tableSkyBillGroup
					+" WHERE "+SKYBILL_ISUPLOADED+" IS NOT 'YES' LIMIT 1000";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);
			
			if (cursor.moveToFirst()) {
				do {
					result = new SkyBillGroup();
					result.setGROUPUNIQID(cursor
							.getInt(cursor
									.getColumnIndex(SKYBILL_GROUPUNIQID)));
					result.setTERMINALRECID(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TERMINALRECID))));
					result.setCASHIERRECID(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CASHIERRECID))));
					result.setLOCATIONRECID(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_LOCATIONRECID))));
					result.setREFERENCE(cursor.getInt(cursor
							.getColumnIndex(SKYBILL_REFERENCE)));
					result.setDATEID(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_DATEID))));
					result.setInternalCode(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_INTERNALCODE))));
					result.setIsUploaded(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_ISUPLOADED))));
					result.setTOTALAMOUNT(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TOTALAMOUNT))));
					result.setTAXDDTDN(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDN))));
					result.setTAXDDTDNRET(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDNRET))));
					result.setTAXDDTD0(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTD0))));
					result.setTAXDDTD0RET(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTD0RET))));
					result.setTAXDDTDY(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDY))));
					result.setTAXDDTDYRET(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDYRET))));
					result.setTAXREGISTERID(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXREGISTERID))));
					result.setTAXCUSTOMNAME(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXCUSTOMNAME))));
					result.setCUSTOMERRECID(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CUSTOMERRECID))));
					result.setCARDID(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CARDID))));
					result.setCARDTYPE(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CARDTYPE))));
					result.setCARDPERCENT(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CARDPERCENT))));
					result.setCREATEDDATE(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CREATEDDATE))));
					result.setACTIONBY(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_ACTIONBY))));
					result.setACTIONDATE(getFixedString(cursor.getString(cursor
							.getColumnIndex(SKYBILL_ACTIONDATE))));
					
					ArrayList<SkyBillGroupDtl> details = 
							(ArrayList<SkyBillGroupDtl>) 
							getAllGroupDtlByForeignKey(result.getGROUPUNIQID()+"");
					if(details!=null){
						if(details.size()>0)
							result.setDetails(details);
					}
					// getFixedString has already turned a NULL or empty internal code into 'null',
					// so this test is what keeps those headers out of the list, even though their
					// detail lines were already loaded.
					if(result.getInternalCode()!=null){
						if(!result.getInternalCode().equalsIgnoreCase("null")
							&& !result.getInternalCode().equalsIgnoreCase(""))
							itemList.add(result);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			util.showLogEndWithBoolean("getAllSkyBillGroup()",
					itemList.size() > 0);
			return itemList;
		} catch (Exception ex) {
			util.showLogError("getAllSkyBillGroup()", ex);
			return itemList;
		}
	}

	/**
	 * Returns every header, with values as stored, plus its detail lines and at most one payment.
	 * getPaymentbyForeignKey returns only the first payment of the group, so a bill paid in two
	 * parts shows one of them.
	 */
	public List<SkyBillGroup> getAllSkyBillGroupWithChildrens() {
		util.showLogStart("getAllSkyBillGroup()");
		SkyBillGroup result = null;
		List<SkyBillGroup> itemList = new ArrayList<SkyBillGroup>();

		try {
			String selectQuery = "SELECT * FROM " + tableSkyBillGroup;
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					result = new SkyBillGroup();
					result.setGROUPUNIQID(cursor
							.getInt(cursor
									.getColumnIndex(SKYBILL_GROUPUNIQID)));
					result.setTERMINALRECID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TERMINALRECID)));
					result.setCASHIERRECID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CASHIERRECID)));
					result.setLOCATIONRECID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_LOCATIONRECID)));
					result.setREFERENCE(cursor.getInt(cursor
							.getColumnIndex(SKYBILL_REFERENCE)));
					result.setDATEID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_DATEID)));
					result.setInternalCode(cursor.getString(cursor
							.getColumnIndex(SKYBILL_INTERNALCODE)));
					result.setIsUploaded(cursor.getString(cursor
							.getColumnIndex(SKYBILL_ISUPLOADED)));
					result.setTOTALAMOUNT(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TOTALAMOUNT)));
					result.setTAXDDTDN(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDN)));
					result.setTAXDDTDNRET(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDNRET)));
					result.setTAXDDTD0(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTD0)));
					result.setTAXDDTD0RET(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTD0RET)));
					result.setTAXDDTDY(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDY)));
					result.setTAXDDTDYRET(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXDDTDYRET)));
					result.setTAXREGISTERID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXREGISTERID)));
					result.setTAXCUSTOMNAME(cursor.getString(cursor
							.getColumnIndex(SKYBILL_TAXCUSTOMNAME)));
					result.setCUSTOMERRECID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CUSTOMERRECID)));
					result.setCARDID(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CARDID)));
					result.setCARDTYPE(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CARDTYPE)));
					result.setCARDPERCENT(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CARDPERCENT)));
					result.setCREATEDDATE(cursor.getString(cursor
							.getColumnIndex(SKYBILL_CREATEDDATE)));
					result.setACTIONBY(cursor.getString(cursor
							.getColumnIndex(SKYBILL_ACTIONBY)));
					result.setACTIONDATE(cursor.getString(cursor
							.getColumnIndex(SKYBILL_ACTIONDATE)));
					
					ArrayList<SkyBillGroupDtl> details = 
							(ArrayList<SkyBillGroupDtl>) 
							getAllGroupDtlByForeignKey(result.getGROUPUNIQID()+"");
					if(details!=null){
						if(details.size()>0){
							result.setDetails(details);
						}
					}
					
					// The list is created for every header but filled only when a payment was
					// found, so setPayments runs only for groups that have one.
					ArrayList<SkyBillGroupPayment> payments = 
							new ArrayList<SkyBillGroupPayment>();
					
					SkyBillGroupPayment payment = 
							getPaymentbyForeignKey(String.valueOf(
									result.getGROUPUNIQID()));
					if(payment!=null){
						payments.add(payment);
					}
					
					if(payments!=null){
						if(payments.size()>0){
							result.setPayments(payments);
						}
					}
					
					itemList.add(result);
				} while (cursor.moveToNext());
			}
			
			if(!cursor.isClosed())
				cursor.close();
				
			util.showLogEndWithBoolean("getAllSkyBillGroup()",
					itemList.size() > 0);
			return itemList;
		} catch (Exception ex) {
			util.showLogError("getAllSkyBillGroup()", ex);
			return itemList;
		}
	}
	
	/**
	 * Deletes all detail lines whose parent id equals foreignKey, compared as text. It returns
	 * false when the group had no lines or an error was caught.
	 */
	public boolean removeSkyBillGroupDtl(int foreignKey) {
		util.showLogStart("removeSkyBillGroupDtl()");
		try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();
			successed = db.delete(TABLEName_SkyBillGroupDtl,
					COLUMN_PARENTUNIQID + " = ?",
					new String[] { String.valueOf(foreignKey) }) > 0;
			db.close();
			util.showLogEndWithBoolean("removeSkyBillGroupDtl()", successed);
			return successed;
		} catch (Exception ex) {
			util.showLogError("removeSkyBillGroupDtl()", ex);
			return false;
		}
	}
	
	/**
	 * Inserts one detail line; SQLite assigns a new COLUMN_BILLUNIQID. getPARENTUNIQID must hold
	 * the header's GROUPUNIQID for getAllGroupDtlByForeignKey and removeSkyBillGroupDtl to find
	 * this line.
	 */
	public boolean addSkyGroupDtl(SkyBillGroupDtl item) {
		util.showLogStart("addSkyGroupDtl()");
		try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues initialValues = new ContentValues();
			
			initialValues.put(COLUMN_PARENTUNIQID, item.getPARENTUNIQID());
			initialValues.put(COLUMN_VATSTATUS, item.getVATSTATUS());
			initialValues.put(COLUMN_SECTIONRECID, item.getSECTIONRECID());
			initialValues.put(COLUMN_ITEMRECID, item.getITEMRECID());
			initialValues.put(COLUMN_ITEMNAME, item.getITEMNAME());
			initialValues.put(COLUMN_ITEMID, item.getITEMID());
			initialValues.put(COLUMN_QUANTITY, item.getQUANTITY());
			initialValues.put(COLUMN_RETURNQ, item.getRETURNQ());
			initialValues.put(COLUMN_PRICETYPE, item.getPRICETYPE());
			initialValues.put(COLUMN_PRICE, item.getPRICE());
			initialValues.put(COLUMN_AMOUNT, item.getAMOUNT());
			initialValues.put(COLUMN_DISCOUNT, item.getDISCOUNT());
			initialValues.put(COLUMN_VAT, item.getVAT());
			initialValues.put(COLUMN_CITYTAX, item.getCITYTAX());
			initialValues.put(COLUMN_ACTIONBY, item.getACTIONBY());
			initialValues.put(COLUMN_ACTIONDATE, item.getACTIONDATE());

			successed = db.insert(TABLEName_SkyBillGroupDtl, COLUMN_BILLUNIQID, initialValues) > 0;
			db.close();
			util.showLogEndWithBoolean("addSkyGroupDtl()", successed);
			return successed;
		} catch (Exception ex) {
			// This catch logs only the exception message, where most other methods pass the whole
			// exception to the logger.
			util.showLogError("addSkyGroupDtl()", ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Returns all detail lines as stored, across all groups. It returns an empty list rather than
	 * null when there are none.
	 */
	public List<SkyBillGroupDtl> getAllGroupDtl() {
		util.showLogStart("SkyBillGroupDtl()");
		SkyBillGroupDtl item = null;
		List<SkyBillGroupDtl> itemList = new ArrayList<SkyBillGroupDtl>();
		try {
			String selectQuery = "SELECT * FROM " + TABLEName_SkyBillGroupDtl;
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					item = new SkyBillGroupDtl();
					item.setBILLUNIQID(cursor
							.getInt(cursor
									.getColumnIndex(COLUMN_BILLUNIQID)));
					item.setPARENTUNIQID(cursor.getString(cursor
							.getColumnIndex(COLUMN_PARENTUNIQID)));
					item.setVATSTATUS(cursor.getString(cursor
							.getColumnIndex(COLUMN_VATSTATUS)));
					item.setSECTIONRECID(cursor.getString(cursor
							.getColumnIndex(COLUMN_SECTIONRECID)));
					item.setITEMRECID(cursor.getString(cursor
							.getColumnIndex(COLUMN_ITEMRECID)));
					item.setITEMNAME(cursor.getString(cursor
							.getColumnIndex(COLUMN_ITEMNAME)));
					item.setITEMID(cursor.getString(cursor
							.getColumnIndex(COLUMN_ITEMID)));
					// BARCODE is filled from the item id column, so it always equals ITEMID here;
					// no separate barcode column exists in the table.
					item.setBARCODE(cursor.getString(cursor
							.getColumnIndex(COLUMN_ITEMID)));
					item.setQUANTITY(cursor.getString(cursor
							.getColumnIndex(COLUMN_QUANTITY)));
					item.setRETURNQ(cursor.getString(cursor
							.getColumnIndex(COLUMN_RETURNQ)));
					item.setPRICETYPE(cursor.getString(cursor
							.getColumnIndex(COLUMN_PRICETYPE)));
					item.setPRICE(cursor.getString(cursor
							.getColumnIndex(COLUMN_PRICE)));
					item.setAMOUNT(cursor.getString(cursor
							.getColumnIndex(COLUMN_AMOUNT)));
					item.setDISCOUNT(cursor.getString(cursor
							.getColumnIndex(COLUMN_DISCOUNT)));
					item.setVAT(cursor.getString(cursor
							.getColumnIndex(COLUMN_VAT)));
					item.setCITYTAX(cursor.getString(cursor
							.getColumnIndex(COLUMN_CITYTAX)));
					item.setACTIONBY(cursor.getString(cursor
							.getColumnIndex(COLUMN_ACTIONBY)));
					item.setACTIONDATE(cursor.getString(cursor
							.getColumnIndex(COLUMN_ACTIONDATE)));
					itemList.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();
			util.showLogEndWithBoolean("SkyBillGroupDtl()",
					itemList.size() > 0);
			return itemList;
		} catch (Exception ex) {
			util.showLogError("SkyBillGroupDtl()", ex);
			return itemList;
		}
	}
	
	/**
	 * Builds a per-item sales summary for lines whose action date starts with date. Rows are
	 * grouped by item id, and quantity and amount are summed under the aliases COUNT and AMOUNT.
	 * Example: two lines with quantities '2' and '3' and amounts '10' and '15' give COUNT 5 and
	 * AMOUNT 25. Name and price come from one row of each group, so one price shows even if it
	 * varied.
	 */
	public List<SkyBillGroupDtl> getAllGroupDtl(String date) {
		util.showLogStart("SkyBillGroupDtl()");
		SkyBillGroupDtl item = null;
		List<SkyBillGroupDtl> itemList = new ArrayList<SkyBillGroupDtl>();
		try {
			String selectQuery = "SELECT "+COLUMN_ITEMNAME+", "
					+"SUM("+COLUMN_QUANTITY+") "
					+ "AS COUNT, SUM("+COLUMN_AMOUNT+") "
					+ "AS AMOUNT, "+COLUMN_PRICE
					+ " FROM " + TABLEName_SkyBillGroupDtl
					+ " WHERE "   
					+ COLUMN_ACTIONDATE+" LIKE ? GROUP BY "+COLUMN_ITEMID;
			
			util.showLogState("getAllGroupDtl", "SQL="+selectQuery);
			
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, new String[]{date+"%"});

			if (cursor.moveToFirst()) {
				do {
					item = new SkyBillGroupDtl();
					
					item.setITEMNAME(cursor.getString(cursor
							.getColumnIndex(COLUMN_ITEMNAME)));
					// SUM over numeric text returns an integer or a real, and getString renders it
					// as text, such as '5' or '2.5'. The same applies to AMOUNT below.
					item.setQUANTITY(cursor.getString(cursor
							.getColumnIndex("COUNT")));
					item.setPRICE(cursor.getString(cursor
							.getColumnIndex(COLUMN_PRICE)));
					item.setAMOUNT(cursor.getString(cursor
							.getColumnIndex("AMOUNT")));
					
					itemList.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();
			util.showLogEndWithBoolean("SkyBillGroupDtl()",
					itemList.size() > 0);
			return itemList;
		} catch (Exception ex) {
			util.showLogError("SkyBillGroupDtl()", ex);
			return itemList;
		}
	}
	
	/**
	 * Returns all detail lines of one bill group. Every text field passes through getFixedString
	 * except BARCODE, which is set from the raw item id and can therefore be null. It returns an
	 * empty list, never null, when nothing matches or an error is caught.
	 */
	public List<SkyBillGroupDtl> getAllGroupDtlByForeignKey(String foreignKey) {
		util.showLogStart("SkyBillGroupDtl()");
		SkyBillGroupDtl item = null;
		List<SkyBillGroupDtl> itemList = new ArrayList<SkyBillGroupDtl>();
		try {
			String selectQuery = "SELECT * FROM " + TABLEName_SkyBillGroupDtl
					+ " "+COLUMN_ITEMID+" WHERE "+COLUMN_PARENTUNIQID+"=?";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, 
					new String[]{foreignKey});

			if (cursor.moveToFirst()) {
				do {
					item = new SkyBillGroupDtl();
					item.setBILLUNIQID(cursor
							.getInt(cursor
									.getColumnIndex(COLUMN_BILLUNIQID)));
					item.setPARENTUNIQID(getFixedString(cursor.getString(cursor
							.getColumnIndex(COLUMN_PARENTUNIQID))));
					item.setVATSTATUS(getFixedString(cursor.getString(cursor
							.getColumnIndex(COLUMN_VATSTATUS))));
					item.setSECTIONRECID(getFixedString(cursor.getString(cursor
							.getColumnIndex(COLUMN_SECTIONRECID))));
					item.setITEMRECID(getFixedString(cursor.getString(cursor
							.getColumnIndex(COLUMN_ITEMRECID))));
					item.setITEMNAME(getFixedString(cursor.getString(cursor
							.getColumnIndex(COLUMN_ITEMNAME))));
					item.setITEMID(getFixedString(cursor.getString(cursor
							.getColumnIndex(COLUMN_ITEMID))));
					// Unlike ITEMID just above, this value skips getFixedString, so a NULL item id
					// reaches BARCODE as null rather than as 'null'.
					item.setBARCODE(cursor.getString(cursor
							.getColumnIndex(COLUMN_ITEMID)));
					item.setQUANTITY(getFixedString(cursor.getString(cursor
							.getColumnIndex(COLUMN_QUANTITY))));
					item.setRETURNQ(getFixedString(cursor.getString(cursor
							.getColumnIndex(COLUMN_RETURNQ))));
					item.setPRICETYPE(getFixedString(cursor.getString(cursor
							.getColumnIndex(COLUMN_PRICETYPE))));
					item.setPRICE(getFixedString(cursor.getString(cursor
							.getColumnIndex(COLUMN_PRICE))));
					item.setAMOUNT(getFixedString(cursor.getString(cursor
							.getColumnIndex(COLUMN_AMOUNT))));
					item.setDISCOUNT(getFixedString(cursor.getString(cursor
							.getColumnIndex(COLUMN_DISCOUNT))));
					item.setVAT(getFixedString(cursor.getString(cursor
							.getColumnIndex(COLUMN_VAT))));
					item.setCITYTAX(getFixedString(cursor.getString(cursor
							.getColumnIndex(COLUMN_CITYTAX))));
					item.setACTIONBY(getFixedString(cursor.getString(cursor
							.getColumnIndex(COLUMN_ACTIONBY))));
					item.setACTIONDATE(getFixedString(cursor.getString(cursor
							.getColumnIndex(COLUMN_ACTIONDATE))));
					itemList.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();
			util.showLogEndWithBoolean("SkyBillGroupDtl()",
					itemList.size() > 0);
			return itemList;
		} catch (Exception ex) {
			util.showLogError("SkyBillGroupDtl()", ex);
			return itemList;
		}
	}
	
	/**
	 * Returns the first detail line whose item record id equals itemRecId, or null.
	 * deleteDisusedVatInfo uses the null case to decide that a VAT item is no longer referenced.
	 */
	public SkyBillGroupDtl getGroupDtlByItemRecId(Integer itemRecId) {
		util.showLogStart("getGroupDtlByItemRecId()");
		SkyBillGroupDtl item = null;
		try {
			String selectQuery = "SELECT * FROM " + TABLEName_SkyBillGroupDtl
					+ " WHERE "+COLUMN_ITEMRECID+"=?";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, new String[]
					{String.valueOf(itemRecId)});

			if (cursor.moveToFirst()) {
				item = new SkyBillGroupDtl();
				item.setBILLUNIQID(cursor.getInt(cursor
						.getColumnIndex(COLUMN_BILLUNIQID)));
				item.setPARENTUNIQID(cursor.getString(cursor
						.getColumnIndex(COLUMN_PARENTUNIQID)));
				item.setVATSTATUS(cursor.getString(cursor
						.getColumnIndex(COLUMN_VATSTATUS)));
				item.setSECTIONRECID(cursor.getString(cursor
						.getColumnIndex(COLUMN_SECTIONRECID)));
				item.setITEMRECID(cursor.getString(cursor
						.getColumnIndex(COLUMN_ITEMRECID)));
				item.setITEMNAME(cursor.getString(cursor
						.getColumnIndex(COLUMN_ITEMNAME)));
				item.setITEMID(cursor.getString(cursor
						.getColumnIndex(COLUMN_ITEMID)));
				item.setBARCODE(cursor.getString(cursor
						.getColumnIndex(COLUMN_ITEMID)));
				item.setQUANTITY(cursor.getString(cursor
						.getColumnIndex(COLUMN_QUANTITY)));
				item.setRETURNQ(cursor.getString(cursor
						.getColumnIndex(COLUMN_RETURNQ)));
				item.setPRICETYPE(cursor.getString(cursor
						.getColumnIndex(COLUMN_PRICETYPE)));
				item.setPRICE(cursor.getString(cursor
						.getColumnIndex(COLUMN_PRICE)));
				item.setAMOUNT(cursor.getString(cursor
						.getColumnIndex(COLUMN_AMOUNT)));
				item.setDISCOUNT(cursor.getString(cursor
						.getColumnIndex(COLUMN_DISCOUNT)));
				item.setVAT(cursor.getString(cursor
						.getColumnIndex(COLUMN_VAT)));
				item.setCITYTAX(cursor.getString(cursor
						.getColumnIndex(COLUMN_CITYTAX)));
				item.setACTIONBY(cursor.getString(cursor
						.getColumnIndex(COLUMN_ACTIONBY)));
				item.setACTIONDATE(cursor.getString(cursor
						.getColumnIndex(COLUMN_ACTIONDATE)));
				}
			cursor.close();
			util.showLogEndWithBoolean("getGroupDtlByItemRecId()",
					(item==null?false:true));
			return item;
		} catch (Exception ex) {
			util.showLogError("getGroupDtlByItemRecId()", ex);
			return item;
		}
	}
	//LOCATION SKYBILL END
	
	//LOCATION VATITEMINFO START
	public boolean createVatItemInfo(Model_VatItemInfo item){
		// Insert-or-update on the caller's PK: getVatItemInfo decides whether addVatItemInfo or
		// updateVatItemInfo runs.
		Model_VatItemInfo result = getVatItemInfo(item.getPK());
		if(result==null){
			return addVatItemInfo(item);
		}else{
			return updateVatItemInfo(item);
		}
	}
	
	/**
	 * Deletes the VAT item with this id only when no detail line has it as COLUMN_ITEMRECID. It
	 * returns false when the item is still referenced or no row was deleted. There is no try
	 * block, so database errors reach the caller.
	 */
	private boolean deleteDisusedVatInfo(int id){
    	util.showLogStart("Database.deleteVatInfos");
    	boolean successed = false;
    	
    	// A detail line found here keeps the VAT item. A lookup error inside
    	// getGroupDtlByItemRecId is caught there and also returns null, which lets the delete
    	// proceed.
    	if(getGroupDtlByItemRecId(id)==null){
        	SQLiteDatabase db = this.getWritableDatabase();
        	successed = db.delete(tableVatItemInfo, VAT_PK + " = ?",
    				new String[] { String.valueOf(id) }) > 0;
    	}
    	
    	util.showLogEnd("Database.deleteVatInfos");
    	return successed;
    }
	
	/**
	 * Walks the list from getAllVatInfo and calls deleteDisusedVatInfo on each entry. Rows that
	 * getAllVatInfo leaves out, those with PK 58 or 61, are never considered. Each step runs its
	 * own lookup and delete with no transaction around them, so an error midway leaves earlier
	 * deletions in place.
	 */
	public void deleteAllDisusedVatInfos(){
    	util.showLogStart("Database.deleteAllDisusedVatInfos");
    	
    	// getAllVatInfo builds an ArrayList, so this cast holds.
    	ArrayList<Model_VatItemInfo> list = (ArrayList<Model_VatItemInfo>) 
    	getAllVatInfo();
    	
    	for(Model_VatItemInfo vatInfo:list){
    		deleteDisusedVatInfo(vatInfo.getPK());
    		util.showLogState("Database.deleteAllDisusedVatInfos", 
    				"Disused VatInfo with PK="+vatInfo.getPK()+" is deleted");
    	}
    	
    	util.showLogEnd("Database.deleteAllDisusedVatInfos");
	}
	
	/**
	 * Inserts with the caller's PK, written as text into the INTEGER PRIMARY KEY column, where
	 * SQLite stores it as a number. A missing CalcNXAT is set to 'N' on item itself before the
	 * write, so the caller's object shows the default afterwards.
	 */
	public boolean addVatItemInfo(Model_VatItemInfo item) {
		util.showLogStart("addVatItemInfo()");
		try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues initialValues = new ContentValues();
			initialValues.put(VAT_PK, String.valueOf(item.getPK()));
			initialValues.put(VAT_ItemCode, item.getItemCode());
			initialValues.put(VAT_ItemName, item.getItemName());
			initialValues.put(VAT_BillName, item.getBillName());
			initialValues.put(VAT_isInteger, item.getisInteger());
			initialValues.put(VAT_Price, item.getPrice());
			initialValues.put(VAT_WHOLEQTY, item.getWHOLEQTY());
			initialValues.put(VAT_TCWHOLEPRICE, item.getTCWHOLEPRICE());
			// The default is applied to the model, not only to the stored value, and it is applied
			// the same way in updateVatItemInfo.
			if(item.getCalcNXAT()==null)
				item.setCalcNXAT("N");
			initialValues.put(VAT_CalcNXAT, item.getCalcNXAT());
			initialValues.put(VAT_deparmentPK, item.getdeparmentPK());
			initialValues.put(VAT_CategoryPK, item.getCategoryPK());
			initialValues.put(VAT_NoatCategoryPK, item.getNoatCategoryPK());
			initialValues.put(VAT_Tax, item.getVatTax());

			successed = db.insert(tableVatItemInfo, null, initialValues) > 0;
			db.close();
			util.showLogEndWithBoolean("addVatItemInfo()", successed);
			return successed;
		} catch (Exception ex) {
			util.showLogError("addVatItemInfo()", ex);
			return false;
		}
	}
	
	/**
	 * Rewrites every column of the VAT item whose PK matches, with the same 'N' default for a
	 * missing CalcNXAT. It returns false when no row has that PK.
	 */
	public boolean updateVatItemInfo(Model_VatItemInfo item) {
		util.showLogStart("updateVatItemInfo()");
		try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues initialValues = new ContentValues();
			initialValues.put(VAT_PK, String.valueOf(item.getPK()));
			initialValues.put(VAT_ItemCode, item.getItemCode());
			initialValues.put(VAT_ItemName, item.getItemName());
			initialValues.put(VAT_BillName, item.getBillName());
			initialValues.put(VAT_isInteger, item.getisInteger());
			initialValues.put(VAT_Price, item.getPrice());
			initialValues.put(VAT_WHOLEQTY, item.getWHOLEQTY());
			initialValues.put(VAT_TCWHOLEPRICE, item.getTCWHOLEPRICE());
			if(item.getCalcNXAT()==null)
				item.setCalcNXAT("N");
			initialValues.put(VAT_CalcNXAT, item.getCalcNXAT());
			initialValues.put(VAT_deparmentPK, item.getdeparmentPK());
			initialValues.put(VAT_CategoryPK, item.getCategoryPK());
			initialValues.put(VAT_NoatCategoryPK, item.getNoatCategoryPK());
			initialValues.put(VAT_Tax, item.getVatTax());

			successed = db.update(tableVatItemInfo, initialValues, VAT_PK
					+ " = ?",
					new String[] { String.valueOf(item.getPK()) }) > 0;
			db.close();
			util.showLogEndWithBoolean("updateVatItemInfo()", successed);
			return successed;
		} catch (Exception ex) {
			util.showLogError("updateVatItemInfo()", ex);
			return false;
		}
	}
	
	/**
	 * Maps every VAT item row, with the price fields read as doubles. Rows with PK 58 or 61 are
	 * read but not added to the returned list.
	 */
	public List<Model_VatItemInfo> getAllVatInfo() {
		util.showLogStart("getAllVatInfo()");
		Model_VatItemInfo result = null;
		List<Model_VatItemInfo> itemList = new ArrayList<Model_VatItemInfo>();

		try {
			String selectQuery = "SELECT * FROM " + tableVatItemInfo;
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					result = new Model_VatItemInfo();
					result.setPK(cursor.getInt(cursor
							.getColumnIndex(VAT_PK)));
					result.setItemCode(cursor.getString(cursor
							.getColumnIndex(VAT_ItemCode)));
					result.setItemName(cursor.getString(cursor
							.getColumnIndex(VAT_ItemName)));
					result.setBillName(cursor.getString(cursor
							.getColumnIndex(VAT_BillName)));
					result.setisInteger(cursor.getString(cursor
							.getColumnIndex(VAT_isInteger)));
					result.setPrice(cursor.getDouble(cursor
							.getColumnIndex(VAT_Price)));
					result.setWHOLEQTY(cursor.getDouble(cursor
							.getColumnIndex(VAT_WHOLEQTY)));
					result.setTCWHOLEPRICE(cursor.getDouble(cursor
							.getColumnIndex(VAT_TCWHOLEPRICE)));
					result.setCalcNXAT(cursor.getString(cursor
							.getColumnIndex(VAT_CalcNXAT)));
					result.setdeparmentPK(cursor.getString(cursor
							.getColumnIndex(VAT_deparmentPK)));
					result.setCategoryPK(cursor.getString(cursor
							.getColumnIndex(VAT_CategoryPK)));
					result.setNoatCategoryPK(cursor.getString(cursor
							.getColumnIndex(VAT_NoatCategoryPK)));
					result.setVatTax(cursor.getString(cursor
							.getColumnIndex(VAT_Tax)));
					if(result.getPK()!=58 && result.getPK()!=61)
						itemList.add(result);
				} while (cursor.moveToNext());
			}
			cursor.close();
			util.showLogEndWithBoolean("getAllVatInfo()", itemList.size() > 0);
			return itemList;
		} catch (Exception ex) {
			util.showLogError("getAllVatInfo()", ex);
			return itemList;
		}
	}
	
	/**
	 * Returns the VAT item with the given PK, or null. A null theId is bound as the text 'null'
	 * and matches nothing.
	 */
	public Model_VatItemInfo getVatItemInfo(Integer theId) {
		util.showLogStart("getVatItemInfo()");
		Model_VatItemInfo result = null;
		try {
			String selectQuery = "SELECT * FROM " + tableVatItemInfo
					+ " WHERE "+VAT_PK+"=?";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, 
					new String[]{String.valueOf(theId)});

			if (cursor.moveToFirst()) {
				result = new Model_VatItemInfo();
				result.setPK(cursor.getInt(cursor
						.getColumnIndex(VAT_PK)));
				result.setItemCode(cursor.getString(cursor
						.getColumnIndex(VAT_ItemCode)));
				result.setItemName(cursor.getString(cursor
						.getColumnIndex(VAT_ItemName)));
				result.setBillName(cursor.getString(cursor
						.getColumnIndex(VAT_BillName)));
				result.setisInteger(cursor.getString(cursor
						.getColumnIndex(VAT_isInteger)));
				result.setPrice(cursor.getDouble(cursor
						.getColumnIndex(VAT_Price)));
				result.setWHOLEQTY(cursor.getDouble(cursor
						.getColumnIndex(VAT_WHOLEQTY)));
				result.setTCWHOLEPRICE(cursor.getDouble(cursor
						.getColumnIndex(VAT_TCWHOLEPRICE)));
				result.setCalcNXAT(cursor.getString(cursor
						.getColumnIndex(VAT_CalcNXAT)));
				result.setdeparmentPK(cursor.getString(cursor
						.getColumnIndex(VAT_deparmentPK)));
				result.setCategoryPK(cursor.getString(cursor
						.getColumnIndex(VAT_CategoryPK)));
				result.setNoatCategoryPK(cursor.getString(cursor
						.getColumnIndex(VAT_NoatCategoryPK)));
				result.setVatTax(cursor.getString(cursor
						.getColumnIndex(VAT_Tax)));
			}
			cursor.close();
			util.showLogEndWithBoolean("getVatItemInfo()",
					(result==null?false:true));
			return result;
		} catch (Exception ex) {
			util.showLogError("getVatItemInfo()", ex);
			return result;
		}
	}
	
	/**
	 * Returns the first VAT item whose item code equals code, or null. A null code cannot be
	 * bound; the exception is caught and gives null.
	 */
	public Model_VatItemInfo getVatItemInfoByCode(String code) {
		util.showLogStart("getVatItemInfo()");
		Model_VatItemInfo result = null;
		try {
			String selectQuery = "SELECT * FROM " + tableVatItemInfo
					+ " WHERE "+VAT_ItemCode+"=?";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery,
					new String[]{code});

			if (cursor.moveToFirst()) {
				result = new Model_VatItemInfo();
				result.setPK(cursor.getInt(cursor
						.getColumnIndex(VAT_PK)));
				result.setItemCode(cursor.getString(cursor
						.getColumnIndex(VAT_ItemCode)));
				result.setItemName(cursor.getString(cursor
						.getColumnIndex(VAT_ItemName)));
				result.setBillName(cursor.getString(cursor
						.getColumnIndex(VAT_BillName)));
				result.setisInteger(cursor.getString(cursor
						.getColumnIndex(VAT_isInteger)));
				result.setPrice(cursor.getDouble(cursor
						.getColumnIndex(VAT_Price)));
				result.setWHOLEQTY(cursor.getDouble(cursor
						.getColumnIndex(VAT_WHOLEQTY)));
				result.setTCWHOLEPRICE(cursor.getDouble(cursor
						.getColumnIndex(VAT_TCWHOLEPRICE)));
				result.setCalcNXAT(cursor.getString(cursor
						.getColumnIndex(VAT_CalcNXAT)));
				result.setdeparmentPK(cursor.getString(cursor
						.getColumnIndex(VAT_deparmentPK)));
				result.setCategoryPK(cursor.getString(cursor
						.getColumnIndex(VAT_CategoryPK)));
				result.setNoatCategoryPK(cursor.getString(cursor
						.getColumnIndex(VAT_NoatCategoryPK)));
				result.setVatTax(cursor.getString(cursor
						.getColumnIndex(VAT_Tax)));
			}
			cursor.close();
			util.showLogEndWithBoolean("getVatItemInfo()",
					(result==null?false:true));
			return result;
		} catch (Exception ex) {
			util.showLogError("getVatItemInfo()", ex);
			return result;
		}
	}
	
	/**
	 * Compares itemId with the item code column, which is the same query as getVatItemInfoByCode,
	 * and returns the first match or null.
	 */
	public Model_VatItemInfo getVatItemInfoByIdemID(String itemId) {
		util.showLogStart("getVatItemInfo()");
		Model_VatItemInfo result = null;
		try {
			String selectQuery = "SELECT * FROM " + tableVatItemInfo
					+ " WHERE "+VAT_ItemCode+"=?";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery,
					new String[]{itemId});

			if (cursor.moveToFirst()) {
				result = new Model_VatItemInfo();
				result.setPK(cursor.getInt(cursor
						.getColumnIndex(VAT_PK)));
				result.setItemCode(cursor.getString(cursor
						.getColumnIndex(VAT_ItemCode)));
				result.setItemName(cursor.getString(cursor
						.getColumnIndex(VAT_ItemName)));
				result.setBillName(cursor.getString(cursor
						.getColumnIndex(VAT_BillName)));
				result.setisInteger(cursor.getString(cursor
						.getColumnIndex(VAT_isInteger)));
				result.setPrice(cursor.getDouble(cursor
						.getColumnIndex(VAT_Price)));
				result.setWHOLEQTY(cursor.getDouble(cursor
						.getColumnIndex(VAT_WHOLEQTY)));
				result.setTCWHOLEPRICE(cursor.getDouble(cursor
						.getColumnIndex(VAT_TCWHOLEPRICE)));
				result.setCalcNXAT(cursor.getString(cursor
						.getColumnIndex(VAT_CalcNXAT)));
				result.setdeparmentPK(cursor.getString(cursor
						.getColumnIndex(VAT_deparmentPK)));
				result.setCategoryPK(cursor.getString(cursor
						.getColumnIndex(VAT_CategoryPK)));
				result.setNoatCategoryPK(cursor.getString(cursor
						.getColumnIndex(VAT_NoatCategoryPK)));
				result.setVatTax(cursor.getString(cursor
						.getColumnIndex(VAT_Tax)));
			}
			cursor.close();
			util.showLogEndWithBoolean("getVatItemInfo()",
					(result==null?false:true));
			return result;
		} catch (Exception ex) {
			util.showLogError("getVatItemInfo()", ex);
			return result;
		}
	}
	//LOCATION VATITEMINFO END
	
	//LOCATION SYSTEMCONFIG START
	public boolean addSystemConfig(Model_SystemConfig item) {
		// Uses replace, so an existing row with the same pk is removed and the new values are
		// inserted instead of the call failing. This lets the method work as insert-or-update
		// without a prior lookup.
		util.showLogStart("addSystemConfig()");
		try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues initialValues = new ContentValues();
			initialValues.put(SYSCONF_pk, item.getpk());
			initialValues.put(SYSCONF_design, item.getdesign());
			initialValues.put(SYSCONF_configName, item.getconfigName());
			initialValues.put(SYSCONF_configValue, item.getconfigValue());

			successed = db.replace(tableSystemConfig, null, initialValues) > 0;
			db.close();
			util.showLogEndWithBoolean("addSystemConfig()", successed);
			return successed;
		} catch (Exception ex) {
			util.showLogError("addSystemConfig()", ex);
			return false;
		}
	}
	
	/**
	 * Rewrites the system config row whose text pk matches. It returns false when no row has that
	 * pk or when a null pk fails to bind.
	 */
	public boolean updateSystemConfig(Model_SystemConfig item) {
		util.showLogStart("updateSystemConfig()");
		try {
			boolean successed = false;
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues initialValues = new ContentValues();
			initialValues.put(SYSCONF_pk, item.getpk());
			initialValues.put(SYSCONF_design, item.getdesign());
			initialValues.put(SYSCONF_configName, item.getconfigName());
			initialValues.put(SYSCONF_configValue, item.getconfigValue());

			successed = db.update(tableSystemConfig, initialValues, SYSCONF_pk
					+ " = ?",
					new String[] { item.getpk() }) > 0;
			db.close();
			util.showLogEndWithBoolean("updateSystemConfig()", successed);
			return successed;
		} catch (Exception ex) {
			util.showLogError("updateSystemConfig()", ex);
			return false;
		}
	}
	
	/**
	 * Maps every system config row, reading the integer key as a string, for example '3'.
	 */
	public List<Model_SystemConfig> getAllSystemConfig() {
		util.showLogStart("getAllSystemConfig()");
		Model_SystemConfig item = null;
		List<Model_SystemConfig> itemList = new ArrayList<Model_SystemConfig>();

		try {
			String selectQuery = "SELECT * FROM " + tableSystemConfig;
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					item = new Model_SystemConfig();
					item.setpk(cursor.getString(cursor.getColumnIndex(SYSCONF_pk)));
					item.setdesign(cursor.getString(cursor.getColumnIndex(SYSCONF_design)));
					item.setconfigName(cursor.getString(cursor.getColumnIndex(SYSCONF_configName)));
					item.setconfigValue(cursor.getString(cursor.getColumnIndex(SYSCONF_configValue)));
					itemList.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();
			util.showLogEndWithBoolean("getAllSystemConfig()", itemList.size() > 0);
			return itemList;
		} catch (Exception ex) {
			util.showLogError("getAllSystemConfig()", ex);
			return itemList;
		}
	}
	
	/**
	 * Returns the system config row with the given key, or null. The Integer is bound as its
	 * decimal text.
	 */
	public Model_SystemConfig getSystemConfig(Integer theId) {
		util.showLogStart("getSystemConfig()");
		Model_SystemConfig result = null;
		try {
			String selectQuery = "SELECT * FROM " + tableSystemConfig
					+ " WHERE "+SYSCONF_pk+"=?";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, 
					new String[]{String.valueOf(theId)});

			if (cursor.moveToFirst()) {
				result = new Model_SystemConfig();
				result.setpk(cursor.getString(cursor.getColumnIndex(SYSCONF_pk)));
				result.setdesign(cursor.getString(cursor.getColumnIndex(SYSCONF_design)));
				result.setconfigName(cursor.getString(cursor.getColumnIndex(SYSCONF_configName)));
				result.setconfigValue(cursor.getString(cursor.getColumnIndex(SYSCONF_configValue)));
			}
			cursor.close();
			util.showLogEndWithBoolean("getSystemConfig()",
					(result==null?false:true));
			return result;
		} catch (Exception ex) {
			util.showLogError("getSystemConfig()", ex);
			return result;
		}
	}
	
	/**
	 * condition is appended after WHERE as raw SQL text, for example colconfigName='X', so it must
	 * be a complete SQLite expression over this table's columns. The first matching row is
	 * returned, or null.
	 */
	public Model_SystemConfig getSystemConfigByCondition(String table, String condition) {
		util.showLogStart("getSystemConfig()");
		Model_SystemConfig result = null;
		try {
			String selectQuery = "SELECT * FROM " + tableSystemConfig
					+ " WHERE "+condition;
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				result = new Model_SystemConfig();
				result.setpk(cursor.getString(cursor.getColumnIndex(SYSCONF_pk)));
				result.setdesign(cursor.getString(cursor.getColumnIndex(SYSCONF_design)));
				result.setconfigName(cursor.getString(cursor.getColumnIndex(SYSCONF_configName)));
				result.setconfigValue(cursor.getString(cursor.getColumnIndex(SYSCONF_configValue)));
			}
			cursor.close();
			util.showLogEndWithBoolean("getSystemConfig()",
					(result!=null?true:false));
			return result;
		} catch (Exception ex) {
			util.showLogError("getSystemConfig()", ex);
			return result;
		}
	}
	//LOCATION SYSTEMCONFIG END
	
}
