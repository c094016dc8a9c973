/*
 * Shows a yes/no question window whose text comes from the launching Intent's "text" extra, and
 * reports the answer to the caller through the activity result code. onCreate binds the views,
 * fills in the question, then attaches the button listeners, in that order. The caller gets -1
 * (Activity.RESULT_OK) for yes and 1 for no. It gets 0 (RESULT_CANCELED) when the extras are
 * missing, the key is absent, or the text is null or empty.
 */
package com.cyvevel.kaccmn;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvevel.kaccmn.database.Model_VatItemInfo;

import java.util.ArrayList;

public class ChoosePopup extends Activity {
	// Объектууд
	private TextView title;
	private TextView detail;	
	private Button no;
	private Button yes;
	// Бусад класс
	public ArrayList<Model_VatItemInfo> list;
	private Utils util;


@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.choice_popup);			
	util = new Utils(ChoosePopup.this);
	util.showLogStart("onCreate");
	// Init must run before setValues and setListeners, because both use the view fields it binds.
	// Run earlier, those fields would still be null.
	Init();
	setValues();
	setListeners();
	util.showLogEnd("onCreate");
}

private void Init() {
	util.showLogStart("Init");
	title	= (TextView) findViewById(R.id.title);
	detail	= (TextView) findViewById(R.id.detail);	
	no 		= (Button)  findViewById(R.id.no);
	yes 	= (Button) findViewById(R.id.yes);
	util.showLogEnd("Init");
}

/**
 * Энэ функц нь цонхонд холбогдох утга Declaration хийдэг
 */
private void setValues() {
	util.showLogStart("setValues");	
	
	// Missing extras, a missing "text" key, or a null or empty value each end the window with
	// result 0. The case-insensitive compare with "" is only an emptiness test.
	Bundle extras = getIntent().getExtras();
	if (extras == null) {
		util.showToastLong("Асуултын цонх үүсэхэд алдаа гарсан. ");
		setResult(0);
		finish();
	} else {
			if (extras.containsKey("text")) {
				util.showLogIfYes("setValues", "extras.containsKey(text)");
				String theText = extras.getString("text");
				if (theText != null) {
					if (theText.equalsIgnoreCase("")) {
						setResult(0);
						finish();
					}	
				} else {
					setResult(0);
					finish();
				}
				detail.setText(theText);
			} else {				
				setResult(0);
				finish();
			}
	}
	
	util.showLogEnd("setValues");	
}

private void setListeners() {	
	no.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			util.showLogStart("no.setOnClickListener");	
			try {
				// Result 1 equals Activity.RESULT_FIRST_USER, which keeps "no" distinct from
				// cancel (0) and yes (-1).
				setResult(1);
				finish();
			} catch (Exception ex) {
				util.showLogError("no.setOnClickListener", ex.getMessage());
				util.showToastLong("Асуултын цонх үүсэхэд алдаа гарсан. " + ex.getMessage());					
				setResult(0);
				finish();
			}
			util.showLogEnd("no.setOnClickListener");	
		}
	});
	
	yes.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			util.showLogStart("no.setOnClickListener");	
			try {
				setResult(-1);
				finish();
			} catch (Exception ex) {
				util.showLogError("no.setOnClickListener", ex.getMessage());
				util.showToastLong("Асуултын цонх үүсэхэд алдаа гарсан. " + ex.getMessage());				
				setResult(0);
				finish();	
			}
			util.showLogEnd("no.setOnClickListener");	
		}
	});
}


}
