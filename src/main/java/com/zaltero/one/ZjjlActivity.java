/*
 * Shows one list of the user's records by hosting a DbFragment. The record type passed to the
 * fragment comes from getRecordType, which subclasses such as CzjlActivity override to reuse this
 * screen for another list.
 */
package com.zaltero.one;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zaltero.one.fragment.DbFragment;
import com.zaltero.one.util.ActivityStackControlUtil;

/**
 * 中奖记录: the signed-in user's winning records.
 */
public class ZjjlActivity extends FragmentActivity {

	/** The DbFragment type of the records shown. */
	protected String getRecordType() {
		// This string is sent to the server as the "type" of the records.
		return "zjjl";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_records);
		findViewById(R.id.backmain_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The fragment is added only on a fresh start, because the fragment manager restores it,
		// with its arguments, after recreation.
		if (savedInstanceState == null) {
			DbFragment fragment = new DbFragment();
			Bundle bundle = new Bundle();
			bundle.putString("type", getRecordType());
			fragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.record_content, fragment).commit();
		}
		ActivityStackControlUtil.add(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The header's back button also goes through here, so both ways out use the same slide
		// animation.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onDestroy() {
		ActivityStackControlUtil.remove(this);
		super.onDestroy();
	}
}
