/*
 * Reports which BuyableItem the user clicked.
 */
package ru.cynetra.chatvdvoem;

interface ItemClickListener {
    void onItemClicked(BuyableItem item);
}
