/*
 * Lists the bill group detail rows held in the application database, loading them once when the
 * adapter is built. Each row shows the item name, quantity, unit price and amount, plus NOAT and
 * NXAT figures that are non-zero only when the item's VAT status or city tax flag is "Y". Rows are
 * recycled through a ViewHolder kept in the row tag. The list is not reloaded here, so later
 * database changes only show in a new adapter.
 */
package com.cyvevel.kaccmn.listadapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvevel.kaccmn.LocalVariables;
import com.cyvevel.kaccmn.R;
import com.cyvevel.kaccmn.Utils;
import com.cyvevel.kaccmn.businessProcess.SkyBillGroupDtl;

import java.util.ArrayList;

public class DetailsAdapter extends BaseAdapter {

	public ArrayList<SkyBillGroupDtl> details;   
    public Activity context;
    private LayoutInflater inflate;
    private Utils util;
    private LocalVariables localVariables;
    
    public DetailsAdapter(Activity context) {
        super();
        
        this.context = context;
        // The application object must be a LocalVariables, or this cast throws ClassCastException.
        this.localVariables = (LocalVariables) context.getApplicationContext();
        // Reads every group detail from the shared database. A null result becomes an empty list,
        // so getCount can take its size without a check.
        this.details = (ArrayList<SkyBillGroupDtl>) LocalVariables.database.getAllGroupDtl();
        if (this.details==null){
        	this.details = new ArrayList<SkyBillGroupDtl>();
        }
        this.inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.util = new Utils(context);
        util.showLogState("DetailsAdapter", "details.size: "+details.size());
    }
 
 
    @Override
	public int getCount() {
    	util.showLogStart("getCount");        
        util.showLogState("getCount", "products.size: "+details.size());
        return details.size();
    }
 
    @Override
    public SkyBillGroupDtl getItem(int position) {
        return details.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	util.showLogStart("getView");
        View row = convertView;        
 
        util.showLogState("getCount", "position: "+position);
        final SkyBillGroupDtl theModel = getItem(position);
        util.showLogState("getCount", "theModel: "+theModel.getITEMNAME());
 
        ViewHolder holder;
 
        // list_bill is inflated only when nothing is recycled, and its views are kept in the tag;
        // a recycled row reuses them as they are.
        if (row == null)  {		
            holder = new ViewHolder();
            row = inflate.inflate(R.layout.list_bill, null);
            holder.name = (TextView) row.findViewById(R.id.productName);
            holder.count = (TextView) row.findViewById(R.id.productCount);                        
            holder.noat = (TextView) row.findViewById(R.id.NOAT);
            holder.nxat = (TextView) row.findViewById(R.id.NXAT);
            holder.price = (TextView) row.findViewById(R.id.price);
            holder.total = (TextView) row.findViewById(R.id.amount);           
            row.setTag(holder);

        } else { 	
            holder=(ViewHolder)row.getTag();   
        }

        holder.name.setText(theModel.getITEMNAME());
        if(theModel.getVATSTATUS().equalsIgnoreCase("Y")){
        	holder.noat.setText((Integer.valueOf(theModel.getPRICE())/10)+"\u20AE");
        }else{
        	holder.noat.setText("0.0\u20AE");
        }
        
        if(theModel.getCITYTAX().equalsIgnoreCase("Y")){
        	holder.nxat.setText((Integer.valueOf(theModel.getPRICE())/100)+"\u20AE");
        }else{
        	holder.nxat.setText("0.0\u20AE");
        }
        
        holder.price.setText(theModel.getPRICE()+"\u20AE");
        holder.total.setText(theModel.getAMOUNT()+"\u20AE");
        holder.count.setText(theModel.getQUANTITY());

        util.showLogEnd("getView");
        return row;
 
    }
 
 
    private static class ViewHolder {   	
    	public TextView count;   
        public TextView name; 
        public TextView price;   
        public TextView nxat;
        public TextView noat;
        public TextView total;
    }
}
