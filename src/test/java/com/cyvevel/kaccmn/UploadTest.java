package com.cyvevel.kaccmn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyvevel.kaccmn.businessProcess.SkyBillGroup;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending the stored talons to the back-end: the Upload screen and the main screen's automatic upload. */
@RunWith(StandInRunner.class)
public class UploadTest {

	/**
	 * Uptime taken just after sign-in; the timing test places the first automatic run 100 ms
	 * later.
	 */
	private long mainCreatedAt;

	@Before
	public void setUp() {
		AppDriver.fresh();
		StandIns.bills.clear();
		StandIns.talons.clear();
		StandIns.uploads.set(0);
	}

	@Test
	public void uploadScreenSendsThePrintedTalonsOnce() {
		// Three identical sales of two units of one item, each paid 3000.00 as the assertions
		// below show.
		MainActivity main = readyToSell(AppDriver.mainScreen("AllInOne"));
		for (int i = 0; i < 3; i++) sellAndPrint(main);
		UploadActivity upload = openUpload(main);
		// An empty date means no upload has happened yet.
		assertEquals("", AppDriver.text(upload, R.id.date));
		assertEquals("Илгээх талон: 3", AppDriver.text(upload, R.id.status));

		upload.findViewById(R.id.upload).performClick();
		AppDriver.waitFor("the screen to show nothing left", () -> AppDriver.text(upload, R.id.status).equals("Илгээх талон: 0"));
		// One call carries all three talons.
		assertEquals(1, StandIns.uploads.get());
		assertEquals(StandIns.bills.keySet(), StandIns.talons.keySet());
		for (String billId : StandIns.bills.keySet()) {
			JsonObject talon = JsonParser.parseString(String.valueOf((Object) StandIns.talons.get(billId))).getAsJsonObject();
			JsonObject answer = JsonParser.parseString(String.valueOf((Object) StandIns.answers.get(billId))).getAsJsonObject();
			// Each uploaded talon carries the back-end's internalCode for its bill, which ties the
			// upload to the bill answer.
			assertEquals(answer.get("internalCode").getAsString(), talon.get("TCTAXDDTDY").getAsString());
			assertEquals("3000.00", talon.getAsJsonArray("pBillPayments").get(0).getAsJsonObject().get("TCAMOUNT").getAsString());
			assertEquals("Талх", talon.getAsJsonArray("pBillDetails").get(0).getAsJsonObject().get("TCITEMNAME").getAsString());
			assertEquals("2.0", talon.getAsJsonArray("pBillDetails").get(0).getAsJsonObject().get("TCQUANTITY").getAsString());
		}
		assertEquals(0, unsent().size());
		String lastUpload = LocalVariables.database.getConfig("LastUploadDate").getValue();
		assertEquals(lastUpload, AppDriver.text(upload, R.id.date));
		// With nothing left to send, the upload button hides; reopening the screen below makes no
		// further call.
		assertEquals(View.GONE, upload.findViewById(R.id.upload).getVisibility());

		upload.finish();
		UploadActivity again = openUpload(main);
		assertEquals(lastUpload, AppDriver.text(again, R.id.date));
		assertEquals("Илгээх талон: 0", AppDriver.text(again, R.id.status));
		assertEquals(View.GONE, again.findViewById(R.id.upload).getVisibility());
		assertEquals(1, StandIns.uploads.get());
	}

	@Test
	public void refusedUploadShowsFailureAndLeavesTalonsUnsent() {
		MainActivity main = readyToSell(AppDriver.mainScreen("AllInOne"));
		for (int i = 0; i < 3; i++) sellAndPrint(main);
		StandIns.failUploads = true;
		UploadActivity upload = openUpload(main);
		upload.findViewById(R.id.upload).performClick();
		AppDriver.waitFor("the failure alert", () -> "Амжилтгүй илгээгдлээ".equals(AppDriver.alert()));

		assertEquals(1, StandIns.uploads.get());
		assertTrue(StandIns.talons.isEmpty());
		assertEquals(3, unsent().size());
		assertNull(LocalVariables.database.getConfig("LastUploadDate"));
		assertEquals("Илгээх талон: 3", AppDriver.text(openUpload(main), R.id.status));
	}

	@Test
	public void backArrowAsksBeforeLeaving() {
		UploadActivity upload = openUpload(AppDriver.mainScreen("AllInOne"));

		upload.findViewById(R.id.back).performClick();
		ChoosePopup popup = AppDriver.next(upload, ChoosePopup.class);
		assertEquals("Та энэ цонхноос гарахдаа итгэлтэй байна уу?", AppDriver.text(popup, R.id.detail));
		// Answering no keeps the screen open; answering yes closes it.
		answer(upload, popup, R.id.no);
		assertFalse(upload.isFinishing());

		upload.findViewById(R.id.back).performClick();
		answer(upload, AppDriver.next(upload, ChoosePopup.class), R.id.yes);
		assertTrue(upload.isFinishing());
	}

