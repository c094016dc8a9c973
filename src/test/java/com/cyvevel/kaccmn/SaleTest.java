/*
 * Robolectric tests that drive the main sales screen the way a cashier would and then read back
 * what it shows. Each test starts from AppDriver.fresh, an empty StandIns.bills list and a main
 * screen opened with the Bluetooth printer type. Products come in through the picker popup, the
 * barcode field or a fresh sign-in. Edits come from the keypad and the row buttons. The helpers
 * read the result back by walking the row views under the mother view and reading the payment
 * text.
 */
package com.cyvevel.kaccmn;

import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Building a sale on the main screen: products from the picker and the barcode field, the keypad, quick print, the menu. */
@RunWith(StandInRunner.class)
public class SaleTest {

	/**
	 * The screen under test, rebuilt in setUp; signInAgain returns a separate screen that
	 * rows(next) reads instead.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		AppDriver.fresh();
		// Emptied so the isEmpty check at the end of the print test sees only bills that this test
		// produced.
		StandIns.bills.clear();
		main = AppDriver.mainScreen("Bluetooth");
	}

	@Test
	public void pickerAddsTheChosenProductsAndClosingAddsNothing() {
		main.findViewById(R.id.search).performClick();
		ProductListPopup popup = AppDriver.next(main, ProductListPopup.class);
		ListView products = popup.findViewById(R.id.list);
		products.getChildAt(0).performClick();
		products.getChildAt(2).performClick();
		// rows the list recycles show their new product's choice
		TextView recycled = products.getAdapter().getView(1, products.getChildAt(0), products).findViewById(R.id.productName);
		// Row 0 was chosen, so its white text must be reset when its view is reused for the
		// unchosen product at position 1.
		assertNotEquals(Color.WHITE, recycled.getCurrentTextColor());
		// In the other direction, the unchosen row 1's view reused for the chosen position 2 must
		// turn white.
		recycled = products.getAdapter().getView(2, products.getChildAt(1), products).findViewById(R.id.productName);
		assertEquals(Color.WHITE, recycled.getCurrentTextColor());
		popup.findViewById(R.id.yes).performClick();
		// Robolectric does not deliver the result by itself, so the picker's result is handed to
		// the main screen here.
		returnFrom(popup);
		// Positions 0 and 2 become rows 1 and 2, and the total is 1,500 + 2,000 = 3,500.
		assertEquals(List.of("1|Талх|1|1,500₮|1,500₮", "2|Ундаа 0.5л|1|2,000₮|2,000₮"), rows());
		assertEquals("Нийт дүн: 3,500₮", total());

		main.findViewById(R.id.search).performClick();
		popup = AppDriver.next(main, ProductListPopup.class);
		// The picker still lists three products, but closing it returns without adding any, so the
		// two rows and the total stay.
		assertEquals(3, ((ListView) popup.findViewById(R.id.list)).getAdapter().getCount());
		popup.findViewById(R.id.close).performClick();
		returnFrom(popup);
		assertEquals(2, rows().size());
		assertEquals("Нийт дүн: 3,500₮", total());
	}

	@Test
	public void barcodeFieldAddsByProductCodeAndByBarcode() {
		scan("2");
		scan("8650001000015");
		scan("8650001000015");
		// Code "2" matches the milk by product code, and the repeated barcode raises the bread row
		// to count 2 instead of adding a row: 3,200 + 3,000 = 6,200.
		assertEquals(List.of("1|Сүү 1л|1|3,200₮|3,200₮", "2|Талх|2|1,500₮|3,000₮"), rows());
		assertEquals("Нийт дүн: 6,200₮", total());
		// An unknown code only raises a toast and leaves the rows as they were.
		scan("999");
		assertEquals("Тухайн бар кодтой бараа олдсонгүй", ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows().size());
	}

	@Test
	public void keypadWritesCountPriceAndAmountIntoTheRow() {
		scan("1");
		main.findViewById(11).performClick();
		// leftArrow drops the last character of the current "1", then 3 is typed, so the count is
		// 3 and the amount is 3 × 1,500 = 4,500.
		keys(R.id.leftArrow, R.id.n3, R.id.correct);
		assertEquals(List.of("1|Талх|3|1,500₮|4,500₮"), rows());
		main.findViewById(12).performClick();
		// Typing 20000 and then dropping one digit gives a price of 2,000, so the amount becomes 3
		// × 2,000 = 6,000.
		keys(R.id.n2, R.id.n0, R.id.n0, R.id.n0, R.id.n0, R.id.leftArrow, R.id.correct);
		assertEquals(List.of("1|Талх|3|2,000₮|6,000₮"), rows());
		main.findViewById(14).performClick();
		// The amount is set to 10,000 and the count follows as 10,000 / 2,000 = 5.
		keys(R.id.tenThousand, R.id.correct);
		assertEquals(List.of("1|Талх|5|2,000₮|10,000₮"), rows());
		assertEquals("Нийт дүн: 10,000₮", total());
	}

	@Test
	public void keyPastTheCreditLimitIsNotTaken() {
		scan("1");
		main.findViewById(14).performClick();
		keys(R.id.twentyThousand, R.id.twentyThousand);
		// The second twentyThousand press is not taken, so the entry still reads 20000.
		assertEquals("20000", ((TextView) main.findViewById(13)).getText().toString());
		keys(R.id.leftArrow, R.id.correct);
		// Dropping a digit gives an amount of 2,000, and the count is shown as 2,000 / 1,500 =
		// 1.33.
		assertEquals(List.of("1|Талх|1.33|1,500₮|2,000₮"), rows());
		scan("1");
		// Scanning again adds one to the count and 1,500 to the amount (2,000 + 1,500), so the
		// amount is not recomputed from 2.33 × 1,500.
		assertEquals(List.of("1|Талх|2.33|1,500₮|3,500₮"), rows());
	}

	@Test
	public void deleteButtonRemovesItsRow() {
		scan("1");
		scan("2");
		((ViewGroup) main.findViewById(R.id.mother)).getChildAt(0).findViewById(R.id.delete).performClick();
		// Deleting the first row, the bread, leaves the milk, which is renumbered 1.
		assertEquals(List.of("1|Сүү 1л|1|3,200₮|3,200₮"), rows());
		assertEquals("Нийт дүн: 3,200₮", total());
	}

	@Test
	public void quickPrintBringsTheProductBackOnTheNextSaleUntilUnticked() {
		scan("2");
		main.findViewById(R.id.remember).performClick();
		// Ticking the remember box stores the current product's id, which the next sign-in uses to
		// start the sale with that product.
		assertEquals("2", LocalVariables.database.getConfig("defaultProductId").getValue());
		MainActivity next = signInAgain();
		assertTrue(((CheckBox) next.findViewById(R.id.remember)).isChecked());
		assertEquals(List.of("1|Сүү 1л|1|3,200₮|3,200₮"), rows(next));

		next.findViewById(R.id.remember).performClick();
		assertEquals("0", LocalVariables.database.getConfig("defaultProductId").getValue());
		assertEquals(List.of(), rows(signInAgain()));
	}

	@Test
	public void menuOpensSettingsUploadAndReportAndRunsTheDownloadsAgain() {
		menu(R.id.menuSettings);
		// getNextStartedActivity removes what it returns, so each assertion sees only the screen
		// its own menu item started.
		assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		menu(R.id.menuUpload);
		assertEquals(UploadActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		menu(R.id.menuReport);
		assertEquals(ReportActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The old list is kept so the test can prove that the download replaces it with a new list
		// object.
		Object products = LocalVariables.ListVatItemInfos;
		menu(R.id.menuDataDownload);
		AppDriver.idle(200);
		// Part way through, readyToTalon is still false, which is the state that the print test
		// relies on.
		assertFalse((Boolean) AppDriver.field(main, "readyToTalon"));
		AppDriver.waitFor("the downloads", () -> (Boolean) AppDriver.field(main, "readyToTalon"));
		assertNotSame(products, LocalVariables.ListVatItemInfos);
		assertEquals(5, LocalVariables.ListVatItemInfos.size());
	}

	@Test
	public void printingBeforeTheDownloadsFinishOrWithNoProductOrNetworkSendsNothing() {
		// The first screen looked the merchant up before the shop's number had come; this download brings its flags.
		scan("1");
		menu(R.id.menuDataDownload);
		AppDriver.idle(200);
		main.findViewById(R.id.printForIndividual).performClick();
		// Pressing print while the downloads are running only shows this alert.
		assertEquals("Та эхлээд серверээс мэдээлэл ирж дуустал хүлээнэ үү.", AppDriver.alert());
		AppDriver.waitFor("the downloads", () -> (Boolean) AppDriver.field(main, "readyToTalon"));

		connectPrinter();
		((ViewGroup) main.findViewById(R.id.mother)).getChildAt(0).findViewById(R.id.delete).performClick();
		main.findViewById(R.id.printForIndividual).performClick();
		assertEquals("Бараа сонгоогүй байна.", AppDriver.alert());

		// a device without a mobile radio, its Wi-Fi off
		shadowOf(main.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		scan("1");
		main.findViewById(R.id.printForIndividual).performClick();
		assertEquals("Та эхлээд интернетэд холбогдоно уу.", ShadowToast.getTextOfLatestToast());
		// None of the three refused presses produced a bill.
		assertTrue(StandIns.bills.isEmpty());
	}

	/** Hands the finished picker's result back to the main screen, as the system does. */
	private void returnFrom(ProductListPopup popup) {
		// The picker must already have finished itself with its result before that result is
		// delivered.
		assertTrue(popup.isFinishing());
		shadowOf(main).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
	}

