/*
 * Stand-in for the LFilePicker library's chooser screen: lists one folder (folders first, then
 * the files that pass the name and size filters), opens folders on tap, ticks files, and returns
 * the ticked paths as the String ArrayList extra "paths". Views are built in code.
 */
package com.leon.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LFilePickerActivity extends Activity {
    public static final String EXTRA_START = "start_path";
    public static final String EXTRA_MULTI = "multi_mode";
    public static final String EXTRA_GREATER = "is_greater";
    public static final String EXTRA_FILTER = "file_filter";
    public static final String EXTRA_MAX_NUM = "max_num";
    public static final String EXTRA_FILE_SIZE = "file_size";
    public static final String RESULT_PATHS = "paths";

    private final ArrayList<String> selected = new ArrayList<>();
    private final List<File> shown = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private File current;
    private boolean multi;
    private boolean greater;
    private String[] filter;
    private int maxNum;
    private long maxSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        multi = in.getBooleanExtra(EXTRA_MULTI, true);
        greater = in.getBooleanExtra(EXTRA_GREATER, false);
        filter = in.getStringArrayExtra(EXTRA_FILTER);
        maxNum = in.getIntExtra(EXTRA_MAX_NUM, Integer.MAX_VALUE);
        maxSize = in.getLongExtra(EXTRA_FILE_SIZE, 0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        root.addView(done);
        setContentView(root);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPick(position);
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(selected);
            }
        });
        open(new File(in.getStringExtra(EXTRA_START)));
    }

    private void onPick(int position) {
        File f = shown.get(position);
        if (f.isDirectory()) {
            open(f);
            return;
        }
        String path = f.getAbsolutePath();
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() < maxNum) {
            selected.add(path);
        }
        if (!multi && !selected.isEmpty()) {
            finishWith(selected);
            return;
        }
        listView.setItemChecked(position, selected.contains(path));
    }

    private void finishWith(ArrayList<String> paths) {
        Intent data = new Intent();
        data.putStringArrayListExtra(RESULT_PATHS, new ArrayList<>(paths));
        setResult(RESULT_OK, data);
        finish();
    }

    private void open(File dir) {
        current = dir;
        shown.clear();
        File[] all = dir.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File f : all) {
                if (f.isDirectory()) {
                    shown.add(f);
                }
            }
            for (File f : all) {
                if (f.isFile() && accepts(f)) {
                    shown.add(f);
                }
            }
        }
        adapter.clear();
        for (int i = 0; i < shown.size(); i++) {
            File f = shown.get(i);
            adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
        listView.clearChoices();
        for (int i = 0; i < shown.size(); i++) {
            listView.setItemChecked(i, selected.contains(shown.get(i).getAbsolutePath()));
        }
    }

    private boolean accepts(File f) {
        if (maxSize > 0 && (greater ? f.length() <= maxSize : f.length() > maxSize)) {
            return false;
        }
        if (filter == null) {
            return true;
        }
        boolean any = false;
        String name = f.getName().toLowerCase();
        for (String s : filter) {
            String end = s == null ? "" : s.trim().toLowerCase();
            if (end.isEmpty()) {
                continue;
            }
            any = true;
            if (name.endsWith(end)) {
                return true;
            }
        }
        return !any;
    }

    @Override
    public void onBackPressed() {
        File parent = current == null ? null : current.getParentFile();
        if (parent != null && parent.canRead() && !current.getAbsolutePath().equals(getIntent().getStringExtra(EXTRA_START))) {
            open(parent);
        } else {
            super.onBackPressed();
        }
    }
}
