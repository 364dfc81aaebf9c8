package com.td.lib;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/**
 * The operations of a page: one button per entry {"title","event"}; a tap runs the entry's event
 * script in the page.
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int theme) {
		super(context, theme);
	}

	public static MyDialog createDialog(Context context, int theme, List<Map<String, Object>> buttons,
			final WebView webview) {
		final MyDialog dialog = new MyDialog(context, theme);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (Map<String, Object> item : buttons) {
			final String event = String.valueOf(item.get("event"));
			Button button = new Button(context);
			button.setText(String.valueOf(item.get("title")));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					webview.loadUrl(event.startsWith("javascript:") ? event : "javascript:" + event);
				}
			});
			layout.addView(button);
		}
		dialog.setContentView(layout);
		dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
}
