/*
 * Shows the printer and ticket-sending settings, lets the user edit them, and saves each one into
 * the database config store. onCreate calls Init to look up the views, then setValues to fill them
 * from the static fields of LocalVariables, then setListeners. The spinner listeners copy each
 * selection into the printer fields of this activity. The update button checks the interval, then
 * saves every setting as a key/value config row and mirrors each saved value back into
 * LocalVariables. It saves the token key last, returns RESULT_OK and closes the screen.
 */
package com.cyvevel.kaccmn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvevel.kaccmn.database.Database;
import com.cyvevel.kaccmn.database.Model_Config;
import com.cyvevel.kaccmn.listadapters.PrinterSpinnerAdapter;

public class SettingActivity extends Activity {

    private Utils util;
    private TextView name, register, lastDate, registeredDate;
    private Button update;
    private EditText key;
    /**
     * printerType and printerSize start from LocalVariables. printerAge and printerLanguage stay
     * null until their spinner reports a selection. The update handler stores whatever these
     * fields hold at click time.
     */
    private String printerType, printerAge, printerSize, printerLanguage, tokenKey;
    /**
     * These resource arrays do two jobs: printerTypeNames feeds the printer-type adapter, and all
     * three serve as lookup tables that turn a saved value back into a spinner index.
     */
    private String[] printerTypeNames, printerAgeNames, printerLanguages;
    private Spinner spinner, printAgeSpinner, printSizeSpinner, printLanguageSpinner;
    private CheckBox pilotTalonExist, autoTalonSend;
    private EditText autoTalonSendInterval;
    private RelativeLayout autoTalonSendIntervalGroup, printerAgeMother;
    private LocalVariables localVariables;
    /**
     * Copied from LocalVariables.database in setValues. Every read and write in the update handler
     * goes through this reference.
     */
    private Database database;

    private Intent returnIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        util = new Utils(SettingActivity.this);
        util.showLogStart("onCreate");

        // The order matters. setValues and setListeners dereference the views that Init finds.
        // setListeners runs after setValues, so the selections are already restored when the
        // spinner listeners attach.
        Init();
        setValues();
        setListeners();

