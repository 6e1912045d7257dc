/*
 * Hosts the main screen in a support fragment activity and puts a MoreFragment into tab_content.
 * Like the other screens, it registers with ActivityStackControlUtil.
 */
package com.zaltero.one;

import android.os.Bundle;

import com.zaltero.one.fragment.MoreFragment;
import com.zaltero.one.util.ActivityStackControlUtil;

/**
 * The main screen; it shows the More tab.
 */
public class MainTabActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		// After recreation, the fragment manager restores the fragment on its own, so adding it
		// again would create a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.tab_content, new MoreFragment()).commit();
		}
		ActivityStackControlUtil.add(this);
	}

	@Override
	protected void onDestroy() {
		ActivityStackControlUtil.remove(this);
		super.onDestroy();
	}
}
