/*
 * Hosts a tabbed screen: three DbFragment instances, each given a different "type" argument, are
 * put in a list and handed to a DbFragmentPagerAdapter on the ViewPager. A TabPageIndicator is
 * then bound to that pager to show the tabs. The activity registers itself with
 * ActivityStackControlUtil when created and removes itself when destroyed. Both the on-screen back
 * button and the back key close it with a slide-right transition.
 */
package com.zaltero.one;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.zaltero.one.adapter.DbFragmentPagerAdapter;
import com.zaltero.one.fragment.DbFragment;
import com.zaltero.one.util.ActivityStackControlUtil;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

/**
 * 
 * @ClassName:  DbjlActivity   
 * @Description:
 * 代办记录
 */

public class DbjlActivity extends FragmentActivity {
	private static final String TAG = "DbjlActivity";
	/**
	 * Holds this activity so the anonymous click listener can finish it.
	 */
	private DbjlActivity mContext;
	private ImageButton mBackMainBtn;
	TabPageIndicator mIndicator;
	ViewPager mViewPager;
	private ArrayList<Fragment> mFragmentList;
	private DbFragmentPagerAdapter mPagerAdapter;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_dbjl);
		
		mContext = this;
		mViewPager = (ViewPager)findViewById(R.id.pager);

		mBackMainBtn = (ImageButton)findViewById(R.id.backmain_btn);
		mIndicator = (TabPageIndicator) findViewById(R.id.indicator);


		/*****************初始化点击事件**********************/
		
		mBackMainBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mContext.finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
		
		/*****************初始化FragmentList**********************/
		mFragmentList = new ArrayList<Fragment>();
		// Each fragment gets its filter string through its arguments, so the three tabs differ
		// only by "type": "all", "dbgoon" and "dbyjx", added to the list in that order.
		Fragment fragment = new DbFragment();
		Bundle allBundle = new Bundle();
		allBundle.putString("type", "all");
		fragment.setArguments(allBundle);		
		mFragmentList.add(fragment);

		fragment = new DbFragment();
		Bundle dbgoonBundle = new Bundle();
		dbgoonBundle.putString("type", "dbgoon");
		fragment.setArguments(dbgoonBundle);
		mFragmentList.add(fragment);

		fragment = new DbFragment();
		Bundle dbyjxBundle = new Bundle();
		dbyjxBundle.putString("type", "dbyjx");
		fragment.setArguments(dbyjxBundle);
		mFragmentList.add(fragment);

		/*****************初始化ViewPagerAdapter**********************/
		mPagerAdapter = new DbFragmentPagerAdapter(getSupportFragmentManager(), mFragmentList);
		mViewPager.setAdapter(mPagerAdapter);
		
		// Binding must come after setAdapter, because the indicator reads its tabs from the
		// pager's adapter and rejects a pager that has none.
		mIndicator.setViewPager(mViewPager);
        ActivityStackControlUtil.add(this);
        
        
	}	
	@Override
	public void onBackPressed() {
		super.onBackPressed();	
		finish();
		// Replaces the default exit animation with the same slide-right the on-screen back button
		// uses.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	@Override
	protected void onDestroy() {
		ActivityStackControlUtil.remove(this);
		super.onDestroy();
	}

}
