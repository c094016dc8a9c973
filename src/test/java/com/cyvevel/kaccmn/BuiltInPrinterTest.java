/*
 * Drives the app's printer screens under Robolectric against a Printer subclass of PrinterStandIn,
 * which is bound as the service the screens connect to, and checks the talon views they lay out
 * and the bitmaps they hand the printer. Most tests build a sale through AppDriver, starting from
 * the main screen, choosing products and pressing a print button. The test then starts the printer
 * screen from the intent the main screen fired and calls assertPrinted. assertPrinted keeps the
 * printer off until the screen has captured its section bitmaps, switches it on, and compares what
 * arrived with those bitmaps in order. tearDown closes the screens so their polling threads stop
 * between tests.
 */
package com.cyvevel.kaccmn;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.kaccmn.businessProcess.SkyBillGroup;
import com.cyvevel.kaccmn.database.Model_VatItemInfo;
import com.cyvevel.kaccmn.models.TaxModel;
import com.google.gson.JsonObject;
import com.smartdevice.aidl.PrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The built-in printer jobs: BaseActivity's printer service binding, AllInOne talons on
 * BluePrinterActivity, the control talon on BuiltInPrinterActivity and the older PrinterActivity.
 * NATIVE graphics, so the captured talon sections are real pictures that can be compared.
 */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuiltInPrinterTest {

	/**
	 * The built-in printer, answering no firmware version (its module not up yet) until switched
	 * on, so a test can let the screen lay out its talon before the printer is detected. Each
	 * empty answer takes a millisecond, as a call to the device does: the screens' detection loop
	 * sleeps on Robolectric's clock, which a sleep advances at once without waiting, so without
	 * that pause their 30 s detection timeout would pass in moments.
	 */
	static class Printer extends PrinterStandIn {
		/**
		 * The detection thread reads this and the test thread writes it, so volatile makes a
		 * switch-on visible to the polling loop.
		 */
		volatile boolean on;

		@Override
		public String getFirmwareVersion1() {
			// Once on, the firmware answer of PrinterStandIn is returned, which is what the
			// screens take as the printer being found.
			if (on)
				return super.getFirmwareVersion1();
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so a screen thread that is being stopped still sees
				// it after this call returns.
				Thread.currentThread().interrupt();
			}
			return "";
		}
	}

	/**
	 * A new one for each test, bound in setUp; tests read its printed list to see what reached the
	 * paper.
	 */
	private Printer printer;
	/**
	 * Set only by saleScreen, so tickPilotTalon can pause, stop, restart and resume the main
	 * screen around Settings.
	 */
	private ActivityController<MainActivity> mainScreen;

	@Before
	public void setUp() {
		// Resets the app's state before the new printer is bound.
		AppDriver.fresh();
		printer = new Printer();
		// Registers this test's printer as the binder returned for bind requests under a null
		// component name.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, printer);
		// connected at once, as on a device, so that detection does not run its 30 s (on the clock
		// its loop advances) before the test lets the main looper deliver the connection
		shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(true);
		// These StandIns collections are static and outlive a test, so they are emptied to let the
		// isEmpty checks see only this test's sales.
		StandIns.bills.clear();
		StandIns.answers.clear();
	}

	@After
	public void tearDown() {
		// the printer screens poll the printer on their own thread until they are destroyed
		AppDriver.closeScreens();
	}

	@Test
	public void printerServiceIsBoundAndThePrinterDetected() {
		// With the AllInOne printer type, the main screen reports the connected device by its
		// Build.MODEL in a toast.
		MainActivity main = AppDriver.mainScreen("AllInOne");
		assertTrue(ShadowToast.showedToast("Холбогдсон төхөөрөмж: " + Build.MODEL));

		BuiltInPrinterActivity screen = AppDriver.start(BuiltInPrinterActivity.class, new Intent(main, BuiltInPrinterActivity.class)
				.putExtra("module_flag", 0).putExtra("products", products()));
		assertTrue(ShadowToast.showedToast("Service bind success"));
		// Waits until the printer has recorded the intent's module_flag, showing the bound service
		// was reached before detection is checked.
		AppDriver.waitFor("the module flag of the intent", () -> printer.moduleFlag == 0);
		// While the printer is off its firmware answer is empty, so the detail line stays blank.
		assertEquals("", AppDriver.text(screen, R.id.detail));

		// Switching on lets the next poll succeed, and the screen then shows the firmware version
		// followed by Printer ready.
		printer.on = true;
		AppDriver.waitFor("the printer detected", () -> AppDriver.text(screen, R.id.detail).length() > 0);
		assertEquals(PrinterStandIn.FIRMWARE_VERSION + "Printer ready", AppDriver.text(screen, R.id.detail));
		assertEquals("Хэвлэгч: " + Build.MODEL, AppDriver.text(screen, R.id.name));
	}

	@Test
	public void printerServiceThatCannotBeBoundIsReported() {
		// Robolectric refuses to bind this action, so the service never connects and the failure
		// toast shows instead.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.smartdevice.aidl.IZKCService");
		// The printer is on, so an empty detail and an empty print list can only come from the
		// failed bind, not from a silent printer.
		printer.on = true;
		BuiltInPrinterActivity screen = AppDriver.start(BuiltInPrinterActivity.class, new Intent(RuntimeEnvironment.getApplication(), BuiltInPrinterActivity.class)
				.putExtra("module_flag", 0).putExtra("products", products()));

		assertTrue(ShadowToast.showedToast("Service bind failed"));
		// Gives the screen a second of looper time; nothing is detected or printed because no
		// service connected.
		AppDriver.idle(1000);
		assertEquals("", AppDriver.text(screen, R.id.detail));
		assertTrue(printer.printed.isEmpty());
	}

	@Test
	public void individualTalonPrintsOnTheAllInOnePrinter() throws Exception {
		MainActivity main = saleScreen("AllInOne");
		// Product 1 of the seeded shop is the bread at 1,500, the figures the talon shows.
		AppDriver.choose(main, 1);
		main.findViewById(R.id.printForIndividual).performClick();
		// Robolectric does not start the next activity itself, so the intent the main screen fired
		// is taken here and started by hand.
		Intent toPrinter = AppDriver.started(main, BluePrinterActivity.class);
		BluePrinterActivity screen = AppDriver.start(BluePrinterActivity.class, toPrinter);

		// The first back-end answer for this sale holds the bill id, lottery number and QR data
		// that the talon must show.
		JsonObject answer = AppDriver.answer(0);
		View talon = ((LinearLayout) screen.findViewById(R.id.mother)).getChildAt(0);
		assertEquals("Иргэнд очих баримт", text(talon, R.id.talonType));
		assertEquals("Туршилт Дэлгүүр ХХК", text(talon, R.id.organisationName));
		assertEquals("ТТД: 5012345", text(talon, R.id.TTD));
		assertEquals("ДДТД: " + answer.get("billId").getAsString(), text(talon, R.id.DDTD));
		assertEquals("Талх", text(talon, R.id.productName));
		// 136.36 is the VAT inside 1,500 at the 10 percent rate: 1500 × 10 / 110 = 136.36.
		assertEquals("136.36₮", text(talon, R.id.NOAT));
		assertEquals("НӨАТ: 136.36₮", text(talon, R.id.totalNOAT));
		assertEquals("Төлөх дүн: 1,500₮", text(talon, R.id.amountToPay));
		assertEquals(answer.get("lottery").getAsString(), text(talon, R.id.lotteryId));
		// The QR image is decoded back through AppDriver.qr and must equal the answer's qrData.
		assertEquals(answer.get("qrData").getAsString(), AppDriver.qr(((BitmapDrawable) ((ImageView) talon.findViewById(R.id.image)).getDrawable()).getBitmap()));

		// An AllInOne talon is captured as four section bitmaps, A to D, which are printed in that
		// order.
		assertPrinted(screen, "bitMapTalonA", "bitMapTalonB", "bitMapTalonC", "bitMapTalonD");
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Handing RESULT_OK back to the main screen clears the sale list and shows the print
		// button again for the next sale.
		shadowOf(main).receiveResult(toPrinter, shadowOf(screen).getResultCode(), null);
		assertEquals(0, ((LinearLayout) main.findViewById(R.id.mother)).getChildCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.printForIndividual).getVisibility());
	}

	@Test
	public void companyTalonPrintsOnTheAllInOnePrinter() throws Exception {
		MainActivity main = saleScreen("AllInOne");
		AppDriver.choose(main, 1);
		main.findViewById(R.id.printForCompany).performClick();
		// The company's register is typed on the keypad and looked up by update; the print button
		// becomes visible only once the company is found.
		AppDriver.type(main, "6235972");
		main.findViewById(R.id.update).performClick();
		AppDriver.waitFor("the company", () -> main.findViewById(R.id.print).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.print).performClick();
		BluePrinterActivity screen = AppDriver.start(BluePrinterActivity.class, AppDriver.started(main, BluePrinterActivity.class));

		View talon = ((LinearLayout) screen.findViewById(R.id.mother)).getChildAt(0);
		assertEquals("Байгууллагад очих баримт", text(talon, R.id.talonType));
		assertEquals("6235972", text(talon, R.id.customerTTD));
		assertEquals("Номин Трейд ХХК", text(talon, R.id.customerName));
		assertPrinted(screen, "bitMapTalonA", "bitMapTalonB", "bitMapTalonC", "bitMapTalonD");
	}

	@Test
	public void bothHalvesOfADoubleTalonPrint() throws Exception {
		MainActivity main = saleScreen("AllInOne");
		// Choosing products 1 and 4 gives a double talon: two child views, each with its own bill
		// id from answers 0 and 1.
		AppDriver.choose(main, 1, 4);
		main.findViewById(R.id.printForIndividual).performClick();
		BluePrinterActivity screen = AppDriver.start(BluePrinterActivity.class, AppDriver.started(main, BluePrinterActivity.class));

		LinearLayout mother = screen.findViewById(R.id.mother);
		assertEquals(2, mother.getChildCount());
		assertEquals("ДДТД: " + AppDriver.answer(0).get("billId").getAsString(), text(mother.getChildAt(0), R.id.DDTD));
		assertEquals("Талх", text(mother.getChildAt(0), R.id.productName));
		assertEquals("ДДТД: " + AppDriver.answer(1).get("billId").getAsString(), text(mother.getChildAt(1), R.id.DDTD));
		assertEquals(LocalVariables.database.getVatItemInfo(4).getItemName(), text(mother.getChildAt(1), R.id.productName));
		// The second talon's sections carry the suffix 2 and print after all four of the first.
		assertPrinted(screen, "bitMapTalonA", "bitMapTalonB", "bitMapTalonC", "bitMapTalonD",
				"bitMapTalonA2", "bitMapTalonB2", "bitMapTalonC2", "bitMapTalonD2");
	}

	@Test
	public void pilotTalonIsStoredAndPrintedWithoutTheServer() throws Exception {
		MainActivity main = saleScreen("AllInOne");
		// The pilot-talon button stays hidden until the setting is ticked.
		assertEquals(View.GONE, main.findViewById(R.id.printForMonitor).getVisibility());
		tickPilotTalon(main, "AllInOne");
		assertEquals(View.VISIBLE, main.findViewById(R.id.printForMonitor).getVisibility());

		AppDriver.choose(main, 1);
		main.findViewById(R.id.printForMonitor).performClick();
		Intent toPrinter = AppDriver.started(main, BuiltInPrinterActivity.class);
		List<SkyBillGroup> bills = LocalVariables.database.getAllSkyBillGroup();
		assertEquals(1, bills.size());
		// A pilot talon is stored with an empty internal code, and nothing is sent to the
		// back-end, since StandIns.bills stays empty.
		assertEquals("", bills.get(0).getInternalCode());
		// TOTALAMOUNT is stored as text, so it is parsed before being compared with 1,500.
		assertEquals(1500.0, Double.parseDouble(bills.get(0).getTOTALAMOUNT()), 0);
		assertTrue(StandIns.bills.isEmpty());

		BuiltInPrinterActivity screen = AppDriver.start(BuiltInPrinterActivity.class, toPrinter);
		assertEquals("Талх", AppDriver.text(screen, R.id.productName));
		assertPrinted(screen, "bitMapTalonA", "bitMapTalonB", "bitMapTalonC", "bitMapTalonD");
	}

	@Test
	public void pilotTalonOnABluetoothPrinterPrintsOnBluetoothPrint() throws Exception {
		BluetoothDevice device = AppDriver.pairPrinter();
		// The stream that collects the bytes the paired device receives, read below as the printed
		// text.
		ByteArrayOutputStream received = AppDriver.paper(device);
		MainActivity main = saleScreen("Bluetooth");
		tickPilotTalon(main, "Bluetooth");
		// LocalVariables.BTDevice is where the device is set for the Bluetooth print screen to
		// use.
		LocalVariables.BTDevice = device;
		AppDriver.choose(main, 1);
		main.findViewById(R.id.printForMonitor).performClick();
		Intent toPrinter = AppDriver.started(main, BluetoothPrint.class);
		assertEquals("", LocalVariables.database.getAllSkyBillGroup().get(0).getInternalCode());
		assertTrue(StandIns.bills.isEmpty());

		AppDriver.start(BluetoothPrint.class, toPrinter);
		// The bytes are decoded as Cp866, in which ү prints as v, so the total reads Нийт дvн.
		AppDriver.waitFor("the talon printed", () -> received.size() > 0 && text(received).contains("Нийт дvн: 1,500"));
		assertTrue(text(received).contains("Талх"));
		// Nothing reaches the built-in printer, although its service is bound.
		assertTrue(printer.printed.isEmpty());
	}

	@Test
	public void printerActivityPrintsThroughTheBoundService() throws Exception {
		SkyBillGroup bill = new SkyBillGroup();
		// A bill built by hand with an empty customer register, so PrinterActivity needs neither a
		// sale nor the back-end.
		bill.setACTIONDATE("2024-05-01 10:00:00");
		bill.setInternalCode("001007202405010000000000000000001");
		bill.setTAXREGISTERID("");
		bill.setLottery("AB 00000001");
		PrinterActivity screen = AppDriver.start(PrinterActivity.class, new Intent(RuntimeEnvironment.getApplication(), PrinterActivity.class)
				.putExtra("bill", bill).putExtra("products", products()).putExtra("qrText", "001007202405010000000000000000001000000150000"));

		assertEquals("ДДТД: 001007202405010000000000000000001", AppDriver.text(screen, R.id.DDTD));
		assertEquals("Талх", AppDriver.text(screen, R.id.productName));
		// PrinterActivity captures a single section, bitMapTalonA.
		assertPrinted(screen, "bitMapTalonA");
		// the captured top section is set on the screen's experiment view
		assertSame(AppDriver.field(screen, "bitMapTalonA"), ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.experiment)).getDrawable()).getBitmap());
	}

	@Test
	public void aProductListPrintsOnBluePrinterActivity() throws Exception {
		// A products extra without a bill still lays out a product list that prints as the four
		// talon sections.
		BluePrinterActivity screen = AppDriver.start(BluePrinterActivity.class, new Intent(RuntimeEnvironment.getApplication(), BluePrinterActivity.class)
				.putExtra("module_flag", 0).putExtra("products", products()));

		View list = ((LinearLayout) screen.findViewById(R.id.mother)).getChildAt(0);
		assertEquals("Талх", text(list, R.id.productName));
		assertEquals("Төлөх дүн: 1,500₮", text(list, R.id.amountToPay));
		assertPrinted(screen, "bitMapTalonA", "bitMapTalonB", "bitMapTalonC", "bitMapTalonD");
	}

	@Test
	public void aReportOfOneImageIsShownAndPrinted() throws Exception {
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report");
		folder.mkdirs();
		// A black page 384 pixels wide, saved as 1.png, is the only image in the report folder.
		Bitmap page = Bitmap.createBitmap(384, 60, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.BLACK);
		try (FileOutputStream out = new FileOutputStream(new File(folder, "1.png"))) {
			page.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		BuiltInPrinterActivity screen = AppDriver.start(BuiltInPrinterActivity.class, new Intent(RuntimeEnvironment.getApplication(), BuiltInPrinterActivity.class)
				.putExtra("module_flag", 0).putExtra("report", folder.getPath() + "/"));

		// No alert shows that the folder was read without error.
		assertNull(AppDriver.alert());
		assertEquals(1, ((LinearLayout) screen.findViewById(R.id.reportSection)).getChildCount());
		printer.on = true;
		// a report other than the bill prints its last page eight more times
		AppDriver.waitFor("the page printed", () -> printer.printed.size() >= 9);
		// The first printed image must be the page itself, pixel for pixel; the count of 9 is that
		// page plus its eight repeats.
		assertTrue(page.sameAs((Bitmap) printer.printed.get(0)));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	/** A printer that never answers its firmware version is given up after 30 s on each printer screen, which says so. */
	@Test
	public void aPrinterThatNeverAnswersTimesOut() {
		// One intent serves both screens; it is copied and given its class on each pass.
		Intent intent = new Intent().putExtra("module_flag", 0).putExtra("products", products());
		for (Class<? extends Activity> type : List.of(BuiltInPrinterActivity.class, BluePrinterActivity.class)) {
			// Toasts are reset between screens so the second wait cannot pass on the first
			// screen's toast.
			ShadowToast.reset();
			AppDriver.start(type, new Intent(intent).setClass(RuntimeEnvironment.getApplication(), type));
			AppDriver.waitFor(type.getSimpleName() + "'s timeout", () -> ShadowToast.showedToast("Printer link timeout"));
			// Closed before the next screen, so the earlier screen's detection no longer polls the
			// printer.
			AppDriver.closeScreens();
		}
		SkyBillGroup bill = new SkyBillGroup();
		bill.setACTIONDATE("2024-05-01 10:00:00");
		bill.setTAXREGISTERID("");
		AppDriver.start(PrinterActivity.class, new Intent(RuntimeEnvironment.getApplication(), PrinterActivity.class)
				.putExtra("bill", bill).putExtra("products", products()).putExtra("qrText", ""));
		// PrinterActivity reports the timeout with its own message.
		AppDriver.waitFor("PrinterActivity's timeout", () -> ShadowToast.showedToast("Хэвлэгчтэй холбогдож чадсангүй"));
		assertTrue(printer.printed.isEmpty());
	}

	@Test
	public void bluetoothPrintFindsTheBuiltInPrinterAndPrintsTheTalonOnIt() throws Exception {
		// With PrinterType AllInOne, BluetoothPrint prints through the bound built-in printer
		// instead of a Bluetooth device.
		LocalVariables.PrinterType = "AllInOne";
		printer.on = true;
		AppDriver.start(BluetoothPrint.class, AppDriver.talonIntent());

		// The talon ends with a bitmap, the QR code, after text lines that arrive as strings, so
		// the wait is for a bitmap as the last item.
		AppDriver.waitFor("the talon printed", () -> printer.printed.size() > 0 && printer.printed.get(printer.printed.size() - 1) instanceof Bitmap);
		assertTrue(printer.printed.toString(), printer.printed.contains("Талх"));
		assertEquals("001007202405010000000000000000001000000150000", AppDriver.qr((Bitmap) printer.printed.get(printer.printed.size() - 1)));
	}

	/** AppDriver.saleScreen, its controller kept for tickPilotTalon. */
	private MainActivity saleScreen(String printerType) {
		mainScreen = AppDriver.saleScreen(printerType);
		return mainScreen.get();
	}

	/** In Settings, opened from the main screen's menu: ticks "pilot talon" and saves. */
	private void tickPilotTalon(MainActivity main, String printerType) {
		AppDriver.menu(main, R.id.menuSettings);
		Intent toSettings = AppDriver.started(main, SettingActivity.class);
		// The main screen is paused and stopped while Settings is in front, and restarted after
		// its result, following the activity lifecycle.
		mainScreen.pause().stop();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();
		((CheckBox) settings.findViewById(R.id.pilotTalonExist)).setChecked(true);
		AppDriver.saveSettings(settings, AppDriver.TOKEN, printerType);
		// The Settings result is delivered to the main screen, which starts the download the saved
		// settings call for.
		shadowOf(main).receiveResult(toSettings, shadowOf(settings).getResultCode(), null);
		mainScreen.restart().resume();
		// the download the saved settings start begins a moment later
		AppDriver.idle(200);
		// readyToTalon turns true once that download has ended, after which the pilot-talon button
		// can be used.
		AppDriver.waitFor("the download", () -> (Boolean) AppDriver.field(main, "readyToTalon"));
	}

	/**
	 * Lets the printer screen capture its talon sections, then switches the printer on and checks
	 * that it printed exactly those pictures, in the given order.
	 */
	private void assertPrinted(Activity screen, String... sections) throws InterruptedException {
		// Only the last section's field is polled; the screen fills it once capture has reached
		// it.
		String last = sections[sections.length - 1];
		AppDriver.waitFor("the talon sections captured", () -> AppDriver.field(screen, last) != null);
		// Nothing has printed yet, because the printer still answers an empty firmware version.
		assertTrue(printer.printed.isEmpty());
		// the screen's own first print, 100 ms after it shows, finds no printer yet
		AppDriver.idle(200);
		printer.on = true;
		// the detect thread sets printReady, then posts message 21; the looper here runs only when
		// the test lets it, so it waits for both
		long end = System.currentTimeMillis() + 10000;
		// Polled on the wall clock, not the looper, because printReady is set on the detect
		// thread; the 10 s bound ends the loop if it never comes.
		while (!(Boolean) AppDriver.field(screen, "printReady") && System.currentTimeMillis() < end)
			Thread.sleep(1);
		AppDriver.waitFor("the talon printed", () -> printer.printed.size() >= sections.length);
		// Another 500 ms of looper time lets any further print arrive, so the exact count below
		// catches a talon that printed twice.
		AppDriver.idle(500);
		assertEquals(sections.length, printer.printed.size());
		for (int i = 0; i < sections.length; i++)
			assertTrue(sections[i], ((Bitmap) AppDriver.field(screen, sections[i])).sameAs((Bitmap) printer.printed.get(i)));
	}

	/** One bread, as a sale of the seeded shop holds it. */
	private static ArrayList<Model_VatItemInfo> products() {
		// Item 1 at 1500, count 1, with a TaxModel of 136.36 VAT, the same figures the talon tests
		// expect.
		Model_VatItemInfo bread = new Model_VatItemInfo(1, "1", "Талх", "Талх", "0", 1500.0, 0, 0, "N", "1", "1", "1", "1");
		bread.refreshFormatter();
		bread.setCount(1.0);
		bread.setTax(new TaxModel(0, 136.36, 1500));
		ArrayList<Model_VatItemInfo> products = new ArrayList<>();
		products.add(bread);
		return products;
	}

	/** What the Bluetooth printer received, as text in its code page. */
	private static String text(ByteArrayOutputStream received) {
		return new String(received.toByteArray(), java.nio.charset.Charset.forName("Cp866"));
	}

	private static String text(View view, int id) {
		// Finds the view by id under the given view; a missing id or a view that is not a TextView
		// fails with an exception.
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
