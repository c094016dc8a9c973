/*
 * Runs the login flow end to end through AppDriver's statically imported helpers. loginWithToken,
 * signIn and mainScreen carry each test from settings through login to the main screen. Each test
 * starts from fresh() and reads its outcome from LocalVariables.database, the alert text or the
 * next started activity. restart calls fresh() again and relaunches from the launcher intent, so
 * stored configs and cashiers are what carry over. Some tests switch StandIns behaviour mid-test,
 * such as failCashiers or a Logo setting, to make one back-end feed fail or change.
 */
package com.cyvevel.kaccmn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevel.kaccmn.database.Model_Config;
import com.cyvevel.kaccmn.models.Cashier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

import static com.cyvevel.kaccmn.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Cashier download, login, the main screen's first download and the contract expiry, through the app's screens and the stand-in back-end. */
@RunWith(StandInRunner.class)
public class LoginAndDownloadTest {

	@Before
	public void setUp() {
		fresh();
	}

	@Test
	public void settingsWithTheTokenDownloadsTheCashiers() {
		loginWithToken(TOKEN, "BuiltIn");
		List<String> cashiers = new ArrayList<>();
		for (Cashier c : LocalVariables.database.getAllCashier())
			cashiers.add(c.getPk() + " " + c.getUsername() + " " + c.getPassword());
		// The pk, username and stored password field are joined so one contains check covers all
		// three, and the whole list is shown if it fails.
		assertTrue(cashiers.toString(), cashiers.contains("7 kassa1 81dc9bdb52d04dc20036dbd8313ed055"));
		// Exactly two, so no cashier is stored twice.
		assertEquals(2, cashiers.size());
	}

	@Test
	public void noWifiAndNoMobileRadioAsksForTheInternet() {
		ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Wifi is reported disconnected and mobile has no network info at all, so the app finds no
		// connection before any download.
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		loginWithToken(TOKEN, "BuiltIn");
		assertEquals("Интернетэд холбогдоно уу.", alert());
		// The download never ran, so no cashier is stored.
		assertEquals(0, LocalVariables.database.getAllCashier().size());
	}

