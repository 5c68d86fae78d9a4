/*
 * Callback receiving the coin amount chosen, -1 for another amount.
 */
package ru.cynetra.chatvdvoem;

interface SendCoinsListener {
	void onSendCoins(int count);
}
