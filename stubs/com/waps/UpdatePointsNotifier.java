/*
 * Stand-in for the WAPS ad and points SDK (com.waps): what AppConnect.getPoints answers.
 */
package com.waps;

public interface UpdatePointsNotifier {
	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
