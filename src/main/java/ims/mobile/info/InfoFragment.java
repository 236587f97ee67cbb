/*
 * Builds, in code, a scrolling list of label and value pairs for one of four information pages,
 * chosen by the index given to the two-argument constructor along with the host activity.
 * onCreateView creates the vertical layout that addRow appends to. It then runs only the section
 * whose constant matches the index, filling it from the activity, the Build fields and the Info
 * helpers. Each section has its own try block, so an exception stops that section's remaining rows
 * while rows already added stay on screen.
 */
package ims.mobile.info;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.files.FileContent;
import ims.mobile.lib.R;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;

/**
 * Widok informacji
 *
 */
public class InfoFragment extends Fragment {

	/**
	 * Page indexes compared against idx in onCreateView; any other value yields an empty scroll
	 * view.
	 */
	public static final int INFO_APP = 0;
	public static final int INFO_CON = 2;
	public static final int INFO_SYS = 1;
	public static final int INFO_PROJECT = 3;

	/**
	 * Container that addRow appends to; it is created in onCreateView, so addRow works only after
	 * that method has run.
	 */
	private LinearLayout ll;
	/**
	 * Host activity and page index are set only by the two-argument constructor; with the
	 * no-argument constructor ca stays null and onCreateView returns null.
	 */
	private CadasActivity ca;
	private int idx;

	public InfoFragment() {
		super();
	}

	public InfoFragment(CadasActivity ca, int idx) {
		super();
		this.ca = ca;
		this.idx = idx;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		if (ca==null) return null;
		
		ScrollView scroll = new ScrollView(ca);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 
				FrameLayout.LayoutParams.MATCH_PARENT);
		// Margins and padding set here are raw pixels, so the 120 px on each side of the list is
		// the same pixel amount on every screen density.
		params.setMargins(10, 0, 10, 0);
		scroll.setLayoutParams(params);
		scroll.setHorizontalScrollBarEnabled(false);
		scroll.setVerticalScrollBarEnabled(true);
		scroll.setFillViewport(true);

		ll = new LinearLayout(ca);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		ll.setPadding(120, 10, 120, 10);
		scroll.addView(ll);

		if (idx==INFO_APP)
		try {
			// The version row depends on the host: a ProjectActivity reports its own version under
			// the app-version label, while any other activity reports its version text under the
			// menu version label, formatted with an empty argument.
			if (ca instanceof ProjectActivity)
				addRow(getContext().getString(R.string.info_appVersion),
					((ProjectActivity)ca).getMobiVersion());
			else
				addRow(getContext().getString(R.string.menu_version, ""),
						ca.getCadasCapiVersionTxt());
			addRow(getContext().getString(R.string.info_dataFolder),
					new FileContent(ca, null).getRootInfo());
			addRow(getContext().getString(R.string.info_synchroServer), ca.getServer());
			addRow(getContext().getString(R.string.pref_secure)+":",
					Bool2Str(ca.isSecureConn()));
			addRow(getContext().getString(R.string.pref_autoSync)+":", 
					Bool2Str(ca.isAutoSync()));
			addRow(getContext().getString(R.string.info_user), ca.getUsername());
		}
		catch (Exception e) {
			DebugMessage.println(e);
		}

		if (idx==INFO_SYS)
		try {
			addRow(getContext().getString(R.string.info_androidVer), Build.VERSION.RELEASE);
			addRow(getContext().getString(R.string.info_manufacturer), Build.MANUFACTURER);
			addRow(getContext().getString(R.string.info_model), Info.getModel());
			addRow(getContext().getString(R.string.info_androidId), Info.getAndroidId(ca));
			addRow(getContext().getString(R.string.info_density), Info.getDensity(ca,false));
			addRow(getContext().getString(R.string.info_screen), Info.getScreenSize(ca,false));
			addRow(getContext().getString(R.string.info_currentTime), Info.currentTimeString());
			addRow(getContext().getString(R.string.info_cameraFeature), Bool2Str(Info.isCamera(ca)));
			addRow(getContext().getString(R.string.info_locationFeature), Bool2Str(Info.isLocation(ca)));
			addRow(getContext().getString(R.string.info_gpsFeature), Bool2Str(Info.isGpsEnabled(ca)));
			addRow(getContext().getString(R.string.info_freeSpace), Info.getFreeSpaceHumanReadable(ca));
		} catch (Exception e) {
			DebugMessage.println(e);
		}

		if (idx==INFO_CON)
		try {
			addRow(getContext().getString(R.string.info_internetAccess), Bool2Str(Info.isNetworkAvailable(ca)));
			addRow(getContext().getString(R.string.info_connType), Info.getActiveConnetionType(ca));
			addRow(getContext().getString(R.string.info_ipAddress), Info.getLocalIpAddress());
			addRow(getContext().getString(R.string.info_macAddress), Info.getMACAddress());
		}
		catch (Exception e) {
			DebugMessage.println(e);
		}

		// The project page needs the ProjectActivity getters, so for any other host this page
		// stays empty.
		if (idx==INFO_PROJECT && ca instanceof  ProjectActivity)
		try {
			ProjectActivity pa = (ProjectActivity)ca;
			addRow(getContext().getString(R.string.info_projectName), pa.getProjectTitle());
			addRow(getContext().getString(R.string.info_projectVersion), pa.getProjectVersion());
			addRow(getContext().getString(R.string.info_projectCompiled), pa.getProjectCompiled());

			// Counts are turned into text with String.valueOf because addRow takes only strings.
			addRow(getContext().getString(R.string.info_screenCount), String.valueOf(pa.getScreenLen()));
			addRow(getContext().getString(R.string.info_questCount), String.valueOf(pa.getQuestLen()));
			addRow(getContext().getString(R.string.info_projectLang), pa.getProjectLang());

			addRow(getContext().getString(R.string.info_intNotSend), String.valueOf(pa.getNoSendDat()));
			addRow(getContext().getString(R.string.info_intSend), String.valueOf(pa.getSendDat()));
			addRow(getContext().getString(R.string.info_intInterrupt), String.valueOf(pa.getInterruptDat()));
		}
		catch (Exception e) {
			DebugMessage.println(e);
		}
		return scroll;
	}


		/**
		 * Maps a flag to the localized yes or no string; it reads resources through getContext, so
		 * the fragment must be attached.
		 */
		private String Bool2Str(boolean value) {
		if (value)
			return getContext().getString(R.string.main_yes);
		return getContext().getString(R.string.main_no);
	}

	/**
	 * Appends two text views to ll: the plain label, and below it the bold value, both at 14 dip.
	 * A null value adds nothing, so data a helper cannot provide leaves no label without a value.
	 * The margins, 15 px above the label and 15 px below the value, separate one pair from the
	 * next. TableRow.LayoutParams is accepted by the LinearLayout because it extends
	 * LinearLayout.LayoutParams.
	 */
	public void addRow(String label, String value) {
		if (value==null) return;
		TextView tv = new AppCompatTextView(getContext());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		tv.setText(label);
		TableRow.LayoutParams params2 = new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		params2.setMargins(0, 15, 0, 2);
		tv.setLayoutParams(params2);
		ll.addView(tv);
		tv = new AppCompatTextView(getContext());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		tv.setText(value);
		tv.setTypeface(Typeface.create(tv.getTypeface(), Typeface.BOLD));
		params2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		params2.setMargins(0, 0, 10, 15);
		tv.setLayoutParams(params2);
		ll.addView(tv);		
	}
}
