/*
 * Pairs each delivery state with an integer code; getByCode scans every value and returns null for
 * an unknown code.
 */
package ru.cynetra.chatvdvoem;

public enum DeliveryState {
    DELIVERED(0),
    NOT_DELIVERED(1),
    READED(2);

    private int code;

    public static DeliveryState getByCode(int code){
        for(DeliveryState value: values()){
            if(value.getCode()==code)return value;
        }
        return null;
    }

    DeliveryState(int code){
        this.code=code;
    }

    public int getCode() {
        return code;
    }
}
