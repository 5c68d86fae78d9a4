/*
 * Holds an immutable set of service prices, built either from JSON sent by the server or from
 * explicit numbers as in DEFAULT. The three promotion prices are boxed Integers so that null can
 * mean no promotion, while every other price is a plain int.
 */
package ru.cynetra.chatvdvoem.core;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicePrices {
    /**
     * Arguments in order: topic to top 90, VIP day 150, week 890, month 3600, clear ban 300,
     * minimum credit transfer 10, user block day 19, week 89, month 199, and no promotion.
     */
    public static ServicePrices DEFAULT = new ServicePrices(90, 150, 890, 3600, 300, 10, 19, 89, 199, null, null, null);
    public final int TOPIC_TO_TOP;
    public final int VIP_DAY;
    public final int VIP_WEEK;
    public final int VIP_MONTH;
    public final int CLEAR_BAN;
    public final int SEND_CREDITS_MIN;
    public final int BLOCK_USERS_DAY;
    public final int BLOCK_USERS_WEEK;
    public final int BLOCK_USERS_MONTH;
    public final Integer PROMO_VIP_DAY;
    public final Integer PROMO_VIP_WEEK;
    public final Integer PROMO_VIP_MONTH;

    /**
     * Throws JSONException when the text does not parse as a JSON object.
     */
    public ServicePrices(String json) throws JSONException {
        this(new JSONObject(json));
    }

    /**
     * Missing top-level prices read as -1, but the vip_price and chat_users_block_pass_price
     * objects must be present, since optJSONObject gives null for them and the following optInt
     * calls then throw NullPointerException.
     */
    public ServicePrices(JSONObject json) {
        TOPIC_TO_TOP = json.optInt("topic_to_top_price", -1);
        JSONObject vipPriceJson = json.optJSONObject("vip_price");
        VIP_DAY = vipPriceJson.optInt("day", -1);
        VIP_WEEK = vipPriceJson.optInt("week", -1);
        VIP_MONTH = vipPriceJson.optInt("month", -1);
        CLEAR_BAN = json.optInt("clear_ban_price", -1);
        SEND_CREDITS_MIN = json.optInt("send_credits_min_value", -1);
        JSONObject blockUsersSendJson = json.optJSONObject("chat_users_block_pass_price");
        BLOCK_USERS_DAY = blockUsersSendJson.optInt("day", -1);
        BLOCK_USERS_WEEK = blockUsersSendJson.optInt("week", -1);
        BLOCK_USERS_MONTH = blockUsersSendJson.optInt("month", -1);
        JSONObject vipPriceForSale = json.optJSONObject("vip_price_promotion");
        // With a promotion object present, a missing day, week or month reads as 0 rather than
        // null.
        if (vipPriceForSale != null) {
            PROMO_VIP_DAY = vipPriceForSale.optInt("day");
            PROMO_VIP_WEEK = vipPriceForSale.optInt("week");
            PROMO_VIP_MONTH = vipPriceForSale.optInt("month");
        } else {
            PROMO_VIP_DAY = null;
            PROMO_VIP_WEEK = null;
            PROMO_VIP_MONTH = null;
        }
    }

    public ServicePrices(int topic_to_top_price, int vip_day, int vip_week, int vip_month, int clear_ban, int send_credits_min, int blockUsersDay, int blockUsersWeek, int blockUsersMonth, Integer p_vip_day, Integer p_vip_week, Integer p_vip_month) {
        PROMO_VIP_DAY = p_vip_day;
        PROMO_VIP_WEEK = p_vip_week;
        PROMO_VIP_MONTH = p_vip_month;
        TOPIC_TO_TOP = topic_to_top_price;
        VIP_DAY = vip_day;
        VIP_WEEK = vip_week;
        VIP_MONTH = vip_month;
        CLEAR_BAN = clear_ban;
        SEND_CREDITS_MIN = send_credits_min;
        BLOCK_USERS_MONTH = blockUsersMonth;
        BLOCK_USERS_WEEK = blockUsersWeek;
        BLOCK_USERS_DAY = blockUsersDay;
    }
}
