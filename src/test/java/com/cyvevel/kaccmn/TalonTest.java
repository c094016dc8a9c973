package com.cyvevel.kaccmn;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevel.kaccmn.businessProcess.SkyBillGroup;
import com.cyvevel.kaccmn.businessProcess.SkyBillGroupDtl;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Talons for an individual, a company and a mixed sale, sent to the stand-in back-end, stored and
 * printed on a paired Bluetooth printer; the tax rules and the double-talon branches they rest on.
 */
@RunWith(StandInRunner.class)
public class TalonTest {

	/**
	 * Printer text is encoded in Cp866, so expected Cyrillic strings are encoded the same way
	 * before the raw bytes are searched.
	 */
	private static final Charset CP866 = Charset.forName("Cp866");
	/**
	 * The line end the app sends to the printer: newline, carriage return and a zero byte, as the
	 * single line printed on connecting shows.
	 */
	private static final byte[] LINE_END = {0x0A, 0x0D, 0x00};

	/**
	 * Everything the paired printer has received since its paper was last taken; replaced after
	 * each printer choice.
	 */
	private ByteArrayOutputStream printed;
	private BluetoothDevice printer;

	@Before
	public void setUp() throws Exception {
		AppDriver.fresh();
		StandIns.bills.clear();
		StandIns.answers.clear();
		StandIns.cancelled.clear();
		printer = AppDriver.pairPrinter();
		// The device list row shows this name, which the first test checks.
		shadowOf(printer).setName("MPT-II");
		printed = AppDriver.paper(printer);
	}

