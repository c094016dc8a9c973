/*
 * Shows the products on offer and lets the user pick them by tapping rows. The constructor zeroes
 * every product's count. A tap sets that product's count to 1 and paints its row green with white
 * text. getView repaints each row from its count, so highlights survive scrolling and row
 * recycling. The count lives on the shared Model_VatItemInfo objects, so any code holding the same
 * list can see which products were picked.
 */
package com.cyvevel.kaccmn.listadapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvevel.kaccmn.R;
import com.cyvevel.kaccmn.Utils;
import com.cyvevel.kaccmn.database.Model_VatItemInfo;

import java.util.ArrayList;

public class ProductListAdapter  extends ArrayAdapter {

	public ArrayList<Model_VatItemInfo> products;   
    public Activity context;
    private LayoutInflater inflate;
    private Utils util;
    
    /**
     * The list goes both to ArrayAdapter and into products; getCount and getItem here read
     * products.
     */
    public ProductListAdapter(Activity ctxt, int resourceId, ArrayList<Model_VatItemInfo> objects) {
        super(ctxt, resourceId, objects);
             
        this.products = objects;     
        // Resets the count of each passed product to 0.0, changing the caller's objects, so every
        // product starts unselected.
        for(Model_VatItemInfo info: objects){
        	info.setCount(0.0);
        }
        this.context = ctxt;
        this.inflate = (LayoutInflater) ctxt
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.util = new Utils(context);
       
    }
 
 
    @Override
    public int getCount() {
        return products.size();
    }
 
    @Override
    public Model_VatItemInfo getItem(int position)
    {
        return products.get(position);
    }
 
    @Override
    public long getItemId(int position)
    {  
        return position;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
 
        View row = convertView;        
 
        final Model_VatItemInfo theModel = getItem(position);
 
        ViewHolder holder;
 
        // On a row's first use, list_product is inflated and its views are cached. The name's
        // default text colors are saved too, to be restored when a recycled row shows an
        // unselected product.
        if (row == null) 	
        {		
            holder = new ViewHolder();
            row = inflate.inflate(R.layout.list_product, null);
            holder.name = (TextView) row.findViewById(R.id.productName);
            holder.price = (TextView) row.findViewById(R.id.price);
            holder.mother = (RelativeLayout) row.findViewById(R.id.mother);
            holder.textColors = holder.name.getTextColors();
            row.setTag(holder);

        } else { 	
            holder=(ViewHolder)row.getTag();   
        }

        holder.name.setText(theModel.getItemName());
        holder.price.setText(String.valueOf(theModel.getPriceInCurrency()));
        // A recycled row may still carry the highlight of the product it showed before, so the
        // colors follow this product's choice.
        if (theModel.getCount() > 0) {
            holder.mother.setBackgroundColor(context.getResources().getColor(R.color.baseGreen));
            holder.name.setTextColor(context.getResources().getColor(R.color.white));
            holder.price.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            holder.mother.setBackgroundColor(Color.TRANSPARENT);
            holder.name.setTextColor(holder.textColors);
            holder.price.setTextColor(holder.textColors);
        }
        
        // The listener needs a final reference. A new listener replaces the old one on every bind,
        // so a recycled row always acts on the product it now shows.
        final ViewHolder clickHolder = holder;
        
        // Selecting a product marks it with count 1 and highlights the row
        row.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Tapping again keeps the count at 1. The row is painted right away rather than
				// waiting for getView to run.
				theModel.setCount(1.0);
				clickHolder.mother.setBackgroundColor(context.getResources().getColor(R.color.baseGreen));
				clickHolder.name.setTextColor(context.getResources().getColor(R.color.white));
				clickHolder.price.setTextColor(context.getResources().getColor(R.color.white));
			}
        	
        });
        return row;
 
    }
 
 
    private static class ViewHolder 
    {  	
        public TextView name;        
        public TextView price;  
        public RelativeLayout mother;
        public ColorStateList textColors;
    }
 
   
}