	@Test
	public void mainScreenSendsUnsentTalonsEveryInterval() {
		MainActivity main = readyToSell(mainScreen(settings -> {
			((CheckBox) settings.findViewById(R.id.autoTalonSend)).setChecked(true);
			((EditText) settings.findViewById(R.id.autoTalonSendInterval)).setText("10080");
		}));
		// a week: while a printer screen is open, its detection loop's SystemClock.sleep moves the test clock on (about 2 h per talon here)
		long interval = 10080L * 60 * 1000;
		// 10080 minutes × 60 × 1000 = 604,800,000 ms per interval.
		long firstRun = mainCreatedAt + 100;
		for (int i = 0; i < 3; i++) sellAndPrint(main);
		Set<String> firstThree = new HashSet<>(StandIns.bills.keySet());

		// One second short of the interval no upload has run; at the interval the run sends the
		// three talons sold so far.
		idleUntil(firstRun + interval - 1000);
		assertEquals(0, StandIns.uploads.get());
		idleUntil(firstRun + interval);
		AppDriver.waitFor("the automatic upload", () -> StandIns.talons.size() == 3);
		assertEquals(firstThree, StandIns.talons.keySet());
		// the answer is handled on OkHttp's thread, whose database writes close the shared database: read it once the dialog is gone
		ProgressDialog uploading = (ProgressDialog) AppDriver.field(AppDriver.field(main, "business"), "progressDialog");
		AppDriver.waitFor("the upload's answer handled", () -> !uploading.isShowing());
		assertTrue(unsent().isEmpty());
		assertNotNull(LocalVariables.database.getConfig("LastUploadDate"));

		StandIns.talons.clear();
		sellAndPrint(main);
		String fourth = new ArrayList<>(StandIns.bills.keySet()).get(3);
		// The second run, one interval later, sends only the fourth talon, because the first three
		// are already marked sent.
		idleUntil(firstRun + 2 * interval - 1000);
		assertEquals(1, StandIns.uploads.get());
		idleUntil(firstRun + 2 * interval);
		AppDriver.waitFor("the second automatic upload", () -> StandIns.uploads.get() == 2 && !StandIns.talons.isEmpty());
		assertEquals(List.of(fourth), new ArrayList<>(StandIns.talons.keySet()));
	}

	@Test
	public void onlyUnsentTalonsWithABillIdAreSent() {
		MainActivity main = readyToSell(mainScreen(settings ->
				((CheckBox) settings.findViewById(R.id.pilotTalonExist)).setChecked(true)));
		sellAndPrint(main);
		String first = new ArrayList<>(StandIns.bills.keySet()).get(0);
		UploadActivity upload = openUpload(main);
		upload.findViewById(R.id.upload).performClick();
		AppDriver.waitFor("the first upload", () -> AppDriver.text(upload, R.id.status).equals("Илгээх талон: 0"));
		assertEquals(List.of(first), new ArrayList<>(StandIns.talons.keySet()));
		upload.finish();

		// a monitor talon gets no bill id from the back-end
		AppDriver.scan(main, "8650001000015", 1, 2);
		// The monitor print is closed with back, and only the sale after it is expected in the
		// second upload.
		main.findViewById(R.id.printForMonitor).performClick();
		print(main, BuiltInPrinterActivity.class, R.id.back);
		sellAndPrint(main);
		String second = new ArrayList<>(StandIns.bills.keySet()).get(1);

		StandIns.talons.clear();
		UploadActivity next = openUpload(main);
		// The date shown is the stored date of the first upload, and only one talon waits even
		// though two prints were made since.
		assertEquals(LocalVariables.database.getConfig("LastUploadDate").getValue(), AppDriver.text(next, R.id.date));
		assertEquals("Илгээх талон: 1", AppDriver.text(next, R.id.status));
		next.findViewById(R.id.upload).performClick();
		AppDriver.waitFor("the second upload", () -> AppDriver.text(next, R.id.status).equals("Илгээх талон: 0"));
		assertEquals(List.of(second), new ArrayList<>(StandIns.talons.keySet()));
	}

