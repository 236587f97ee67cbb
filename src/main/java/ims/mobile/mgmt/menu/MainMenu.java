/*
 * Shows a main menu of five touchable rows (start interview, send data, options, info and exit)
 * built from RowBean entries and dispatched to MgmtActivity by row index. create() inflates the
 * layout, installs the toolbar as the action bar, fills each row's icon and texts from the
 * activity's current state and tags each row with its position. reloadProjectInfo clears and
 * rebuilds everything so that counts and icons refresh. onTouch acts as a click detector that
 * fires only when the finger is lifted within the touch slop of where it went down.
 */
package ims.mobile.mgmt.menu;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ims.mobile.R;
import ims.mobile.mgmt.main.MgmtActivity;

public class MainMenu extends RelativeLayout implements View.OnTouchListener {
	private MgmtActivity activity;
	private LinearLayout list;
	private RowBean[] rowBean_data;
	/**
	 * Initial value only; the constructor replaces it with the scaled system touch slop.
	 */
	private int touchSlop=10;//10 pixelov
	/**
	 * X and Y of the last ACTION_DOWN, compared against the ACTION_UP position.
	 */
	private float[] downPoint=new float[2];

	public MainMenu(MgmtActivity activity) {
		super(activity);
		this.activity = activity;
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
		create();
	}

	// create menu
	private void create() {
		activity.getLayoutInflater().inflate(R.layout.menu, this);
		//action bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		this.activity.setSupportActionBar(toolbar);
		ActionBar actionBar=activity.getSupportActionBar();
		if(actionBar!=null)
			actionBar.setIcon(ims.mobile.R.drawable.ic_phone);
		
		// databindings
		rowBean_data = new RowBean[5];

		// The row texts embed live values (local project count, interviews waiting to be sent, the
		// server), so they go stale until reloadProjectInfo runs.
		rowBean_data[0] = new RowBean(R.drawable.ic_interview, activity.getString(R.string.menu_start),
				activity.getString(R.string.menu_start_smallTxt),
				activity.getString(R.string.menu_start_txt, activity.getProjectsLocal().size()));

		rowBean_data[1] = new RowBean(R.drawable.ic_sync, activity.getString(R.string.menu_send),
				activity.getString(R.string.menu_send_smallTxt),
				activity.getString(ims.mobile.R.string.synchro_interviews2Send,activity.getInterviews2Send()));

		rowBean_data[2] = new RowBean(R.drawable.ic_options, activity.getString(R.string.menu_options),
				activity.getString(R.string.menu_options_smallTxt),
				activity.getString(R.string.menu_options_txt,activity.getServer()));

		rowBean_data[3] = new RowBean(R.drawable.ic_info, activity.getString(R.string.menu_info),
				activity.getString(R.string.menu_info_smallTxt), "");

		rowBean_data[4] = new RowBean(R.drawable.ic_exit, activity.getString(R.string.menu_exit),
				activity.getString(R.string.menu_exit_smallTxt), "");

		// The start and send rows switch to their active icons only when there is something to
		// start or send.
		if(activity.getProjectsLocal().size()>0){
			rowBean_data[0].icon=R.drawable.ic_interview_active;
		}
		if(activity.getInterviews2Send()>0){
			rowBean_data[1].icon=R.drawable.ic_sync_active;
		}
		
		list = (LinearLayout) findViewById(R.id.Lista);

		for (int i = 0; i < rowBean_data.length; i++) {
			RowBean row = rowBean_data[i];

			// instance row.xml
			RelativeLayout view1 = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.row,this,false);
			view1.setOnTouchListener(this);
			// The tag stores the row's position, which onTouch uses to pick the action.
			view1.setTag(i);
			// look inside row.xml for ids
			ImageView imgIcon = (ImageView) view1.findViewById(R.id.imgIcon);
			TextView txtTitle = (TextView) view1.findViewById(R.id.txtTitle);
			TextView txt = (TextView) view1.findViewById(R.id.txt);
			TextView smallTxt=null;
			// The smallTxt view is looked up and filled only if the row layout contains it.
			if(view1.findViewById(R.id.smallTxt)!=null){
				smallTxt = (TextView) view1.findViewById(R.id.smallTxt);
			}
			

			txtTitle.setText(row.title);
			imgIcon.setImageResource(row.icon);
			txt.setText(row.txt);
			if (smallTxt != null) {
				smallTxt.setText(row.smallTxt);
			}

			// add row.xml to the list layout
			list.addView(view1);

			// The params are read after addView so they belong to the LinearLayout, as the cast
			// requires; a weight of 0.2 on each of the five rows splits the space equally.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view1.getLayoutParams();
			params.weight = 0.2f;
		}
		
		//version info
		TextView tv=(TextView)findViewById(R.id.version);
		tv.setText(activity.getString(R.string.menu_version,activity.getCadasCapiVersionTxt()));
	}

	public void reloadProjectInfo() {
		// Removing all views also drops the inflated menu layout, so create() can inflate it again
		// without duplicating views.
		removeAllViews();
		create();
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean result=false;
	    // DOWN and MOVE return true so the row keeps receiving the gesture; without consuming DOWN
	    // the row would never see the UP event.
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        downPoint[0] = event.getX();
	        downPoint[1] = event.getY();
		    result = true;
	    }else if (event.getAction() == MotionEvent.ACTION_MOVE) {
		    result = true;
		}else if (event.getAction() == MotionEvent.ACTION_UP) {
			//nakoniec ak je v hranicach
	        if ((Math.abs(event.getX() - downPoint[0]) > touchSlop) ||
	            (Math.abs(event.getY() - downPoint[1]) > touchSlop)) {
	            return true;
	        }
	        // Positions 0 to 4 follow the RowBean order in create(), so adding a row also needs a
	        // branch here.
	        int pos=(Integer)view.getTag();
	        if(pos==0){
				activity.showStart();
			}else if(pos==1){
				activity.showSynchro();
			}else if(pos==2){
				activity.showOpt();
			}else if(pos==3){
				activity.showInfo();
			}else if(pos==4){
				activity.close();
			}
		}
		// For an UP within the slop, the action runs and false is returned.
		return result;
	}

}