	@Test
	public void withNoPrinterChosenPrintingOpensTheChoiceThatConnectsPrintsAndKeepsThePrinter() {
		MainActivity main = ready();
		AppDriver.scan(main, "1", 1, 1);

		// With no printer remembered, the print button opens the device choice instead of sending
		// a bill. Its list holds the one paired device, shown by name and MAC address.
		main.findViewById(R.id.printForIndividual).performClick();
		BluetoothConnection screen = AppDriver.next(main, BluetoothConnection.class);
		ListView devices = screen.findViewById(R.id.devicesListView);
		assertEquals(1, devices.getCount());
		View row = devices.getAdapter().getView(0, null, devices);
		assertEquals("Нэр: MPT-II", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Мак хаяг: 00:11:22:33:44:55", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

		shadowOf(devices).performItemClick(0);
		// Connecting finishes off the main thread, so the test polls until LocalVariables.BTDevice
		// is set; later prints reuse that field.
		AppDriver.waitFor("the printer connection", () -> LocalVariables.BTDevice != null);

		assertEquals("Холбогдсон", ((TextView) screen.findViewById(R.id.status)).getText().toString());
		assertEquals(printer, LocalVariables.BTDevice);
		// On connecting, the choice prints one line of text ending in LINE_END and nothing else,
		// and no bill reaches the back-end.
		assertEquals("Хэвлэхэд бэлэн байна.\n\r\0", new String(printed.toByteArray(), CP866));
		assertTrue(StandIns.bills.isEmpty());
	}

	@Test
	public void searchForNewPrintersStopsListeningWhenTheChoiceCloses() {
		ActivityController<BluetoothConnection> screen = Robolectric.buildActivity(BluetoothConnection.class).setup();
		((CompoundButton) screen.get().findViewById(R.id.connectedDevices)).setChecked(false);
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(found).size());

		// Destroying the screen must unregister that receiver; otherwise found-device broadcasts
		// would still reach a screen that is gone.
		screen.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(found).isEmpty());
	}

	@Test
	public void individualTalonIsSentStoredPrintedAndTheNextSaleStarts() {
		MainActivity main = ready();
		// Item 1 is sold twice and item 3 once. The figures below fit prices of 1500 and 2000, so
		// 5000 in all.
		AppDriver.scan(main, "1", 1, 2);
		AppDriver.scan(main, "3", 2, 1);
		choosePrinter(main, R.id.printForIndividual);

		main.findViewById(R.id.printForIndividual).performClick();
		BluetoothPrint print = screen(main, BluetoothPrint.class);
		// Bytes 0x1B 0x5A open the QR command, which follows the talon's text, so their arrival
		// marks the talon as printed.
		AppDriver.waitFor("the talon on the printer", () -> indexOf(printed.toByteArray(), new byte[]{0x1B, 0x5A}) >= 0);

		assertEquals(1, StandIns.bills.size());
		String billId = StandIns.bills.keySet().iterator().next();
		JsonObject sent = json(StandIns.bills, billId);
		JsonObject answer = json(StandIns.answers, billId);
		assertEquals("1", sent.get("billType").getAsString());
		assertEquals("5000.00", sent.get("amount").getAsString());
		// Taxes are taken out of the prices here. 3000 / 1.1 leaves 272.73 VAT on item 1. 2000 /
		// 1.11 leaves 180.18 VAT and 18.02 city tax on item 3. The bill's 452.91 is the sum of the
		// two VAT amounts, and only item 3 carries city tax.
		assertEquals("452.91", sent.get("vat").getAsString());
		assertEquals("18.02", sent.get("cityTax").getAsString());

		List<SkyBillGroup> stored = LocalVariables.database.getAllSkyBillGroup();
		assertEquals(1, stored.size());
		SkyBillGroup bill = stored.get(0);
		assertEquals(billId, bill.getInternalCode());
		assertEquals("5000.00", bill.getTOTALAMOUNT());
		// REFERENCE numbers the bill within its sale: 1 here, and 1 and 2 for the two bills of a
		// mixed sale.
		assertEquals(1, bill.getREFERENCE());
		// The payment row, found through the bill's GROUPUNIQID as foreign key, carries the whole
		// amount.
		assertEquals("5000.00", LocalVariables.database.getPaymentbyForeignKey(String.valueOf(bill.getGROUPUNIQID())).getAMOUNT());
		assertEquals("[1 272.73 0.00, 3 180.18 18.02]", details(bill).toString());

		String talon = ((TextView) print.findViewById(R.id.talon)).getText().toString();
		// The talon view wraps long lines, so line breaks are removed before looking for the whole
		// bill id.
		assertTrue(talon, talon.replace("\n", "").contains("ДДТД: " + billId));
		assertTrue(talon, talon.contains("Сугалаа: " + answer.get("lottery").getAsString()));
		assertNotNull(((BitmapDrawable) ((ImageView) print.findViewById(R.id.QRCode)).getDrawable()).getBitmap());
		String text = new String(printed.toByteArray(), CP866);
		assertTrue(text, text.contains("Сугалаа: " + answer.get("lottery").getAsString()));
		// A separator of 32 dashes framed by LINE_END shows the default width of 32 characters per
		// line.
		assertTrue(text, text.contains(new String(LINE_END, CP866) + "-".repeat(32) + new String(LINE_END, CP866)));
		assertTrue(indexOf(printed.toByteArray(), qrCommand(answer.get("qrData").getAsString())) >= 0);

		print.findViewById(R.id.finish).performClick();
		// Robolectric does not pass results between activities by itself, so the print screen's
		// result is handed to the main screen by hand.
		shadowOf(main).receiveResult(print.getIntent(), shadowOf(print).getResultCode(), null);
		assertEquals(Activity.RESULT_OK, shadowOf(print).getResultCode());
		// The talon counter has moved on to 2 and the cart layout is empty, so the next sale
		// starts clean.
		assertTrue(((TextView) main.findViewById(R.id.talon)).getText().toString().endsWith(": 2"));
		assertEquals(0, ((LinearLayout) main.findViewById(R.id.mother)).getChildCount());
	}

	@Test
	public void companyTalonCarriesTheCompanyFoundForTheTypedNumber() {
		MainActivity main = ready();
		AppDriver.scan(main, "2", 1, 1);
		choosePrinter(main, R.id.printForCompany);
		main.findViewById(R.id.printForCompany).performClick();

		// A number the back-end does not know gives an alert and keeps the print button hidden.
		AppDriver.type(main, "1111111");
		main.findViewById(R.id.update).performClick();
		AppDriver.waitFor("the company look-up", () -> "Буруу код байна.".equals(AppDriver.alert()));
		assertEquals(View.GONE, main.findViewById(R.id.print).getVisibility());

		// Seven left-arrow presses erase the seven digits just typed, before the known number is
		// entered.
		for (int i = 0; i < 7; i++)
			main.findViewById(R.id.leftArrow).performClick();
		AppDriver.type(main, "6235972");
		main.findViewById(R.id.update).performClick();
		AppDriver.waitFor("the company look-up", () -> main.findViewById(R.id.print).getVisibility() == View.VISIBLE);
		assertEquals("Байгууллагын нэр: Номин Трейд ХХК", ((TextView) main.findViewById(R.id.organisationName)).getText().toString());

		main.findViewById(R.id.print).performClick();
		BluetoothPrint print = screen(main, BluetoothPrint.class);
		AppDriver.waitFor("the talon on the printer", () -> indexOf(printed.toByteArray(), new byte[]{0x1B, 0x5A}) >= 0);

		JsonObject sent = json(StandIns.bills, StandIns.bills.keySet().iterator().next());
		// The company bill goes out as billType 3, against 1 for an individual, with the typed
		// number as customerNo.
		assertEquals("3", sent.get("billType").getAsString());
		assertEquals("6235972", sent.get("customerNo").getAsString());
		SkyBillGroup bill = LocalVariables.database.getAllSkyBillGroup().get(0);
		assertEquals("6235972", bill.getTAXREGISTERID());
		assertEquals("Номин Трейд ХХК", bill.getTAXCUSTOMNAME());
		String talon = ((TextView) print.findViewById(R.id.talon)).getText().toString();
		assertTrue(talon, talon.startsWith(print.getString(R.string.talonTitleForCompany)));
		assertTrue(talon, talon.contains("6235972"));
		assertTrue(talon, talon.contains("Номин Трейд ХХК"));
		// The company talon prints no lottery line, unlike the individual one.
		assertFalse(talon, talon.contains("Сугалаа"));
	}

	@Test
	public void mixedSaleMakesTwoTalonsEachWithItsOwnProductsBillAndQr() {
		MainActivity main = ready();
		AppDriver.scan(main, "1", 1, 1);
		AppDriver.scan(main, "5", 2, 1);
		choosePrinter(main, R.id.printForIndividual);

		main.findViewById(R.id.printForIndividual).performClick();
		BluetoothPrint print = screen(main, BluetoothPrint.class);
		// A mixed sale prints two QR commands, one per bill, so the test waits for the second.
		AppDriver.waitFor("both talons on the printer", () -> count(printed.toByteArray(), new byte[]{0x1B, 0x5A}) == 2);

		// The assertions below rely on StandIns.bills keeping the order in which bills were
		// issued.
		List<String> ids = new ArrayList<>(StandIns.bills.keySet());
		assertEquals(2, ids.size());
		assertEquals("1", json(StandIns.bills, ids.get(0)).getAsJsonArray("stocks").get(0).getAsJsonObject().get("code").getAsString());
		assertEquals(1, json(StandIns.bills, ids.get(0)).getAsJsonArray("stocks").size());
		assertEquals("5", json(StandIns.bills, ids.get(1)).getAsJsonArray("stocks").get(0).getAsJsonObject().get("code").getAsString());

		List<SkyBillGroup> stored = LocalVariables.database.getAllSkyBillGroup();
		assertEquals(2, stored.size());
		assertEquals(ids.get(0), stored.get(0).getInternalCode());
		assertEquals(1, stored.get(0).getREFERENCE());
		// Item 1 is in the first bill with 136.36 VAT (1500 / 11). Item 5 carries no VAT or city
		// tax and sits alone in the second bill.
		assertEquals("[1 136.36 0.00]", details(stored.get(0)).toString());
		assertEquals(ids.get(1), stored.get(1).getInternalCode());
		assertEquals(2, stored.get(1).getREFERENCE());
		assertEquals("[5 0.00 0.00]", details(stored.get(1)).toString());

		String first = ((TextView) print.findViewById(R.id.talon)).getText().toString().replace("\n", "");
		String second = ((TextView) print.findViewById(R.id.talonSecond)).getText().toString().replace("\n", "");
		assertTrue(first, first.contains("ДДТД: " + ids.get(0)) && first.contains("Талх") && !first.contains("Ном"));
		assertTrue(second, second.contains("ДДТД: " + ids.get(1)) && second.contains("Ном") && !second.contains("Талх"));
		byte[] bytes = printed.toByteArray();
		int[] at = {indexOf(bytes, ddtd(ids.get(0))), indexOf(bytes, qrCommand(json(StandIns.answers, ids.get(0)).get("qrData").getAsString())),
				indexOf(bytes, ddtd(ids.get(1))), indexOf(bytes, qrCommand(json(StandIns.answers, ids.get(1)).get("qrData").getAsString()))};
		// The positions must rise in this order: first bill id, its QR, second bill id, its QR. So
		// each talon is printed whole before the next one begins.
		assertTrue(Arrays.toString(at), 0 <= at[0] && at[0] < at[1] && at[1] < at[2] && at[2] < at[3]);

		print.findViewById(R.id.finish).performClick();
		shadowOf(main).receiveResult(print.getIntent(), shadowOf(print).getResultCode(), null);
		assertTrue(((TextView) main.findViewById(R.id.talon)).getText().toString().endsWith(": 3"));
	}

	@Test
	public void refusedSecondTalonReturnsTheFirstAndPrintsNothing() throws Exception {
		MainActivity main = ready();
		AppDriver.scan(main, "1", 1, 1);
		AppDriver.scan(main, "5", 2, 1);
		choosePrinter(main, R.id.printForIndividual);
		// Drops the line printed by the printer choice, so the final check proves that the failed
		// sale printed nothing.
		printed.reset();

		main.findViewById(R.id.printForIndividual).performClick();
		// the main looper stays still until the first bill is issued, so the second request is refused
		for (long end = System.currentTimeMillis() + 30000; StandIns.bills.isEmpty() && System.currentTimeMillis() < end; )
			Thread.sleep(20);
		// Set only once the first bill exists, so the first request is issued and a later one is
		// refused.
		StandIns.refuseBills = 1;
		String firstId = StandIns.bills.keySet().iterator().next();
		AppDriver.waitFor("the first talon's return", () -> "Талон буцаагдлаа".equals(AppDriver.alert()));

		// The issued bill is cancelled at the back-end, nothing is stored locally and
		// BluetoothPrint is never started, so the half-made mixed sale leaves no trace.
		assertEquals(Set.of(firstId), StandIns.cancelled);
		assertEquals(1, StandIns.bills.size());
		assertTrue(LocalVariables.database.getAllSkyBillGroup().isEmpty());
		assertTrue(LocalVariables.database.getAllGroupDtl().isEmpty());
		// Takes every activity the main screen started and fails if any of them is the print
		// screen.
		for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; )
			assertFalse(String.valueOf(started), String.valueOf(started.getComponent()).contains("BluetoothPrint"));
		assertEquals(0, printed.size());
	}

	@Test
	public void lostConnectionOnTheSecondTalonReturnsTheFirst() throws Exception {
		MainActivity main = ready();
		AppDriver.scan(main, "1", 1, 1);
		AppDriver.scan(main, "5", 2, 1);
		choosePrinter(main, R.id.printForIndividual);

		main.findViewById(R.id.printForIndividual).performClick();
		for (long end = System.currentTimeMillis() + 30000; StandIns.bills.isEmpty() && System.currentTimeMillis() < end; )
			Thread.sleep(20);
		// With dropBills set, the later request gets no answer. The outcome matches a refusal:
		// every issued bill is cancelled and nothing is stored.
		StandIns.dropBills = true;
		AppDriver.waitFor("the first talon's return", () -> "Талон буцаагдлаа".equals(AppDriver.alert()));

		assertEquals(StandIns.bills.keySet(), StandIns.cancelled);
		assertTrue(LocalVariables.database.getAllSkyBillGroup().isEmpty());
	}

	@Test
	public void unreadableAnswerIsShownAndStoresNothing() {
		MainActivity main = ready();
		AppDriver.scan(main, "1", 1, 1);
		choosePrinter(main, R.id.printForIndividual);
		// A reply that is not JSON must end in the error alert and not in a stored bill.
		StandIns.billReply = "<html>Service Unavailable</html>";

		main.findViewById(R.id.printForIndividual).performClick();
		AppDriver.waitFor("the error", () -> "Серверээс алдаа хэлж байна.".equals(AppDriver.alert()));
		assertTrue(LocalVariables.database.getAllSkyBillGroup().isEmpty());
	}

	@Test
	public void itemNameWithAPlusReachesTheBackEndAsItIs() {
		MainActivity main = ready();
		AppDriver.scan(main, "4", 1, 1);
		choosePrinter(main, R.id.printForIndividual);

		main.findViewById(R.id.printForIndividual).performClick();
		screen(main, BluetoothPrint.class);
		JsonObject sent = json(StandIns.bills, StandIns.bills.keySet().iterator().next());
		// The plus sign in the item name survives the request encoding unchanged.
		assertEquals("Гурил 1кг 1+1", sent.getAsJsonArray("stocks").get(0).getAsJsonObject().get("name").getAsString());
	}

	@Test
	public void refusedFirstAnswerShowsTheServerMessageSendsNoSecondStoresNothingAndLetsTheCashierRetry() {
		MainActivity main = ready();
		AppDriver.scan(main, "1", 1, 1);
		AppDriver.scan(main, "5", 2, 1);
		choosePrinter(main, R.id.printForIndividual);
		StandIns.refuseBills = 1;

		main.findViewById(R.id.printForIndividual).performClick();
		AppDriver.waitFor("the refusal", () -> "Серверээс алдаа хэлж байна.".equals(AppDriver.alert()));
		AppDriver.idle(3000);

		// The server's refusal message reaches the cashier as a toast.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("bill refused"));
		assertTrue(StandIns.bills.isEmpty());
		assertTrue(StandIns.cancelled.isEmpty());
		assertTrue(LocalVariables.database.getAllSkyBillGroup().isEmpty());
		assertTrue(LocalVariables.database.getAllGroupDtl().isEmpty());

		// The retry is not refused, and it issues both bills of the mixed sale.
		main.findViewById(R.id.printForIndividual).performClick();
		screen(main, BluetoothPrint.class);
		assertEquals(2, StandIns.bills.size());
	}

	@Test
	public void taxesTheSettingsMarkAsNotIncludedAreAddedOnTopAtTheSettingsRates() {
		// Taxes now sit on top of the prices. 1500 + 2000 = 3500, VAT of a tenth adds 350, and
		// city tax at the set 2% of item 3's 2000 adds 40, which gives 3890.
		StandIns.settings.put("isIncludedVAT", "N");
		StandIns.settings.put("isIncludedCityTax", "N");
		StandIns.settings.put("CityTaxRate", "2");
		MainActivity main = ready();
		AppDriver.scan(main, "1", 1, 1);
		AppDriver.scan(main, "3", 2, 1);
		choosePrinter(main, R.id.printForIndividual);

		main.findViewById(R.id.printForIndividual).performClick();
		BluetoothPrint print = screen(main, BluetoothPrint.class);
		AppDriver.waitFor("the talon on the printer", () -> indexOf(printed.toByteArray(), new byte[]{0x1B, 0x5A}) >= 0);

		JsonObject sent = json(StandIns.bills, StandIns.bills.keySet().iterator().next());
		assertEquals("3890.00", sent.get("amount").getAsString());
		assertEquals("350.00", sent.get("vat").getAsString());
		assertEquals("40.00", sent.get("cityTax").getAsString());
		SkyBillGroup bill = LocalVariables.database.getAllSkyBillGroup().get(0);
		assertEquals("3890.00", bill.getTOTALAMOUNT());
		assertEquals("[1 150.00 0.00, 3 200.00 40.00]", details(bill).toString());
		String talon = ((TextView) print.findViewById(R.id.talon)).getText().toString();
		// The talon shows the total with a thousands separator and no decimals.
		assertTrue(talon, talon.contains("Нийт дүн: 3,890"));
	}

	@Test
	public void oldWidePrinterInLatinGetsTheQrAsAnImageAndSixtyFourCharacterLines() {
		// An old printer with 80 mm paper and Latin text changes three things: the QR goes out as
		// an image, lines are 64 characters, and the text has no Cyrillic.
		MainActivity main = ready("Хуучин хэвлэгч", "80", "Latin");
		AppDriver.scan(main, "1", 1, 1);
		choosePrinter(main, R.id.printForIndividual);

		main.findViewById(R.id.printForIndividual).performClick();
		BluetoothPrint print = screen(main, BluetoothPrint.class);
		// Bytes 0x1D 0x76 0x30 0x00 start the image command; in this mode no ESC Z QR command is
		// sent at all.
		AppDriver.waitFor("the talon on the printer", () -> indexOf(printed.toByteArray(), new byte[]{0x1D, 0x76, 0x30, 0x00}) >= 0);

		byte[] bytes = printed.toByteArray();
		int image = indexOf(bytes, new byte[]{0x1D, 0x76, 0x30, 0x00});
		// The next two bytes give 69 bytes per row, low byte first, and the two after them give
		// the row count; the image data follows.
		assertEquals(69, bytes[image + 4] + 256 * bytes[image + 5]);
		int rows = (bytes[image + 6] & 0xFF) + 256 * (bytes[image + 7] & 0xFF);
		assertTrue(rows >= 384);
		int dark = 0;
		// Counts the set bits over all 69 × rows data bytes, so a blank image fails the check.
		for (int i = image + 8; i < image + 8 + 69 * rows; i++)
			dark += Integer.bitCount(bytes[i] & 0xFF);
		assertTrue(dark > 0);
		assertEquals(-1, indexOf(bytes, new byte[]{0x1B, 0x5A}));

		// Only the bytes before the image are decoded as text.
		String text = new String(bytes, 0, image, CP866);
		String line = "-".repeat(64);
		assertTrue(text, text.contains(new String(LINE_END, CP866) + line + new String(LINE_END, CP866)));
		assertTrue(text, text.contains("Irgend ochih barimt"));
		// From the Latin heading on, no Cyrillic letter may appear, the extra letters Ө and Ү
		// included.
		assertFalse(text, text.substring(text.indexOf("Irgend")).matches("(?s).*[А-Яа-яӨөҮү].*"));
		String talon = ((TextView) print.findViewById(R.id.talon)).getText().toString();
		// The on-screen talon uses the same 64-dash line, with plain newlines.
		assertTrue(talon, talon.contains("\n" + line + "\n"));
	}

	/** The main screen ready to sell: the first run's downloads done, then the app started again, which finds the merchant. */
	private MainActivity ready() {
		return ready(null, null, null);
	}

	/** As ready(), with the printer's age, paper size and language chosen in Settings before the app starts again. */
	private MainActivity ready(String age, String size, String language) {
		// AppDriver.mainScreen runs the first start with printer type Bluetooth; its intent is
		// reused below to start the screen again.
		MainActivity first = AppDriver.mainScreen("Bluetooth");
		if (age != null) {
			SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(first, SettingActivity.class)).setup().get();
			AppDriver.select(settings.findViewById(R.id.printerAge), age);
			AppDriver.select(settings.findViewById(R.id.printerSize), size);
			AppDriver.select(settings.findViewById(R.id.printerLanguage), language);
			// Saving here is what makes the restarted screen print with the chosen age, size and
			// language.
			settings.findViewById(R.id.update).performClick();
		}
		// on its first run the main screen asks for the merchant before the shop's registration id is loaded
		MainActivity main = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup().get();
		// Returns only once the restarted screen's merchant look-up has filled mIsVatPayer.
		AppDriver.waitFor("the merchant flags", () -> LocalVariables.mIsVatPayer.length() > 0);
		return main;
	}

	/** AppDriver.choosePrinter; the choice closed its link, so the printer's paper is taken anew for the next one. */
	private void choosePrinter(MainActivity main, int button) {
		AppDriver.choosePrinter(main, button);
		printed = AppDriver.paper(printer);
	}

	/** The screen of that type, once the main screen has started it. */
	private static <T extends Activity> T screen(MainActivity main, Class<T> type) {
		AppDriver.waitFor(type.getSimpleName(), () -> {
			// Peeking leaves the intent queued, so AppDriver.next can still take it once a
			// background step has started the screen.
			Intent next = shadowOf(main).peekNextStartedActivity();
			return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
		});
		return AppDriver.next(main, type);
	}

	/** The stored detail rows of the bill as "item VAT cityTax". */
	private static List<String> details(SkyBillGroup bill) {
		List<String> rows = new ArrayList<>();
		for (SkyBillGroupDtl row : LocalVariables.database.getAllGroupDtlByForeignKey(String.valueOf(bill.getGROUPUNIQID())))
			rows.add(row.getITEMID() + " " + row.getVAT() + " " + row.getCITYTAX());
		return rows;
	}

	/** A record of the stand-in (kept as JSON of the class loader outside the sandbox), read here. */
	private static JsonObject json(Map<String, ?> records, String billId) {
		// Parses the record's text form, so only the value's toString is relied on and not its
		// class.
		return JsonParser.parseString(String.valueOf(((Map<?, ?>) records).get(billId))).getAsJsonObject();
	}

	/** The printed bill id line of a 58 mm talon, wrapped at 32 characters. */
	private static byte[] ddtd(String billId) {
		// The 6 characters of prefix plus 26 of the id fill a 32-character line, and the rest of
		// the id wraps to the next line. An id shorter than 26 characters makes substring throw.
		return ("ДДТД: " + billId.substring(0, 26) + "\n" + billId.substring(26) + "\n").getBytes(CP866);
	}

	/** The printer's QR command (ESC Z, version 0, level 2, size 6, length) with its data. */
	private static byte[] qrCommand(String data) {
		// QR data is encoded as GBK here, unlike the talon text in Cp866.
		byte[] bytes = data.getBytes(Charset.forName("GBK"));
		byte[] command = new byte[7 + bytes.length];
		// The length goes low byte first: 300 bytes of data give 44, then 1.
		System.arraycopy(new byte[]{0x1B, 0x5A, 0, 2, 6, (byte) (bytes.length % 256), (byte) (bytes.length / 256)}, 0, command, 0, 7);
		System.arraycopy(bytes, 0, command, 7, bytes.length);
		return command;
	}

	private static int indexOf(byte[] bytes, byte[] part) {
		return indexOf(bytes, part, 0);
	}

	/**
	 * Scans from the given start and returns the first match; it returns -1 when part is not found
	 * or is longer than what remains.
	 */
	private static int indexOf(byte[] bytes, byte[] part, int from) {
		outer:
		for (int i = from; i + part.length <= bytes.length; i++) {
			for (int j = 0; j < part.length; j++)
				if (bytes[i + j] != part[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static int count(byte[] bytes, byte[] part) {
		int n = 0;
		// Resumes after each match, so overlapping matches are not counted; two QR commands count
		// as 2.
		for (int at = indexOf(bytes, part); at >= 0; at = indexOf(bytes, part, at + part.length))
			n++;
		return n;
	}
}
