/*
 * Shows a product selection list and sends the chosen items back to the caller. The list is a copy
 * of LocalVariables.ListVatItemInfos, minus any item whose PK matches an item passed in the
 * intent's "list" extra. On insert it copies the adapter's products, drops entries whose count is
 * 0, and returns the rest as the "list" extra with RESULT_OK. Close finishes without setting a
 * result, so the caller receives RESULT_CANCELED.
 */
package com.cyvevel.kaccmn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevel.kaccmn.database.Model_VatItemInfo;
import com.cyvevel.kaccmn.listadapters.ProductListAdapter;

import java.util.ArrayList;

public class ProductListPopup extends Activity {

    private ArrayList<Model_VatItemInfo> list;
    private Utils util;
    private ListView productsView;
    private Button insert;
    private Button close;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_product_list);

        Init();
        setValues();
        setListeners();
    }

    private void Init() {
        title = (TextView) findViewById(R.id.title);
        productsView = (ListView) findViewById(R.id.list);
        insert = (Button) findViewById(R.id.yes);
        close = (Button) findViewById(R.id.close);
    }

    private void setValues() {
        util = new Utils(this);
        util.showLogStart("setValues");

        if (LocalVariables.ListVatItemInfos != null) {
            // ArrayList.clone is shallow: removing items from this copy leaves the shared list
            // intact, but both lists hold the same item objects.
            list = (ArrayList<Model_VatItemInfo>) LocalVariables.ListVatItemInfos
                    .clone();
        }
        // list stays null only when the shared list was never set, and the screen then closes at
        // once.
        if (list == null) {
            util.showToastLong("Өгөгдөл алга");
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("list")) {
                util.showLogIfYes("setValues",
                        "extras.containsKey(list)");

                ArrayList<Model_VatItemInfo> thelist = (ArrayList<Model_VatItemInfo>) extras
                        .getSerializable("list");

                util.showLogState("setValues", " thelist size: " + thelist.size());

                try {
                    // For each passed item, the first entry with an equal PK is removed and the
                    // inner loop stops. The name and index are read before remove runs inside the
                    // log string. Example: PKs [1,2,3] with extra [2] leave [1,3].
                    for (Model_VatItemInfo model : thelist) {
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getPK().equals(model.getPK())) {
                                try {
                                    util.showLogState("setValues",
                                            "remove model: "
                                                    + list.get(i).getItemName()
                                                    + " index: " + i
                                                    + " result: "
                                                    + String.valueOf(list.remove(i)));
                                } catch (Exception e) {
                                    util.showLogError("setValues", e);
                                }
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    util.showLogError("setValues", e);
                }
            } else {
                // finish only schedules the close, so the adapter below is still attached to the
                // unfiltered copy.
                finish();
            }
        }

        ProductListAdapter adapter = new ProductListAdapter(this,
                R.layout.list_product, list);
        productsView.setAdapter(adapter);

        util.showLogEnd("setValues");
        title.setText("Бараагаа сонгоно уу");
    }

    private void setListeners() {
        insert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    util.showLogStart("insert.setOnClickListener");
                    // The adapter's products are copied, so clearList removes entries from the
                    // copy rather than from the list the view shows.
                    list = (ArrayList<Model_VatItemInfo>) ((ProductListAdapter) productsView
                            .getAdapter()).products.clone();
                    clearList();
                    Intent intent = getIntent();
                    intent.putExtra("list", list);
                    setResult(RESULT_OK, intent);

                    finish();
                } catch (Exception e) {
                    // An exception before finish sets RESULT_CANCELED but leaves the screen open.
                    util.showLogError("insert.setOnClickListener", e.getMessage());
                    setResult(RESULT_CANCELED);
                }
                util.showLogEnd("insert.setOnClickListener");
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The index advances only when an entry is kept, because remove shifts the next entry into the
     * same index. Example: counts [0,2,0] → index 0 removed → [2,0]; index 0 kept → 1; index 1
     * removed → [2].
     */
    private void clearList() {
        util.showLogStart("clearList");
        int counter = 0;
        while (counter < list.size()) {
            util.showLogState("clearList", list.get(counter).getItemName()
                    + " count=:" + list.get(counter).getCount());
            if (list.get(counter).getCount() == 0) {
                list.remove(counter);
            } else {
                counter++;
            }
        }
        util.showLogEnd("clearList");
        util.showLogState("clearList", " listSize=:" + list.size());
    }

    private void End() {
        Intent intent = getIntent();
        intent.putExtra("list", list);
        setResult(RESULT_OK, intent);
        finish();
    }
}
