/*
 * Shows a monthly report: for each day of the chosen month it loads that day's SkyBillGroup
 * records from the database, adds one row with the summed amount for every day that has any, and
 * fills header totals for the amount and the talon count. The month comes from
 * LocalVariables.calendar when the view is built, and from setMonth after a date-picker choice.
 * onResume and setMonth both rebuild through createList. Each rebuild replaces the host
 * ReportActivity's reportMonth list with one entry per shown day, and once layout has run it saves
 * the header and every row as numbered bitmaps.
 */
package com.cyvevel.kaccmn.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvevel.kaccmn.BuildInPrinter.LogUtil;
import com.cyvevel.kaccmn.BuildInPrinter.UtilMain;
import com.cyvevel.kaccmn.LocalVariables;
import com.cyvevel.kaccmn.R;
import com.cyvevel.kaccmn.ReportActivity;
import com.cyvevel.kaccmn.businessProcess.SkyBillGroup;
import com.cyvevel.kaccmn.models.ReportMonthModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FragmentMonth extends Fragment {

    /**
     * Container for the day rows, cleared and refilled on every createList.
     */
    private LinearLayout mother;
    private RelativeLayout sectionTop;
    private UtilMain mainUtil;
    private TextView date, totalAmount, talonSum;
    private Double total;
    private int talonCount;
    private LayoutInflater inflater;
    private View rootView = null;
    private LogUtil logUtil;
    /**
     * Shared by the two posted bitmap tasks: once a save fails and sets this to false, the row
     * loop saves nothing further.
     */
    private boolean bitmapSaved;
    /**
     * First and last day of the listed month, inclusive.
     */
    private Calendar formerDate, latterDate;
    private LocalVariables locals;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onCreateView and every later method log through it.
        logUtil = new LogUtil("FragmentMonth");
        logUtil.showLogStart("onCreate");
        logUtil.showLogEnd("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        logUtil.showLogStart("onCreateView");
        try {
            rootView = inflater.inflate(R.layout.fragment_day, container, false);
            sectionTop = (RelativeLayout) rootView.findViewById(R.id.sectionTop);
            // The host must be a ReportActivity, since its mainUtil, date picker and reportMonth
            // list are used throughout.
            mainUtil = ((ReportActivity) getActivity()).mainUtil;

            this.inflater = inflater;
            mother = (LinearLayout) rootView.findViewById(R.id.mother);

            date = (TextView) rootView.findViewById(R.id.dateFormer);
            totalAmount = (TextView) rootView.findViewById(R.id.amount);
            talonSum = (TextView) rootView.findViewById(R.id.talonNumber);
            locals = (LocalVariables) getActivity().getApplication();

            // Cloned so that moving formerDate to the first day leaves the shared
            // LocalVariables.calendar untouched.
            formerDate = (Calendar) LocalVariables.calendar.clone();
            formerDate.set(formerDate.get(Calendar.YEAR), formerDate.get(Calendar.MONTH), 1);
            // Only the date is set, so the time of day stays at the current time. A 30-day month
            // yields a range from day 1 to day 30.
            latterDate = Calendar.getInstance();
            latterDate.set(formerDate.get(Calendar.YEAR), formerDate.get(Calendar.MONTH),
                    formerDate.getActualMaximum(Calendar.DAY_OF_MONTH));

            date.setText(mainUtil.CalendareToMonthString(formerDate));
            setListeners();

        } catch (Exception e) {
            logUtil.showLogError("onCreateView", e);
            mainUtil.showErrorAlert("onCreateView", e);
        }
        logUtil.showLogEnd("onCreateView");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        logUtil.showLogStart("onResume");
        try {
            // Rebuilds the list every time the fragment returns to the foreground, so figures
            // stored while it was away appear.
            createList();

        } catch (Exception e) {
            logUtil.showLogError("onResume", e);
            mainUtil.showErrorAlert("onResume", e);
        }
        logUtil.showLogEnd("onResume");
    }

    private void setListeners() {
        logUtil.showLogStart("setListeners");
        try {
            date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ReportActivity) getActivity()).showDatePicker(v);
                }
            });
        } catch (Exception e) {
            logUtil.showLogError("setListeners", e);
            mainUtil.showErrorAlert("setListeners", e);
        }
        logUtil.showLogEnd("setListeners");
    }

    /**
     * Lists the month of the given day, as chosen in the date picker.
     */
    public void setMonth(Calendar day) {
        // formerDate must move first, because the next line reads the month length from it. Going
        // from January to April gives 30, not 31.
        formerDate.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 1);
        latterDate.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), formerDate.getActualMaximum(Calendar.DAY_OF_MONTH));
        createList();
    }

    public void createList() {
        logUtil.showLogStart("createList");
        try {
            // Removes images from the previous listing so that no stale numbered files remain
            // beside the new ones.
            mainUtil.clearFolder(LocalVariables.ReportMonthBitmapPath);
            // Reset so the header save and the row loop both try again.
            bitmapSaved = true;
            mother.removeAllViews();
            total = 0.0;
            talonCount = 0;
            ((ReportActivity) getActivity()).reportMonth = new ArrayList<>();
            ArrayList<Date> dates = mainUtil.getDatesBetween(formerDate, latterDate);
            for (Date date : dates) {
                // Inflated before the query but added only if the day has records.
                View child = inflater.inflate(R.layout.list_report_month, null);
                TextView title = (TextView) child.findViewById(R.id.title);
                TextView amount = (TextView) child.findViewById(R.id.amount);

                ArrayList<SkyBillGroup> talons = (ArrayList) LocalVariables.database.getAllSkyBillGroup(mainUtil.DateToString(date));
                // Days with no records get no row and no reportMonth entry.
                if (talons.size() == 0) continue;
                double dayTotal = 0;
                int dayTalons = 0;
                for (SkyBillGroup talon : talons) {
                    // TOTALAMOUNT is parsed from a string: "1500" and "2500.5" give dayTotal
                    // 4000.5 with dayTalons 2. Unparseable text throws, and the outer catch then
                    // stops the rest of the month.
                    dayTotal += Double.valueOf(talon.getTOTALAMOUNT());
                    dayTalons++;
                }
                mother.addView(child);
                total += dayTotal;
                talonCount += dayTalons;

                title.setText(mainUtil.DateToString(date));
                amount.setText(getResources().getString(R.string.amountBeginning) + " "
                        + mainUtil.formatDoubleHundred(Double.valueOf(dayTotal)) + "₮");
                ((ReportActivity) getActivity()).reportMonth.add(new ReportMonthModel(amount.getText().toString(), "", "", title.getText().toString()));
            }

            // The spacer becomes a child of mother too, so the row loop below also saves an image
            // for it.
            View blank = inflater.inflate(R.layout.list_blank, null);
            mother.addView(blank);
            totalAmount.setText(getResources().getString(R.string.totalBeginning)
                    + " " + mainUtil.formatDoubleHundred(total) + "₮");
            talonSum.setText(getResources().getString(R.string.talonTotalsBeginning)
                    + " " + talonCount);
            // Month totals are attached only to the last entry, and are skipped when no day had
            // records.
            if (((ReportActivity) getActivity()).reportMonth.size() > 0) {
                ((ReportActivity) getActivity()).reportMonth.get(((ReportActivity) getActivity()).reportMonth.size() - 1).setTotal(getResources().getString(R.string.totalBeginning) + mainUtil.formatDoubleHundred(total) + "₮");
                ((ReportActivity) getActivity()).reportMonth.get(((ReportActivity) getActivity()).reportMonth.size() - 1).setTalonCount(getResources().getString(R.string.talonTotalsBeginning) + talonCount);
            }
            // Posting defers the capture until after layout, so the header has a measured size; it
            // is saved as file "1".
            sectionTop.post(new Runnable() {
                @Override
                public void run() {
                    logUtil.showLogStart(" sectionTop.post");
                    try {
                        Bitmap bitmap = mainUtil.getBitmapFromView(sectionTop);
                        // A false result here also stops the row loop in mother.post whenever this
                        // task runs first.
                        bitmapSaved = mainUtil.storeImage(bitmap, LocalVariables.ReportMonthBitmapPath, "1");
                        if (!bitmapSaved)
                            mainUtil.showAlert("Сарын тайлангийн толгойн Bitmap хувилбар хадгалагдсангүй");
                        logUtil.showLogState("sectionTop.post", "bitmap.getByteCount(): " + mainUtil.getByteToKB(bitmap.getByteCount()) + "KB");
                    } catch (Exception e) {
                        mainUtil.showToastError("sectionTop.post", e);
                    }
                    logUtil.showLogEnd("sectionTop.post");
                }
            });
            mother.post(new Runnable() {
                @Override
                public void run() {
                    logUtil.showLogStart(" mother.post");
                    try {
                        // Child i is saved under name i + 2 because "1" is the header. Three day
                        // rows plus the spacer give files 2 to 5, and any child after a failed
                        // save is skipped.
                        for (int i = 0; i < mother.getChildCount(); i++) {
                            if (bitmapSaved) {
                                View theChild = mother.getChildAt(i);
                                Bitmap bitmap = mainUtil.getBitmapFromView(theChild);
                                bitmapSaved = mainUtil.storeImage(bitmap, LocalVariables.ReportMonthBitmapPath, "" + (i + 2));
                                // The alert numbers rows from 1, unlike the file names.
                                if (!bitmapSaved)
                                    mainUtil.showAlert("Сарын тайлангийн " + (i + 1) + "-р мөрийн Bitmap хувилбар хадгалагдсангүй");
                            }
                        }
                    } catch (Exception e) {
                        mainUtil.showToastError("mother.post", e);
                    }
                    logUtil.showLogEnd("mother.post");
                }
            });
        } catch (Exception e) {
            logUtil.showLogError("createList", e);
            mainUtil.showErrorAlert("createList", e);
        }
        logUtil.showLogEnd("createList");
    }

}