	/** Types the code into the barcode field and presses Enter, as a scanner does. */
	private void scan(String code) {
		EditText barCode = main.findViewById(R.id.barCode);
		barCode.setText(code);
		// Both the key down and the key up are sent, as a hardware scanner sends them.
		barCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		barCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	private void keys(int... ids) {
		for (int id : ids)
			main.findViewById(id).performClick();
	}

	private void menu(int item) {
		main.findViewById(R.id.homeMenu).performClick();
		// The item is run on the popup menu that the homeMenu click has just opened.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
	}

	/** The cashier signs in again from the launcher: the main screen of the next sale. */
	private static MainActivity signInAgain() {
		LoginActivity login = AppDriver.launch().get();
		AppDriver.signIn(login, "kassa1", "1234", false);
		MainActivity next = AppDriver.next(login, MainActivity.class);
		// Waiting for readyToTalon lets the new screen finish its start-up before rows(next) reads
		// the remembered product.
		AppDriver.waitFor("the main screen", () -> (Boolean) AppDriver.field(next, "readyToTalon"));
		return next;
	}

	/** Printing asks for the Bluetooth printer first: the paired one is chosen on the screen it opens. */
	private void connectPrinter() {
		AppDriver.pairPrinter();
		AppDriver.choosePrinter(main, R.id.printForIndividual);
	}

	private String total() {
		return ((TextView) main.findViewById(R.id.payment)).getText().toString();
	}

	private List<String> rows() {
		return rows(main);
	}

	/** Each product row as the cashier reads it: number|name|count|price|amount. */
	private static List<String> rows(MainActivity screen) {
		List<String> rows = new ArrayList<>();
		ViewGroup mother = screen.findViewById(R.id.mother);
		// Each child of mother is one product row, and its texts are joined in layout order.
		for (int i = 0; i < mother.getChildCount(); i++) {
			List<String> texts = new ArrayList<>();
			texts(mother.getChildAt(i), texts);
			rows.add(String.join("|", texts));
		}
		return rows;
	}

	/**
	 * Walks the view tree depth-first, so a row's labels come out in the order the row lays them
	 * out.
	 */
	private static void texts(View view, List<String> texts) {
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), texts);
	}
}
