/*
 * Shows the password change layout with its title set and a back button that closes it.
 */
package com.selnedor.ui.recent;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.selnedor.ui.PNBaseActivity;

public class ModifyPasswordActivity extends PNBaseActivity implements View.OnClickListener{

	private TextView tvTitle = null;
	private Button btnLeft = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		showLoading();
	}
	
	private void showLoading() {
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.modify_password);
		
		btnLeft = (Button)findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		// Back is the only click this screen handles.
		if(v== btnLeft){
			finish();
		}
	}

}
