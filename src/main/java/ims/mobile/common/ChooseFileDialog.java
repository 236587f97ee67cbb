/*
 * Lets the user walk the directory tree one level at a time and pick a directory. onCreate builds
 * a vertical layout with the current path, a scrolling list of subdirectories and Ok/Cancel
 * buttons. Tapping a row moves dir up or into that child and rebuilds the list from getFileList. A
 * dismiss listener reads the outcome through getSelected.
 */
package ims.mobile.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import ims.mobile.lib.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChooseFileDialog extends Dialog implements View.OnClickListener {
	
	private static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";
	
	/**
	 * Starts at the filesystem root unless setDir is called before onCreate builds the first
	 * listing.
	 */
	private File dir = new File("/");
	/**
	 * Set only by the Ok button, to the directory shown at that moment; it stays null after Cancel
	 * or back-out.
	 */
	private File selected = null;
	private ListView listView;
	private TextView textPath;
	private Button okButton;
	private Button cancelButton;
	private LinearLayout buttons;
	private LinearLayout mainView;
	private ScrollView scrollView;
	/**
	 * Row data currently shown. The click listener looks rows up in it by position, so it must be
	 * replaced together with the adapter.
	 */
	private List<HashMap<String, Object>> dirs;
	
	public ChooseFileDialog(Context context) {
		super(context);
	}
	
	public File getDir() {
		return dir;
	}
	public void setDir(File dir){
		this.dir = dir;
	}

	

	public File getSelected() {
		return selected;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainView = new LinearLayout(getContext());
        mainView.setOrientation(LinearLayout.VERTICAL);
        textPath = new TextView(getContext());
        try{
                // The first heading uses the canonical path when it can be resolved and falls back
                // to the raw path; headings after navigation show getPath only.
                textPath.setText(getDir().getCanonicalPath());
        } catch(IOException e){
                textPath.setText(getDir().getPath());
        }
        mainView.addView(textPath);
		setCancelable(true);
		setTitle("Choose directory");
		listView = new ListView(getContext());
		dirs = getFileList(getDir());
		// Each row map's ITEM_KEY text and ITEM_IMAGE drawable are bound to the row layout's text
		// and image views, in that order.
		listView.setAdapter(new SimpleAdapter(getContext(), dirs, R.layout.file_dialog_row, new String[] {ITEM_KEY, ITEM_IMAGE}, new int[] { R.id.fdrowtext, R.id.fdrowimage}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					try {
					String dirName = (String) dirs.get(position).get(ITEM_KEY);
					// ".." is the parent entry that getFileList adds; any other name is a
					// subdirectory of the current dir.
					if(dirName.equals("..")){
						setDir(getDir().getParentFile());
					}else{
						setDir(new File(getDir(), dirName));
					}
					textPath.setText(getDir().getPath());
					dirs = getFileList(getDir());
					listView.setAdapter(new SimpleAdapter(getContext(), dirs, R.layout.file_dialog_row, new String[] {ITEM_KEY, ITEM_IMAGE}, new int[] { R.id.fdrowtext, R.id.fdrowimage}));
					} catch(Exception e){
						DebugMessage.println(e);
					}
				}
		});
       	scrollView = new ScrollView(this.getContext());
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(true);
        // A 250-pixel minimum keeps the list area from collapsing when a directory has few or no
        // subdirectories.
        scrollView.setMinimumHeight(250);
        scrollView.setFillViewport(true);
        scrollView.addView(listView);
        mainView.addView(scrollView);
        
        buttons = new LinearLayout(getContext());
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        buttons.setGravity(Gravity.CENTER);
        buttons.setLayoutParams(params);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        okButton=new Button(getContext());
        okButton.setText("Ok");
        okButton.setOnClickListener(this);
        buttons.addView(okButton);
        cancelButton=new Button(getContext());
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(this);
        buttons.addView(cancelButton);
        mainView.addView(buttons);
        setContentView(mainView);
	}

	@Override
	public void onClick(View v) {
		if (v == okButton) {
			selected = getDir();
			// cancel dismisses the dialog, so the dismiss listener runs after selected has been
			// set.
			cancel();
        } else if (v == cancelButton) {
        	cancel();
        }
	}
    
    private List<HashMap<String, Object>> getFileList(File dir) {
    	DebugMessage.println("dir=" + dir.getPath(), DebugMessage.MESSAGE);
        // A directory that does not exist yields an empty list, so not even a ".." row is offered.
        if (dir.exists()) {
                FilenameFilter filter = new FilenameFilter() {
	                        @Override
	                        public boolean accept(File dir, String filename) {
	                                File sel = new File(dir, filename);
	                                // Only subdirectories pass, so plain files never appear in the
	                                // list.
	                                return sel.isDirectory();
	                        }
                };
                String[] ret = dir.list(filter);
                List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                // Every directory except "/" gets a ".." row first, which puts going up at
                // position 0.
                if(!dir.getPath().equals("/")){
                	HashMap<String, Object> map = new HashMap<String, Object>();
                	map.put(ITEM_IMAGE, R.drawable.folder);
                	map.put(ITEM_KEY, "..");
                	list.add(map);	
                }
                // list returns null when the directory cannot be read, which leaves only the ".."
                // row.
                if(ret != null){
                        for (int i=0; i<ret.length; i++) {
				        	HashMap<String, Object> map = new HashMap<String, Object>();
				        	map.put(ITEM_IMAGE, R.drawable.folder);
				        	map.put(ITEM_KEY, ret[i]);
                            list.add(map);	                                
                        }
                }
                return list;
        } else {
			return new ArrayList<HashMap<String, Object>>();
        }
}
}
