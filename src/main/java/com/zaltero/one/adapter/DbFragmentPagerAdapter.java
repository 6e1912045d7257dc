/*
 * Feeds a ViewPager from a fragment list handed in by the caller, and takes tab titles from a
 * fixed three-entry array. The list sets both the page count and each page's fragment.
 */
package com.zaltero.one.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

public class DbFragmentPagerAdapter extends FragmentPagerAdapter {

	private static final String TAG = "DbFragmentPagerAdapter";
	protected static final String[] TITLES = {"全部", "进行中", "已揭晓"};
	private ArrayList<Fragment> fragments;
	
	/**
	 * With this constructor the list stays null, and getCount and getItem both read it.
	 */
	public DbFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public DbFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The modulo wraps positions past the array back onto it, so position 4 gives TITLES[1].
		return TITLES[position % TITLES.length];
	}

	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE makes the pager rebuild every page whenever notifyDataSetChanged
		// is called.
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup viewGroup, int position) {
		return super.instantiateItem(viewGroup, position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

}
