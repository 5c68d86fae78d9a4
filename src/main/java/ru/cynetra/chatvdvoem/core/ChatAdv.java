/*
 * An advertisement entry holding an image, a link, an id and a block number. The constructor sets
 * the fields, and only getters and a debug toString follow.
 */
package ru.cynetra.chatvdvoem.core;

public class ChatAdv {
	private String image;
	private String url;
	private int id;
	private int block;
	
	public ChatAdv(String image, String url, int id, int block) {
		super();
		this.image = image;
		this.url = url;
		this.id = id;
		this.block = block;
	}

	public int getBlock() {
		return block;
	}

	public int getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return "ChatAdv [image=" + image + ", url=" + url + ", id=" + id
				+ ", block=" + block + "]";
	}
	
}
