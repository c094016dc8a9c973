/*
 * Runs the sign-in screen. On start it picks a storage folder, opens the local database and loads
 * saved settings into static fields of LocalVariables, which other screens also read. When a token
 * key is stored it also starts a background download that replaces the stored cashier list from
 * the server. The login button turns the typed password into a hex digest, looks up a matching
 * cashier, saves the sign-in choices as config rows and opens the main screen. The settings screen
 * opens when no token or no cashier is stored, and every return from it starts another download.
 */
package com.cyvevel.kaccmn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevel.kaccmn.BuildInPrinter.LogUtil;
import com.cyvevel.kaccmn.BuildInPrinter.UtilMain;
import com.cyvevel.kaccmn.database.Database;
import com.cyvevel.kaccmn.database.Model_Config;
import com.cyvevel.kaccmn.models.Cashier;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Shown by the download task in onPreExecute and cancelled by waiter one second after the task
     * ends.
     */
    private ProgressDialog progressDialog;
    private LogUtil kasplog;
    private UtilMain mainUtil;
    private LocalVariables localVariables;
    private Handler baseHandler;
    /**
     * Number of cashiers inserted by the latest download. It is reset in onPreExecute and before
     * parsing, raised on the background thread, and read by waiter for its toast.
     */
    private int counter;

    /**
     * Posted to baseHandler with a delay in onPostExecute, so it runs on the main thread. When the
     * download failed before any insert, counter is still 0 and the toast reports 0.
     */
    private Runnable waiter = new Runnable() {
        @Override
        public void run() {
            progressDialog.cancel();
            mainUtil.showToast(counter + " users data saved");
        }
    };

    private TextView login, name;
    private EditText username, password;
    private Button settings;
    private CheckBox remember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Order matters: Init binds the views that setValues writes into, and setValues creates
        // kasplog and mainUtil, which the listeners use.
        Init();
        setValues();
        setListeners();
    }

    public void Init() {
        login = (TextView) findViewById(R.id.signIn);
        name = (TextView) findViewById(R.id.name);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        remember = (CheckBox) findViewById(R.id.remember);
        settings = (Button) findViewById(R.id.settings);
    }

    public void setValues() {
        kasplog = new LogUtil("LoginActivity");
        kasplog.showLogStart("setValues");

        mainUtil = new UtilMain(this);
        name.setText("Хорьт борлуулалтын хөтөч");
        localVariables = (LocalVariables) getApplication();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Өгөгдөл таталт");
        progressDialog.setTitle("Өгөгдлийг татаж байна");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.setCancelable(true);

        baseHandler = new Handler();

        // getExternalFilesDir can return null when external storage is unavailable, so the
        // internal files folder is used instead and Path is never built from null. Each bitmap
        // folder is then Path plus a subfolder name ending in "/".
        File externalFilesDir = getExternalFilesDir(null);
        if (externalFilesDir == null) {
            externalFilesDir = getFilesDir();
        }

        LocalVariables.Path = externalFilesDir.getAbsolutePath().toString()
                + "/";
        LocalVariables.ReportTalonBitmapPath = LocalVariables.Path
                + "ReportTalonBitmaps/";
        LocalVariables.ReportMonthBitmapPath = LocalVariables.Path
                + "ReportMonthBitmaps/";
        LocalVariables.ReportProductBitmapPath = LocalVariables.Path
                + "ReportProductBitmaps/";
        LocalVariables.BillBitmapPath = LocalVariables.Path + "BillBitmaps/";

        kasplog.showLogState("setValues", "  localVariables.Path: "
                + LocalVariables.Path);

        // get database
        LocalVariables.database = new Database(this, externalFilesDir
                .getAbsolutePath().toString());
        // The helper's onCreate is called directly with a writable handle on every start, so table
        // setup runs whether or not the database file already existed.
        LocalVariables.database.onCreate(LocalVariables.database
                .getWritableDatabase());

        // TokenKey
        Model_Config config = LocalVariables.database.getConfig("TokenKey");
        // With no TokenKey row, mTokenKey and URL_DOWNLOAD_JSON_PLUS keep whatever LocalVariables
        // already holds. With key "abc" the prefix becomes URL_DOWNLOAD_JSON + "?key=abc&type=",
        // and the download appends "cashiers".
        if (config != null) {
            LocalVariables.mTokenKey = config.getValue();
            LocalVariables.URL_DOWNLOAD_JSON_PLUS = LocalVariables.URL_DOWNLOAD_JSON
                    + "?key=" + LocalVariables.mTokenKey + "&type=";
        }

        // An empty token opens settings and returns early, so remembered credentials and the
        // printer type are not loaded on this pass. Otherwise the download only starts here and
        // runs asynchronously while this method continues.
        if (LocalVariables.mTokenKey.equalsIgnoreCase("")) {// token key хоосон бол
            startSettingActivity();
            return;
        } else {//үгүй бол update
            updateData();
        }

        // Remember My Sign
        {
            config = LocalVariables.database.getConfig("RememberedSign");
            if (config != null) {
                LocalVariables.RememberedSign = config.getValue();
            }
            // UserName
            {
                config = LocalVariables.database.getConfig("UserName");
                if (config != null) {
                    LocalVariables.userName = config.getValue();
                }
            }
            // PassWord
            {
                config = LocalVariables.database.getConfig("PassWord");
                if (config != null) {
                    LocalVariables.password = config.getValue();
                }
            }

            // The fields are pre-filled only when RememberedSign is exactly "YES" (case-sensitive)
            // and both stored strings are non-empty.
            if (LocalVariables.RememberedSign.equals("YES")
                    && !LocalVariables.password.equals("")
                    && !LocalVariables.userName.equals("")) {
                // if so fill username and password and check remeber box
                username.setText(LocalVariables.userName);
                password.setText(LocalVariables.password);
                remember.setChecked(true);
            }
        }

        // get printer type
        Model_Config pconfig = LocalVariables.database.getConfig("PrinterType");
        if (pconfig != null) {
            LocalVariables.PrinterType = pconfig.getValue();
        }

        // The download started above runs in the background, so this count can still reflect the
        // cashiers from the previous download.
        int tempCashierSize = LocalVariables.database.getAllCashier().size();

        if (tempCashierSize <= 0) {// тохиргоо руу шилжих
            startSettingActivity();
        }

        kasplog.showLogEnd("setValues");
    }

    public void setListeners() {
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kasplog.showLogStart("login.onClick");
                try {
                    String theName = username.getText().toString().trim();
                    String thePassword = password.getText().toString().trim();

                    if (theName == null || thePassword == null) {
                        mainUtil.showAlert("Хэрэглэгчийн нэр эсвэл нууц үгээ бичээгүй байна.");
                        return;
                    }
                    // Whitespace-only input counts as empty because both values were trimmed.
                    if (theName.length() == 0 || thePassword.length() == 0) {
                        mainUtil.showAlert("Хэрэглэгчийн нэр эсвэл нууц үгээ бичээгүй байна.");
                        return;
                    }

                    try {
                        // getBytes uses the platform default charset. The digest bytes are read as
                        // a positive BigInteger (signum 1) and printed in base 16. toString(16)
                        // drops leading zeros: a digest starting with byte 0x0f gives 31 hex
                        // characters, not 32. The cashier passwords stored by the download are
                        // compared in this exact form.
                        byte[] bytesOfMessage = thePassword.getBytes();

                        BigInteger md5Number = new BigInteger(1,
                                mainUtil.encryptMD5(bytesOfMessage));

                        kasplog.showLogState("login.onClick", "BeforePassWord");
                        thePassword = md5Number.toString(16);
                        kasplog.showLogState("login.onClick", "AfterPassWord");
                    } catch (Exception e) {
                        kasplog.showLogError("login.onClick", e);
                        mainUtil.showAlert("Нууц үгийг боловсруулж чадсангүй");
                        mainUtil.showErrorAlert("login.onClick", e);
                    }

                    // A null result means no stored cashier matched both the name and the digest
                    // string.
                    Cashier theCash = LocalVariables.database.getCashier(
                            theName, thePassword);
                    if (theCash == null) {
                        mainUtil.showAlert("Хэрэглэгчийн нэр эсвэл нууц үгээ буруу байна.");
                    } else {
                        // remember the sign-in choice
                        if (remember.isChecked()) {
                            saveConfig("RememberedSign", "YES");
                        } else {
                            saveConfig("RememberedSign", "NO");
                        }

                        LocalVariables.userName = theCash.getUsername();

                        // The text is read from the field again because thePassword now holds the
                        // digest, not what the user typed.
                        LocalVariables.password = password.getText().toString()
                                .trim();
                        // The cashier's server pk, kept as a string both in memory and in config.
                        LocalVariables.cashierRecId = String.valueOf(theCash
                                .getPk());

                        saveConfig("UserName", LocalVariables.userName);
                        // the password is kept only for the remember box, which fills it in on the next start
                        saveConfig("PassWord", remember.isChecked() ? LocalVariables.password : "");
                        saveConfig("CashierRecId", LocalVariables.cashierRecId);

                        // This activity is not finished, so it stays on the back stack below the
                        // main screen.
                        startMainActivity();
                    }
                } catch (Exception e) {
                    kasplog.showLogError("login.onClick", e);
                }
                kasplog.showLogEnd("login.onClick");
            }
        });

        // click on the button settings
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSettingActivity();
            }
        });
    }

    /**
     * Does nothing when offline or when the token is empty. Otherwise each call starts a new
     * download task.
     */
    private void updateData() {
        kasplog.showLogStart("updateData");
        if (mainUtil.checkConnection()) {
            if (!LocalVariables.mTokenKey.equalsIgnoreCase("")) {
                ProcessCashierFromServer process = new ProcessCashierFromServer();
                process.execute("");
            }
        }
        kasplog.showLogEnd("updateData");
    }

    // check is there any user in the phone
    private void checkCashierExist() {
        kasplog.showLogStart("checkCashierExist");
        if (mainUtil.checkConnection()) {
            int tempCashierSize = LocalVariables.database.getAllCashier()
                    .size();

            if (tempCashierSize <= 0) {// хэрэглэгч алга бол тохиргоо руу
                mainUtil.showToastLong("Нууц үгэнд асуудал байх шиг байна");
                startSettingActivity();
            }
        }
        kasplog.showLogEnd("checkCashierExist");
    }

    // save working credentional configuration
    private void saveConfig(String name, String value) {
        Model_Config tempConfig = LocalVariables.database.getConfig(name);
        if (tempConfig == null) {
            tempConfig = new Model_Config(name, value);
            kasplog.showLogState(
                    "saveConfig",
                    "name: " + LocalVariables.database.addConfig(tempConfig));
        } else {
            tempConfig.setValue(value);
            kasplog.showLogState(
                    "saveConfig",
                    "name: "
                            + LocalVariables.database.updateConfig(tempConfig));
        }
    }

    private void startSettingActivity() {
        kasplog.showLogStart("startSettingActivity");

        Intent intent = new Intent(LoginActivity.this, SettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 2 is the value onActivityResult checks for the settings screen.
        startActivityForResult(intent, 2);
        kasplog.showLogEnd("startSettingActivity");
    }

    private void startMainActivity() {
        kasplog.showLogStart("startMainActivity");

        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(intent);

        kasplog.showLogEnd("startMainActivity");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        kasplog.showLogStart("onActivityResult");

        // The toast appears only for RESULT_OK with request code 2. updateData runs on every
        // return, cancel included, using the token and the URL_DOWNLOAD_JSON_PLUS value that
        // LocalVariables holds now. This method does not rebuild that URL.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                mainUtil.showToast("Серверт холбогдох үг болон хэвлэгчийн төрлийг амжилттай хадгалагдсан.");

                kasplog.showLogState("onActivityResult",
                        "SettingActivity, printerType: " + LocalVariables.PrinterType);
            }
        }

        updateData();

        kasplog.showLogEnd("onActivityResult");
    }

    /**
     * An inner class, so it reads and writes the activity's progressDialog, counter, baseHandler
     * and helpers directly.
     */
    public class ProcessCashierFromServer extends
            AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            kasplog.showLogStart("ProcessCashierFromServer.onPreExecute");
            // The dialog is shown only if it is not already showing, so overlapping runs share one
            // dialog.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            counter = 0;
            kasplog.showLogEnd("ProcessCashierFromServer.onPreExecute");
        }

        @Override
        public String doInBackground(String... p_params) {
            String s = p_params[0];
            try {
                URL url = new URL(LocalVariables.URL_DOWNLOAD_JSON_PLUS
                        + "cashiers");
                InputStream is = url.openStream();
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader rd = new BufferedReader(isr);

                kasplog.showLogState("ProcessCashierFromServer.doInBackground",
                        LocalVariables.URL_DOWNLOAD_JSON + " cashiers");
                // mainUtil.readAll collects the whole response body, which is decoded as UTF-8,
                // into one string before parsing.
                String json = mainUtil.readAll(rd);
                kasplog.showLogState("ProcessCashierFromServer.doInBackground",
                        "json received");

                // The body must be a JSON array. Each element holds a "pk" and a "fields" value.
                // "fields" is read with getString and parsed again as an object carrying username,
                // name, expire_date, organization, password and start_date.
                JSONArray arr = new JSONArray(json);
                // The old cashiers are deleted only after the body parses as an array, so a
                // network error or a top-level parse error keeps them. An error inside the loop
                // ends the loop with only the cashiers inserted so far.
                LocalVariables.database.deleteCashiers();

                counter = 0;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = (JSONObject) arr.get(i);
                    String fields = obj.getString("fields");
                    JSONObject jsonResponse = new JSONObject(fields);
                    Cashier cashier = new Cashier();
                    // The pk string is parsed as an integer. A non-numeric pk throws, is caught by
                    // the general handler, and stops the remaining inserts.
                    cashier.setPk(Integer.valueOf(obj.getString("pk")));

                    cashier.setUsername(jsonResponse.getString("username"));
                    cashier.setName(jsonResponse.getString("name"));
                    cashier.setExpire_date(jsonResponse
                            .getString("expire_date"));
                    cashier.setOrganization(jsonResponse
                            .getString("organization"));
                    cashier.setPassword(jsonResponse.getString("password"));
                    cashier.setStart_date(jsonResponse.getString("start_date"));

                    // Only successful inserts are counted. For example, 5 entries with one failed
                    // insert make waiter report "4 users data saved".
                    if (LocalVariables.database.insertCashier(cashier)) {
                        kasplog.showLogState("ProcessCashierFromServer",
                                cashier.getName() + ": true");
                        counter++;
                    }
                }
                rd.close();
            } catch (IOException e) {
                kasplog.showLogError("ProcessCashierFromServer", "IOException: "
                        + e.getMessage());
            } catch (JSONException j) {
                kasplog.showLogError("ProcessCashierFromServer",
                        "JSONException: " + j.getMessage());
            } catch (Exception ex) {
                kasplog.showLogError("ProcessCashierFromServer", "Exception: "
                        + ex.getMessage());
            }
            // The result is always null, and onPostExecute does not read it.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog closes and the count is shown 1000 ms after the task ends, not at once.
            baseHandler.postDelayed(waiter, 1000);
            // on the main thread, after a failed download too
            checkCashierExist();
        }
    }
}
