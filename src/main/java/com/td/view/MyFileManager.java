package com.td.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Picks a file from the device storage. A chosen file comes back as RESULT_OK with its absolute
 * path in the extra "file"; leaving without a choice returns RESULT_CANCELED and no data.
 */
public class MyFileManager extends BaseActivity {
	private TextView pathText;
	private ListView fileList;
	private File root;
	private File current;
	private final List<File> shown = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myfilemanager);
		pathText = (TextView) findViewById(R.id.filemanager_path);
		fileList = (ListView) findViewById(R.id.filemanager_list);
		root = Environment.getExternalStorageDirectory();
		if (root == null || !root.isDirectory()) {
			root = new File("/");
		}
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = shown.get(position);
				if (f.isDirectory()) {
					showDir(f);
				} else {
					Intent data = new Intent();
					data.putExtra("file", f.getAbsolutePath());
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		setResult(RESULT_CANCELED);
		showDir(root);
	}

	private void showDir(File dir) {
		current = dir;
		pathText.setText(dir.getAbsolutePath());
		shown.clear();
		List<String> names = new ArrayList<String>();
		File parent = dir.getParentFile();
		if (parent != null && !dir.equals(root)) {
			shown.add(parent);
			names.add("../");
		}
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File f : files) {
				if (f.getName().startsWith(".")) {
					continue;
				}
				shown.add(f);
				names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
			}
		}
		fileList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	public void OnBackToMain(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		if (current != null && !current.equals(root) && current.getParentFile() != null) {
			showDir(current.getParentFile());
		} else {
			super.onBackPressed();
		}
	}
}
