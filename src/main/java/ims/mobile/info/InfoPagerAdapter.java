/*
 * Serves the fragments and tab titles of the info pager from two parallel lists filled by
 * addFragment, so pager position n is fragment n with title n.
 */
package ims.mobile.info;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the info view; each page's title names its tab.
 */
public class InfoPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private ArrayList<String> titles = new ArrayList<String>();

	public InfoPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Both lists grow together, which keeps them the same size so that getPageTitle's index always
	 * matches getItem's.
	 */
	public void addFragment(Fragment fragment, String title) {
		fragments.add(fragment);
		titles.add(title);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
