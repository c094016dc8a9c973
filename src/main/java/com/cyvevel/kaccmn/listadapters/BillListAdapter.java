/*
 * Feeds a list view with one row per bill item, reading the caller's Model_VatItemInfo list
 * directly, so the caller's changes show after the list redraws. getView reuses recycled rows
 * through a ViewHolder kept in the row tag. Each row is filled with the item's name, count, price
 * and amount, plus two figures, NOAT and NXAT, derived from the price. Utils is built from the
 * given context and logs the list size and each row as it is drawn.
 */
package com.cyvevel.kaccmn.listadapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvevel.kaccmn.R;
import com.cyvevel.kaccmn.Utils;
import com.cyvevel.kaccmn.database.Model_VatItemInfo;

import java.util.ArrayList;

public class BillListAdapter extends BaseAdapter {
	
	public ArrayList<Model_VatItemInfo> products;   
    public Activity context;
    private LayoutInflater inflate;
    private Utils util;
    
    /**
     * The context is cast to Activity for Utils, so any other Context throws ClassCastException.
     * The objects list must not be null, because its size is logged right away.
     */
    public BillListAdapter(Context context, ArrayList<Model_VatItemInfo> objects) {
        super();
             
        this.products = objects;     
        this.inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.util = new Utils((Activity)context);
        util.showLogState("BillListAdapter", "products.size: "+products.size());
    }
 
 
    @Override
    public int getCount() {
    	util.showLogStart("getCount");        
        util.showLogState("getCount", "products.size: "+products.size());
        return products.size();
    }
 
    @Override
    public Model_VatItemInfo getItem(int position) {
        // An out-of-range position throws IndexOutOfBoundsException.
        return products.get(position);
    }
 
    /**
     * The id is just the position, so ids shift when items are removed from the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	util.showLogStart("getView");
        View row = convertView;        
 
        util.showLogState("getCount", "position: "+position);
        final Model_VatItemInfo theModel = getItem(position);
        util.showLogState("getCount", "theModel: "+theModel.getItemName());
 
        ViewHolder holder;
 
        // A null convertView means there is no row to recycle: list_bill is inflated once, its six
        // text views are looked up, and they are stored in the tag so later reuse skips
        // findViewById.
        if (row == null)  {		
            holder = new ViewHolder();
            row = inflate.inflate(R.layout.list_bill, null);
            holder.name = (TextView) row.findViewById(R.id.name);
            holder.count = (TextView) row.findViewById(R.id.productCount);                        
            holder.noat = (TextView) row.findViewById(R.id.NOAT);
            holder.nxat = (TextView) row.findViewById(R.id.NXAT);
            holder.price = (TextView) row.findViewById(R.id.price);
            holder.total = (TextView) row.findViewById(R.id.amount);           
            row.setTag(holder);

        } else { 	
            holder=(ViewHolder)row.getTag();   
        }

        holder.name.setText(theModel.getItemName());
        holder.noat.setText(String.valueOf(theModel.getPrice().doubleValue()/10.0)+"\u20AE");
        util.showLogState("getCount", "theModel: "+theModel.getItemName()+" noat: "+holder.noat.getText().toString());
        holder.nxat.setText(String.valueOf(theModel.getPrice().doubleValue()/100.0)+"\u20AE");
        util.showLogState("getCount", "theModel: "+theModel.getItemName()+" nxat: "+holder.nxat.getText().toString());
        holder.price.setText(theModel.getPriceInCurrency());
        holder.total.setText(theModel.getAmountInCurrency());
        holder.count.setText(String.valueOf(theModel.getCount()));

        util.showLogEnd("getView");
        return row;
 
    }
 
 
    /**
     * Caches a row's text views; one holder is made per inflated row and attached as its tag.
     */
    private static class ViewHolder {   	
    	public TextView count;   
        public TextView name; 
        public TextView price;   
        public TextView nxat;
        public TextView noat;
        public TextView total;
    }
 
   
}
