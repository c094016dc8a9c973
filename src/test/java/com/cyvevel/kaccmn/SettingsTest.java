/*
 * Drives the app's first start, when no token is stored, and the Settings screen it leads to, and
 * checks what Settings writes to LocalVariables.database. Each test begins from AppDriver.fresh(),
 * so no config rows exist yet. The settings() helper builds SettingActivity from the very intent
 * the login screen started. The refusal tests check both the alert text and that no config row was
 * written, which shows that validation happens before any save.
 */
package com.cyvevel.kaccmn;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start of the app and its Settings screen. */
@RunWith(StandInRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		AppDriver.fresh();
	}

	@Test
	public void startShowsLoginAndOpensSettingsWithoutToken() {
		LoginActivity login = AppDriver.launch().get();
		assertEquals("Хорьт борлуулалтын хөтөч", ((TextView) login.findViewById(R.id.name)).getText().toString());
		for (int id : new int[]{R.id.username, R.id.password, R.id.remember, R.id.signIn, R.id.settings})
			assertTrue(login.findViewById(id).isShown());
		// With no token stored, launching the login screen already starts Settings by itself; the
		// second next() after the click shows that the button starts it again.
		AppDriver.next(login, SettingActivity.class);

		login.findViewById(R.id.settings).performClick();
		AppDriver.next(login, SettingActivity.class);
	}

	@Test
	public void savesEverySettingAndCloses() {
		SettingActivity settings = settings();
		AppDriver.select(settings.findViewById(R.id.printerAge), "Хуучин хэвлэгч");
		AppDriver.select(settings.findViewById(R.id.printerSize), "80");
		AppDriver.select(settings.findViewById(R.id.printerLanguage), "Latin");
		((CheckBox) settings.findViewById(R.id.pilotTalonExist)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.autoTalonSend)).setChecked(true);
		((EditText) settings.findViewById(R.id.autoTalonSendInterval)).setText("5");
		AppDriver.saveSettings(settings, AppDriver.TOKEN, "Bluetooth");

		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertTrue(settings.isFinishing());
		// Check boxes are stored as the text YES. Each row pairs a config key with its expected
		// value, and the key is also the assertion message, so a failure names the setting.
		String[][] stored = {{"TokenKey", AppDriver.TOKEN}, {"PrinterType", "Bluetooth"}, {"PrinterAge", "Хуучин хэвлэгч"},
				{"PrinterSize", "80"}, {"PrinterLanguage", "Latin"}, {"PilotTalonExist", "YES"},
				{"AutoTalonSend", "YES"}, {"AutoTalonSendInterval", "5"}};
		for (String[] row : stored)
			assertEquals(row[0], row[1], LocalVariables.database.getConfig(row[0]).getValue());
	}

	@Test
	public void refusesAutoSendWithoutIntervalAndAnEmptyToken() {
		SettingActivity settings = settings();
		((CheckBox) settings.findViewById(R.id.autoTalonSend)).setChecked(true);
		((EditText) settings.findViewById(R.id.autoTalonSendInterval)).setText("");
		AppDriver.saveSettings(settings, AppDriver.TOKEN, "AllInOne");
		assertEquals("Автоматаар илгээх давтамжаа оруул", AppDriver.alert());
		// Neither the printer type nor the token is written when the interval check fails, so that
		// check runs before the first config write.
		assertNull(LocalVariables.database.getConfig("PrinterType"));
		assertNull(LocalVariables.database.getConfig("TokenKey"));

		((EditText) settings.findViewById(R.id.autoTalonSendInterval)).setText("5");
		// The interval is now valid, so this save fails only on the empty token.
		AppDriver.saveSettings(settings, "", "AllInOne");
		assertEquals("Таны нууц үг хоосон байна.", AppDriver.alert());
		assertNull(LocalVariables.database.getConfig("TokenKey"));
		// After the refusal the screen stays open for the cashier to correct it.
		assertFalse(settings.isFinishing());
	}

	@Test
	public void withoutAutoSendAnEmptyIntervalIsSaved() {
		SettingActivity settings = settings();
		((EditText) settings.findViewById(R.id.autoTalonSendInterval)).setText("");
		AppDriver.saveSettings(settings, AppDriver.TOKEN, "AllInOne");
		assertTrue(settings.isFinishing());
		assertEquals(AppDriver.TOKEN, LocalVariables.database.getConfig("TokenKey").getValue());
		// With auto-send off, the empty interval passes validation and is stored as an empty
		// string rather than skipped.
		assertEquals("", LocalVariables.database.getConfig("AutoTalonSendInterval").getValue());
	}

	/** Settings as the login screen opens it on a first start. */
	private static SettingActivity settings() {
		LoginActivity login = AppDriver.launch().get();
		return Robolectric.buildActivity(SettingActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}
}
