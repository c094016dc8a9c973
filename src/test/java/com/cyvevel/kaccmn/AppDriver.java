package com.cyvevel.kaccmn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvevel.kaccmn.database.Model_VatItemInfo;
import com.cyvevel.kaccmn.businessProcess.SkyBillGroup;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.smartdevice.aidl.PrinterStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.StandIns;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a cashier does, through its own screens, with the stand-ins behind it. */
final class AppDriver {

	/**
	 * This is the token typed into Settings before the cashier download.
	 */
	static final String TOKEN = "TESTKEY1";
	static PrinterStandIn printer;
	/**
	 * This holds the LocalVariables values from the first fresh() call; every later call restores
	 * them.
	 */
	private static final Map<Field, Object> DEFAULTS = new HashMap<>();
	private static final List<ActivityController<?>> SCREENS = new ArrayList<>();

	private AppDriver() {
	}

	/** Stand-ins up, the app's shared state as a new process has it, the built-in printer service registered. */
	static void fresh() {
		StandIns.start();
		StandIns.refuseBills = 0;
		StandIns.dropBills = false;
		StandIns.billReply = null;
		StandIns.failUploads = false;
		StandIns.failCashiers = false;
		StandIns.settings.clear();
		try {
			for (Field f : LocalVariables.class.getDeclaredFields()) {
				// Instance fields and final fields are skipped, since final statics cannot be set
				// back.
				if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
				f.setAccessible(true);
				// putIfAbsent keeps the first value seen, so a value changed by an earlier test is
				// never recorded as a default.
				if (DEFAULTS.size() < LocalVariables.class.getDeclaredFields().length) DEFAULTS.putIfAbsent(f, f.get(null));
				f.set(null, DEFAULTS.get(f));
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		printer = new PrinterStandIn();
		// A null component name makes this binder the default for every bindService without its
		// own mapping, including BaseActivity's bind.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, printer);
	}

	/** Runs the main looper (and its clock) until done holds; the app's AsyncTasks run on real threads meanwhile. */
	static void waitFor(String what, BooleanSupplier done) {
		// The limit is 30 s of wall-clock time, because the app's background work runs on real
		// threads.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			// Each round moves the looper clock on by 200 ms so delayed posts fire, then sleeps 10
			// ms to let the worker threads progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the main looper run for the given time. */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Starts the app from the launcher intent, as the device does. */
	static ActivityController<LoginActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		return Robolectric.buildActivity(LoginActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
	}

	/** Starts the activity that the given one started last, with its intent. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// getNextStartedActivity consumes the intent, so a second call sees the activity started
		// after it.
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** In Settings: types the token, picks the printer type and presses save. */
	static void saveSettings(SettingActivity settings, String token, String printerType) {
		((EditText) settings.findViewById(R.id.password)).setText(token);
		select(settings.findViewById(R.id.printerType), printerType);
		settings.findViewById(R.id.update).performClick();
	}

	/** Chooses the spinner entry with the given text. */
	static void select(Object spinner, String value) {
		Spinner s = (Spinner) spinner;
		// Every matching entry is selected in turn, so when texts repeat the last match wins.
		for (int i = 0; i < s.getCount(); i++)
			if (value.equals(s.getItemAtPosition(i))) s.setSelection(i);
		// This lets posted work, such as the selection listener, run before the caller goes on.
		idle(0);
	}

	/** The login screen after Settings saved the token and the cashiers were downloaded. */
	static LoginActivity loginWithToken(String token, String printerType) {
		return loginWithToken(token, printerType, settings -> {});
	}

	/** The same, with extra settings made before saving. */
	static LoginActivity loginWithToken(String token, String printerType, Consumer<SettingActivity> extraSettings) {
		LoginActivity login = launch().get();
		Intent toSettings = shadowOf(login).getNextStartedActivity();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();
		extraSettings.accept(settings);
		saveSettings(settings, token, printerType);
		// This passes the Settings result back to the login screen as if Settings had finished.
		shadowOf(login).receiveResult(toSettings, shadowOf(settings).getResultCode(), null);
		waitFor("the cashier download", () -> !((ProgressDialog) field(login, "progressDialog")).isShowing());
		return login;
	}

	/** Types the user name and password and presses sign-in. */
	static void signIn(LoginActivity login, String user, String password, boolean remember) {
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		((CheckBox) login.findViewById(R.id.remember)).setChecked(remember);
		login.findViewById(R.id.signIn).performClick();
	}

	/** A seeded cashier signed in with the given printer type: the main screen once its first download is done. */
	static MainActivity mainScreen(String printerType) {
		LoginActivity login = loginWithToken(TOKEN, printerType);
		// The name and password must match a cashier that the back-end seeds.
		signIn(login, "kassa1", "1234", false);
		MainActivity main = next(login, MainActivity.class);
		waitFor("the main screen's downloads", () -> (Boolean) field(main, "readyToTalon"));
		return main;
	}

	/** The Bluetooth printer "00:11:22:33:44:55", paired with the enabled adapter. */
	static BluetoothDevice pairPrinter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(adapter).setBondedDevices(Set.of(printer));
		return printer;
	}

	/** What the paired printer receives from the next connection (Robolectric's one shared socket, made anew). */
	static ByteArrayOutputStream paper(BluetoothDevice printer) {
		// The reset must come before the socket is made, or the bytes go to a stream from an
		// earlier test.
		ShadowBluetoothDevice.reset();
		ByteArrayOutputStream paper = new ByteArrayOutputStream();
		try {
			// This is the standard Serial Port Profile UUID.
			BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			// Both write methods are overridden so that no connected reader is needed; every byte
			// lands in paper.
			shadowOf(socket).setOutputStream(new PipedOutputStream() {
				@Override
				public void write(int b) {
					paper.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					paper.write(b, off, len);
				}
			});
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return paper;
	}

	/** Presses the print button while no printer is chosen and picks the paired printer on the screen that opens. */
	static void choosePrinter(MainActivity main, int button) {
		main.findViewById(button).performClick();
		BluetoothConnection screen = next(main, BluetoothConnection.class);
		shadowOf((ListView) screen.findViewById(R.id.devicesListView)).performItemClick(0);
		// BTDevice is set once the chosen printer has connected.
		waitFor("the printer connection", () -> LocalVariables.BTDevice != null);
	}

	/** The main screen started again after mainScreen(printerType), once it has the merchant flags (a new install gets them on the second start). */
	static ActivityController<MainActivity> saleScreen(String printerType) {
		MainActivity first = mainScreen(printerType);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup();
		MainActivity main = screen.get();
		// Both conditions must hold, because the first start has no merchant flags yet.
		waitFor("the merchant flags", () -> LocalVariables.mIsVatPayer.length() == 1 && (Boolean) field(main, "readyToTalon"));
		return screen;
	}

	/** Chooses the products in the search popup and brings them to the sale, as the cashier does. */
	static void choose(MainActivity main, int... pks) {
		main.findViewById(R.id.search).performClick();
		Intent request = started(main, ProductListPopup.class);
		ProductListPopup popup = Robolectric.buildActivity(ProductListPopup.class, request).setup().get();
		ListView list = popup.findViewById(R.id.list);
		// A pk with no row taps nothing. Each match is tapped on a view freshly made by the
		// adapter.
		for (int pk : pks)
			for (int i = 0; i < list.getCount(); i++)
				if (((Model_VatItemInfo) list.getItemAtPosition(i)).getPK() == pk)
					list.getAdapter().getView(i, null, list).performClick();
		popup.findViewById(R.id.yes).performClick();
		shadowOf(main).receiveResult(request, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
	}

	/** Types the code into the barcode field and presses Enter, as a scanner does. */
	static void scan(MainActivity main, String code) {
		EditText barCode = main.findViewById(R.id.barCode);
		barCode.setText(code);
		barCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** Scans the product code, then types its count into the row's count cell. */
	static void scan(MainActivity main, String code, int row, int count) {
		scan(main, code);
		// The count cell's id is row * 10 + 1; for example, row 2 gives id 21.
		main.findViewById(row * 10 + 1).performClick();
		type(main, String.valueOf(count));
		main.findViewById(R.id.correct).performClick();
	}

	/** Presses the keypad's digit keys. */
	static void type(MainActivity main, String digits) {
		int[] keys = {R.id.n0, R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5, R.id.n6, R.id.n7, R.id.n8, R.id.n9};
		// Only the characters 0 to 9 are allowed; any other character, such as '.', indexes
		// outside the array.
		for (char c : digits.toCharArray())
			main.findViewById(keys[c - '0']).performClick();
	}

	/** Opens the main screen's menu and taps the item. */
	static void menu(MainActivity main, int item) {
		main.findViewById(R.id.homeMenu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
	}

	/** The intent of the given screen once the app started it (others, such as permission requests, are passed over). */
	static Intent started(Activity from, Class<?> type) {
		Intent[] found = new Intent[1];
		waitFor(type.getSimpleName() + " to start", () -> {
			// Intents before the match are consumed and lost; polling stops as soon as one
			// matches.
			for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** Starts a screen with the intent its caller sent; closeScreens() destroys it after the test. */
	static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent);
		SCREENS.add(screen);
		return screen.setup().get();
	}

	/** Destroys the screens start() started (the printer screens poll on their own threads until then). */
	static void closeScreens() {
		try {
			// If one destroy throws, the screens after it are left running, but the list is still
			// cleared.
			for (ActivityController<?> screen : SCREENS) screen.pause().stop().destroy();
		} finally {
			SCREENS.clear();
		}
	}

	/** The stand-in back-end's answer to the given bill request (its records live outside the sandbox). */
	static JsonObject answer(int index) {
		String billId = new ArrayList<>(StandIns.answers.keySet()).get(index);
		// The cast selects valueOf(Object), so any stored value is parsed from its toString text.
		return JsonParser.parseString(String.valueOf((Object) StandIns.answers.get(billId))).getAsJsonObject();
	}

	/** Reads the QR code of a picture. */
	static String qr(Bitmap bitmap) throws Exception {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// decode throws when the picture holds no readable QR code.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
	}

	/** The text of the screen's text view. */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The message of the alert shown last, or null. */
	static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Reads a field of the app's object that its screen shows no other way. */
	static Object field(Object owner, String name) {
		// The search walks up the superclasses, because fields such as izkcService are declared in
		// a base class.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** The extras a sale sends to BluetoothPrint: the stored bill, its products and its QR text. */
	static Intent talonIntent() {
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
}
