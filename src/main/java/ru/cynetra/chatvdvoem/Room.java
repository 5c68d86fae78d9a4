/*
 * Chat room kinds, each tied to a string resource id and an optional mutable message.
 */
package ru.cynetra.chatvdvoem;

public enum Room {
	dating(R.string.room_dating), regular(R.string.room_regular), adult(R.string.room_adult);
	public int strId;
	public String	message	= null;

	Room(int strId) {
		this.strId = strId;
	}
}
