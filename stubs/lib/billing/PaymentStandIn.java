package billing;

import android.app.Activity;

/**
 * Stand-in for the payment service that recharges are paid through, which is not rebuilt here.
 * It takes no money and answers every payment unpaid; only a test's own call to answerPaid can
 * make it answer paid.
 */
public final class PaymentStandIn {

	private static boolean answerPaid = false;

	private PaymentStandIn() {
	}

	/** For tests only. */
	public static void answerPaid(boolean paid) {
		answerPaid = paid;
	}

	/** Pays order orderId of amount; true when it was paid. */
	public static boolean pay(Activity activity, String orderId, int amount) {
		return answerPaid;
	}
}