	@Test
	public void closedScreensStopPolling() {
		MainActivity first = mainScreen(settings -> {
			((CheckBox) settings.findViewById(R.id.autoTalonSend)).setChecked(true);
			((EditText) settings.findViewById(R.id.autoTalonSendInterval)).setText("10080");
		});
		// A second main screen is built from the first one's intent, so the test controls its
		// lifecycle.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup();
		menu(main.get(), R.id.menuUpload);
		ActivityController<UploadActivity> upload = Robolectric.buildActivity(UploadActivity.class, AppDriver.started(main.get(), UploadActivity.class)).setup();
		// While alive, both screens have their polling runnable queued; after destroy neither may
		// remain, or the loops would outlive the screens.
		assertTrue(posted(upload.get(), "theHandler", "waiter"));
		assertTrue(posted(main.get(), "baseHandler", "executeUploadTalonProcess"));
		upload.pause().stop().destroy();
		main.pause().stop().destroy();
		assertFalse(posted(upload.get(), "theHandler", "waiter"));
		assertFalse(posted(main.get(), "baseHandler", "executeUploadTalonProcess"));
	}

	/** Whether the screen's handler still holds its runnable. */
	private static boolean posted(Activity screen, String handler, String runnable) {
		// Reads the private handler and runnable by name; hasCallbacks stays true while that
		// runnable is still queued.
		return ((Handler) AppDriver.field(screen, handler)).hasCallbacks((Runnable) AppDriver.field(screen, runnable));
	}

	/** The Settings screen at first start, with extra settings made before saving, then the cashier signed in. */
	private MainActivity mainScreen(Consumer<SettingActivity> extraSettings) {
		LoginActivity login = AppDriver.loginWithToken(AppDriver.TOKEN, "AllInOne", extraSettings);
		AppDriver.idle(1500);
		AppDriver.signIn(login, "kassa1", "1234", false);
		mainCreatedAt = SystemClock.uptimeMillis();
		MainActivity main = AppDriver.next(login, MainActivity.class);
		// readyToTalon is the main screen's own flag that its start-up downloads are done.
		AppDriver.waitFor("the main screen's downloads", () -> (Boolean) AppDriver.field(main, "readyToTalon"));
		return main;
	}

	/** On first start the merchant is looked up before the registration id is known; the menu's download fetches it. */
	private static MainActivity readyToSell(MainActivity main) {
		menu(main, R.id.menuDataDownload);
		// Waits both for the merchant flags and for the downloads to settle again after the menu
		// action.
		AppDriver.waitFor("the merchant data", () -> LocalVariables.mIsVatPayer.length() > 0 && (Boolean) AppDriver.field(main, "readyToTalon"));
		return main;
	}

	/** Sells to an individual and prints the talon on the built-in printer, as the cashier does. */
	private static void sellAndPrint(MainActivity main) {
		AppDriver.scan(main, "8650001000015", 1, 2);
		main.findViewById(R.id.printForIndividual).performClick();
		print(main, BluePrinterActivity.class, R.id.finish);
	}

	/** Runs the printer screen the main screen started until it printed, closes it and hands its result back. */
	private static void print(MainActivity main, Class<? extends Activity> type, int close) {
		Intent toPrinter = AppDriver.started(main, type);
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, toPrinter).setup();
		Activity printer = screen.get();
		// Counts prints made before this screen, so only a new print ends the wait.
		int printed = AppDriver.printer.printed.size();
		AppDriver.waitFor("the talon printed", () -> {
			if (AppDriver.printer.printed.size() > printed) return true;
			// the automatic print may come before the talon's pictures are ready: then the cashier presses print
			if ((Boolean) AppDriver.field(printer, "printReady") && AppDriver.field(printer, "bitMapTalonD") != null)
				printer.findViewById(R.id.print).performClick();
			return false;
		});
		// Closes the screen, ends its lifecycle and hands its result to the main screen, which
		// Robolectric does not do by itself.
		printer.findViewById(close).performClick();
		screen.pause().stop().destroy();
		shadowOf(main).receiveResult(toPrinter, shadowOf(printer).getResultCode(), null);
		// Runs whatever the result posted to the main looper.
		AppDriver.idle(0);
	}

	private static UploadActivity openUpload(MainActivity main) {
		menu(main, R.id.menuUpload);
		return AppDriver.next(main, UploadActivity.class);
	}

	private static void menu(MainActivity main, int item) {
		AppDriver.menu(main, item);
		AppDriver.idle(0);
	}

	private static void answer(UploadActivity upload, ChoosePopup popup, int button) {
		popup.findViewById(button).performClick();
		shadowOf(upload).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), null);
		AppDriver.idle(0);
	}

	private static void idleUntil(long uptime) {
		// Moves the clock forward by the gap between now and the target uptime.
		AppDriver.idle(uptime - SystemClock.uptimeMillis());
	}

	private static List<SkyBillGroup> unsent() {
		// The tests treat the size of this list as the number of talons still to send.
		return LocalVariables.database.getAllSkyBillGroupWithDetailsLimited();
	}
}
