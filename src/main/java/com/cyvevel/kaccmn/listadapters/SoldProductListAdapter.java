/*
 * Lists the products already added to a sale. Each row shows count x unit price = amount, plus a
 * remove button. The button edits the shared Model_VatItemInfo and the list in place: it lowers
 * the count by one or removes the product. It then refreshes either that row's text or the whole
 * list.
 */
package com.cyvevel.kaccmn.listadapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.cyvevel.kaccmn.R;
import com.cyvevel.kaccmn.database.Model_VatItemInfo;

import java.util.ArrayList;

public class SoldProductListAdapter extends BaseAdapter {

	public ArrayList<Model_VatItemInfo> products;   
    public Activity context;
    private LayoutInflater inflate;
    
    
    public SoldProductListAdapter(Context context, int resourceId, ArrayList<Model_VatItemInfo> objects) {
        super();
             
        // The objects list is kept as is, so removals made by the button also change the caller's
        // list.
        this.products = objects;     
        this.inflate = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       
    }
 
 
    @Override
    public int getCount() {
        return products.size();
    }
 
    @Override
    public Model_VatItemInfo getItem(int position) {
        return products.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
 
        View row = convertView;        
 
        final Model_VatItemInfo theModel = getItem(position);
 
        ViewHolder holder;
 
        if (row == null) 	
        {		
            holder = new ViewHolder();
            row = inflate.inflate(R.layout.layout_sold_product, null);
            holder.name = (TextView) row.findViewById(R.id.name);
            holder.detail = (TextView) row.findViewById(R.id.detail);
            holder.minus = (Button) row.findViewById(R.id.remove);
            row.setTag(holder);

        } else { 	
            holder=(ViewHolder)row.getTag();   
        }

        holder.name.setText(theModel.getItemName());
        holder.detail.setText(theModel.getCount()+" x "+theModel.getPriceInCurrency()+" = "+theModel.getAmountInCurrency());
        
        final ViewHolder clickHolder = holder;
        
        // Decrease the count by one, or drop the product when only one is left
        holder.minus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The count is truncated to an int, so a count of 1.5 counts as 1 and removes the
				// product. A count of 3 becomes 2, and only this row's text is rewritten, with no
				// full redraw.
				int theCount = (int) theModel.getCount();
				if(theCount > 1){
					theCount = theCount -1;
					theModel.setCount(theCount);
					clickHolder.detail.setText(theModel.getCount()+" x "+theModel.getPriceInCurrency()+" = "+theModel.getAmountInCurrency());
				}else{
					// Removes the first element equal to this model. notifyDataSetChanged makes
					// the list rebind, so the rows after it move up.
					products.remove(theModel);
					notifyDataSetChanged();
				}
			}
		});
        
        return row;
 
    }
 
 
    private static class ViewHolder 
    {
        public TextView detail;
        public TextView name;
        public Button minus;
    }
 
   
}
