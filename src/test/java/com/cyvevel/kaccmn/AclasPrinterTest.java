package com.cyvevel.kaccmn;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevel.kaccmn.businessProcess.SkyBillGroup;
import com.cyvevel.kaccmn.database.Model_VatItemInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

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
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import cn.zenvavan.service.WeiposServiceStandIn;
import standin.StandIns;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Aclas printer type (issue 7): BluetoothPrint printing through the POS device SDK
 * (WeiposImpl, PrinterImp, AbstractBaseImp) to the device stand-in, and the A10 Bluetooth screen.
 * NATIVE graphics, so the QR pictures can be read back.
 */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AclasPrinterTest {

	private static final Intent WEIPOS_SERVICE = new Intent("cn.zenvavan.service.WeiposService").setPackage("cn.zenvavan.service");

	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void setUp() {
		AppDriver.fresh();
		StandIns.bills.clear();
		StandIns.answers.clear();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
	}

	@Test
	public void aclasTalonPrintsEveryLineAndItsQrOnTheDevice() throws Exception {
		WeiposServiceStandIn device = new WeiposServiceStandIn();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(WEIPOS_SERVICE,
				new ComponentName("cn.zenvavan.service", "cn.zenvavan.service.WeiposService"), device);
		MainActivity main = saleScreen("Aclas");
		choose(main, 1);
		main.findViewById(R.id.printForIndividual).performClick();
		Intent toPrinter = started(main, BluetoothPrint.class);
		BluetoothPrint screen = start(BluetoothPrint.class, toPrinter);
		List<Object> printed = device.printService.printed;
		AppDriver.waitFor("the talon printed", () -> printed.size() > 3 && "\n".equals(printed.get(printed.size() - 1)));

		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, ((TextView) screen.findViewById(R.id.status)).getText().toString());
		JsonObject answer = answer(0);
		String ddtd = "ДДТД: " + answer.get("billId").getAsString();
		List<String> lines = new ArrayList<>();
		for (Object line : printed.subList(0, printed.size() - 4)) lines.add(((String) line).trim());
		assertEquals(Arrays.asList("Иргэнд очих баримт", "Туршилт Дэлгvvр ХХК", "Тавтай морил", "Сvхбаатар дvvрэг, 1-р хороо",
				"Баримт №: 1", "Борлуулагч", "ТТД: 5012345",
				"Огноо: " + ((SkyBillGroup) toPrinter.getSerializableExtra("bill")).getACTIONDATE(),
				ddtd.substring(0, 32) + "\n" + ddtd.substring(32), "--------------------------------", "Бараа",
				"Тоо Н@АТ  Yнэ    Дvн", "Талх", "1.00 136.36₮ 1,500₮ 1,500₮", "--------------------------------",
				"Н@АТ: 136.36₮", "Нийт дvн: 1,500", "И-баримтын дvн: 1,500", "Сугалаа: " + answer.get("lottery").getAsString()), lines);
		assertEquals(answer.get("qrData").getAsString(), qr((Bitmap) printed.get(printed.size() - 4)));
		assertEquals(Arrays.asList("\n", "\n", "\n"), printed.subList(printed.size() - 3, printed.size()));
	}

	@Test
	public void missingDeviceServiceIsReportedOnTheScreen() {
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(WEIPOS_SERVICE.getAction());
		LocalVariables.PrinterType = "Aclas";
		BluetoothPrint screen = start(BluetoothPrint.class, talonIntent());

		assertTrue(ShadowToast.showedToast("Weipos device service not found"));
		assertEquals("", ((TextView) screen.findViewById(R.id.status)).getText().toString());
		assertTrue(((TextView) screen.findViewById(R.id.talon)).getText().toString().contains("ДДТД: "));
	}

	@Test
	public void deviceWithoutAPrintServiceIsReportedAndPrintsNothing() {
		WeiposServiceStandIn device = new WeiposServiceStandIn() {
			@Override
			public IBinder getService(String serviceName) {
				return null;
			}
		};
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(WEIPOS_SERVICE,
				new ComponentName("cn.zenvavan.service", "cn.zenvavan.service.WeiposService"), device);
		LocalVariables.PrinterType = "Aclas";
		start(BluetoothPrint.class, talonIntent());

		assertTrue(ShadowToast.showedToast("不支持 cn.zenvavan.pos.sdk.impl.PrinterImp能力！"));
		assertTrue(device.printService.printed.isEmpty());
	}

	@Test
	public void a10ScreenPrintsAStoredBillOnThePairedPrinter() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(adapter).setBondedDevices(Set.of(printer));
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		shadowOf(socket).setOutputStream(new PipedOutputStream() {
			@Override
			public void write(int b) {
				received.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				received.write(b, off, len);
			}
		});
		MainActivity main = saleScreen("Bluetooth");
		LocalVariables.BTDevice = printer;
		choose(main, 1);
		main.findViewById(R.id.printForIndividual).performClick();
		Intent toPrinter = new Intent(started(main, BluetoothPrint.class)).setClass(main, BluetoothPrintforA10.class);
		JsonObject answer = answer(0);
		String qrData = answer.get("qrData").getAsString();
		start(BluetoothPrintforA10.class, toPrinter);
		AppDriver.waitFor("the talon printed", () -> new String(received.toByteArray(), StandardCharsets.ISO_8859_1).contains(qrData));

		String text = new String(received.toByteArray(), "Cp866");
		assertTrue(text, text.contains("ТТД: 5012345"));
		assertTrue(text, text.contains("ДДТД: " + answer.get("billId").getAsString().substring(0, 26)));
		assertTrue(text, text.contains("Талх"));
		assertTrue(text, text.contains("Сугалаа: " + answer.get("lottery").getAsString()));
		byte[] qrCommand = {0x1B, 0x5A, 0, 2, 6, (byte) qrData.length(), 0};
		assertTrue(text.contains(new String(qrCommand, "Cp866") + qrData));
	}

	/** The extras a sale sends to BluetoothPrint: the stored bill, its products and its QR text. */
	private static Intent talonIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), BluetoothPrint.class).putExtra("products", products())
				.putExtra("bill", bill()).putExtra("qrText", "001007202405010000000000000000001000000150000");
	}

	private static SkyBillGroup bill() {
		SkyBillGroup bill = new SkyBillGroup();
		bill.setACTIONDATE("2024-05-01 10:00:00");
		bill.setInternalCode("001007202405010000000000000000001");
		bill.setTAXREGISTERID("");
		bill.setLottery("AB 00000001");
		bill.setTOTALAMOUNT("1500.00");
		bill.setCityTax("0.00");
		return bill;
	}

	private static ArrayList<Model_VatItemInfo> products() {
		Model_VatItemInfo bread = new Model_VatItemInfo(1, "1", "Талх", "Талх", "0", 1500.0, 0, 0, "N", "1", "1", "1", "1");
		bread.refreshFormatter();
		bread.setCount(1.0);
		bread.setNoat(136.36);
		bread.setNxat(0.0);
		ArrayList<Model_VatItemInfo> products = new ArrayList<>();
		products.add(bread);
		return products;
	}

	/** The stand-in back-end's answer to the given bill request (its records live outside the sandbox). */
	private static JsonObject answer(int index) {
		String billId = new ArrayList<>(StandIns.answers.keySet()).get(index);
		return JsonParser.parseString(String.valueOf((Object) StandIns.answers.get(billId))).getAsJsonObject();
	}

	/**
	 * The main screen of a seeded cashier once the merchant flags are downloaded: on a new
	 * install they come with the second start, after the first download stored the shop's number.
	 */
	private MainActivity saleScreen(String printerType) {
		MainActivity first = AppDriver.mainScreen(printerType);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup().get();
		AppDriver.waitFor("the merchant flags", () -> LocalVariables.mIsVatPayer.length() == 1 && (Boolean) AppDriver.field(main, "readyToTalon"));
		return main;
	}

	/** Chooses the products in the search popup and brings them to the sale, as the cashier does. */
	private static void choose(MainActivity main, int... pks) {
		main.findViewById(R.id.search).performClick();
		Intent request = started(main, ProductListPopup.class);
		ProductListPopup popup = Robolectric.buildActivity(ProductListPopup.class, request).setup().get();
		ListView list = popup.findViewById(R.id.list);
		for (int pk : pks)
			for (int i = 0; i < list.getCount(); i++)
				if (((Model_VatItemInfo) list.getItemAtPosition(i)).getPK() == pk)
					list.getAdapter().getView(i, null, list).performClick();
		popup.findViewById(R.id.yes).performClick();
		shadowOf(main).receiveResult(request, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
	}

	/** Starts a screen with the intent its caller sent; it is destroyed after the test. */
	private <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent);
		screens.add(screen);
		return screen.setup().get();
	}

	/** The intent of the given screen once the app started it (others, such as permission requests, are passed over). */
	private static Intent started(Activity from, Class<?> type) {
		Intent[] found = new Intent[1];
		AppDriver.waitFor(type.getSimpleName() + " to start", () -> {
			for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** Reads the QR code of a picture. */
	private static String qr(Bitmap bitmap) throws Exception {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
	}
}
