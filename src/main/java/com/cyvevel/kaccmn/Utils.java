/*
 * A per-Activity helper that groups logging, toasts, alert dialogs, number and date formatting,
 * file writing, bitmap slicing and a network check. The constructor keeps the Activity and builds
 * the date formatters once; the log methods, toasts, alerts and connectivity check all work
 * through that Activity. The date conversion methods share the SimpleDateFormat fields, which are
 * not thread-safe, so concurrent calls on one instance can corrupt results. Most conversion
 * helpers swallow failures and return an empty string or null instead of throwing.
 */
package com.cyvevel.kaccmn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.cyvevel.kaccmn.database.Model_VatItemInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Utils {
	private ProgressDialog progressDialog;
	private Activity context;
	private String activityName;
	private String companyCode;
	/**
	 * Built with the device's default locale at construction time and reused by every date helper
	 * below.
	 */
	private SimpleDateFormat timeFormat, timeBriefFormat, monthFormat,
			dateFormat;
	/**
	 * Only assigned by getCurrentCalendar; nothing else reads it.
	 */
	private Calendar currentCalendar;

	public Utils(Activity cntxt) {
		this.context = cntxt;
		// Log tag shared by all showLog* methods, e.g. "MainActivity-log" for an Activity whose
		// local class name is MainActivity.
		activityName = context.getLocalClassName() + "-log";
		timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		timeBriefFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		monthFormat = new SimpleDateFormat("yyyy-MM");
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	}

	public void showToastLong(String txt) {
		Toast.makeText(context, txt, Toast.LENGTH_LONG).show();
	}

	public void showToast(String txt) {
		Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
	}

	public void showLogEnd(String functionName) {
		Log.i(activityName, functionName + " - Finished");
	}

	public void showLogEndWithBoolean(String functionName, boolean result) {
		if (result) {
			Log.i(activityName, functionName + " - Finished: YES");
		} else {
			Log.i(activityName, functionName + " - Finished: NO");
		}
	}

	public void showLogStart(String functionName) {
		Log.i(activityName, functionName + " - Started");
	}

	public void showLogError(String functionName, String error) {
		Log.i(activityName, functionName + " - Error: " + error);
	}

	public void showLogError(String functionName, Exception ex) {
		Log.i(activityName, functionName + " - Error: " + ex.getMessage());
	}

	public void showLogIfYes(String functionName, String condition) {
		Log.i(activityName, functionName + " - If: " + condition + " - TRUE");
	}

	public void showLogIfNo(String functionName, String condition) {
		Log.i(activityName, functionName + " - If: " + condition + " - FALSE");
	}

	public void showLogState(String functionName, String state) {
		Log.i(activityName, functionName + " - State: " + state);
	}

	public void showLogStateByTag(String tagName, String state) {
		Log.i(tagName, " State: " + state);
	}

	/**
	 * The formatter comes from the default locale, which by default keeps at most three fraction
	 * digits; only the grouping separator is forced to a comma, so 1234567.5 becomes
	 * "1,234,567.5₮" where the locale's decimal mark is a dot.
	 */
	public String getCurrencyAmount(double item) {
		DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
		symbols.setGroupingSeparator(',');
		formatter.setDecimalFormatSymbols(symbols);
		return formatter.format(item) + "₮";
	}

	public String getSeparatedAmount(double item) {
		DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
		symbols.setGroupingSeparator(',');
		formatter.setDecimalFormatSymbols(symbols);
		return formatter.format(item);
	}

	public int getIntFromString(String item) {
		// Long.valueOf throws NumberFormatException on non-numeric text; values above the int
		// range are clamped, so "3000000000" yields 2147483647.
		long result = Long.valueOf(item);
		if (result > Integer.MAX_VALUE) {
			result = Integer.MAX_VALUE;
		}
		return (int) result;
	}

	/**
	 * Null, an empty string and the text "null" in any case all map to 0; any other non-numeric
	 * text throws NumberFormatException.
	 */
	public double getDoubleFromJsonString(String item) {
		double result = 0;
		if (item == null)
			return result;
		if (item.equalsIgnoreCase("") || item.equalsIgnoreCase("null"))
			return result;
		return result = Double.valueOf(item);
	}

	public String formatDouble(double value) {
		Double rounded = round(value, 2);
		// String.format uses the default locale and may print a comma as the decimal mark, so it
		// is replaced to always give a dot; 3.14159 becomes "3.14".
		return String.format("%.2f", rounded).replace(",", ".");
	}

	public String formatDoubleHundred(double value) {
		Double rounded = round(value, 2);
		String number = String.format("%.2f", rounded).replace(",", ".");
		// The comma is turned into a dot before Double.valueOf so parsing works in comma-decimal
		// locales; the result is then grouped, so 1234.567 becomes "1,234.57".
		return getSeparatedAmount(Double.valueOf(number));
	}

	private String formatDoubleTenth(double value) {
		Double rounded = round(value, 1);
		String number = String.format("%.1f", rounded).replace(",", ".");
		return getSeparatedAmount(Double.valueOf(number));
	}

	/**
	 * new BigDecimal(double) takes the exact binary value, so 1.005, stored slightly below 1.005,
	 * rounds HALF_UP to 1.0 rather than 1.01.
	 */
	private double round(double value, int scale) {
		if (scale < 0)
			throw new IllegalArgumentException();
		return new BigDecimal(value).setScale(scale,
				RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Returns a string of len spaces; zero or a negative len gives an empty string.
	 */
	private String getBlankText(int len) {
		String temp = "";
		for (int i = 0; i < len; i++) {
			temp += " ";
		}
		return temp;
	}

	/**
	 * Shows a dialog with a single neutral button that only dismisses it, leaving the Activity
	 * open.
	 */
	public void Alert(String text) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Анхаар");
		alertDialog.setMessage(text);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Хаах",

		new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		alertDialog.show();
	}

	public void AlertExit(String text) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Анхаар");
		alertDialog.setMessage(text);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Хаах",

		new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Finishes the owning Activity after the dialog is dismissed, so the user cannot
				// stay on the screen.
				context.finish();
			}
		});
		alertDialog.show();
	}

	/**
	 * Sums getAmount over the list into an int; an empty list gives 0.
	 */
	public int getTotalAmount(ArrayList<Model_VatItemInfo> products) {
		int total = 0;
		for (int i = 0; i < products.size(); i++) {
			total += products.get(i).getAmount();
		}

		return total;
	}

	public String readAll(Reader rd) {
		showLogStart("readAll");
		StringBuilder sb = new StringBuilder();
		try {
			int cp;
			// Reads one character at a time until end of stream and never closes the reader; an
			// IOException yields null, which callers can tell apart from an empty result.
			while ((cp = rd.read()) != -1) {
				sb.append((char) cp);
			}
		} catch (IOException ex) {
			showLogError("readAll", "IOException: " + ex.getMessage());
			return null;
		}
		showLogEnd("readAll");
		return sb.toString();
	}

	public String FixForRussianFont(String text) {
		// Replaces four Cyrillic letters with single ASCII characters; every other character is
		// left unchanged.
		return text.replace('ө', 'e').replace('Ө', '@').replace('Ү', 'Y')
				.replace('ү', 'v');
	}

	public byte[] stringToHex(String string) {
		// Fixed 256-byte buffer: the first four bytes stay zero and characters are stored from
		// index 4, each cut to its low 8 bits, so a string longer than 252 characters throws
		// ArrayIndexOutOfBoundsException.
		byte qrCode[] = new byte[256];
		StringBuilder buf = new StringBuilder(200);
		int k = 4;
		for (char ch : string.toCharArray()) {
			buf.append(ch);
			if (buf.length() > 0) {
				qrCode[k] = (byte) ch;
			}
			k++;
		}
		return qrCode;
	}

	/**
	 * Any failure, such as a null calendar, gives an empty string rather than an exception.
	 */
	private String FormatedTime(Calendar calendar) {
		String result = "";
		try {
			result = timeFormat.format(calendar.getTime());
		} catch (Exception e) {
		}
		return result;
	}

	private String FormatedTimeBrief(Calendar calendar) {
		String result = "";
		try {
			result = timeBriefFormat.format(calendar.getTime());
		} catch (Exception e) {
		}
		return result;
	}

	public String CalendareToString(Calendar calendar) {
		String result = "";
		try {
			result = dateFormat.format(calendar.getTime());
		} catch (Exception e) {
		}
		return result;
	}

	public String CalendareToMonthString(Calendar calendar) {
		String result = "";
		try {
			result = monthFormat.format(calendar.getTime());
		} catch (Exception e) {
		}
		return result;
	}

	public String DateToMonthString(Date date) {
		String result = "";
		try {
			// date.getTime() passes a long, which DateFormat.format(Object) accepts as
			// milliseconds since the epoch.
			result = monthFormat.format(date.getTime());
		} catch (Exception e) {
		}
		return result;
	}

	public String DateToString(Date date) {
		String result = "";
		try {
			result = dateFormat.format(date.getTime());
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Text that does not match yyyy-MM-dd returns null, so callers must check the result.
	 */
	public Date StringToDate(String text) {
		Date date = null;
		try {
			date = dateFormat.parse(text);
		} catch (Exception e) {
		}
		return date;
	}

	public ArrayList<Date> getDatesBetween(Date startDate, Date endDate) {
		ArrayList<Date> datesInRange = new ArrayList<Date>();
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(startDate);

		Calendar endCalendar = new GregorianCalendar();
		endCalendar.setTime(endDate);
		// Moves the end to the next day at the same time of day so the end date's own day is
		// included: start Jan 1 10:00 and end Jan 3 09:00 gives a limit of Jan 4 09:00 and returns
		// Jan 1, 2 and 3 at 10:00.
		endCalendar.set(endCalendar.get(Calendar.YEAR),
				endCalendar.get(Calendar.MONTH),
				endCalendar.get(Calendar.DATE) + 1);

		while (calendar.before(endCalendar)) {
			datesInRange.add(calendar.getTime());
			calendar.add(Calendar.DATE, 1);
		}
		return datesInRange;
	}

	public ArrayList<Date> getDatesBetween(Calendar firstCalendar,
			Calendar endCalendar) {
		ArrayList<Date> datesInRange = new ArrayList<Date>();
		// Clones so that stepping the loop forward does not change the caller's calendar.
		Calendar theCalendar = (Calendar) firstCalendar.clone();
		Calendar calendar = new GregorianCalendar();
		// The limit is the last day of endCalendar's month at the current time of day, because
		// only year, month and day are set on a new calendar; a first calendar at 08:00 called at
		// 12:00 for March gives Mar 1 to Mar 31, but a first time later than now leaves out the
		// last day.
		calendar.set(endCalendar.get(Calendar.YEAR),
				endCalendar.get(Calendar.MONTH),
				endCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));

		while (theCalendar.before(calendar)) {
			datesInRange.add(theCalendar.getTime());
			theCalendar.add(Calendar.DATE, 1);
		}
		return datesInRange;
	}

	/**
	 * Creates the directory, deletes any old file of the same name, then writes path/filename.png;
	 * returns false on any I/O error.
	 */
	public boolean storeImage(Bitmap imageData, String path, String filename) {
		showLogStart("storeImage");
		File sdIconStorageDir = new File(path);
		sdIconStorageDir.mkdirs();
		try {
			String filePath = sdIconStorageDir.toString() + "/" + filename
					+ ".png";

			File file = new File(filePath);
			if (file.exists()) {
				showLogState("storeImage", "file.exists()");
				showLogState("storeImage", "file deleted=" + file.delete());
			}

			FileOutputStream fileOutputStream = new FileOutputStream(filePath);

			BufferedOutputStream bos = new BufferedOutputStream(
					fileOutputStream);

			try {
				// PNG is lossless, so the quality value of 100 has no effect.
				imageData.compress(Bitmap.CompressFormat.PNG, 100, bos);

				bos.flush();
			} finally {
				// Closing in finally releases the file even when compress or flush throws.
				bos.close();
			}

		} catch (FileNotFoundException e) {
			showLogError("storeImage", e);
			return false;
		} catch (IOException e) {
			showLogError("storeImage", e);
			return false;
		}

		showLogEnd("storeImage");
		return true;
	}

	public String getCurrentTime() {
		try {
			// Uses slashes instead of the dashes of the shared formatters and builds a fresh
			// formatter on each call.
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			return dateFormat.format(cal.getTime());
		} catch (Exception ex) {
			showLogError("getCurrentTime", ex);
			return "";
		}
	}

	public boolean checkConnection() {
		// Logs start and end under the name setConfigurations.
		showLogStart("setConfigurations");
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Wi-Fi is checked first, then mobile; if neither is connected or connecting, an alert is
		// shown and false is returned.
		if (wifi.isConnectedOrConnecting()) {
			showLogEnd("setConfigurations");
			return true;
		} else if (mobile != null && mobile.isConnectedOrConnecting()) {
			showLogEnd("setConfigurations");
			return true;
		} else {
			Alert("Интернетэд холбогдоно уу.");
			showLogEnd("setConfigurations");
			return false;
		}
	}

	public byte[] encryptMD5(byte[] data) throws Exception
	/* Computes the MD5 digest of the data */
	{
		// Returns the 16-byte MD5 digest; NoSuchAlgorithmException is passed on through the throws
		// clause.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(data);
		return md5.digest();
	}

	public Bitmap[][] splitBitmap(Bitmap bitmap, int xCount, int yCount) {
		// Allocate a two dimensional array to hold the individual images.
		Bitmap[][] bitmaps = new Bitmap[xCount][yCount];
		// Integer division drops leftover pixels, so a 100-pixel width split into 3 columns gives
		// 33-pixel tiles and ignores the last column; a count of zero throws ArithmeticException.
		int width, height;
		// Divide the original bitmap width by the desired vertical column count
		width = bitmap.getWidth() / xCount;
		// Divide the original bitmap height by the desired horizontal row count
		height = bitmap.getHeight() / yCount;
		// Loop the array and create bitmaps for each coordinate
		for (int x = 0; x < xCount; ++x) {
			for (int y = 0; y < yCount; ++y) {
				// Create the sliced bitmap
				bitmaps[x][y] = Bitmap.createBitmap(bitmap, x * width, y
						* height, width, height);
			}
		}
		// Return the array
		return bitmaps;
	}

	public Calendar getCurrentCalendar() {
		// Makes a new Calendar set to now on every call and stores it in the field before
		// returning it.
		currentCalendar = Calendar.getInstance();
		return currentCalendar;
	}

	/**
	 * Overwrites any existing file at path; on success shows a toast, on any failure shows two
	 * toasts and returns null instead of the File.
	 */
	public File createFile(String json, String path) {
		File file = new File(path);
		showLogState("createFile", path);
		try {
			Writer output = new BufferedWriter(new FileWriter(file));
			try {
				output.write(json);
			} finally {
				output.close();
			}
			showToastLong("Файл үүссэн.");
		} catch (Exception e) {
			showToastLong("Файл үүссэхэд алдаа: " + e.getMessage());
			showToastLong("Файл үүсэхэд алдаа гарлаа.");
			file = null;
		}
		return file;
	}
}
