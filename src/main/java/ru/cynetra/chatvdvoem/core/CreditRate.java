/*
 * Holds one top-up rate parsed from a JSON object. optInt and optString yield 0 or an empty string
 * for missing or unconvertible keys, so a malformed entry produces zero values instead of
 * throwing. money is the price, and credits is the coin count shown and purchased.
 */
package ru.cynetra.chatvdvoem.core;

import org.json.JSONObject;

public class CreditRate {
    public final int id;
    public final int money;
    public final String product_id;
    public final int discount;
    public final int credits;

    public CreditRate(JSONObject obj) {
        this.id = obj.optInt("id");
        this.money = obj.optInt("money");
        this.product_id = obj.optString("product_id");
        this.discount = obj.optInt("discount");
        this.credits = obj.optInt("credits");
    }

    @Override
    public String toString() {
        return "CreditRate{" +
                "id=" + id +
                ", money=" + money +
                ", product_id='" + product_id + '\'' +
                ", discount=" + discount +
                ", credits=" + credits +
                '}';
    }
}
