/*
 * Shows three report pages (products, talons and monthly) as tabs over a ViewPager, and sends the
 * print button to a print screen that depends on the configured printer type. onCreate runs init,
 * setValues and setListeners in that order: views are found first, then the adapter and tabs are
 * attached to them, and then click handlers are set. showDatePicker stores the TextView it is
 * given, and onDateSet later writes the chosen date into that view, so the picker must be opened
 * before any date can be set. Every step logs its start and end, and any exception is logged and
 * shown as an error alert instead of being rethrown.
 */
package com.cyvevel.kaccmn;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevel.kaccmn.BuildInPrinter.LogUtil;
import com.cyvevel.kaccmn.BuildInPrinter.UtilMain;
import com.cyvevel.kaccmn.database.Database;
import com.cyvevel.kaccmn.fragments.FragmentMonth;
import com.cyvevel.kaccmn.fragments.FragmentProducts;
import com.cyvevel.kaccmn.fragments.FragmentTalons;
import com.cyvevel.kaccmn.models.ReportMonthModel;
import com.cyvevel.kaccmn.models.ReportProductModel;
import com.cyvevel.kaccmn.models.ReportTalonModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The activity implements OnDateSetListener so that showDatePicker can pass itself as the callback
 * that receives the picked date.
 */
public class ReportActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    public UtilMain mainUtil;
    public LogUtil logUtil;
    public LocalVariables locals;
    public Button print;
    public ViewPager viewPager;
    private ViewPagerAdapter adapter;
    private ImageView back;
    /**
     * Set by showDatePicker and read by onDateSet; it stays null until a picker has been opened.
     */
    private TextView selectedView;
    /**
     * These report lists are never assigned in this class; the print handler sends whatever they
     * hold at click time as intent extras.
     */
    public ArrayList<ReportProductModel> productList;
    public ArrayList<ReportTalonModel> reportTalons;
    public ArrayList<ReportMonthModel> reportMonth;
    /**
     * References to the pages are kept so onDateSet can call talons.createList() and
     * days.setMonth() directly.
     */
    private FragmentProducts products;
    private FragmentTalons talons;
    private FragmentMonth days;
    private Calendar calendar;
    public DatePickerDialog dateDialog;
    public Date earliestDate;
    public Date latestDate;
    private TabLayout tabLayout;

    public Object printModel;

    public Database database;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logUtil = new LogUtil("ReportActivity");
        logUtil.showLogStart("onCreate");
        mainUtil = new UtilMain(this);
        try {
            // Each helper below catches its own exceptions, so a failure in one still lets the
            // next one run; the outer catch mainly covers setContentView.
            setContentView(R.layout.activity_report);

            init();
            setValues();
            setListeners();
        } catch (Exception ex) {
            logUtil.showLogError("onCreate", ex);
            mainUtil.showErrorAlert("onCreate", ex);
        }
        logUtil.showLogEnd("onCreate");
    }

    private void init() {
        logUtil.showLogStart("init");
        try {
            viewPager = findViewById(R.id.sectionBottom);
            back = findViewById(R.id.back);
            print = findViewById(R.id.print);
            tabLayout = findViewById(R.id.sectionTop);
        } catch (Exception ex) {
            logUtil.showLogError("init", ex);
            mainUtil.showErrorAlert("init", ex);
        }
        logUtil.showLogEnd("init");
    }

    private void setValues() {
        logUtil.showLogStart("setValues");
        try {
            // Pages are added to the adapter before setAdapter, because getCount reads the size of
            // the adapter's list.
            adapter = new ViewPagerAdapter(getSupportFragmentManager());
            products = new FragmentProducts();
            talons = new FragmentTalons();
            days = new FragmentMonth();

            // The order of the addFragment calls sets the page indexes: products is 0, talons is 1
            // and month is 2. The print switch and the date handling both depend on these indexes.
            adapter.addFragment(products, "Барааны\n тайлан");
            adapter.addFragment(talons, "Талоны\n жагсаалт");
            adapter.addFragment(days, "Сарын\n тайлан");
            viewPager.setAdapter(adapter);
            // setupWithViewPager creates one tab per page and takes each label from getPageTitle;
            // the embedded newline splits each label over two lines.
            tabLayout.setupWithViewPager(viewPager);

            // The Application object is cast to LocalVariables, and the shared calendar is read
            // from that class's static field.
            locals = (LocalVariables) getApplication();
            calendar = LocalVariables.calendar;
        } catch (Exception ex) {
            logUtil.showLogError("setValues", ex);
            mainUtil.showErrorAlert("setValues", ex);
        }
        logUtil.showLogEnd("setValues");
    }

    private void setListeners() {
        logUtil.showLogStart("setListeners");
        try {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            print.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logUtil.showLogStart("print.onClick");
                    try {
                        // The visible page index decides which report is printed.
                        int currentIndex = viewPager.getCurrentItem();
                        Intent nav = new Intent(ReportActivity.this, BluePrinterActivity.class);
                        // For a Bluetooth printer with no device selected, the user is sent to the
                        // connection screen and this activity is left open, so they can return
                        // here afterwards.
                        if (LocalVariables.BTDevice == null && LocalVariables.PrinterType.equalsIgnoreCase("Bluetooth")) {
                            // No Bluetooth printer connected yet: open the connection screen instead
                            nav = new Intent(getApplicationContext(), BluetoothConnection.class);
                            startActivity(nav);
                            return;
                        } else if (LocalVariables.PrinterType.equalsIgnoreCase("AllInOne")) {
                            switch (currentIndex) {
                                case 0:
                                    nav.putExtra("report", LocalVariables.ReportProductBitmapPath);
                                    break;
                                case 1:
                                    nav.putExtra("report", LocalVariables.ReportTalonBitmapPath);
                                    break;
                                case 2:
                                    nav.putExtra("report", LocalVariables.ReportMonthBitmapPath);
                                    break;
                            }
                            nav.putExtra("module_flag", 0);
                        } else {
                            // Any other printer type goes to BluetoothPrint, with the current
                            // page's list under a key specific to that page.
                            nav = new Intent(ReportActivity.this, BluetoothPrint.class);
                            switch (currentIndex) {
                                case 0:
                                    nav.putExtra("reportProduct", productList);
                                    break;
                                case 1:
                                    nav.putExtra("reportTalon", reportTalons);
                                    break;
                                case 2:
                                    nav.putExtra("reportMonth", reportMonth);
                                    break;
                            }
                            nav.putExtra("report", productList);
                        }
                        startActivity(nav);
                        // The report screen closes once the print screen is started, so going back
                        // does not return here.
                        finish();
                    } catch (Exception ex) {
                        logUtil.showLogError("print.onClick", ex);
                        mainUtil.showErrorAlert("print.onClick", ex);
                    }
                    logUtil.showLogEnd("print.onClick");
                }
            });
        } catch (Exception ex) {
            logUtil.showLogError("setListeners", ex);
            mainUtil.showErrorAlert("setListeners", ex);
        }
        logUtil.showLogEnd("setListeners");
    }

    /**
     * The view passed in must be a TextView whose text UtilMain.StringToDate can parse; otherwise
     * the exception is caught and shown as an alert.
     */
    public void showDatePicker(View view) {
        logUtil.showLogStart("showDatePicker");
        try {
            selectedView = (TextView) view;
            // The month page's field holds only the month, so the picker starts on its first day.
            Date date = mainUtil.StringToDate(selectedView.getText().toString() + (viewPager.getCurrentItem() == 2 ? "-01" : ""));
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so the fields
            // are passed through unchanged.
            dateDialog = new DatePickerDialog(this, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dateDialog.show();
        } catch (Exception ex) {
            logUtil.showLogError("showDatePicker", ex);
            mainUtil.showErrorAlert("showDatePicker", ex);
        }
        logUtil.showLogEnd("showDatePicker");
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        logUtil.showLogStart("onDateSet");
        try {
            Calendar cal = Calendar.getInstance();
            // The month from the picker is already zero-based and goes straight into Calendar.set.
            // The time-of-day fields keep the current time from getInstance.
            cal.set(year, month, dayOfMonth);

            // On the month page (index 2) the field takes a month string and that month is listed;
            // on the other pages the date string is written and the talon list is recreated.
            if (viewPager.getCurrentItem() == 2) {
                selectedView.setText(mainUtil.CalendareToMonthString(cal));
                days.setMonth(cal);
                return;
            } else {
                selectedView.setText(mainUtil.CalendareToString(cal));
                talons.createList();
            }
        } catch (Exception ex) {
            logUtil.showLogError("onDateSet", ex);
            mainUtil.showErrorAlert("onDateSet", ex);
        }
        logUtil.showLogEnd("onDateSet");
    }

    /**
     * Keeps two parallel lists, so the page at index i has its title at index i in mFragmentList
     * and mFragmentTitleList; addFragment is the only method that adds to them, and it keeps them
     * in step.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are created once in setValues and returned from the list, not built on demand;
            // a position outside 0 to getCount() minus 1 throws IndexOutOfBoundsException.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns the title added with the fragment at the same index, for example "Сарын\n
            // тайлан" for position 2.
            return mFragmentTitleList.get(position);
        }
    }
}
