/*
 * Builds a centered loading dialog from the customprogressdialog layout and starts its animated
 * image when the window's focus changes. createDialog stores the new dialog in a static field.
 * setMessage and onWindowFocusChanged act on that stored dialog rather than on this, so they only
 * work after createDialog has run.
 */
package com.td.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.td.ispirit2015.R;

public class lskDialog extends Dialog{
	private static lskDialog dialog = null;
	private Context context=null;
	
	public lskDialog(Context context) {
		super(context);
		this.context=context;
	}

	public lskDialog(Context context, int theme) {
		super(context, theme);
	}

	public static lskDialog createDialog(Context context) {
		dialog=new lskDialog(context,R.style.lskDialog);
		dialog.setContentView(R.layout.customprogressdialog);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	public lskDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView)dialog.findViewById(R.id.id_tv_loadingmsg);
		
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
		return dialog;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (dialog == null) {
			return;
		}
		ImageView imageView = (ImageView)dialog.findViewById(R.id.loadingImageView);
		// The loadingImageView background must be an AnimationDrawable, or this cast throws.
		AnimationDrawable animationDrawable = (AnimationDrawable)imageView.getBackground();
		animationDrawable.start();
	}
	
}
