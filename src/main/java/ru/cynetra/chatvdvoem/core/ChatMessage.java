/*
 * A chat message record holding text, sender and recipient guids, time, image ratio and url, and a
 * server id. It also has expiry and timer fields that stay mutable after construction. toMap turns
 * it into the key/value form with keys txt, time, deliv and type.
 */
package ru.cynetra.chatvdvoem.core;

import java.util.HashMap;
import java.util.Map;

import ru.cynetra.chatvdvoem.DeliveryState;
import ru.cynetra.chatvdvoem.MessageType;

public class ChatMessage {
	
	public final String message;
	public final String from;
	public final String to;
	public final long time;
	public final double ratio;
	public final String url;
	public final Long msgId;
	public Long expires;
	public boolean hasTimer;
	public boolean hasImageTimer;
	public Long imageExpires;
	
	public ChatMessage(String message, String from, String to, long time, double ratio, String url, Long msgId, Long expires, Long imageExpires, boolean hasTimer, boolean hasImageTimer) {
		this.message = message;
		this.from = from;
		this.time = time;
		this.ratio = ratio;
		this.url = url;
		this.msgId = msgId;
		this.to = to;
		this.expires = expires;
		this.hasTimer = hasTimer;
		this.hasImageTimer = hasImageTimer;
		this.imageExpires = imageExpires;
	}
	
	/**
	 * Direction comes from comparing from with myGuid, and picture versus text from whether url is
	 * null. For example, from equal to myGuid with a url gives OUT_PICTURE. deliv is always
	 * READED. from must be non-null, or equals throws NullPointerException.
	 */
	public Map<String,Object> toMap(String myGuid) {
	    final Map<String,Object> map = new HashMap<>();
	    map.put("txt", message);
	    map.put("time", time);
	    map.put("deliv", DeliveryState.READED);
	    if (from.equals(myGuid)) {
	        if (url != null) {
	            map.put("type", MessageType.OUT_PICTURE);
	        } else {
	            map.put("type", MessageType.OUT_MSG);
	        }
	    } else {
	        if (url != null) {
                map.put("type", MessageType.IN_PICTURE);
            } else {
            	map.put("type", MessageType.IN_MSG);
            }
	    }
	    return map;
	}
	
	@Override
	public String toString() {
		return "{ msgId=" + msgId + ", message='" + message + '\'' + ", from='" + from + '\'' + ", to='" + to + '\'' + ", time=" + time
				+ ", ratio=" + ratio + ", url='" + url + '\'' + '}';
	}

}
