/*
 * Collects the bill groups not yet marked as uploaded, adds each group's payment, tax totals, POS
 * number and branch code, writes the list as JSON to a file and posts it as a multipart form to
 * the upload URL. onCreate first binds the views in Init, because setValues writes to them, then
 * loads the bills and starts a polling runnable. An upload click enqueues an OkHttp call whose
 * callback only stores the response body in resultFromServer. The waiter runnable reads that field
 * on the main thread, and on "OK" it calls configureAfterUploading. That method marks the bills as
 * uploaded, saves LastUploadDate and hides the upload button. skyBills and resultFromServer are
 * the state shared between these steps.
 */
package com.cyvevel.kaccmn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.cyvevel.kaccmn.businessProcess.SkyBillGroup;
import com.cyvevel.kaccmn.businessProcess.SkyBillGroupDtl;
import com.cyvevel.kaccmn.businessProcess.SkyBillGroupPayment;
import com.cyvevel.kaccmn.database.Database;
import com.cyvevel.kaccmn.database.Model_Config;
import com.cyvevel.kaccmn.models.Cashier;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadActivity extends Activity {

    private Calendar calendar;
    private TimeZone tzone;
    private SimpleDateFormat timeFormat;
    private ImageView back;
    private Button upload, download;
    private TextView date, status, title;
    /**
     * Volatile because the OkHttp callback writes it on a background thread and the waiter reads
     * it on the main thread; the empty string means no reply is pending.
     */
    private volatile String resultFromServer = "";
    private Utils util;
    private Database database;
    private ImageView icon;
    private Cashier cashier;
    private ProgressDialog progressDialog;
    /**
     * Bills pending upload: filled and filtered in setValues, serialized on each upload click,
     * then marked in the database and replaced by an empty list after a successful upload.
     */
    private ArrayList<SkyBillGroup> skyBills;
    private LocalVariables localVariables;
    private Handler theHandler;
    /**
     * One callback object serves every upload request; setCallBack assigns it during onCreate,
     * before any click can enqueue a call.
     */
    private Callback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        util = new Utils(this);
        util.showLogStart("onCreate");

        Init();
        setValues();
        setProgressDialog();
        setCallBack();
        setListeners();

        util.showLogEnd("onCreate");
    }

    private void Init() {
        title = (TextView) findViewById(R.id.title);
        date = (TextView) findViewById(R.id.date);
        status = (TextView) findViewById(R.id.status);
        back = (ImageView) findViewById(R.id.back);
        icon = (ImageView) findViewById(R.id.icon);
        upload = (Button) findViewById(R.id.upload);
        download = (Button) findViewById(R.id.download);
    }

    private void setValues() {
        util = new Utils(this);
        util.showLogStart("setValues");

        // tzone is kept because configureAfterUploading stamps LastUploadDate in this zone,
        // formatted by timeFormat as yyyy-MM-dd HH:mm:ss.
        tzone = TimeZone.getTimeZone("GMT+8");
        calendar = Calendar.getInstance(tzone);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);

        timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        System.out.println(c.getTime());

        title.setText("Серверлүү талонуудыг өгөх ба авах");

        localVariables = (LocalVariables) getApplication();
        database = localVariables.database;

        theHandler = new Handler();

        // The cast requires the database to return an ArrayList; the list is then filtered in
        // place.
        skyBills = (ArrayList<SkyBillGroup>) database.getAllSkyBillGroupWithDetailsLimited();
        int count = 0;
        double total_VAT = 0.0;
        double total_CITYTAX = 0.0;

        try {
            // A while loop with a manual index is needed because removing at count shifts the next
            // bill into count, so count is not advanced on removal; for bills [A(YES), B], A is
            // removed and B is then processed at index 0.
            while (count < skyBills.size()) {
                if (skyBills.get(count).getIsUploaded() != null && skyBills.get(count).getIsUploaded().equalsIgnoreCase("YES")) {
                    skyBills.remove(count);
                    continue;
                }
                // At most one payment is looked up per group, by its GROUPUNIQID as a string, and
                // wrapped in a list that stays empty when none exists.
                SkyBillGroupPayment payment = database.getPaymentbyForeignKey(String.valueOf(skyBills.get(count).getGROUPUNIQID()));
                ArrayList<SkyBillGroupPayment> payments = new ArrayList<>();
                if (payment != null) {
                    payments.add(payment);
                }
                skyBills.get(count).setPayments(payments);

                // Reset for each group so every bill carries only the sums of its own details.
                total_VAT = 0.0;
                total_CITYTAX = 0.0;
                ArrayList<SkyBillGroupDtl> details = skyBills.get(count).getDetails();
                if (details != null && details.size() > 0) {
                    for (SkyBillGroupDtl detail : details) {
                        // The literal text "null" counts as zero; VAT values "1.5", "null" and "2"
                        // give 3.5. Any exception here, such as a non-numeric value, ends the
                        // whole loop in the catch, leaving later groups unfilled.
                        if (detail.getVAT().equalsIgnoreCase("null")) {
                            total_VAT = total_VAT + 0.0;
                        } else {
                            total_VAT = total_VAT + Double.valueOf(detail.getVAT());
                        }
                        if (detail.getCITYTAX().equalsIgnoreCase("null")) {
                            total_CITYTAX = total_CITYTAX + 0.0;
                        } else {
                            total_CITYTAX = total_CITYTAX + Double.valueOf(detail.getCITYTAX());
                        }
                    }
                }

                skyBills.get(count).setVat("" + util.formatDouble(total_VAT));
                skyBills.get(count).setCityTax("" + util.formatDouble(total_CITYTAX));

                skyBills.get(count).setPosNo("null");
                skyBills.get(count).setBranchNo("null");

                // The POS number is the cashier record id plus 1000, so id 7 gives "1007"; a
                // non-numeric id throws into the catch below.
                skyBills.get(count).setPosNo(String.valueOf(Integer.valueOf(LocalVariables.cashierRecId) + 1000));
                // The branch code is forced to three characters: "12345" becomes "123", "5"
                // becomes "005" and "42" becomes "042"; an empty branch number matches none of the
                // cases and stays empty.
                String tempBranch = LocalVariables.BranchNo;
                if (tempBranch.length() > 3) {
                    tempBranch = tempBranch.substring(0, 3);
                }
                if (tempBranch.length() == 1) {
                    tempBranch = "00" + tempBranch;
                }
                if (tempBranch.length() == 2) {
                    tempBranch = "0" + tempBranch;
                }
                skyBills.get(count).setBranchNo(tempBranch);
                count++;
            }

            // Shows the last stored upload time, if one was ever saved.
            Model_Config configObject = database.getConfig("LastUploadDate");
            if (configObject != null) {
                date.setText(configObject.getValue());
            }
            if (skyBills.size() == 0) {
                upload.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            util.showLogError("setValues", "counter :" + count + " size: " + skyBills.size() + "Error: " + ex);
        }

        // Appends the pending count to the status text the layout already holds.
        status.setText(status.getText().toString() + skyBills.size());
        // Starts the self-reposting poll, with the first check one second from now.
        theHandler.postDelayed(waiter, 1000);

        util.showLogEnd("setValues");
    }

    private void setProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Өгөгдөл таталт");
        progressDialog.setTitle("Өгөгдлийг илгээж байна");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.setCancelable(true);
    }

    private void setListeners() {
        util.showLogStart("setValues");

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), ChoosePopup.class);
                i.putExtra("text", "Та энэ цонхноос гарахдаа итгэлтэй байна уу?");
                startActivityForResult(i, 1);
            }
        });

        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before sending so a reply left over from an earlier attempt is not taken
                // as this request's answer.
                resultFromServer = "";

                OkHttpClient client = new OkHttpClient();

                // The whole filtered list, including the payments and the values set in setValues,
                // is serialized in one JSON array.
                String str_json = new Gson().toJson(skyBills);
                String _fileName = "file.txt";

                // The app's external files directory is preferred, with internal storage as the
                // fallback when it is unavailable (null). The fixed name means each upload
                // overwrites the same file.txt.
                File target = getExternalFilesDir(null);
                if (target == null) {
                    target = getFilesDir();
                }

                String _filePath = target.getAbsolutePath().toString() + "/" + _fileName;
                File file = createFile(str_json, _filePath);
                if (file == null) {
                    util.Alert("Файл үүссэнгүй");
                    return;
                }

                final MediaType MEDIA_TYPE_FILE = MediaType.parse("text/plain; charset=utf-8");
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", "file", RequestBody.create(MEDIA_TYPE_FILE, file))
                        .build();

                Request request = null;
                // The key parameter is always sent; imei is appended only when the IMEI is
                // non-empty.
                if (localVariables.IMEI.equalsIgnoreCase("")) {
                    request = new Request.Builder()
                            .url(localVariables.URL_REQUEST_UPLOAD + "?key=" + localVariables.mTokenKey)
                            .post(requestBody)
                            .build();
                } else {
                    request = new Request.Builder()
                            .url(localVariables.URL_REQUEST_UPLOAD + "?key=" + localVariables.mTokenKey + "&imei=" + localVariables.IMEI)
                            .post(requestBody)
                            .build();
                }

                progressDialog.setMessage("Талоныг серверлүү шидэж байна.");
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                // enqueue returns at once and runs the request on an OkHttp thread, so the result
                // arrives only through callback and the waiter.
                client.newCall(request).enqueue(callback);
            }
        });

        util.showLogEnd("setValues");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        util.showLogStart("onActivityResult");
        // RESULT_OK means the user confirmed leaving in ChoosePopup.
        if (resultCode == RESULT_OK) {
            finish();
        }
        util.showLogEnd("onActivityResult");
    }

    @Override
    protected void onDestroy() {
        // Without this, the waiter would keep reposting itself after the activity is gone.
        theHandler.removeCallbacks(waiter);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The back key uses the same confirmation popup as the back icon; onActivityResult
        // finishes on RESULT_OK whatever the request code.
        Intent i = new Intent(getApplicationContext(), ChoosePopup.class);
        i.putExtra("text", "Та энэ цонхноос гарахдаа итгэлтэй байна уу?");
        startActivityForResult(i, 1);
    }

    /**
     * Polls once a second on the main thread, so UI work after an upload never runs on the OkHttp
     * thread. The callback only stores the body in resultFromServer. "OK" (any case) counts as
     * success. Any other non-empty body alerts once and is cleared so it does not repeat. An empty
     * string means no answer yet. The runnable reposts itself every time, so polling lasts for the
     * whole life of the activity; onDestroy removes it.
     */
    private Runnable waiter = new Runnable() {
        @Override
        public void run() {
            if (resultFromServer.equalsIgnoreCase("OK")) {
                // configureAfterUploading clears resultFromServer first, so the next tick does not
                // repeat the success handling.
                configureAfterUploading();
            } else {
                if (!resultFromServer.equalsIgnoreCase("")) {
                    util.Alert("Амжилтгүй илгээгдлээ");
                    //reset
                    resultFromServer = "";
                }
            }
            theHandler.postDelayed(waiter, 1000);
        }
    };

    private void setCallBack() {
        callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure resultFromServer stays empty, so the waiter shows no alert, and the
                // progress dialog is not dismissed here.
                util.showLogError("callback.onFailure", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                util.showLogStart("callback.onResponse");
                // The whole body is compared with "OK", ignoring case only, so a reply with extra
                // whitespace counts as a failure in the waiter.
                resultFromServer = response.body().string();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                util.showLogEnd("callback.onResponse");
            }
        };
    }

    private void configureAfterUploading() {
        util.showLogStart("configureAfterUploading");

        util.Alert("Амжилттай илгээгдлээ");
        //reset value
        resultFromServer = "";

        // The loop stops at the first failed update. Bills before it stay marked YES in the
        // database, and later ones are left as they were.
        boolean dbUpdate = true;
        for (SkyBillGroup skyBill : skyBills) {
            if (!dbUpdate) {
                break;
            }
            skyBill.setIsUploaded("YES");
            dbUpdate = database.updateSkyBillGroup(skyBill);
        }

        if (!dbUpdate) {
            util.Alert("Өгөгдлийн санд бүртгэхэд алдаа гарлаа.");
        } else {
            // The count shown is the size of the whole list, which equals the number of stored
            // bills only when every update succeeded.
            util.showToastLong(skyBills.size() + " талоныг өгөгдлийн санд хадгаллаа.");
        }

        //reset value
        skyBills = new ArrayList<>();

        // The saved "now" is the moment of the upload.
        String now = timeFormat.format(Calendar.getInstance(tzone).getTime());

        if (now == null) {
            util.Alert("Сүүлийн огноог үүсгэхэд алдаа гарлаа.");
            return;
        } else {
            if (now.equalsIgnoreCase("")) {
                util.Alert("Сүүлийн огноог үүсгэхэд алдаа гарлаа.");
                return;
            } else {
                // Creates LastUploadDate on the first upload and updates it afterwards; the date
                // label changes only when the save succeeds.
                Model_Config configObject = database.getConfig("LastUploadDate");
                if (configObject == null) {   //no previous import date, create new
                    util.showLogState("configureAfterUploading", "configObject: null");
                    configObject = new Model_Config("LastUploadDate", now);
                    boolean addSuccess = database.addConfig(configObject);
                    if (!addSuccess) {
                        util.Alert("Сүүлийн огноо хадгалагдсангүй.");
                        return;
                    } else {
                        date.setText(now);
                    }
                } else {  //has previous date, update
                    util.showLogState("configureAfterUploading", "configObject: " + configObject.getValue());
                    configObject.setValue(now);
                    boolean updateSuccess = database.updateConfig(configObject);
                    if (!updateSuccess) {
                        util.Alert("Сүүлийн огноо хадгалагдсангүй.");
                        return;
                    } else {
                        date.setText(now);
                    }
                }
            }
        }
        // skyBills was emptied above, so this shows zero. The button is hidden only on this path;
        // the early returns above leave it visible with an empty list, which would upload "[]".
        status.setText("Илгээх талон: " + skyBills.size());
        upload.setVisibility(View.GONE);
    }

    /**
     * Returns null if writing fails, and the caller then drops the upload. The writer is closed
     * either way.
     */
    private File createFile(String data, String path) {
        // FileWriter truncates an existing file, so the previous upload's content is replaced
        // rather than appended to.
        File myFile = new File(path);
        util.showLogState("createFile", path);
        try {
            Writer output = new BufferedWriter(new FileWriter(myFile));
            try {
                output.write(data);
            } finally {
                output.close();
            }
            util.showToastLong("Талоны файл үүссэн.");
        } catch (Exception ex) {
            util.showToastLong("Талоны файл үүсэхэд алдаа гарлаа.");
            return null;
        }
        return myFile;
    }
}
