/*
 * Builds sales through the main screen by scanning a barcode, choosing the individual or company
 * button and printing through whichever screen the printer type selects. It then opens the report
 * screen from the menu and checks its three tab pages. printTalon stores each talon for real: it
 * waits for the stored bill, runs the started printer screen until RESULT_OK, and hands that
 * result back. twoDays rewrites one talon's dates in the database so the pages can be tested on
 * two days of the same month. texts flattens the visible text views in view-tree order, so most
 * assertions compare whole lists of what a page shows.
 */
package com.cyvevel.kaccmn;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The report screen: its talon, month and product pages, the talon popup, returning a talon and printing a page. */
@RunWith(StandInRunner.class)
public class ReportTest {

	/**
	 * Barcodes of the seeded shop's bread and its 0.5 l drink.
	 */
	private static final String BREAD = "8650001000015", DRINK = "8650001000039";
	/**
	 * Set by oneTalon or the Bluetooth test; openReport opens the report from this screen.
	 */
	private MainActivity main;
	/**
	 * today comes from LocalVariables.calendar, the app's own clock, so it matches the dates the
	 * app stores; otherDay is set by twoDays.
	 */
	private String today, otherDay;

	@Before
	public void setUp() {
		AppDriver.fresh();
		StandIns.bills.clear();
		StandIns.answers.clear();
		StandIns.cancelled.clear();
		today = new SimpleDateFormat("yyyy-MM-dd").format(LocalVariables.calendar.getTime());
	}

	@Test
	public void talonsPageListsTheDaysTalonsAndThoseOfThePickedDay() {
		twoDays();
		ReportActivity report = openReport();
		TabLayout tabs = report.findViewById(R.id.sectionTop);
		assertEquals(Arrays.asList("Барааны\n тайлан", "Талоны\n жагсаалт", "Сарын\n тайлан"),
				Arrays.asList(tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString(), tabs.getTabAt(2).getText().toString()));
		View page = show(report, 1, "talons");
		// The time line is the date and an HH:mm time, and that time is reused below as the talon
		// row's time.
		List<String> time = Arrays.asList(((TextView) page.findViewById(R.id.time)).getText().toString().split(" "));
		assertEquals(today, time.get(0));
		assertTrue(time.get(1).matches("\\d\\d:\\d\\d"));
		// 3,000 is two breads at 1,500; the row is marked Иргэн as a sale to an individual.
		assertEquals(Arrays.asList(today, "Нийт дүн: 3,000₮", "Талоны тоо: 1", " №: 1", today + " " + time.get(1), "Дүн: 3,000₮", "Иргэн"),
				texts(page.findViewById(R.id.dateFormer), page.findViewById(R.id.amount), page.findViewById(R.id.talonNumber), page.findViewById(R.id.mother)));

		pickDate(page.findViewById(R.id.dateFormer), otherDay);
		List<String> shown = texts(page.findViewById(R.id.dateFormer), page.findViewById(R.id.amount), page.findViewById(R.id.talonNumber), page.findViewById(R.id.mother));
		// After picking otherDay, only the drink talon is listed: number 2, 2 × 2,000 = 4,000.
		assertEquals(Arrays.asList(otherDay, "Нийт дүн: 4,000₮", "Талоны тоо: 1", " №: 2"), shown.subList(0, 4));
		// Index 4 is skipped because it holds that talon's time; the company's name and register
		// follow the amount.
		assertEquals(Arrays.asList("Дүн: 4,000₮", "Номин Трейд ХХК", "6235972"), shown.subList(5, 8));
	}

