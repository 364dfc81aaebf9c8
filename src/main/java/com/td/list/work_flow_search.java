/*
 * Collects a run id and run name typed by the user and passes them on to work_flow_searchresult.
 * The flow id received from the launching intent goes along with them.
 */
package com.td.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;

public class work_flow_search extends BaseActivity {
	private EditText run_id_text;
	private EditText run_name_text;
	private String run_id ;
	private String run_name ;
	private String flow_id; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_work_flow);
		run_id_text = (EditText) findViewById(R.id.editName);
		run_name_text = (EditText) findViewById(R.id.EditText01);
		// Null when the launching intent has no "list_flow_id" extra, and it is then forwarded as
		// null.
		flow_id = getIntent().getStringExtra("list_flow_id");
		 
	}

	/**
	 * Empty fields are sent as empty strings, and this activity stays on the back stack under the
	 * results.
	 */
	public void OnOK(View view){
		Intent mIntent = new Intent(work_flow_search.this,work_flow_searchresult.class);
		run_id = run_id_text.getText().toString();
		run_name = run_name_text.getText().toString();		
		mIntent.putExtra("run_id", run_id);
		mIntent.putExtra("run_name", run_name);
		mIntent.putExtra("flow_id", flow_id);
		startActivity(mIntent);
		
	}
	
	/**
	 * Closes the search screen and returns to whichever activity started it.
	 */
	public void OnBackToList(View view){
		this.finish();
		
	}
}
