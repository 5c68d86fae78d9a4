/*
 * Message kinds, each with a fixed integer code; the codes run 0 to 18 in declaration order.
 * getByCode maps a stored code back to its constant by a linear scan and returns null for a code
 * that no constant has.
 */
package ru.cynetra.chatvdvoem;

public enum MessageType {
    IN_MSG(0),
    OUT_MSG(1),
    IN_PICTURE(2),
    OUT_PICTURE(3),
    START_MSG(4),
    AUTH_REQUEST_IN(5),
    AUTH_REQUEST_ACCEPTED(6),
    AUTH_REQUEST_DECLINED(7),
    AUTH_REQUEST_OUT(8),
    IN_STICKER(9),
    OUT_STICKER(10),
    IN_PICTURE_SAVED(11),
    OUT_PICTURE_SAVED(12),
    IN_COINS(13),
    OUT_COINS(14),
    IN_EXTEND_VIP(15),
    IN_VIP_PROMO(16),
    IN_VOICE(17),
    OUT_VOICE(18);

    private int code;

    public static MessageType getByCode(int code) {
        for (MessageType type : values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return null;
    }

    MessageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