        util.showLogEnd("onCreate");
    }

    private void setValues() {
        util.showLogStart("setValues");
        // The Application object is cast to LocalVariables, but every value below is read through
        // that class's static fields.
        localVariables = (LocalVariables) getApplication();
        name.setText(LocalVariables.mRegistrationName);
        register.setText(LocalVariables.mRegistrationID);
        database = LocalVariables.database;
        returnIntent = getIntent();
        // A missing database only raises an alert here. The form is still filled in, but the
        // update handler's getConfig calls depend on this reference.
        if (database == null) util.Alert("Өгөгдлийн сан үүсээгүй байна.");
        tokenKey = LocalVariables.mTokenKey;

        printerTypeNames = getResources().getStringArray(R.array.printerCategories);
        printerAgeNames = getResources().getStringArray(R.array.printerAge);
        printerLanguages = getResources().getStringArray(R.array.printerLanguage);

        // The type spinner's items are the same printerTypeNames array searched below, so a match
        // index there is also a valid spinner position.
        PrinterSpinnerAdapter adapter = new PrinterSpinnerAdapter(SettingActivity.this, R.layout.spinner_printer, R.id.title, printerTypeNames);
        spinner.setAdapter(adapter);

        printerType = LocalVariables.PrinterType;
        printerSize = LocalVariables.PrinterSize;

        // A null key leaves the field untouched. An empty key shows a hint instead of text.
        // Otherwise the saved key is put into the field so the user can edit it.
        if (tokenKey != null) {
            if (tokenKey.equalsIgnoreCase("")) {
                util.showLogState("setValues", "localVariables.mTokenKey: empty");
                key.setHint("Нууц үг бичнэ үү.");
            } else {
                util.showLogState("setValues", "localVariables.mTokenKey: set");
                key.setText(tokenKey);
            }
        }

        if (printerType != null) {
            if (!printerType.equalsIgnoreCase("")) {
                // The loop does not break, so if two names matched case-insensitively, the last
                // one would win. If nothing matches, the spinner keeps its default position.
                // Example: a saved "bluetooth" matches the array entry "Bluetooth".
                for (int i = 0; i < printerTypeNames.length; i++) {
                    if (printerTypeNames[i].equalsIgnoreCase(printerType)) spinner.setSelection(i);
                }

                util.showLogState("setValues", "localVariables.printerType: " + printerType);
            } else
                util.showLogState("setValues", "localVariables.printerType: empty");
        }

        if (printerSize != null) {
            if (printerSize.equalsIgnoreCase(""))
                util.showLogState("setValues", "localVariables.printerSize: empty");
            else {
                // The saved size is looked up in R.array.printerSizes, and its index there becomes
                // the size spinner's selection.
                String[] printerSizes = getResources().getStringArray(R.array.printerSizes);

                for (int i = 0; i < printerSizes.length; i++) {
                    if (printerSizes[i].equalsIgnoreCase(printerSize))
                        printSizeSpinner.setSelection(i);
                }

                util.showLogState("setValues", "localVariables.printerSize: " + printerSize);
            }
        }

        // Only a case-insensitive "YES" ticks the box; any other value leaves it unticked. The
        // field must be non-null because equalsIgnoreCase is called on it.
        if (LocalVariables.pilotTalonExist.equalsIgnoreCase("YES"))
            pilotTalonExist.setChecked(true);

        // A saved age makes the age spinner visible and selects the matching entry. Whether the
        // surrounding age group shows is decided separately by the printer-type listener.
        if (LocalVariables.PrinterAge != null) {
            printAgeSpinner.setVisibility(View.VISIBLE);
            for (int i = 0; i < printerAgeNames.length; i++) {
                if (printerAgeNames[i].equalsIgnoreCase(LocalVariables.PrinterAge))
                    printAgeSpinner.setSelection(i);
            }
        }

        // The same lookup as for age: a non-null saved language shows the language spinner and
        // selects its entry in printerLanguages.
        if (LocalVariables.PrinterLanguage != null) {
            printLanguageSpinner.setVisibility(View.VISIBLE);
            for (int i = 0; i < printerLanguages.length; i++) {
                if (printerLanguages[i].equalsIgnoreCase(LocalVariables.PrinterLanguage))
                    printLanguageSpinner.setSelection(i);
            }
        }

        // As with pilotTalonExist, only "YES" ticks the box, and a null value would throw here.
        if (LocalVariables.autoTalonSend.equalsIgnoreCase("YES"))
            autoTalonSend.setChecked(true);

        // An interval of 0 leaves the field empty. Example: 15 becomes the text "15" through
        // string concatenation.
        if (LocalVariables.autoTalonSendInterval != 0)
            autoTalonSendInterval.setText(LocalVariables.autoTalonSendInterval + "");

        // A non-empty date is appended to the label's existing text after ": ". An empty date sets
        // the label to GONE, so it takes no space.
        if (!LocalVariables.expireDate.equalsIgnoreCase(""))
            lastDate.setText(lastDate.getText() + ": " + LocalVariables.expireDate);
        else lastDate.setVisibility(View.GONE);

        if (!LocalVariables.startDate.equalsIgnoreCase(""))
            registeredDate.setText(registeredDate.getText() + ": " + LocalVariables.startDate);
        else registeredDate.setVisibility(View.GONE);

        // This listener is registered after the setChecked call above, so it does not run for the
        // loaded value. The group starts with whatever visibility the layout gives it. INVISIBLE
        // keeps the group's space, while GONE would collapse it.
        autoTalonSend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    autoTalonSendIntervalGroup.setVisibility(View.VISIBLE);
                } else {
                    autoTalonSendIntervalGroup.setVisibility(View.INVISIBLE);
                }
            }
        });

        util.showLogEnd("setValues");
    }

    private void Init() {
        // Only looks up views. Every later method assumes these fields are non-null, so the layout
        // ids must exist in activity_setting.
        key = (EditText) findViewById(R.id.password);
        name = (TextView) findViewById(R.id.name);
        register = (TextView) findViewById(R.id.register);
        lastDate = (TextView) findViewById(R.id.lastDate);
        registeredDate = (TextView) findViewById(R.id.registeredDate);
        update = (Button) findViewById(R.id.update);
        spinner = (Spinner) findViewById(R.id.printerType);
        printAgeSpinner = (Spinner) findViewById(R.id.printerAge);
        printSizeSpinner = (Spinner) findViewById(R.id.printerSize);
        printLanguageSpinner = (Spinner) findViewById(R.id.printerLanguage);
        pilotTalonExist = (CheckBox) findViewById(R.id.pilotTalonExist);
        autoTalonSend = (CheckBox) findViewById(R.id.autoTalonSend);
        autoTalonSendInterval = (EditText) findViewById(R.id.autoTalonSendInterval);
        autoTalonSendIntervalGroup = (RelativeLayout) findViewById(R.id.autoTalonSendIntervalGroup);
        printerAgeMother = (RelativeLayout) findViewById(R.id.printerAgeMother);
    }

    /**
     * Each spinner listener keeps one field in step with its spinner. The update handler reads
     * those fields rather than the spinners themselves.
     */
    private void setListeners() {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                util.showLogStart("spinner.onItemSelected");

                // The cast to String holds because the adapter was built over a String array.
                printerType = (String) spinner.getSelectedItem();

                // The printer age choice only applies to Bluetooth printers
                if (printerType.equalsIgnoreCase("Bluetooth")) {
                    // Hiding the age group also decides whether the update handler saves
                    // PrinterAge, since it checks this group's visibility.
                    printerAgeMother.setVisibility(View.VISIBLE);
                } else
                    printerAgeMother.setVisibility(View.GONE);

                util.showLogState("spinner.onItemSelected", "printerType: " + printerType);

                util.showLogEnd("spinner.onItemSelected");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        printAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                util.showLogStart("printAgeSpinner.onItemSelected");

                // The age only reaches the database when the age group is visible at click time.
                printerAge = (String) printAgeSpinner.getSelectedItem();

                util.showLogState("printAgeSpinner.onItemSelected", "printerAge: " + printerAge);

                util.showLogEnd("printAgeSpinner.onItemSelected");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        printSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                util.showLogStart("printSizeSpinner.onItemSelected");

                // The value is saved under the PrinterSize key and later matched against
                // R.array.printerSizes in setValues.
                printerSize = (String) printSizeSpinner.getSelectedItem();

                util.showLogState("printSizeSpinner.onItemSelected", "printerSize: " + printerSize);

                util.showLogEnd("printSizeSpinner.onItemSelected");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        printLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                util.showLogStart("printLanguageSpinner.onItemSelected");

                // Held in printerLanguage until the update handler saves it under the
                // PrinterLanguage key.
                printerLanguage = (String) printLanguageSpinner.getSelectedItem();

                util.showLogState("printLanguageSpinner.onItemSelected", "printerLanguage: " + printerLanguage);

                util.showLogEnd("printLanguageSpinner.onItemSelected");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Each setting is saved with the same pattern. If no row exists, a new Model_Config is
        // added. Otherwise the row's value is set and updated. Only after success is the value
        // copied to LocalVariables. The first failure shows an alert and returns, so settings
        // saved earlier in the handler stay saved.
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Model_Config configObject;

                try {
                    util.showLogStart("update.setOnClickListener");

                    // The key is trimmed, so a key made only of spaces becomes empty and takes the
                    // empty-key branch at the end.
                    tokenKey = key.getText().toString().trim();
                    String autoTalonSendIntervalValue = autoTalonSendInterval.getText().toString();

                    // The interval is checked only when auto-send is ticked. Examples: " 15 "
                    // trims to 15 and passes. "0" gives 0 and is rejected. "abc" makes
                    // Integer.valueOf throw, and the caught exception's message is shown. Only
                    // zero is rejected among integers.
                    if (autoTalonSend.isChecked()) {
                        if (autoTalonSendIntervalValue == null) {
                            util.Alert("Автоматаар илгээх давтамжаа оруул");
                            return;
                        }

                        if (autoTalonSendIntervalValue.trim().equalsIgnoreCase("")) {
                            util.Alert("Автоматаар илгээх давтамжаа оруул");
                            return;
                        }

                        try {
                            int autoTalonSendIntervalCount = Integer.valueOf(autoTalonSendIntervalValue.trim());

                            if (autoTalonSendIntervalCount == 0) {
                                util.Alert("Автоматаар илгээх давтамжаа зөв оруул");
                                return;
                            }
                        } catch (Exception e) {
                            util.Alert("Автоматаар илгээх давтамжаа буруу оруулсан Алдаа: " + e.getMessage());
                            return;
                        }
                    }

                    // PrinterType is always written, even if the user never touched the spinner,
                    // using the value loaded into printerType.
                    configObject = database.getConfig("PrinterType");

                    if (configObject == null) {
                        util.showLogState("update.onClick", "configObject: null");
                        configObject = new Model_Config("PrinterType", printerType);

                        if (database.addConfig(configObject)) {
                            LocalVariables.PrinterType = configObject.getValue();
                        } else {
                            util.Alert("Хэвлэгчийн төрөл хадгалагдсангүй.");
                            return;
                        }
                    } else {
                        util.showLogState("update.onClick", "configObject: " + configObject.getValue());
                        configObject.setValue(printerType);

                        if (database.updateConfig(configObject)) {
                            LocalVariables.PrinterType = configObject.getValue();
                        } else {
                            util.Alert("Хэвлэгчийн төрөл хадгалагдсангүй.");
                            return;
                        }
                    }

                    // Visibility of the age group stands in for "Bluetooth is selected": the age
                    // is stored only when the type listener has shown the group.
                    if (printerAgeMother.getVisibility() == View.VISIBLE) {
                        configObject = database.getConfig("PrinterAge");

                        if (configObject == null) {
                            util.showLogState("update.onClick", "configObject: null");
                            configObject = new Model_Config("PrinterAge", printerAge);

                            if (database.addConfig(configObject)) {
                                LocalVariables.PrinterAge = configObject.getValue();
                            } else {
                                util.Alert("Хэвлэгчийн нас хадгалагдсангүй.");
                                return;
                            }
                        } else {
                            util.showLogState("update.onClick", "configObject: " + configObject.getValue());
                            configObject.setValue(printerAge);

                            if (database.updateConfig(configObject)) {
                                LocalVariables.PrinterAge = configObject.getValue();
                            } else {
                                util.Alert("Хэвлэгчийн нас хадгалагдсангүй.");
                                return;
                            }
                        }
                    }

                    configObject = database.getConfig("PrinterLanguage");

                    if (configObject == null) {
                        util.showLogState("update.onClick", "configObject: null");
                        configObject = new Model_Config("PrinterLanguage", printerLanguage);

                        if (database.addConfig(configObject)) {
                            LocalVariables.PrinterLanguage = configObject.getValue();
                        } else {
                            util.Alert("Хэвлэгчийн хэл хадгалагдсангүй.");
                            return;
                        }
                    } else {
                        util.showLogState("update.onClick", "configObject: " + configObject.getValue());
                        configObject.setValue(printerLanguage);

                        if (database.updateConfig(configObject)) {
                            LocalVariables.PrinterLanguage = configObject.getValue();
                        } else {
                            util.Alert("Хэвлэгчийн хэл хадгалагдсангүй.");
                            return;
                        }
                    }

                    configObject = database.getConfig("PrinterSize");

                    if (configObject == null) {
                        util.showLogState("update.onClick", "configObject: null");
                        configObject = new Model_Config("PrinterSize", printerSize);

                        if (database.addConfig(configObject)) {
                            LocalVariables.PrinterSize = configObject.getValue();
                        } else {
                            util.Alert("Хэвлэгчийн цаасны хэмжээ хадгалагдсангүй.");
                            return;
                        }
                    } else {
                        util.showLogState("update.onClick", "configObject: " + configObject.getValue());
                        configObject.setValue(printerSize);

                        if (database.updateConfig(configObject)) {
                            LocalVariables.PrinterSize = configObject.getValue();
                        } else {
                            util.Alert("Хэвлэгчийн цаасны хэмжээ хадгалагдсангүй.");
                            return;
                        }
                    }

                    // The checkbox is stored as the string "YES" or "NO", the same form that
                    // setValues compares against when ticking the box.
                    configObject = database.getConfig("PilotTalonExist");

                    if (configObject == null) {
                        util.showLogState("update.onClick", "configObject: null");

                        if (pilotTalonExist.isChecked()) {
                            configObject = new Model_Config("PilotTalonExist", "YES");
                        } else {
                            configObject = new Model_Config("PilotTalonExist", "NO");
                        }

                        if (database.addConfig(configObject)) {
                            LocalVariables.pilotTalonExist = configObject.getValue();
                        } else {
                            util.Alert("Хяналтын талоны тохиргоо хадгалагдсангүй.");
                            return;
                        }
                    } else {
                        util.showLogState("update.onClick", "configObject: " + configObject.getValue());

                        if (pilotTalonExist.isChecked()) {
                            configObject.setValue("YES");
                        } else {
                            configObject.setValue("NO");
                        }

                        if (database.updateConfig(configObject)) {
                            LocalVariables.pilotTalonExist = configObject.getValue();
                        } else {
                            util.Alert("Хяналтын талоны тохиргоо хадгалагдсангүй.");
                            return;
                        }
                    }

                    // Saved in the same YES/NO form, so the next visit to this screen restores the
                    // checkbox.
                    configObject = database.getConfig("AutoTalonSend");

                    if (configObject == null) {
                        util.showLogState("update.onClick", "configObject: null");

                        if (autoTalonSend.isChecked()) {
                            configObject = new Model_Config("AutoTalonSend", "YES");
                        } else {
                            configObject = new Model_Config("AutoTalonSend", "NO");
                        }

                        if (database.addConfig(configObject)) {
                            LocalVariables.autoTalonSend = configObject.getValue();
                        } else {
                            util.Alert("Автоматаар талон илгээх хадгалагдсангүй.");
                            return;
                        }
                    } else {
                        util.showLogState("update.onClick", "configObject: " + configObject.getValue());

                        if (autoTalonSend.isChecked()) {
                            configObject.setValue("YES");
                        } else {
                            configObject.setValue("NO");
                        }

                        if (database.updateConfig(configObject)) {
                            LocalVariables.autoTalonSend = configObject.getValue();
                        } else {
                            util.Alert("Автоматаар талон илгээх тохиргоо хадгалагдсангүй.");
                            return;
                        }
                    }

                    // The interval is stored whether or not auto-send is ticked, and is read back
                    // as an int for LocalVariables; an empty one, possible only with auto-send
                    // unticked, counts as 60 minutes, as on the main screen.
                    configObject = database.getConfig("AutoTalonSendInterval");

                    if (configObject == null) {
                        util.showLogState("update.onClick", "configObject: null");
                        configObject = new Model_Config("AutoTalonSendInterval", autoTalonSendIntervalValue.trim());

                        if (database.addConfig(configObject)) {
                            // The stored text is parsed back for LocalVariables. Example: "15"
                            // gives 15, and an empty string gives 60.
                            LocalVariables.autoTalonSendInterval = configObject.getValue().length() == 0 ? 60 : Integer.valueOf(configObject.getValue());
                        } else {
                            util.Alert("Автоматаар талон илгээх давтамж хадгалагдсангүй.");
                            return;
                        }
                    } else {
                        util.showLogState("update.onClick", "configObject: " + configObject.getValue());
                        configObject.setValue(autoTalonSendIntervalValue.trim());

                        if (database.updateConfig(configObject)) {
                            LocalVariables.autoTalonSendInterval = configObject.getValue().length() == 0 ? 60 : Integer.valueOf(configObject.getValue());
                        } else {
                            util.Alert("Автоматаар талон илгээх давтамж хадгалагдсангүй.");
                            return;
                        }
                    }

                    // An empty key raises an alert and the screen stays open, but every setting
                    // above has already been saved.
                    if (tokenKey == null) {
                        util.Alert("Таны нууц үг хоосон байна.");
                    } else if (tokenKey.equalsIgnoreCase("")) {
                        util.Alert("Таны нууц үг хоосон байна.");
                    } else {
                        configObject = database.getConfig("TokenKey");

                        if (configObject == null) {
                            util.showLogState("update.onClick", "configObject: null");
                            configObject = new Model_Config("TokenKey", tokenKey);

                            if (database.addConfig(configObject)) {
                                LocalVariables.mTokenKey = configObject.getValue();
                                // The download URL is rebuilt from the new key. Example: with key
                                // "abc" it becomes URL_DOWNLOAD_JSON followed by "?key=abc&type=".
                                LocalVariables.URL_DOWNLOAD_JSON_PLUS =
                                        LocalVariables.URL_DOWNLOAD_JSON + "?key=" + LocalVariables.mTokenKey + "&type=";

                                // RESULT_OK is set only on this path or its twin below. The caller
                                // therefore gets it only after every setting, including the key,
                                // was stored.
                                setResult(RESULT_OK);

                                finish();
                            } else {
                                util.Alert("Серверт холбогдох нууц үг хадгалагдсангүй.");
                            }
                        } else {
                            util.showLogState("update.onClick", "configObject: exists");
                            configObject.setValue(tokenKey);

                            if (database.updateConfig(configObject)) {
                                LocalVariables.mTokenKey = configObject.getValue();
                                LocalVariables.URL_DOWNLOAD_JSON_PLUS =
                                        LocalVariables.URL_DOWNLOAD_JSON + "?key=" + LocalVariables.mTokenKey + "&type=";

                                setResult(RESULT_OK);

                                finish();
                            } else {
                                util.Alert("Серверт холбогдох нууц үг хадгалагдсангүй.");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception not handled above is only logged: no alert is shown, and the
                    // activity stays open with the settings saved so far.
                    util.showLogError("update.setOnClickListener", e.getMessage());
                }

                util.showLogEnd("update.setOnClickListener");
            }
        });
    }

    @Override
    protected void onResume() {
        // Adds nothing to the base lifecycle. The views are filled once in onCreate, not on every
        // resume.
        super.onResume();
    }
}
