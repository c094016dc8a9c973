package com.cyvevel.kaccmn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.smartdevice.aidl.PrinterStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandIns;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a cashier does, through its own screens, with the stand-ins behind it. */
final class AppDriver {

	static final String TOKEN = "TESTKEY1";
	static PrinterStandIn printer;
	private static final Map<Field, Object> DEFAULTS = new HashMap<>();

	private AppDriver() {
	}

	/** Stand-ins up, the app's shared state as a new process has it, the built-in printer service registered. */
	static void fresh() {
		StandIns.start();
		StandIns.refuseBills = 0;
		StandIns.failUploads = false;
		StandIns.settings.clear();
		try {
			for (Field f : LocalVariables.class.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
				f.setAccessible(true);
				if (DEFAULTS.size() < LocalVariables.class.getDeclaredFields().length) DEFAULTS.putIfAbsent(f, f.get(null));
				f.set(null, DEFAULTS.get(f));
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		printer = new PrinterStandIn();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, printer);
	}

	/** Runs the main looper (and its clock) until done holds; the app's AsyncTasks run on real threads meanwhile. */
	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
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
		for (int i = 0; i < s.getCount(); i++)
			if (value.equals(s.getItemAtPosition(i))) s.setSelection(i);
		idle(0);
	}

	/** The login screen after Settings saved the token and the cashiers were downloaded. */
	static LoginActivity loginWithToken(String token, String printerType) {
		LoginActivity login = launch().get();
		Intent toSettings = shadowOf(login).getNextStartedActivity();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();
		saveSettings(settings, token, printerType);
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
		signIn(login, "kassa1", "1234", false);
		MainActivity main = next(login, MainActivity.class);
		waitFor("the main screen's downloads", () -> (Boolean) field(main, "readyToTalon"));
		return main;
	}

	/** The message of the alert shown last, or null. */
	static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Reads a field of the app's object that its screen shows no other way. */
	static Object field(Object owner, String name) {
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
}
