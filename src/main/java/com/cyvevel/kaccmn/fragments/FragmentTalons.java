/*
 * Lists the bill groups stored locally for the date shown in the header, as inflated rows with a
 * running total and count, and copies each row into the host ReportActivity's reportTalons list.
 * After layout, createList posts tasks that save a bitmap of the header and of each row under
 * LocalVariables.ReportTalonBitmapPath, then reveal each row's remove and upload icons. Tapping
 * remove opens ChoosePopup. On an OK result, onActivityResult either deletes the talon locally or
 * sends a return request to the server on a worker thread through performPostCall. Outcomes reach
 * the UI through thehandler, which createList creates, so createList (run from onResume) must come
 * before any result is handled.
 */
package com.cyvevel.kaccmn.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvevel.kaccmn.BuildInPrinter.LogUtil;
import com.cyvevel.kaccmn.BuildInPrinter.UtilMain;
import com.cyvevel.kaccmn.ChoosePopup;
import com.cyvevel.kaccmn.LocalVariables;
import com.cyvevel.kaccmn.R;
import com.cyvevel.kaccmn.ReportActivity;
import com.cyvevel.kaccmn.TalonPopup;
import com.cyvevel.kaccmn.businessProcess.SkyBillGroup;
import com.cyvevel.kaccmn.models.ReportTalonModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class FragmentTalons extends Fragment
{
    /**
     * Created in onCreate and used by every later method, so onCreate must run before
     * onCreateView.
     */
    private LogUtil logUtil;
    private LayoutInflater mainInflater;
    private LinearLayout mother;
    private TextView date;
    /**
     * Private copy of the application calendar, so changes made here leave LocalVariables.calendar
     * as it was.
     */
    private Calendar calendar;
    private UtilMain mainUtil;
    private boolean bitmapSaved;
    private LocalVariables locals;
    RelativeLayout sectionTop;
    private TextView totalAmount, talonSum;
    /**
     * Running sum of TOTALAMOUNT over the rows built so far; reset to 0.0 at the start of each
     * createList.
     */
    private Double total;
    private int talonCount;
    /**
     * The talon whose remove icon was tapped last; onActivityResult and the worker thread in
     * performPostCall both read it.
     */
    private SkyBillGroup selectedTalon;
    private ProgressDialog progressDialog;
    private String resultFromServer;
    /**
     * Rebuilt on each createList so that results from the background post thread are applied on
     * the main looper, where views may be touched.
     */
    private Handler thehandler;

    private Runnable waiter = new Runnable()
    {
        public void run()
        {
            mainUtil.showToastLong(resultFromServer);
            if (progressDialog.isShowing())
            {
                progressDialog.cancel();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        logUtil = new LogUtil(FragmentTalons.class.getSimpleName());
        logUtil.showLogStart("onCreate");
        logUtil.showLogEnd("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        logUtil.showLogStart("onCreateView");
        try
        {
            mainInflater = inflater;
            View rootView = inflater.inflate(R.layout.fragment_talons, container, false);
            mainUtil = ((ReportActivity) getActivity()).mainUtil;

            sectionTop = (RelativeLayout) rootView.findViewById(R.id.sectionTop);
            mother = (LinearLayout) rootView.findViewById(R.id.mother);
            date = (TextView) rootView.findViewById(R.id.dateFormer);
            totalAmount = (TextView) rootView.findViewById(R.id.amount);
            talonSum = (TextView) rootView.findViewById(R.id.talonNumber);
            locals = (LocalVariables) getActivity().getApplication();

            // Cloned so that date changes in this fragment do not move the application-wide
            // calendar.
            calendar = (Calendar) locals.calendar.clone();
            date.setText(mainUtil.CalendareToString(calendar));

            // Spinner dialog shown while performPostCall talks to the server; the user can cancel
            // it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Сервертэй холболт");
            progressDialog.setTitle("Өгөгдлийг татаж байна");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMax(100);
            progressDialog.setCancelable(true);

            setListeners();
            logUtil.showLogEnd("onCreateView");
            return rootView;
        }
        catch (Exception ex)
        {
            logUtil.showLogError("onCreateView", ex);
            mainUtil.showErrorAlert("onCreateView", ex);
            return null;
        }
    }

    private void setListeners()
    {
        date.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                logUtil.showLogStart("date.onClick");
                try
                {
                    ((ReportActivity) getActivity()).showDatePicker(view);
                }
                catch (Exception ex)
                {
                    logUtil.showLogError("date.onClick", ex);
                    mainUtil.showErrorAlert("date.onClick", ex);
                }
                logUtil.showLogEnd("date.onClick");
            }
        });
    }

    public void onResume()
    {
        super.onResume();
        logUtil.showLogStart("onResume");
        createList();
        logUtil.showLogEnd("onResume");
    }

    public void createList()
    {
        String methodName = "createList";
        logUtil.showLogStart("createList");
        try
        {
            bitmapSaved = true;
            // Clearing the rows and replacing reportTalons keeps a rebuild from duplicating
            // entries.
            mother.removeAllViews();
            ((ReportActivity) getActivity()).reportTalons = new ArrayList<>();
            total = 0.0;
            talonCount = 0;
            ArrayList<SkyBillGroup> talons = (ArrayList<SkyBillGroup>) LocalVariables.database.getAllSkyBillGroup(date.getText().toString());
            // With no talons, the loop below does not run, so the zero totals are written here
            // first.
            if (talons.size() == 0)
            {
                totalAmount.setText(getResources().getString(R.string.totalBeginning) + " 0 ₮");
                talonSum.setText(getResources().getString(R.string.talonTotalsBeginning) + " 0");
            }

            for (final SkyBillGroup talon : talons)
            {
                // Remove and upload start hidden so the row bitmaps saved later in mother.post do
                // not show these icons.
                final View child = mainInflater.inflate(R.layout.list_report_talons, null);
                TextView title = (TextView) child.findViewById(R.id.title);
                final TextView amount = (TextView) child.findViewById(R.id.amount);
                final TextView time = (TextView) child.findViewById(R.id.time);
                final TextView personal = (TextView) child.findViewById(R.id.personal);
                final TextView name = (TextView) child.findViewById(R.id.name);
                final TextView register = (TextView) child.findViewById(R.id.register);
                ImageView remove = (ImageView) child.findViewById(R.id.remove);
                remove.setVisibility(View.GONE);
                final ImageView upload = (ImageView) child.findViewById(R.id.upload);
                upload.setVisibility(View.GONE);

                title.setText(" №: " + talon.getGROUPUNIQID());
                // TOTALAMOUNT is a string parsed with Double.valueOf, so a non-numeric value
                // throws and is caught by the outer catch.
                amount.setText(getResources().getString(R.string.amountBeginning) + " " +
                        mainUtil.formatDoubleHundred(Double.valueOf(talon.getTOTALAMOUNT())) + "₮");
                // Drops the last three characters of ACTIONDATE, so a 19-character value is shown
                // as its first 16.
                time.setText(talon.getACTIONDATE().substring(0, talon.getACTIONDATE().length() - 3));

                // Only an isUploaded value of "YES", in any case, swaps in the uploaded icon. A
                // null value or any other text leaves the default image.
                if (talon.getIsUploaded()!=null)
                {
                    if (talon.getIsUploaded().equalsIgnoreCase("YES"))
                    {
                        upload.setImageResource(R.mipmap.uploaded);
                    }
                }
                // The running values are cumulative: after rows of 100 and 250, total is 350.0 and
                // talonCount is 2, and the second report entry records those figures.
                total += Double.valueOf(talon.getTOTALAMOUNT());
                talonCount++;

                // If either tax field is empty, both are set to the literal "null" so the check
                // below treats the talon as personal. For example, ID "123" with an empty name
                // becomes "null"/"null".
                if (talon.getTAXREGISTERID().equalsIgnoreCase("") || talon.getTAXCUSTOMNAME().equalsIgnoreCase(""))
                {
                    talon.setTAXREGISTERID("null");
                    talon.setTAXCUSTOMNAME("null");
                }

                // A personal talon shows only the personal label. Otherwise the customer's name
                // and register ID are shown.
                if (talon.getTAXREGISTERID().equalsIgnoreCase("null") || talon.getTAXCUSTOMNAME().equalsIgnoreCase("null"))
                {
                    personal.setVisibility(View.VISIBLE);
                    register.setVisibility(View.GONE);
                    name.setVisibility(View.GONE);
                }
                else
                {
                    name.setText(talon.getTAXCUSTOMNAME());
                    register.setText(talon.getTAXREGISTERID());
                }

                // The personal label, register, name and amount all open TalonPopup with the same
                // talon passed as the "bill" extra.
                personal.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(getActivity(), TalonPopup.class);
                        intent.putExtra("bill", talon);
                        getActivity().startActivity(intent);
                    }
                });

                register.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(getActivity(), TalonPopup.class);
                        intent.putExtra("bill", talon);
                        getActivity().startActivity(intent);
                    }
                });

                name.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(getActivity(), TalonPopup.class);
                        intent.putExtra("bill", talon);
                        getActivity().startActivity(intent);
                    }
                });
                amount.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(getActivity(), TalonPopup.class);
                        intent.putExtra("bill", talon);
                        getActivity().startActivity(intent);
                    }
                });
                // Keeps the tapped talon in selectedTalon and asks for confirmation with request
                // code 1, which onActivityResult checks for.
                remove.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(getActivity(), ChoosePopup.class);
                        intent.putExtra("text", "Та " + talon.getGROUPUNIQID()
                                + " дугаартай талоныг устгахдаа итгэлтэй байна уу?");
                        selectedTalon = talon;
                        startActivityForResult(intent, 1);
                    }
                });
                upload.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                    }
                });

                // Each report entry takes the row texts plus the running total and count so far.
                // The time stored is the last five characters of the shown time.
                mother.addView(child);
                //saving the report talon list into the activity
                ((ReportActivity) getActivity()).reportTalons.add(new ReportTalonModel(
                        title.getText().toString(),
                        talon.getTAXCUSTOMNAME(),
                        amount.getText().toString(),
                        talon.getTAXREGISTERID(),
                        total + "", talonCount + "",
                        date.getText().toString(),
                        time.getText().toString().substring(time.getText().toString().length() - 5,
                                time.getText().toString().length())));
            }

            // A blank row is appended after all talons, so it is also saved as a bitmap by
            // mother.post.
            View blank = mainInflater.inflate(R.layout.list_blank, null);
            mother.addView(blank);
            totalAmount.setText(getResources().getString(R.string.totalBeginning) + " " + mainUtil.formatDoubleHundred(total) + "₮");
            talonSum.setText(getResources().getString(R.string.talonTotalsBeginning) + " " + talonCount);

            // Only the last report entry is overwritten with the labelled grand total and count.
            // Earlier entries keep their bare running values.
            if (((ReportActivity) getActivity()).reportTalons.size()>0)
            {
                ((ReportActivity) getActivity()).reportTalons.get(((ReportActivity) getActivity()).reportTalons.size() - 1).setTotal(getResources().getString(R.string.totalBeginning) + mainUtil.formatDoubleHundred(total) + "₮");
                ((ReportActivity) getActivity()).reportTalons.get(((ReportActivity) getActivity()).reportTalons.size() - 1).setTalonCount(getResources().getString(R.string.talonTotalsBeginning)
                        + talonCount);
            }

            // The `what` value 1 means the talon was returned or deleted: a toast is shown and the
            // list is rebuilt. Any other `what` shows msg.obj as a toast, which is either the
            // server's raw body or a local failure text.
            thehandler = new Handler(Looper.getMainLooper())
            {
                public void handleMessage(Message msg)
                {
                    if (msg.what == 1)
                    {
                        mainUtil.showToastLong("Амжилттай буцаагдлаа");
                        mother.removeAllViews();
                        createList();
                    }
                    else
                    {
                        mainUtil.showToastLong(msg.obj.toString());
                    }
                }
            };

            // Posted so that capture runs after layout, when sectionTop has its size. The header
            // is stored under file name "1".
            sectionTop.post(new Runnable()
            {
                @Override
                public void run()
                {
                    logUtil.showLogStart(" sectionTop.post");
                    try {
                        Bitmap bitmap = mainUtil.getBitmapFromView(sectionTop);
                        bitmapSaved = mainUtil.storeImage(bitmap, LocalVariables.ReportTalonBitmapPath, "1");
                        if (!bitmapSaved)
                        {
                            mainUtil.showAlert("Талоны тайлангийн толгойн Bitmap хувилбар хадгалагдсангүй");
                        }
                        logUtil.showLogState("sectionTop.post", "bitmap.getByteCount(): " + mainUtil.getByteToKB(bitmap.getByteCount()) + "KB");
                    }
                    catch (Exception ex)
                    {
                        mainUtil.showToastError("sectionTop.post", ex);
                    }
                    logUtil.showLogEnd("sectionTop.post");
                }
            });

            // Also runs after layout. Row i is stored as i+2, so the first row is "2" and cannot
            // clash with the header's "1", while the alert counts rows from 1. The remove and
            // upload icons are made visible only after the row's bitmap is taken, so the images
            // leave them out.
            mother.post(new Runnable()
            {
                @Override
                public void run()
                {
                    logUtil.showLogStart(" mother.post");
                    try
                    {
                        for (int i = 0; i < mother.getChildCount(); i++)
                        {
                            View theChild = mother.getChildAt(i);
                            Bitmap bitmap = mainUtil.getBitmapFromView(theChild);
                            bitmapSaved = mainUtil.storeImage(bitmap, LocalVariables.ReportTalonBitmapPath, (i + 2) + "");
                            if (!bitmapSaved)
                            {
                                mainUtil.showAlert("Талоны тайлангийн " + (i + 1) + "-р мөрийн Bitmap хувилбар хадгалагдсангүй");
                            }
                            ImageView remove = (ImageView) theChild.findViewById(R.id.remove);
                            // Children with no remove view are captured but have no icons to
                            // reveal.
                            if (remove != null)
                            {
                                remove.setVisibility(View.VISIBLE);
                                ImageView upload = (ImageView) theChild.findViewById(R.id.upload);
                                upload.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        mainUtil.showToastError("mother.post", ex);
                    }
                    logUtil.showLogEnd("mother.post");
                }
            });
        }
        catch (Exception ex)
        {
            logUtil.showLogError(methodName, ex);
            mainUtil.showErrorAlert(methodName, ex);
        }
        logUtil.showLogEnd(methodName);
    }

    public void performPostCall(final String requestURL, final HashMap<String, String> postDataParams)
    {
        if (!progressDialog.isShowing())
        {
            progressDialog.show();
        }
        new Thread()
        {
            public void run()
            {
                logUtil.showLogStart("performPostCall.Thread.Run");
                try
                    {
                    String response = "";
                    URL url = new URL(requestURL);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Connect and read each time out after 15 seconds. A timeout throws, and the
                    // exception is logged in the catch below.
                    conn.setReadTimeout(15000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                    // The body is whatever mainUtil.getPostDataString builds from the parameter
                    // map, written as UTF-8. The writer and stream are closed before the response
                    // code is read.
                    writer.write(mainUtil.getPostDataString(postDataParams));
                    writer.flush();
                    writer.close();
                    os.close();
                    int responseCode = conn.getResponseCode();
                    // Lines are joined with no separators. Any status other than 200 leaves
                    // response empty, which the JSON parse below rejects, so the catch logs it.
                    if (responseCode == HttpURLConnection.HTTP_OK)
                    {
                        String line;
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        while ((line = br.readLine()) != null)
                        {
                            response += line;
                        }
                    }
                    else
                    {
                        response = "";
                    }
                    JSONObject jObject = new JSONObject(response);
                    // The raw body is kept so it can be shown to the user if the server does not
                    // report success.
                    String error = response;
                    response = jObject.getString("success");
                    if (response.equalsIgnoreCase("true"))
                    {
                        // The group row is removed first, then its detail rows by GROUPUNIQID.
                        // Message 1 is sent only if both deletions return true.
                        if (LocalVariables.database.removeSkyBillGroup(selectedTalon))
                        {
                            if (LocalVariables.database.removeSkyBillGroupDtl(selectedTalon.getGROUPUNIQID()))
                            {
                                Message msg = thehandler.obtainMessage(1, "YES");
                                msg.sendToTarget();
                            }
                        }
                    }
                    else
                    {
                        Message msg = thehandler.obtainMessage(2,error);
                        msg.sendToTarget();
                    }
                }
                catch (Exception e)
                {
                    logUtil.showLogError("performPostCall.Thread.Run",e.getMessage());
                }
                logUtil.showLogEnd("performPostCall.Thread.Run");
            }
        }.start();

        // This check runs on the calling thread right after start(), not when the worker finishes.
        if (progressDialog.isShowing())
        {
            logUtil.showLogEnd("performPostCall");
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent callerIntent)
    {
        super.onActivityResult(requestCode, resultCode, callerIntent);
        getActivity();
        // selectedTalon was set by the remove listener before ChoosePopup was started.
        if (resultCode == Activity.RESULT_OK && requestCode == 1)
        {
            if (selectedTalon.getInternalCode() == null)
            {
                if (LocalVariables.database.removeSkyBillGroup(selectedTalon)
                        && LocalVariables.database.removeSkyBillGroupDtl(selectedTalon.getGROUPUNIQID()))
                {
                    Message msg = thehandler.obtainMessage(1, "YES");
                    msg.sendToTarget();
                }
                else
                {
                    Message msg = thehandler.obtainMessage(2, "Талон буцаагдсангүй");
                    msg.sendToTarget();
                }
            }
            else
            {
                // Both "" and the literal "null" count as having no server-side bill, the same as
                // a null code.
                if (!selectedTalon.getInternalCode().equalsIgnoreCase("") && !selectedTalon.getInternalCode().equalsIgnoreCase("null"))
                {
                    HashMap<String, String> postDataParams = new HashMap<>();
                    postDataParams.put("billID", selectedTalon.getInternalCode());
                    postDataParams.put("date", selectedTalon.getCREATEDDATE());
                    String pathAPI = "";
                    // The token key is always sent, while the imei parameter is added only when
                    // IMEI is not empty.
                    if (LocalVariables.IMEI.equalsIgnoreCase(""))
                    {
                        pathAPI = LocalVariables.URL_RETURN_BILL + "?key=" + LocalVariables.mTokenKey;
                    }
                    else
                    {
                        pathAPI = LocalVariables.URL_RETURN_BILL + "?key=" + LocalVariables.mTokenKey + "&imei=" + LocalVariables.IMEI;
                    }
                    performPostCall(pathAPI, postDataParams);
                }
                else
                {
                    // The && stops early, so the details are left in place if removing the group
                    // fails, and message 2 is sent.
                    if (LocalVariables.database.removeSkyBillGroup(selectedTalon)
                            && LocalVariables.database.removeSkyBillGroupDtl(selectedTalon.getGROUPUNIQID()))
                    {
                        Message msg = thehandler.obtainMessage(1, "YES");
                        msg.sendToTarget();
                    }
                    else
                    {
                        Message msg = thehandler.obtainMessage(2, "Талон буцаагдсангүй");
                        msg.sendToTarget();
                    }
                }
            }
        }
    }
}
