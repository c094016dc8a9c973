/*
 * Builds a per-day product sales report for the hosting ReportActivity and saves image snapshots
 * of it. onCreateView wires the views and seeds a date range. createList runs on every resume and
 * on each search tap: it reads grouped bill details for each day in that range from the shared
 * database, renders a header and one row per item into the sectionEnd container, and refills the
 * activity's productList with matching models. Tasks posted afterwards capture the top section and
 * the container children as bitmaps into the report bitmap folder, until a store fails and the
 * shared bitmapSaved flag stops further saves.
 */
package com.cyvevel.kaccmn.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.cyvevel.kaccmn.LocalVariables;
import com.cyvevel.kaccmn.R;
import com.cyvevel.kaccmn.ReportActivity;
import com.cyvevel.kaccmn.businessProcess.SkyBillGroupDtl;
import com.cyvevel.kaccmn.models.ReportProductModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FragmentProducts extends Fragment {
    private View rootView = null;
    private RelativeLayout sectionTop;
    private TextView dateFormer, dateLatter;
    private ImageView search;

    private UtilMain mainUtil;
    private LogUtil logUtil;
    /**
     * Shared by createList and both posted capture tasks. It is reset to true before each rebuild,
     * then set to the result of each store, so a failed header save also skips every row save.
     */
    private boolean bitmapSaved;
    /**
     * Kept from onCreateView so createList can inflate header, row and blank views later.
     */
    private LayoutInflater inflater;
    /**
     * Container the report rows are added to. Its children, including the date headers and the
     * trailing blank view, are what the row snapshots capture.
     */
    private LinearLayout mother;
    private LocalVariables locals;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView, because onCreateView logs through it before
        // doing anything else.
        logUtil = new LogUtil("FragmentProducts");
        logUtil.showLogStart("onCreate");
        logUtil.showLogEnd("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logUtil.showLogStart("onCreateView");
        try {
            rootView = inflater.inflate(R.layout.fragment_products, container, false);
            sectionTop = (RelativeLayout) rootView.findViewById(R.id.sectionTop);
            // Borrowed from the hosting ReportActivity, so the cast fails under any other host.
            mainUtil = ((ReportActivity) getActivity()).mainUtil;
            this.inflater = inflater;
            mother = (LinearLayout) rootView.findViewById(R.id.sectionEnd);
            dateFormer = (TextView) rootView.findViewById(R.id.dateFormer);
            dateLatter = (TextView) rootView.findViewById(R.id.dateLatter);
            search = (ImageView) rootView.findViewById(R.id.search);
            locals = (LocalVariables) getActivity().getApplication();
            // Cloned so that setting the day below does not change the shared calendar. For
            // example, if the shared calendar holds the 17th of a month, the range shown is the
            // 1st through the 17th of that month.
            Calendar calendarF = (Calendar) LocalVariables.calendar.clone();
            dateLatter.setText(mainUtil.CalendareToString(calendarF));
            // Keeps the year and month and moves to day 1, giving the start of the range.
            calendarF.set(calendarF.get(Calendar.YEAR), calendarF.get(Calendar.MONTH), 1);
            dateFormer.setText(mainUtil.CalendareToString(calendarF));
            setListener();
        } catch (Exception ex) {
            logUtil.showLogError("onCreateView", ex);
            mainUtil.showErrorAlert("onCreateView", ex);
        }
        logUtil.showLogEnd("onCreateView");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        logUtil.showLogStart("onResume");
        try {
            // Rebuilds the whole report on each resume, so returning to the fragment also re-saves
            // every snapshot.
            createList();
        } catch (Exception ex) {
            logUtil.showLogError("onResume", ex);
            mainUtil.showErrorAlert("onResume", ex);
        }
        logUtil.showLogEnd("onResume");
    }

    public void createList() {
        logUtil.showLogStart("createList");
        try {
            // Old snapshots are deleted first so that files from a longer earlier report are not
            // left beside the new ones.
            mainUtil.clearFolder(LocalVariables.ReportProductBitmapPath);
            bitmapSaved = true;
            mother.removeAllViews();
            ((ReportActivity) getActivity()).productList = new ArrayList<ReportProductModel>();
            // Dates are read back from the two labels, so the range is whatever those texts hold
            // when the list is built.
            ArrayList<Date> dateList = mainUtil.getDatesBetween(mainUtil.StringToDate(dateFormer.getText().toString()),
                    mainUtil.StringToDate(dateLatter.getText().toString()));
            Calendar calendar = Calendar.getInstance();
            for (Date date : dateList) {
                calendar.setTime(date);
                String calendarString = mainUtil.CalendareToString(calendar);
                ArrayList<SkyBillGroupDtl> grouplist = (ArrayList<SkyBillGroupDtl>) LocalVariables.database.getAllGroupDtl(mainUtil.CalendareToString(calendar));
                // A null result only shows an alert and skips that day. An empty list adds neither
                // a header nor rows.
                if (grouplist == null) {
                    mainUtil.showAlert("Өгөгдөл олдсонгүй");
                    continue;
                } else if (grouplist.size() > 0) {
                    View list_report_header = inflater.inflate(R.layout.list_report_header, null);
                    TextView title = (TextView) list_report_header.findViewById(R.id.title);
                    title.setText(calendarString);
                    mother.addView(list_report_header);
                }
                for (SkyBillGroupDtl skyBillGroupDtl : grouplist) {
                    View list_report_product = inflater.inflate(R.layout.list_report_product, null);
                    TextView productName = (TextView) list_report_product.findViewById(R.id.productName);
                    TextView productCount = (TextView) list_report_product.findViewById(R.id.productCount);
                    TextView price = (TextView) list_report_product.findViewById(R.id.price);
                    TextView amount = (TextView) list_report_product.findViewById(R.id.amount);
                    productName.setText(skyBillGroupDtl.getITEMNAME());
                    price.setText(mainUtil.formatDoubleHundred(Double.valueOf(skyBillGroupDtl.getPRICE())));
                    amount.setText(mainUtil.formatDoubleHundred(Double.valueOf(skyBillGroupDtl.getAMOUNT())));
                    productCount.setText(mainUtil.formatDoubleHundred(Double.valueOf(skyBillGroupDtl.getQUANTITY())));
                    ((ReportActivity) getActivity()).productList.add(new ReportProductModel(skyBillGroupDtl.getITEMNAME(), mainUtil.formatDoubleHundred(Double.valueOf(skyBillGroupDtl.getPRICE())), skyBillGroupDtl.getQUANTITY() + "", mainUtil.formatDoubleHundred(Double.valueOf(skyBillGroupDtl.getAMOUNT())), calendarString));

                    mother.addView(list_report_product);
                }
            }
            // A blank view ends the list. It is also a container child, so it gets its own
            // snapshot.
            View list_blank = inflater.inflate(R.layout.list_blank, null);
            mother.addView(list_blank);
            // The header image is stored as "1", the list rows follow from "2" on
            sectionTop.post(new Runnable() {
                @Override
                public void run() {
                    logUtil.showLogStart(" sectionTop.post");
                    try {
                        // Runs from the view's post queue after layout, so the capture has a real
                        // size. Its store result decides whether the row captures go ahead.
                        Bitmap bitmap = mainUtil.getBitmapFromView(sectionTop);
                        bitmapSaved = mainUtil.storeImage(bitmap, LocalVariables.ReportProductBitmapPath, 1 + "");
                        if (!bitmapSaved)
                            mainUtil.showAlert("Барааны тайлангийн толгойн Bitmap хувилбар хадгалагдсангүй");
                        logUtil.showLogState("sectionTop.post", "bitmap.getByteCount(): " + mainUtil.getByteToKB(bitmap.getByteCount()) + "KB");

                    } catch (Exception e) {
                        mainUtil.showToastError("sectionTop.post", e);
                    }
                    logUtil.showLogEnd("sectionTop.post");
                }
            });
            // Posted after the header capture, it walks every child of the container in order.
            mother.post(new Runnable() {
                @Override
                public void run() {
                    int n = 0;
                    logUtil.showLogStart(" mother.post");
                    try {
                        // Once a store fails, the loop keeps going but saves nothing more.
                        for (; n < mother.getChildCount(); n++) {
                            if (bitmapSaved) {
                                View child = mother.getChildAt(n);
                                Bitmap bitmap = mainUtil.getBitmapFromView(child);
                                // File names are offset by two from the child index: child 0
                                // becomes "2" and child 3 becomes "5". The alert numbers rows from
                                // one, so a failure on file "5" is reported as row 4.
                                bitmapSaved = mainUtil.storeImage(bitmap, LocalVariables.ReportProductBitmapPath, (n + 2) + "");
                                if (!bitmapSaved) {
                                    mainUtil.showAlert("Барааны тайлангийн " + (n + 1) + "-р мөрийн Bitmap хувилбар хадгалагдсангүй");
                                }
                            }

                        }
                    } catch (Exception e) {
                        mainUtil.showToastError("mother.post", e);
                    }
                    logUtil.showLogEnd("mother.post");
                }
            });
        } catch (Exception ex) {
            logUtil.showLogError("createList", ex);
            mainUtil.showErrorAlert("createList", ex);
            // Any failure while building the list closes the whole report activity, not just this
            // fragment.
            getActivity().finish();
        }
        logUtil.showLogEnd("createList");
    }

    private void setListener() {
        // Each tap rebuilds the report from the current date labels.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logUtil.showLogStart("search.onClick");
                createList();
                logUtil.showLogEnd("search.onClick");
            }
        });
    }

}
