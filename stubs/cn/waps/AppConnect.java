/*
 * Stand-in for the offer wall SDK (an ad and billing service, not rebuilt here). It keeps the
 * coin balance on this device only; the balance starts at 0, unpaid, and only a test's own call
 * to awardPoints raises it. showAppOffers opens no real wall and awards nothing.
 */
package cn.waps;

import android.content.Context;
import android.widget.Toast;

public class AppConnect {

	private static final String CURRENCY = "金币";

	private static AppConnect instance;

	private int points;

	public static synchronized AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	public void setCrashReport(boolean report) {
	}

	public void showAppOffers(Context context) {
		Toast.makeText(context, "Offer wall stand-in: the offer wall would open here",
				Toast.LENGTH_LONG).show();
	}

	public void getPoints(UpdatePointsNotifier notifier) {
		notifier.getUpdatePoints(CURRENCY, points);
	}

	public void spendPoints(int amount, UpdatePointsNotifier notifier) {
		if (amount > points) {
			notifier.getUpdatePointsFailed("balance " + points + " is short of " + amount);
			return;
		}
		points -= amount;
		notifier.getUpdatePoints(CURRENCY, points);
	}

	/** For tests only: the app never calls it. */
	public void awardPoints(int amount) {
		points += amount;
	}

	public void close() {
		instance = null;
	}
}
