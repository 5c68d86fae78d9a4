/*
 * Callback through which the purchases list reports the row the user tapped.
 */
package ru.cynetra.chatvdvoem;

interface PurchaseListener {
    void onPurchaseSelected(Purchase purchase);
}
