/*
 * Image load states with integer codes 0 to 3. getByCode scans the constants and returns null when
 * no state has the given code.
 */
package ru.cynetra.chatvdvoem;

public enum ImageState {
    LOADING_IN_PROGRESS(0),
    DOWNLOADED(1),
    ERROR(2),
    DELETED_BY_TIMER(3);

    private int code;

    public static ImageState getByCode(int code) {
        for (ImageState state : values()) {
            if (state.getCode() == code) {
                return state;
            }
        }
        return null;
    }

    ImageState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