	@Test
	public void monthPageListsEachDaysTotalAndProductsPageTheProductsOfTheChosenDates() {
		twoDays();
		ReportActivity report = openReport();
		// otherDay is tomorrow only when today is the 1st, so the order of the two days on the
		// month page depends on the date.
		boolean otherFirst = otherDay.compareTo(today) < 0;
		View month = show(report, 2, "days");
		List<String> days = otherFirst
				? Arrays.asList(otherDay, "Дүн: 4,000₮", today, "Дүн: 3,000₮")
				: Arrays.asList(today, "Дүн: 3,000₮", otherDay, "Дүн: 4,000₮");
		assertEquals(days, texts(month.findViewById(R.id.mother)));
		assertEquals(Arrays.asList("Нийт дүн: 7,000₮", "Талоны тоо: 2"),
				texts(month.findViewById(R.id.amount), month.findViewById(R.id.talonNumber)));
		String[] ym = today.split("-");
		// The first of the previous month; minusMonths also rolls January back to December of the
		// year before.
		String lastMonth = LocalDate.of(Integer.parseInt(ym[0]), Integer.parseInt(ym[1]), 1).minusMonths(1).toString();
		pickDate(month.findViewById(R.id.dateFormer), lastMonth);
		// The month page shows only the year and month, the first seven characters.
		assertEquals(lastMonth.substring(0, 7), ((TextView) month.findViewById(R.id.dateFormer)).getText().toString());
		// The mother list is empty for that month, so only the count text is collected.
		assertEquals(Arrays.asList("Талоны тоо: 0"), texts(month.findViewById(R.id.mother), month.findViewById(R.id.talonNumber)));

		View products = show(report, 0, "products");
		String first = otherFirst ? otherDay : today, last = otherFirst ? today : otherDay;
		// The earlier date goes in the first field and the later in the second, and search lists
		// each product row under its date.
		pickDate(products.findViewById(R.id.dateFormer), first);
		pickDate(products.findViewById(R.id.dateLatter), last);
		products.findViewById(R.id.search).performClick();
		// Each row is date, name, count, unit price and sum: 2 × 2,000 = 4,000 and 2 × 1,500 =
		// 3,000.
		List<String> drink = Arrays.asList(otherDay, "Ундаа 0.5л", "2", "2,000", "4,000");
		List<String> bread = Arrays.asList(today, "Талх", "2", "1,500", "3,000");
		List<String> both = new ArrayList<>(otherFirst ? drink : bread);
		both.addAll(otherFirst ? bread : drink);
		assertEquals(both, texts(products.findViewById(R.id.sectionEnd)));

		// With the end date moved back to the earlier day, only that day's product remains.
		pickDate(products.findViewById(R.id.dateLatter), first);
		products.findViewById(R.id.search).performClick();
		assertEquals(otherFirst ? drink : bread, texts(products.findViewById(R.id.sectionEnd)));
	}

	@Test
	public void talonPopupShowsTheTalonAndPrintsItAgain() {
		oneTalon(DRINK);
		ReportActivity report = openReport();
		View page = show(report, 1, "talons");
		((ViewGroup) page.findViewById(R.id.mother)).getChildAt(0).findViewById(R.id.amount).performClick();
		TalonPopup popup = AppDriver.next(report, TalonPopup.class);
		AppDriver.idle(500);
		// With one sale, the single key of StandIns.answers is that talon's bill id.
		String billId = StandIns.answers.keySet().iterator().next();
		String actionDate = LocalVariables.database.getAllSkyBillGroup().get(0).getACTIONDATE();
		assertEquals(Arrays.asList("Иргэнд очих баримт", "Туршилт Дэлгүүр ХХК", "ТТД: 5012345", "Огноо: " + actionDate, "ДДТД: " + billId),
				texts(popup.findViewById(R.id.talonType), popup.findViewById(R.id.organisationName), popup.findViewById(R.id.TTD),
						popup.findViewById(R.id.date), popup.findViewById(R.id.DDTD)));
		// The net 4,000 / 1.11 = 3,603.60 gives 360.36 at 10 percent and 36.04 at 1 percent, which
		// with the net add back up to 4,000.
		assertEquals(Arrays.asList("Ундаа 0.5л", "2", "360.36₮", "36.04₮", "2,000₮", "4,000₮"), texts(popup.findViewById(R.id.sectionBottom)));
		assertEquals(Arrays.asList("НХАТ:36.04₮", "НӨАТ:360.36₮"), texts(popup.findViewById(R.id.totalNXAT), popup.findViewById(R.id.totalNOAT)));

		popup.findViewById(R.id.print).performClick();
		Intent toPrinter = shadowOf(popup).getNextStartedActivity();
		// The popup passes BillBitmapPath as the report extra, the folder its section images are
		// read from.
		assertEquals(LocalVariables.BillBitmapPath, toPrinter.getStringExtra("report"));
		// Three images, one for each popup section, each the size of its view.
		printed(toPrinter, 3, popup.findViewById(R.id.sectionTop), popup.findViewById(R.id.sectionBottom), popup.findViewById(R.id.sectionEnd));
	}

