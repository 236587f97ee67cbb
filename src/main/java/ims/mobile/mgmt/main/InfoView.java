/*
 * Builds a full-screen information view: a vertical layout holding a toolbar, a tab strip and a
 * swipeable pager with three InfoFragment pages for app, system and connectivity information. All
 * the work happens in the constructor, which also installs the toolbar as the activity's action
 * bar, and the tab titles are taken from the pager adapter through setupWithViewPager.
 */
package ims.mobile.mgmt.main;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ims.mobile.R;
import ims.mobile.common.Utils;
import ims.mobile.info.InfoFragment;
import ims.mobile.info.InfoPagerAdapter;

public class InfoView extends FrameLayout{
	   private MgmtActivity projectActivity;
	   
	public InfoView(final MgmtActivity projectActivity) {
		super(projectActivity);
		this.projectActivity = projectActivity;
		
		  LinearLayout main = new LinearLayout(projectActivity);
	      main.setOrientation(LinearLayout.VERTICAL);
	      super.addView(main);
	      
	      // Inflated with this as parent but not attached, so it gets matching layout params and
	      // is added to the inner layout below instead.
	      Toolbar supportActionBar = (Toolbar) LayoutInflater.from(projectActivity).inflate(R.layout.toolbar, this, false);
	      supportActionBar.setSubtitle(R.string.menu_info);
	      projectActivity.setSupportActionBar(supportActionBar);

	      main.addView(supportActionBar);

		   ViewPager viewPager = new ViewPager(projectActivity);
		   // The pager hosts fragments, which need a view id to be placed in; because the pager is
		   // created in code, an id is generated here.
		   viewPager.setId(Utils.generateViewId());
	      InfoPagerAdapter pagerAdapter = new InfoPagerAdapter(projectActivity.getSupportFragmentManager());
	      pagerAdapter.addFragment(new InfoFragment(projectActivity,InfoFragment.INFO_APP), getContext().getString(R.string.info_appInfo));
	      pagerAdapter.addFragment(new InfoFragment(projectActivity,InfoFragment.INFO_SYS), getContext().getString(R.string.info_systemInfo));
	      pagerAdapter.addFragment(new InfoFragment(projectActivity,InfoFragment.INFO_CON), getContext().getString(R.string.info_connectivity));
	      viewPager.setAdapter(pagerAdapter);
	      
	      TabLayout tabLayout = new TabLayout(projectActivity);
	      tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
	      tabLayout.setupWithViewPager(viewPager);
	      
	      // The tab strip is added before the pager so it sits above the pages.
	      main.addView(tabLayout);
	      main.addView(viewPager);
	      
	}
   
   public MgmtActivity getProjectActivity() {
		return projectActivity;
	}
   
}
