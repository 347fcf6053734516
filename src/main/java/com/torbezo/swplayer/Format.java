/*
 * Wraps an integer format id. The text form keeps only the number before the first slash, so
 * "22/640x360" gives 22, and equality compares ids alone.
 */
package com.torbezo.swplayer;

public class Format {

	protected int mId;
	
	public Format(int pId) {
		this.mId = pId;
	}
	
	public Format(String pFormatString) {
		this.mId = Integer.parseInt(pFormatString.split("/")[0]);
	}
	
	public int getId() {
		return this.mId;
	}
	
	public boolean equals(Object pObject) {
		return (pObject instanceof Format)? ((Format) pObject).mId==this.mId : false;
	}
}