	@Test
	public void removingATalonAsksThenReturnsItToTheBackEnd() {
		oneTalon(BREAD);
		String billId = StandIns.answers.keySet().iterator().next();
		ReportActivity report = openReport();
		View page = show(report, 1, "talons");
		// The question names talon number 1 before the yes is given.
		Activity question = remove(report, page);
		assertEquals("Та 1 дугаартай талоныг устгахдаа итгэлтэй байна уу?", ((TextView) question.findViewById(R.id.detail)).getText().toString());
		TextView count = page.findViewById(R.id.talonNumber);
		// The removal completes after the back-end answers, so the test waits for the count to
		// drop.
		AppDriver.waitFor("the list without the talon", () -> count.getText().toString().equals("Талоны тоо: 0"));
		assertTrue(LocalVariables.database.getAllSkyBillGroup().isEmpty());
		// The back-end records the bill id as cancelled, and the bill and its detail rows under
		// parent key 1 are deleted locally.
		assertTrue(StandIns.cancelled.contains(billId));
		assertTrue(LocalVariables.database.getAllGroupDtlByForeignKey("1").isEmpty());
		assertEquals(Arrays.asList(today, "Нийт дүн: 0₮", "Талоны тоо: 0"), texts(page.findViewById(R.id.dateFormer), page.findViewById(R.id.amount), page.findViewById(R.id.talonNumber), page.findViewById(R.id.mother)));
	}

