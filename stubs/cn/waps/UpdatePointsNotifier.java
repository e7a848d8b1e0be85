/*
 * Stand-in for the offer wall SDK's points callback, with the members that
 * com.sysario.cn.ZzzmainActivity implements.
 */
package cn.waps;

public interface UpdatePointsNotifier {

	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
