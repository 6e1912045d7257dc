package com.zaltero.one;

/**
 * 充值记录: the signed-in user's recharge orders.
 */
public class CzjlActivity extends ZjjlActivity {

	@Override
	protected String getRecordType() {
		return "czjl";
	}
}