	@Test
	public void aTalonTheBackEndDoesNotKnowStaysWithItsMessage() {
		oneTalon(BREAD);
		// With StandIns.bills emptied the back-end no longer knows the talon, so it refuses the
		// removal.
		StandIns.bills.clear();
		ReportActivity report = openReport();
		View page = show(report, 1, "talons");
		remove(report, page);
		AppDriver.waitFor("the back-end's answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("unknown bill"));
		assertTrue(StandIns.cancelled.isEmpty());
		assertEquals(1, LocalVariables.database.getAllSkyBillGroup().size());
		assertEquals(1, LocalVariables.database.getAllGroupDtlByForeignKey("1").size());
		// The talon row stays, still titled with its number.
		assertEquals(" №: 1", ((TextView) page.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void printOnAllInOnePrintsThePageAsImagesOfItsRows() {
		oneTalon(BREAD);
		// A second talon, so the page holds two talon rows followed by a blank row.
		sell(main, DRINK);
		ReportActivity report = openReport();
		View page = show(report, 1, "talons");
		report.findViewById(R.id.print).performClick();
		// The report screen finishes as it starts the printer screen.
		assertTrue(report.isFinishing());
		Intent toPrinter = shadowOf(report).getNextStartedActivity();
		assertEquals(LocalVariables.ReportTalonBitmapPath, toPrinter.getStringExtra("report"));
		ViewGroup rows = page.findViewById(R.id.mother);
		View blank = rows.getChildAt(2);
		// the page's header, its two talons and the blank row, then the blank row eight more times to feed the paper
		printed(toPrinter, 12, page.findViewById(R.id.sectionTop), rows.getChildAt(0), rows.getChildAt(1), blank,
				blank, blank, blank, blank, blank, blank, blank, blank);
	}

	@Test
	public void printOnBluetoothPrintsThePageThroughBluetoothPrint() throws Exception {
		// This test builds its own sale on a Bluetooth printer instead of calling oneTalon, which
		// uses AllInOne.
		BluetoothDevice printerDevice = AppDriver.pairPrinter();
		AppDriver.paper(printerDevice);
		main = AppDriver.mainScreen("Bluetooth");
		download(main);
		AppDriver.scan(main, BREAD, 1, 2);
		AppDriver.choosePrinter(main, R.id.printForIndividual);
		AppDriver.paper(printerDevice);
		main.findViewById(R.id.printForIndividual).performClick();
		printTalon(main);

		ReportActivity report = openReport();
		show(report, 1, "talons");
		report.findViewById(R.id.print).performClick();
		Intent toBluetooth = shadowOf(report).getNextStartedActivity();
		assertTrue(report.isFinishing());
		ByteArrayOutputStream paper = AppDriver.paper(printerDevice);
		ActivityController<BluetoothPrint> bluetooth = Robolectric.buildActivity(BluetoothPrint.class, toBluetooth).setup();
		// in the printer's code page: ү is printed as v, and ₮ has no letter
		String page = "(?s).*Талоны тайлан: " + today + " .*Нийт дvн:3,000.*Талоны тоо:1 .* №: 1: Хувь хvн Дvн: 3,000.*";
		// matches needs the whole decoded text to fit the pattern; (?s) lets .* cross line breaks.
		AppDriver.waitFor("the page printed", () -> new String(paper.toByteArray(), Charset.forName("Cp866")).matches(page));
		// BluetoothPrint is taken down by hand, since nothing else closes it in this test.
		bluetooth.pause().stop().destroy();
	}

	/** Starts the printer screen with the intent and checks that the built-in printer got one image per view, each of its size, in order. */
	private static void printed(Intent toPrinter, int count, View... views) {
		// Counts from the images already printed, because earlier printing in the same test stays
		// in AppDriver.printer's list.
		int before = AppDriver.printer.printed.size();
		ActivityController<BluePrinterActivity> printer = Robolectric.buildActivity(BluePrinterActivity.class, toPrinter).setup();
		AppDriver.waitFor("the printing", () -> AppDriver.printer.printed.size() >= before + count);
		printer.pause().stop().destroy();
		List<Object> images = AppDriver.printer.printed.subList(before, AppDriver.printer.printed.size());
		assertEquals(count, images.size());
		for (int i = 0; i < count; i++) {
			Bitmap image = (Bitmap) images.get(i);
			// Sizes are compared as WxH strings so a failure shows both; image n belongs to the
			// nth view.
			assertEquals("image " + (i + 1), views[i].getWidth() + "x" + views[i].getHeight(), image.getWidth() + "x" + image.getHeight());
		}
	}

	/** Taps the first talon's remove icon and answers yes; returns the question screen. */
	private static Activity remove(ReportActivity report, View page) {
		View remove = ((ViewGroup) page.findViewById(R.id.mother)).getChildAt(0).findViewById(R.id.remove);
		// The remove icon must be visible, or the click would test nothing.
		assertEquals(View.VISIBLE, remove.getVisibility());
		remove.performClick();
		Intent ask = shadowOf(report).getNextStartedActivity();
		ChoosePopup question = Robolectric.buildActivity(ChoosePopup.class, ask).setup().get();
		question.findViewById(R.id.yes).performClick();
		// The yes result is handed back so the report screen goes on with the removal.
		shadowOf(report).receiveResult(ask, shadowOf(question).getResultCode(), null);
		return question;
	}

	/** A talon of the product sold today. */
	private void oneTalon(String barcode) {
		main = AppDriver.mainScreen("AllInOne");
		download(main);
		sell(main, barcode);
	}

	/**
	 * Bread sold today and a drink sold to a company on the other day: the drink is sold now and its talon's stored
	 * dates are then moved to the other day (yesterday, or tomorrow on the first of the month, so both days are in the
	 * month the report shows).
	 */
	private void twoDays() {
		oneTalon(BREAD);
		sellToCompany(main, DRINK, "6235972");
		Calendar other = (Calendar) LocalVariables.calendar.clone();
		// On day 15 the other day is 14; on day 1 it is 2, so it always stays in the current
		// month.
		other.add(Calendar.DATE, other.get(Calendar.DAY_OF_MONTH) > 1 ? -1 : 1);
		otherDay = new SimpleDateFormat("yyyy-MM-dd").format(other.getTime());
		// substr from character 11 keeps the time after the ten-character date, so only the date
		// is replaced; the drink's bill is group 2, being the second sale.
		LocalVariables.database.getWritableDatabase().execSQL("UPDATE tblSkyBillGroup SET colACTIONDATE = ? || substr(colACTIONDATE, 11), "
				+ "colCREATEDDATE = ? || substr(colCREATEDDATE, 11) WHERE colGROUPUNIQID = 2", new Object[]{otherDay, otherDay});
		// Its detail rows, keyed by parent 2, get the same date so the products page lists the
		// drink on otherDay.
		LocalVariables.database.getWritableDatabase().execSQL("UPDATE tblSkyBillGroupDtl SET colACTIONDATE = ? || substr(colACTIONDATE, 11) "
				+ "WHERE colPARENTUNIQID = '2'", new Object[]{otherDay});
	}

	private ReportActivity openReport() {
		AppDriver.menu(main, R.id.menuReport);
		ReportActivity report = AppDriver.next(main, ReportActivity.class);
		// Half a second of looper time lets the report load its first page before the test reads
		// it.
		AppDriver.idle(500);
		return report;
	}

	/** Taps the tab and returns its page once shown (and its rows captured). */
	private static View show(ReportActivity report, int tab, String fragment) {
		((TabLayout) report.findViewById(R.id.sectionTop)).getTabAt(tab).select();
		AppDriver.idle(500);
		// The page's fragment is read from the report's private field of that name.
		return ((Fragment) AppDriver.field(report, fragment)).getView();
	}

	/** Taps the date label, chooses the day in the picker and confirms. */
	private static void pickDate(View label, String date) {
		label.performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		String[] ymd = date.split("-");
		// DatePickerDialog counts months from 0, so the month is lowered by one.
		dialog.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle(500);
	}

	/** The texts of the visible text views in and under the given views, in order. */
	private static List<String> texts(View... views) {
		List<String> texts = new ArrayList<>();
		for (View v : views)
			collect(v, texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		// An invisible view and everything under it are skipped.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
	}

	/** Menu, data download: the second download finds the merchant (the first runs before the shop's register is known). */
	private static void download(MainActivity main) {
		AppDriver.menu(main, R.id.menuDataDownload);
		// readyToTalon alone could already be true after the first download; a non-empty
		// mIsVatPayer proves that the second one found the merchant.
		AppDriver.waitFor("the merchant flags", () -> LocalVariables.mIsVatPayer.length() > 0 && (Boolean) AppDriver.field(main, "readyToTalon"));
	}

	/** Two of the product for an individual, printed; back on the main screen after the printer screen. */
	private static void sell(MainActivity main, String barcode) {
		AppDriver.scan(main, barcode, 1, 2);
		main.findViewById(R.id.printForIndividual).performClick();
		printTalon(main);
	}

	/** Two of the product for the company, typed on the keypad and looked up, printed. */
	private static void sellToCompany(MainActivity main, String barcode, String register) {
		AppDriver.scan(main, barcode, 1, 2);
		main.findViewById(R.id.printForCompany).performClick();
		AppDriver.type(main, register);
		main.findViewById(R.id.update).performClick();
		// company is set once the lookup by register has succeeded.
		AppDriver.waitFor("the company", () -> AppDriver.field(main, "company") != null);
		main.findViewById(R.id.print).performClick();
		printTalon(main);
	}

	/** Waits for the talon to be stored, runs the printer screen the main screen started (for the printer type) and hands its result back. */
	private static void printTalon(MainActivity main) {
		// The count before this sale, so the wait ends only when this sale's bill is stored.
		int before = LocalVariables.database.getAllSkyBillGroup().size();
		AppDriver.waitFor("the talon", () -> LocalVariables.database.getAllSkyBillGroup().size() > before);
		Intent toPrinter = shadowOf(main).getNextStartedActivity();
		// The printer type decides the screen: BluePrinterActivity for AllInOne, BluetoothPrint
		// otherwise.
		Class<? extends Activity> screen = LocalVariables.PrinterType.equals("AllInOne") ? BluePrinterActivity.class : BluetoothPrint.class;
		assertEquals(screen.getName(), toPrinter.getComponent().getClassName());
		ActivityController<? extends Activity> printer = Robolectric.buildActivity(screen, toPrinter).setup();
		// The printer screen sets RESULT_OK once it has printed, and only that result is handed
		// back.
		AppDriver.waitFor("the printer screen's result", () -> shadowOf(printer.get()).getResultCode() == Activity.RESULT_OK);
		shadowOf(main).receiveResult(toPrinter, Activity.RESULT_OK, null);
		// Taken down so the printer screen stops before the next sale starts another.
		printer.pause().stop().destroy();
	}
}
