/*
 * Holds the display data of one purchasable item, built either from billing-library SkuDetails or
 * from plain strings.
 */
package ru.cynetra.chatvdvoem;

import com.android.billingclient.api.SkuDetails;

class BuyableItem {
    public String title;
    public String price;
    public String id;
    public SkuDetails skuDetails;
    public int discount;
    public int credits;

    /**
     * Copies the title, formatted price and SKU id, keeps the SkuDetails itself, and leaves
     * discount and credits at 0.
     */
    BuyableItem(SkuDetails skuDetails) {
        title = skuDetails.getTitle();
        price = skuDetails.getPrice();
        id = skuDetails.getSku();
        this.skuDetails = skuDetails;
    }

    BuyableItem(String title, String price, String id) {
        this.title = title;
        this.price = price;
        this.id = id;
    }

    BuyableItem(String title, String price, String id, int discount, int credits) {
        this(title, price, id);
        this.discount = discount;
        this.credits = credits;
    }

    @Override
    public String toString() {
        // discount, credits and skuDetails are left out of the text.
        return "BuyableItem{" +
                "title='" + title + '\'' +
                ", price='" + price + '\'' +
                ", id='" + id + '\'' +
                '}';
    }
}
