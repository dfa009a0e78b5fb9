/*
 * Stand-in for the com.lamerman FileDialog file picker, which no registry here serves.
 * Written from the project's caller: an Activity that lists a folder (extra START_PATH), opens a
 * folder on a tap and returns RESULT_OK with the tapped file's path in RESULT_PATH. With
 * CAN_SELECT_DIR a button returns the folder shown. Only opening existing files is offered
 * (the caller's SELECTION_MODE 1).
 */
package com.lamerman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileDialog extends Activity {

	public static final String START_PATH = "START_PATH";
	public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
	public static final String SELECTION_MODE = "SELECTION_MODE";
	public static final String RESULT_PATH = "RESULT_PATH";

	private static final String PARENT = "../";

	private TextView pathView;
	private ArrayAdapter<String> adapter;
	private final List<File> entries = new ArrayList<File>();
	private File currentDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		pathView = new TextView(this);
		root.addView(pathView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		if (getIntent().getBooleanExtra(CAN_SELECT_DIR, false)) {
			Button select = new Button(this);
			select.setText(android.R.string.ok);
			select.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					returnPath(currentDir);
				}
			});
			root.addView(select, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = entries.get(position);
				if (file.isDirectory()) {
					showDir(file);
				} else {
					returnPath(file);
				}
			}
		});
		root.addView(list, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);

		// A start folder that does not exist (yet) opens at its nearest existing parent.
		String startPath = getIntent().getStringExtra(START_PATH);
		File dir = new File(startPath == null ? "/" : startPath);
		while (dir != null && !dir.isDirectory()) {
			dir = dir.getParentFile();
		}
		showDir(dir == null ? new File("/") : dir);
	}

	/**
	 * Lists the folder: its parent first, then subfolders, then files, each by name.
	 */
	private void showDir(File dir) {
		currentDir = dir;
		pathView.setText(dir.getAbsolutePath());
		entries.clear();
		adapter.clear();
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			adapter.add(PARENT);
		}
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					if (f1.isDirectory() != f2.isDirectory()) {
						return f1.isDirectory() ? -1 : 1;
					}
					return f1.getName().compareToIgnoreCase(f2.getName());
				}
			});
			for (File file : files) {
				entries.add(file);
				adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
			}
		}
	}

	private void returnPath(File file) {
		Intent data = getIntent();
		data.putExtra(RESULT_PATH, file.getAbsolutePath());
		setResult(RESULT_OK, data);
		finish();
	}
}
