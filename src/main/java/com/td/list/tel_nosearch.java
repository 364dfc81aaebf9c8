/*
 * Collects three optional search fields and passes them as extras "strArea", "strTel_no" and
 * "strPost_no" to tel_noview. If all three are empty, it shows a dialog instead of starting a
 * search.
 */
package com.td.list;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.view.tel_noview;

public class tel_nosearch extends BaseActivity {
	private EditText editArea,editTel_no,editPost_no;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tel_nosearch);
		editArea=(EditText) findViewById(R.id.editArea);
		editTel_no=(EditText) findViewById(R.id.editTel_no);
		editPost_no=(EditText) findViewById(R.id.editPost_no);
	}
	public void OnSearch(View view) {
		String strArea=editArea.getText().toString();
		String strTel_no=editTel_no.getText().toString();
		String strPost_no=editPost_no.getText().toString();
		// One non-empty field is enough to search. Text is not trimmed, so a field holding only a
		// space counts as filled.
		if(strArea.equals("")&&strTel_no.equals("")&&strPost_no.equals(""))
		{
			alert();
		}else
		{
			Intent intent=new Intent(this,tel_noview.class);
			intent.putExtra("strArea", strArea);
			intent.putExtra("strTel_no", strTel_no);
			intent.putExtra("strPost_no", strPost_no);
			startActivity(intent);
		}
	}
	public void OnBackToMain(View view)
	{
		finish();
	}
	/**
	 * Builds an information dialog from string resources. The confirm button has a null listener,
	 * so pressing it only dismisses the dialog.
	 */
	public void alert() {
		String queryfalied=getString(R.string.queryfailed);
		String leastOneQuery = getString(R.string.least_one_query);
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(queryfalied);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(leastOneQuery);
		builder.setPositiveButton(R.string.confirm,null);
		AlertDialog alertDialog= builder.create();
		alertDialog.show();
	}
}