	@Test
	public void aWrongTokenDownloadsNoCashierAndGoesBackToSettings() {
		LoginActivity login = loginWithToken("NOSUCHKEY", "BuiltIn");
		assertEquals(0, LocalVariables.database.getAllCashier().size());
		// next asserts the login screen started SettingActivity and takes that intent, so no other
		// follows it.
		next(login, SettingActivity.class);
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aBrokenCashierListKeepsTheStoredCashiers() {
		loginWithToken(TOKEN, "BuiltIn");
		// From here on the cashier feed fails, while the two cashiers stored by the first login
		// remain.
		StandIns.failCashiers = true;
		LoginActivity login = launch().get();
		// progressDialog is a private field of LoginActivity read through AppDriver.field; when it
		// hides, the download has ended.
		waitFor("the cashier download", () -> !((ProgressDialog) field(login, "progressDialog")).isShowing());
		assertEquals(2, LocalVariables.database.getAllCashier().size());
		signIn(login, "kassa1", "1234", false);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theRightPasswordOpensTheMainScreen() {
		LoginActivity login = loginWithToken(TOKEN, "BuiltIn");
		signIn(login, "kassa2", "5678", false);
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// cashierRecId holds the signed-in cashier's record id as a string.
		assertEquals("8", LocalVariables.cashierRecId);
	}

	@Test
	public void aWrongPasswordOrAnEmptyFieldIsRefused() {
		LoginActivity login = loginWithToken(TOKEN, "BuiltIn");
		// A wrong password and an empty one give different alerts, and neither starts the main
		// screen.
		signIn(login, "kassa1", "5678", false);
		assertEquals("Хэрэглэгчийн нэр эсвэл нууц үгээ буруу байна.", alert());
		signIn(login, "kassa1", "", false);
		assertEquals("Хэрэглэгчийн нэр эсвэл нууц үгээ бичээгүй байна.", alert());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void rememberFillsBothFieldsOnTheNextStart() {
		// Ticking remember stores both the username and the password for the next start.
		signIn(loginWithToken(TOKEN, "BuiltIn"), "kassa1", "1234", true);
		LoginActivity login = restart();
		assertEquals("kassa1", ((EditText) login.findViewById(R.id.username)).getText().toString());
		assertEquals("1234", ((EditText) login.findViewById(R.id.password)).getText().toString());
		assertTrue(((CheckBox) login.findViewById(R.id.remember)).isChecked());
		// without the box ticked, no password stays stored
		signIn(login, "kassa1", "1234", false);
		// The PassWord config reads back as an empty value.
		assertEquals("", LocalVariables.database.getConfig("PassWord").getValue());
	}

	@Test
	public void theFirstStartDownloadsTheShopDataAndShowsTheCompany() {
		MainActivity main = mainScreen("BuiltIn");
		// The first start downloads five products, the 10 percent VAT rate, branch 3, district 25,
		// two payment types and the barcode that maps to product 3.
		assertEquals(5, LocalVariables.database.getAllVatInfo().size());
		assertEquals("10", LocalVariables.database.getSystemConfigByCondition("tblSystemConfig", "coldesign=='VATRate'").getconfigValue());
		assertEquals("3", LocalVariables.database.getConfig("branchNo").getValue());
		assertEquals("25", LocalVariables.database.getConfig("district").getValue());
		assertEquals(2, LocalVariables.database.getAllPaymentType().size());
		assertEquals("3", LocalVariables.database.getBarcodeByCode("8650001000039").getProduct());
		assertEquals("Туршилт Дэлгүүр ХХК", ((TextView) main.findViewById(R.id.name)).getText().toString());
		assertEquals("5012345", ((TextView) main.findViewById(R.id.register)).getText().toString());
		// The talon counter starts at 1 on a fresh database.
		assertEquals("Талон №: 1", ((TextView) main.findViewById(R.id.talon)).getText().toString());
		File logo = new File(LocalVariables.Path + "logo.png");
		// The logo is written to LocalVariables.Path after the other data, so the test waits until
		// the file has content.
		waitFor("the logo", () -> logo.length() > 0);
	}

	@Test
	public void theMerchantFlagsComeOnTheNextStart() {
		// The merchant flags come only after a restart and a new login, not on the first start.
		mainScreen("BuiltIn");
		LoginActivity login = restart();
		signIn(login, "kassa1", "1234", false);
		next(login, MainActivity.class);
		// mIsCityPayer is set off the test thread, so the test waits for it before checking the
		// stored configs.
		waitFor("the merchant flags", () -> "Y".equals(LocalVariables.mIsCityPayer));
		assertEquals("Y", LocalVariables.database.getConfig("IsVatPayer").getValue());
		assertEquals("Y", LocalVariables.database.getConfig("IsCityPayer").getValue());
	}

	@Test
	public void aPastExpiryDateShowsTheAlertAndClosesTheMainScreen() {
		LoginActivity login = loginWithToken(TOKEN, "BuiltIn");
		// An expiry date in the past, stored before sign-in so that the main screen finds it when
		// it starts.
		LocalVariables.database.createConfig(new Model_Config("expire_date", "2020-01-01"));
		signIn(login, "kassa1", "1234", false);
		MainActivity main = next(login, MainActivity.class);
		waitFor("the expiry alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Гэрээний хугацаа хэтэрсэн байна".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// The neutral button finishes the main screen; idle(0) runs the looper so the click's work
		// is done before the check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle(0);
		assertTrue(main.isFinishing());
	}

	@Test
	public void aRefusedDownloadStillEndsAndSavedSettingsRunTheNextOne() {
		// no logo: its download, started when the queue ends, would free the queue on its own
		StandIns.settings.put("Logo", "nologo");
		MainActivity main = mainScreen("BuiltIn");
		// a wrong token: every feed of the back-end refuses
		saveSettingsFromTheMenu(main, "NOSUCHKEY");
		// 200 ms in, the refused downloads have not all ended, so readyToTalon is still false;
		// afterwards it turns true even though every download was refused.
		idle(200);
		assertFalse((Boolean) field(main, "readyToTalon"));
		waitFor("the refused downloads", () -> (Boolean) field(main, "readyToTalon"));

		// The product list before the second save; a different object afterwards shows the new
		// download replaced it.
		Object products = LocalVariables.ListVatItemInfos;
		saveSettingsFromTheMenu(main, TOKEN);
		idle(200);
		assertFalse((Boolean) field(main, "readyToTalon"));
		waitFor("the downloads", () -> (Boolean) field(main, "readyToTalon"));
		assertNotSame(products, LocalVariables.ListVatItemInfos);
	}

	/** Settings opened from the main screen's menu, saved, and its result handed back. */
	private static void saveSettingsFromTheMenu(MainActivity main, String token) {
		menu(main, R.id.menuSettings);
		Intent toSettings = started(main, SettingActivity.class);
		// Settings is built from the intent the menu fired, because Robolectric does not start it.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();
		saveSettings(settings, token, "BuiltIn");
		// The Settings result code is handed back as the main screen would receive it on a device.
		shadowOf(main).receiveResult(toSettings, shadowOf(settings).getResultCode(), null);
	}

	/** A new start of the app, as after the process ended: the launcher intent, once its cashier download is done. */
	private static LoginActivity restart() {
		fresh();
		LoginActivity login = launch().get();
		// The same end-of-download signal as in aBrokenCashierListKeepsTheStoredCashiers.
		waitFor("the cashier download", () -> !((ProgressDialog) field(login, "progressDialog")).isShowing());
		return login;
	}
}
