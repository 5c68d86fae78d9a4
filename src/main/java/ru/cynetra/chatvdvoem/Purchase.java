/*
 * Read-only record of one purchase parsed from a JSON object, with a readable toString.
 */
package ru.cynetra.chatvdvoem;

import org.json.JSONObject;

class Purchase {

    public final long time;
    public final PurchaseType type;
    public final int credits;
    public final String topic_design_code;
    public final String guid;
    public final String platform;

    Purchase(JSONObject json) {
        // Missing numeric fields read as 0; missing string fields other than service_type read as
        // null.
        time = json.optLong("time");
        // A missing or unknown service_type makes valueOf throw IllegalArgumentException, so
        // construction fails.
        type = PurchaseType.valueOf(json.optString("service_type"));
        credits = json.optInt("credits");
        topic_design_code = json.optString("topic_design_code", null);
        guid = json.optString("send_credits_to_user", null);
        platform = json.optString("platform",null);
    }

    @Override
    public String toString() {
        return "Purchase{" +
                "time=" + time +
                ", type=" + type +
                ", credits=" + credits +
                ", topic_design_code='" + topic_design_code + '\'' +
                ", guid='" + guid + '\'' +
                ", platform='" + platform + '\'' +
                '}';
    }
}
