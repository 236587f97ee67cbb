/*
 * Assembles the information screen for a project activity. A vertical layout holds a toolbar,
 * which also becomes the activity's action bar, then a tab strip, then a pager with four
 * InfoFragment pages in the order project, application, system and connectivity. The tab layout is
 * linked to the pager, so selecting a tab or swiping keeps both in step.
 */
package ims.mobile.info;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ims.mobile.common.Utils;
import ims.mobile.lib.R;
import ims.mobile.main.ProjectActivity;

public class InfoView extends FrameLayout {
	
	private ProjectActivity pa;
	
	public InfoView(ProjectActivity pa) {
		super(pa);
		this.pa = pa;
		LinearLayout main = new LinearLayout(pa);
		main.setOrientation(LinearLayout.VERTICAL);
		addView(main);
		Toolbar toolbar = (Toolbar) LayoutInflater.from(pa).inflate(R.layout.toolbar, this, false);
		toolbar.setSubtitle(R.string.menu_info);
		pa.setSupportActionBar(toolbar);
		main.addView(toolbar);
		
		ViewPager viewPager = new ViewPager(pa);
		// A generated id is set because a pager hosting fragments through a FragmentManager needs
		// an id for its container.
		viewPager.setId( Utils.generateViewId() );
		InfoPagerAdapter adapter = new InfoPagerAdapter(pa.getSupportFragmentManager());
		adapter.addFragment(new InfoFragment(pa, InfoFragment.INFO_PROJECT), 
				getContext().getString(R.string.info_projectInfo));
		adapter.addFragment(new InfoFragment(pa, InfoFragment.INFO_APP), 
				getContext().getString(R.string.info_appInfo));
		adapter.addFragment(new InfoFragment(pa, InfoFragment.INFO_SYS), 
				getContext().getString(R.string.info_systemInfo));
		adapter.addFragment(new InfoFragment(pa, InfoFragment.INFO_CON), 
				getContext().getString(R.string.info_connectivity));
		viewPager.setAdapter(adapter);
		TabLayout tabLayout = new TabLayout(pa);
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		tabLayout.setupWithViewPager(viewPager);
		main.addView(tabLayout);
		main.addView(viewPager);
	}

	public ProjectActivity getProjectActivity() { return pa; }
}
