/*
 * Displays the string passed in the "code" intent extra in a single text view, which receives null
 * when the extra is absent.
 */
package com.selnedor.ui.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.selnedor.ui.PNBaseActivity;

public class TestActivity extends PNBaseActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main4);
		Intent intent = getIntent();
		String code = intent.getStringExtra("code");
		TextView txtcode = (TextView) findViewById(R.id.txtcode);
		txtcode.setText(code) ;
		
	}
	
}
