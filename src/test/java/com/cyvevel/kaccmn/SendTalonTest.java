package com.cyvevel.kaccmn;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.cyvevel.kaccmn.businessProcess.SkyBillGroup;
import com.cyvevel.kaccmn.models.TalonModel;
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

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import cn.zenvavan.service.WeiposServiceStandIn;
import standin.StandIns;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A printed talon sent by e-mail (GMailSender to the mail server) and by SMS (the phone's SMS app) from the print screens. */
@RunWith(StandInRunner.class)
public class SendTalonTest {

	private static final String BUYER = "buyer@mail.example";
	private BluetoothDevice dev;

	@Before
	public void setUp() throws Exception {
		AppDriver.fresh();
		// Mails and answers persist across tests. The assertions below expect exactly one of each,
		// so both are cleared.
		StandIns.mails.clear();
		StandIns.answers.clear();
		TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		// The SMS tests run on a phone whose SIM is ready.
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		dev = AppDriver.pairPrinter();
		AppDriver.paper(dev);
	}

	@After
	public void tearDown() throws Exception {
		// Screens opened in one test are closed so they do not act in the next.
		AppDriver.closeScreens();
	}

	@Test
	public void emailFromBluetoothPrint() throws Exception {
		assertEmail(bluetoothPrint(BluetoothPrint.class), "qrcode.png");
	}

	@Test
	public void smsFromBluetoothPrint() throws Exception {
		assertSms(bluetoothPrint(BluetoothPrint.class));
	}

	@Test
	public void emailFromBluePrinterActivity() throws Exception {
		assertEmail(bluePrinterActivity(), "talonBitmap.png");
	}

	@Test
	public void smsFromBluePrinterActivity() {
		assertSms(bluePrinterActivity());
	}

	/** A mail that cannot be sent (here the talon's picture cannot be saved to attach) is reported, not shown as sent. */
	@Test
	public void failedEmailFromBluePrinterActivityIsReported() throws Exception {
		Activity screen = bluePrinterActivity();
		// A folder path under an ordinary file cannot be written, so the talon's picture cannot be
		// saved.
		LocalVariables.Path = File.createTempFile("notAFolder", null).getPath() + "/";
		sendMail(screen, "client@mail.example");
		// The test waits for either outcome and then asserts. A wrong outcome then fails on its
		// message instead of timing out.
		AppDriver.waitFor("the mail's outcome", () -> List.of("Мэйл илгээгдсэнгүй", "Мэйл амжилттай илгээгдлээ").contains(AppDriver.alert()));
		assertEquals("Мэйл илгээгдсэнгүй", AppDriver.alert());
		assertTrue(StandIns.mails.isEmpty());
	}

	@Test
	public void emailFromA10() throws Exception {
		assertEmail(bluetoothPrint(BluetoothPrintforA10.class), "qrcode.png");
	}

	@Test
	public void smsFromA10() throws Exception {
		assertSms(bluetoothPrint(BluetoothPrintforA10.class));
	}

	@Test
	public void refusedEmailFromBluetoothPrint() throws Exception {
		assertRefused(bluetoothPrint(BluetoothPrint.class));
	}

	@Test
	public void refusedEmailFromA10() throws Exception {
		assertRefused(bluetoothPrint(BluetoothPrintforA10.class));
	}

	@Test
	public void emailOfATalonPrintedAgainFromBluetoothPrint() throws Exception {
		assertMailedAgain(BluetoothPrint.class);
	}

	@Test
	public void emailOfATalonPrintedAgainFromA10() throws Exception {
		assertMailedAgain(BluetoothPrintforA10.class);
	}

	@Test
	public void noEmailButtonWithoutMailAccount() throws Exception {
		dropMailAccount();
		Activity screen = bluetoothPrint(BluetoothPrint.class);
		assertEquals(View.GONE, screen.findViewById(R.id.email).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.sms).getVisibility());
		// A copy of the same intent, with the class changed, so the A10 screen gets the same
		// talon.
		Activity a10 = AppDriver.start(BluetoothPrintforA10.class, new Intent(screen.getIntent()).setClass(screen, BluetoothPrintforA10.class));
		assertEquals(View.GONE, a10.findViewById(R.id.email).getVisibility());
	}

	/** The Aclas printer prints the QR itself; the mail still carries this talon's QR. */
	@Test
	public void emailFromBluetoothPrintAfterAclasPrint() throws Exception {
		WeiposServiceStandIn device = new WeiposServiceStandIn();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("cn.zenvavan.service.WeiposService").setPackage("cn.zenvavan.service"),
				new ComponentName("cn.zenvavan.service", "cn.zenvavan.service.WeiposService"), device);
		MainActivity main = saleOfBread("Aclas");
		main.findViewById(R.id.printForIndividual).performClick();
		Activity screen = AppDriver.start(BluetoothPrint.class, talonIntent(main));
		// More than three items means the talon has printed.
		AppDriver.waitFor("the talon printed", () -> device.printService.printed.size() > 3);
		sendMail(screen, BUYER);
		assertMailed(screen, "qrcode.png");
	}

	/** Types the address in the e-mail field (the first press opens it) and confirms; a valid one waits until sent. */
	private static void sendMail(Activity screen, String address) {
		View email = screen.findViewById(R.id.email);
		assertEquals(View.VISIBLE, email.getVisibility());
		// The first press only reveals the field. It is skipped when the field is already open
		// from an earlier send.
		if (screen.findViewById(R.id.inputMailMother).getVisibility() != View.VISIBLE) email.performClick();
		((EditText) screen.findViewById(R.id.inputMail)).setText(address);
		email.performClick();
		// Only the buyer's address is expected to succeed. Callers check the other outcomes.
		if (address.equals(BUYER))
			AppDriver.waitFor("the mail", () -> "Мэйл амжилттай илгээгдлээ".equals(AppDriver.alert()));
	}

	/** One mail from the shop's account to the buyer: the talon's subject and text, and its QR code attached. */
	private static void assertMailed(Activity screen, String fileName) throws Exception {
		assertEquals(1, StandIns.mails.size());
		StandIns.Mail mail = StandIns.mails.get(0);
		assertEquals("shop@mail.example", mail.user);
		assertEquals("shop@mail.example", mail.from);
		assertEquals(List.of(BUYER), mail.to);
		JsonObject answer = answer();
		Bundle extras = screen.getIntent().getExtras();
		// A print screen gets either a whole talon model or a bare bill, depending on how it was
		// started.
		SkyBillGroup bill = extras.containsKey("Talon") ? ((TalonModel) extras.getSerializable("Talon")).getSkyBillGroup() : (SkyBillGroup) extras.getSerializable("bill");
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mail.data.getBytes("UTF-8")));
		assertEquals("Үйлчлүүлэгч таны талоны баримт Огноо: " + bill.getACTIONDATE(), message.getSubject());
		Multipart parts = (Multipart) message.getContent();
		// MIME text uses CRLF line ends, which are turned back into \n before comparing.
		assertEquals(talonText(answer), parts.getBodyPart(0).getContent().toString().replace("\r\n", "\n"));
		Part file = parts.getBodyPart(1);
		assertEquals(fileName, file.getFileName());
		BufferedImage image = ImageIO.read(file.getInputStream());
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		BinaryBitmap qr = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
		// The attached picture must decode to the server's QR data.
		assertEquals(answer.get("qrData").getAsString(), new QRCodeReader().decode(qr).getText());
	}

	/** An invalid address is refused; a valid one gets the talon mailed with the given attachment. */
	private static void assertEmail(Activity screen, String attachment) throws Exception {
		sendMail(screen, "buyer.mail.example");
		assertEquals("Мэйл хаягаа зөв бичнэ үү", AppDriver.alert());
		sendMail(screen, BUYER);
		assertMailed(screen, attachment);
	}

	/** A mail the server refuses (an address at a domain that cannot exist) is shown as not sent. */
	private static void assertRefused(Activity screen) {
		sendMail(screen, "buyer@mail.invalid");
		AppDriver.waitFor("the mail refused", () -> "Мэйл илгээгдсэнгүй".equals(AppDriver.alert()));
		assertTrue(StandIns.mails.isEmpty());
	}

	/**
	 * After a sale's talon printed, an earlier talon printed again as the talon list sends it (its
	 * bill and products, no QR text) is mailed with its text alone, not with the sale's QR.
	 */
	private void assertMailedAgain(Class<? extends Activity> type) throws Exception {
		Activity sale = bluetoothPrint(type);
		SkyBillGroup earlier = (SkyBillGroup) sale.getIntent().getSerializableExtra("bill");
		// A code set by hand, which must appear as the bill id in the mail's text.
		earlier.setInternalCode("001007202405010000000000000000001");
		AppDriver.closeScreens();
		AppDriver.paper(dev);
		Activity screen = AppDriver.start(type, new Intent(sale, type).putExtra("bill", earlier)
				.putExtra("products", sale.getIntent().getSerializableExtra("products")));
		// The screen clears isFirst once it has printed.
		AppDriver.waitFor("the talon printed", () -> !(Boolean) AppDriver.field(screen, "isFirst"));
		sendMail(screen, BUYER);
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(StandIns.mails.get(0).data.getBytes("UTF-8")));
		Multipart parts = (Multipart) message.getContent();
		// One part only: the text, with no QR attached.
		assertEquals(1, parts.getCount());
		assertTrue(parts.getBodyPart(0).getContent().toString().contains("ДДТД: 001007202405010000000000000000001"));
	}

	/** A number of 7 digits is refused; one of 8 opens the SMS app for it with the talon's text. */
	private static void assertSms(Activity screen) {
		View sms = screen.findViewById(R.id.sms);
		assertEquals(View.VISIBLE, sms.getVisibility());
		while (shadowOf(screen).getNextStartedActivity() != null) ; // what the earlier screens started
		sms.performClick();
		EditText number = screen.findViewById(R.id.inputNumber);
		number.setText("9911223");
		sms.performClick();
		assertEquals("Утасны дугаараа зөв бичнэ үү", AppDriver.alert());
		// A refused number starts nothing.
		assertNull(shadowOf(screen).getNextStartedActivity());
		number.setText("99112244");
		sms.performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent app = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, app.getAction());
		assertEquals("vnd.android-dir/mms-sms", app.getType());
		assertEquals("99112244", app.getStringExtra("address"));
		assertEquals(talonText(answer()), app.getStringExtra("sms_body"));
	}

	/** The talon's text as sent: title, the shop's register number, bill id, amount, lottery. */
	private static String talonText(JsonObject answer) {
		// 1,500 is the single bread. Note the space before "Дүн", which the sent text carries.
		return "Иргэнд очих баримт\nТТД: 5012345 ДДТД: " + answer.get("billId").getAsString() + "\n Дүн 1,500\nСугалаа: " + answer.get("lottery").getAsString();
	}

	/** The server's answer for the one talon of the test. */
	private static JsonObject answer() {
		// The test sells exactly one talon, so exactly one server answer is expected.
		assertEquals(1, StandIns.answers.size());
		Object answer = StandIns.answers.values().iterator().next();
		return JsonParser.parseString(String.valueOf(answer)).getAsJsonObject();
	}

	/** Bread sold to a person on the Bluetooth printer: the print screen (or the A10 screen, given its intent) once it printed. */
	private Activity bluetoothPrint(Class<? extends Activity> type) {
		MainActivity main = saleOfBread("Bluetooth");
		AppDriver.choosePrinter(main, R.id.printForIndividual);
		AppDriver.paper(dev);
		main.findViewById(R.id.printForIndividual).performClick();
		Intent intent = talonIntent(main);
		// The main screen always starts BluetoothPrint. The A10 screen is reached by changing the
		// class of that same intent.
		assertEquals(BluetoothPrint.class.getName(), intent.getComponent().getClassName());
		Activity screen = AppDriver.start(type, intent.setClass(main, type));
		AppDriver.waitFor("the talon printed", () -> !(Boolean) AppDriver.field(screen, "isFirst"));
		return screen;
	}

	/** Bread sold to a person on the built-in (AllInOne) printer: its print screen once print was pressed and it printed. */
	private Activity bluePrinterActivity() {
		MainActivity main = saleOfBread("AllInOne");
		main.findViewById(R.id.printForIndividual).performClick();
		Activity screen = AppDriver.start(BluePrinterActivity.class, talonIntent(main));
		// Print is pressed only once the printer reports ready and the screen has settled.
		AppDriver.waitFor("the printer", () -> (Boolean) AppDriver.field(screen, "printReady"));
		AppDriver.idle(500);
		screen.findViewById(R.id.print).performClick();
		// At least four images means the talon is out.
		AppDriver.waitFor("the talon printed", () -> AppDriver.printer.printed.size() >= 4);
		return screen;
	}

	/** The main screen, opened again after its first download, with bread (1500₮) scanned. */
	private static MainActivity saleOfBread(String printerType) {
		MainActivity first = AppDriver.mainScreen(printerType);
		// the first start asks for the merchant before the shop's register number is stored; the second has it
		MainActivity main = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup().get();
		// The second start is complete once the merchant's flag is filled.
		AppDriver.waitFor("the merchant", () -> LocalVariables.mIsVatPayer.length() > 0);
		AppDriver.scan(main, "8650001000015");
		return main;
	}

	/** The intent of the print screen the main screen started for the talon (permission requests passed over). */
	private static Intent talonIntent(MainActivity main) {
		AppDriver.waitFor("the print screen", () -> {
			Intent next = shadowOf(main).peekNextStartedActivity();
			// Started intents with no component are permission requests and are dropped. Peeking
			// leaves the print screen's own intent to be returned.
			if (next != null && next.getComponent() == null) shadowOf(main).getNextStartedActivity();
			return next != null && next.getComponent() != null;
		});
		return shadowOf(main).getNextStartedActivity();
	}

	/** Takes the mail account (WetSite, EmailPassword) out of the shop's settings the back-end serves. */
	private static void dropMailAccount() {
		StandIns.settings.put("WetSite", "");
		StandIns.settings.put("EmailPassword", "");
	}
}
