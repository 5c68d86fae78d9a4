package ru.cynetra.chatvdvoem;

/**
 * Sticker group load states with fixed integer codes. getByCode maps a code back to its constant
 * and returns null for unknown codes.
 */
public enum StickerGroupState {
	NOT_LOADED(0),
	LOADED(1),
	PART_LOADED(2),
	LOADING(3);
	int code;

	StickerGroupState(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static StickerGroupState getByCode(int _code) {
		for (StickerGroupState s : values()) {
			if (s.getCode() == _code) {
				return s;
			}
		}
		return null;
	}
}
