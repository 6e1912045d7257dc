/*
 * Recharges the account in three steps, and each step runs only if the one before it succeeded.
 * First the server opens an order for the amount and returns its "orderid". Then
 * PaymentStandIn.pay is called with that order. Finally, if pay returned true, the order is
 * reported through chargePaid. Both server answers pass through ChargeHandler, which calls onDone
 * only when the code is 0 and turns everything else into a toast. Every path that ends the flow
 * dismisses the single shared mProgressDialog.
 */
package com.zaltero.one;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zaltero.one.util.ActivityStackControlUtil;
import com.zaltero.one.util.DsdHttpClient;
import com.zaltero.one.util.ParamUtil;

import billing.PaymentStandIn;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Recharge: the server opens an order of the amount, the payment service pays it, and a paid
 * order is reported back to the server, which then adds the credits.
 */
public class ChargeActivity extends Activity {
	/**
	 * Set to this in onCreate, so the listeners and handlers can reach the activity.
	 */
	private ChargeActivity mActivity;

	public EditText amountTv;
	public Button btnCharge;
	public ImageButton mBackMainBtn;
	/**
	 * Created once in onCreate and shared by every step of a charge. Each step's failure path
	 * dismisses it, and so does the final success.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge);
		mActivity = this;

		mBackMainBtn = (ImageButton) findViewById(R.id.backmain_btn);
		btnCharge = (Button) findViewById(R.id.confirm_btn);
		amountTv = (EditText) findViewById(R.id.edit_amount_tv);

		mBackMainBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.finish();
				mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		btnCharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ParamUtil.checkInteger is given a default of 0, and any result of 0 or below is
				// refused before a request is made.
				int amount = ParamUtil.checkInteger(amountTv.getText().toString(), 0);
				if (amount <= 0) {
					Toast.makeText(mActivity, "请输入充值金额", Toast.LENGTH_SHORT).show();
				} else {
					charge(amount);
				}
			}
		});
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage("请稍后...");
		ActivityStackControlUtil.add(this);
	}

	private void charge(final int amount) {
		// Shown before the first request and left up until the chain ends, whether it fails or
		// succeeds.
		mProgressDialog.show();
		RequestParams params = new RequestParams();
		// The amount is sent as its decimal string, for example 50 becomes "50".
		params.put("amount", String.valueOf(amount));
		DsdHttpClient.getInstance().charge(params, new ChargeHandler() {
			@Override
			void onDone(JSONObject jresult) throws Exception {
				String orderid = jresult.getString("orderid");
				// If pay returns false, the server is not told the order was paid, so the credits
				// are not added.
				if (!PaymentStandIn.pay(mActivity, orderid, amount)) {
					mProgressDialog.dismiss();
					Toast.makeText(mActivity, "支付未完成", Toast.LENGTH_SHORT).show();
					return;
				}
				RequestParams paidParams = new RequestParams();
				paidParams.put("orderid", orderid);
				// This second handler inherits the same failure handling, so a failed report also
				// dismisses the dialog and toasts.
				DsdHttpClient.getInstance().chargePaid(paidParams, new ChargeHandler() {
					@Override
					void onDone(JSONObject jresult) {
						mProgressDialog.dismiss();
						Toast.makeText(mActivity, "充值成功", Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
		});
	}

	/** Shows the server's msg or a failure toast; onDone gets the answers of code 0. */
	private abstract class ChargeHandler extends JsonHttpResponseHandler {

		/**
		 * Called only for answers whose code is 0. An exception thrown here is caught in onSuccess
		 * and reported as a failure.
		 */
		abstract void onDone(JSONObject jresult) throws Exception;

		/**
		 * The one exit point for errors: it dismisses the shared dialog and then shows msg.
		 */
		private void fail(String msg) {
			mProgressDialog.dismiss();
			Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jresult) {
			try {
				if (jresult.getInt("code") == 0) {
					onDone(jresult);
				} else {
					fail(jresult.getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A missing "code", "msg" or "orderid", or an exception from pay, lands here.
				fail("充值失败，请稍后重试！");
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			fail("充值失败，请稍后重试！");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			fail("充值失败，请稍后重试！");
		}
	}

	@Override
	protected void onDestroy() {
		// Keeps ActivityStackControlUtil's list limited to live activities.
		ActivityStackControlUtil.remove(this);
		super.onDestroy();
	}
}
