/*
 * Each test resets the app's shared state, then either drives a sale through MainActivity or
 * starts a printer screen directly from AppDriver.talonIntent, and checks what reached the
 * printer. For the Aclas type that is the printed list of the WeiposServiceStandIn's print
 * service; for the A10 screen it is the bytes written to the paired Bluetooth socket. Services
 * must be registered on the application shadow before a screen binds, or the bind finds nothing.
 * tearDown destroys the started screens, whose printing threads otherwise keep running into the
 * next test.
 */
package com.cyvevel.kaccmn;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.widget.TextView;

import com.cyvevel.kaccmn.businessProcess.SkyBillGroup;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.zenvavan.service.WeiposServiceStandIn;
import standin.StandIns;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Aclas printer type: BluetoothPrint printing through the POS device SDK
 * (WeiposImpl, PrinterImp, AbstractBaseImp) to the device stand-in, and the A10 Bluetooth screen.
 * NATIVE graphics, so the QR pictures can be read back.
 */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AclasPrinterTest {

	/**
	 * One intent serves both to register a device service for this action and to make the action
	 * unbindable, so it must match what the printer screen binds with.
	 */
	private static final Intent WEIPOS_SERVICE = new Intent("cn.zenvavan.service.WeiposService").setPackage("cn.zenvavan.service");

	@Before
	public void setUp() {
		AppDriver.fresh();
		// Bill answers from an earlier test are cleared, so AppDriver.answer only sees this test's
		// bill requests.
		StandIns.bills.clear();
		StandIns.answers.clear();
	}

	@After
	public void tearDown() {
		// Runs even when a test fails, so screens started through AppDriver.start never outlive
		// their test.
		AppDriver.closeScreens();
	}

	@Test
	public void aclasTalonPrintsEveryLineAndItsQrOnTheDevice() throws Exception {
		WeiposServiceStandIn device = new WeiposServiceStandIn();
		// Registered before the sale starts, so BluetoothPrint's bind connects to this device.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(WEIPOS_SERVICE,
				new ComponentName("cn.zenvavan.service", "cn.zenvavan.service.WeiposService"), device);
		MainActivity main = AppDriver.saleScreen("Aclas").get();
		AppDriver.choose(main, 1);
		main.findViewById(R.id.printForIndividual).performClick();
		Intent toPrinter = AppDriver.started(main, BluetoothPrint.class);
		BluetoothPrint screen = AppDriver.start(BluetoothPrint.class, toPrinter);
		List<Object> printed = device.printService.printed;
		// The talon ends with the QR bitmap and three line feeds, so a list longer than three
		// entries ending in a line feed means the tail has begun.
		AppDriver.waitFor("the talon printed", () -> printed.size() > 3 && "\n".equals(printed.get(printed.size() - 1)));

		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, ((TextView) screen.findViewById(R.id.status)).getText().toString());
		JsonObject answer = AppDriver.answer(0);
		// The printer wraps at 32 columns, so the expected ДДТД entry is this text split after
		// character 32 with a line feed.
		String ddtd = "ДДТД: " + answer.get("billId").getAsString();
		List<String> lines = new ArrayList<>();
		// The last four entries are the QR bitmap and the three line feeds; trim removes spaces
		// around each text line before comparing.
		for (Object line : printed.subList(0, printed.size() - 4)) lines.add(((String) line).trim());
		assertEquals(Arrays.asList("Иргэнд очих баримт", "Туршилт Дэлгvvр ХХК", "Тавтай морил", "Сvхбаатар дvvрэг, 1-р хороо",
				"Баримт №: 1", "Борлуулагч", "ТТД: 5012345",
				"Огноо: " + ((SkyBillGroup) toPrinter.getSerializableExtra("bill")).getACTIONDATE(),
				ddtd.substring(0, 32) + "\n" + ddtd.substring(32), "--------------------------------", "Бараа",
				"Тоо Н@АТ  Yнэ    Дvн", "Талх", "1.00 136.36₮ 1,500₮ 1,500₮", "--------------------------------",
				"Н@АТ: 136.36₮", "Нийт дvн: 1,500", "И-баримтын дvн: 1,500", "Сугалаа: " + answer.get("lottery").getAsString()), lines);
		// The QR is printed as a picture, so it is decoded back to text and compared with the
		// server's qrData.
		assertEquals(answer.get("qrData").getAsString(), AppDriver.qr((Bitmap) printed.get(printed.size() - 4)));
		assertEquals(Arrays.asList("\n", "\n", "\n"), printed.subList(printed.size() - 3, printed.size()));
	}

	@Test
	public void missingDeviceServiceIsReportedOnTheScreen() {
		// Binding fails, so the screen reports it in a toast, leaves the status empty and still
		// builds the talon text from the intent's bill.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(WEIPOS_SERVICE.getAction());
		LocalVariables.PrinterType = "Aclas";
		BluetoothPrint screen = AppDriver.start(BluetoothPrint.class, AppDriver.talonIntent());

		assertTrue(ShadowToast.showedToast("Weipos device service not found"));
		assertEquals("", ((TextView) screen.findViewById(R.id.status)).getText().toString());
		assertTrue(((TextView) screen.findViewById(R.id.talon)).getText().toString().contains("ДДТД: "));
	}

	@Test
	public void deviceWithoutAPrintServiceIsReportedAndPrintsNothing() {
		// getService returning null gives a device without a print service; the SDK's own toast is
		// then expected and nothing is printed.
		WeiposServiceStandIn device = new WeiposServiceStandIn() {
			@Override
			public IBinder getService(String serviceName) {
				return null;
			}
		};
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(WEIPOS_SERVICE,
				new ComponentName("cn.zenvavan.service", "cn.zenvavan.service.WeiposService"), device);
		LocalVariables.PrinterType = "Aclas";
		AppDriver.start(BluetoothPrint.class, AppDriver.talonIntent());

		assertTrue(ShadowToast.showedToast("不支持 cn.zenvavan.pos.sdk.impl.PrinterImp能力！"));
		assertTrue(device.printService.printed.isEmpty());
	}

	@Test
	public void a10ScreenPrintsAStoredBillOnThePairedPrinter() throws Exception {
		BluetoothDevice printer = AppDriver.pairPrinter();
		// Must come before the screen connects, since it resets the shared socket and captures
		// what the next connection writes.
		ByteArrayOutputStream received = AppDriver.paper(printer);
		MainActivity main = AppDriver.saleScreen("Bluetooth").get();
		LocalVariables.BTDevice = printer;
		AppDriver.choose(main, 1);
		main.findViewById(R.id.printForIndividual).performClick();
		// The intent MainActivity sent to BluetoothPrint is retargeted at BluetoothPrintforA10, so
		// the A10 screen gets the same extras.
		Intent toPrinter = new Intent(AppDriver.started(main, BluetoothPrint.class)).setClass(main, BluetoothPrintforA10.class);
		JsonObject answer = AppDriver.answer(0);
		String qrData = answer.get("qrData").getAsString();
		AppDriver.start(BluetoothPrintforA10.class, toPrinter);
		// ISO-8859-1 maps each byte to one character, so the QR text can be found in the raw bytes
		// before the Cyrillic text is decoded as Cp866.
		AppDriver.waitFor("the talon printed", () -> new String(received.toByteArray(), StandardCharsets.ISO_8859_1).contains(qrData));

		String text = new String(received.toByteArray(), "Cp866");
		assertTrue(text, text.contains("ТТД: 5012345"));
		assertTrue(text, text.contains("ДДТД: " + answer.get("billId").getAsString().substring(0, 26)));
		assertTrue(text, text.contains("Талх"));
		assertTrue(text, text.contains("Сугалаа: " + answer.get("lottery").getAsString()));
		// The cast keeps only the low 8 bits of qrData's length, which the command carries in a
		// single byte.
		byte[] qrCommand = {0x1B, 0x5A, 0, 2, 6, (byte) qrData.length(), 0};
		assertTrue(text.contains(new String(qrCommand, "Cp866") + qrData));
	}

	@Test
	public void a10ScreenPrintsTheFirstTalonOfAPairWithItsOwnBill() throws Exception {
		BluetoothDevice printer = AppDriver.pairPrinter();
		ByteArrayOutputStream received = AppDriver.paper(printer);
		MainActivity main = AppDriver.saleScreen("Bluetooth").get();
		LocalVariables.BTDevice = printer;
		AppDriver.choose(main, 1, 4);
		main.findViewById(R.id.printForIndividual).performClick();
		Intent toPrinter = new Intent(AppDriver.started(main, BluetoothPrint.class)).setClass(main, BluetoothPrintforA10.class);
		// Two products lead to two bill requests, read here as answers 0 and 1.
		String first = AppDriver.answer(0).get("billId").getAsString(), secondQr = AppDriver.answer(1).get("qrData").getAsString();
		BluetoothPrintforA10 screen = AppDriver.start(BluetoothPrintforA10.class, toPrinter);
		AppDriver.waitFor("both talons printed", () -> new String(received.toByteArray(), StandardCharsets.ISO_8859_1).contains(secondQr));

		String text = new String(received.toByteArray(), "Cp866");
		// On paper the billId wraps after 26 characters, which is 32 columns minus the 6 of "ДДТД:
		// ", while the on-screen talon, with line breaks removed, shows it whole.
		assertTrue(text, text.contains("ДДТД: " + first.substring(0, 26) + "\n" + first.substring(26) + "\n"));
		String talon = ((TextView) screen.findViewById(R.id.talon)).getText().toString().replace("\n", "");
		assertTrue(talon, talon.contains("ДДТД: " + first));
	}
}
