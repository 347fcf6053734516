package com.torbezo.zimly.audio.id3tag;

/**
 * ID3 tag에 이상이 있을 경우 발생하는 예외
 */
public class ID3TagException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * 생성자
	 * @param msg 메시지
	 */
	public ID3TagException(String msg) {
		// Only the message is kept; no cause is attached.
		super(msg);		
	}
}
