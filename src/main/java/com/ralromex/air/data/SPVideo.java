package com.ralromex.air.data;

import java.util.Calendar;
import java.util.SimpleTimeZone;

/**
 * 티빙 플랫폼에서 사용되는 비디오 정보 데이터.<br>
 * 로그인 시 중요도를 추천하는 클립의 정보를 가지고 있다.
 */
public class SPVideo {
	private String id;
	private int viewCount;
	private long regDate;

	
	/**
	 * 티빙 플랫폼에서 사용되는 비디오 생성자.
	 * @param id 비디오(클립) 아이디
	 * @param viewCount 사용자의 시청횟수
	 * @param regDate 최근 시청 날짜 밀리세컨드 값
	 */
	public SPVideo(String id, int viewCount, long regDate) {
		super();
		this.id = id;
		this.viewCount = viewCount;
		this.regDate = regDate;
	}
	
	/**
	 * 비디오(클립) 아이디 값 가져오기.
	 * @return 비디오(클립) 아이디
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * 해당 비디오의 사용자 시청횟수 가져오기.
	 * @return 비디오 시청횟수
	 */
	public int getViewCount() {
		return viewCount;
	}
	
	/**
	 * 사용자의 최근 시청 날짜(밀리세컨트 값) 가져오기.
	 * @return 최근 시청 날짜
	 */
	public long getRegDate() {
		return regDate;
	}
	
	/**
	 * 문자열로 된 사용자의 최근 시청 날짜를 밀리세컨드 형식으로 변환(UTC 기준).
	 * 
	 * @param stringDate yyyy-MM-dd HH:mm:ss.S 형식의 21자리 날짜값
	 * @return 밀리세컨드 형식의 날짜 값, 길이가 21이 아니면 -1
	 */
	public final static long stringToTimeMillis(String stringDate) {
		// -1 means the input was the wrong length. A null input throws NullPointerException on the
		// length call.
		long result = -1;
		// Only the length is checked, as in "yyyy-MM-dd HH:mm:ss.S". Separators are never
		// verified, and a non-digit field throws NumberFormatException.
		if (stringDate.length() == 21) {
			String y, m, d, h, min, sec, msec;
			y = stringDate.substring(0, 4);
			m = stringDate.substring(5, 7);
			d = stringDate.substring(8, 10);
			h = stringDate.substring(11, 13);
			min = stringDate.substring(14, 16);
			sec = stringDate.substring(17, 19);
			// The single digit after the dot is used as milliseconds directly, so ".5" gives 5 ms,
			// not 500.
			msec = stringDate.substring(20, 21);
			// A zero-offset zone makes the result independent of the device's default time zone.
			Calendar c =  Calendar.getInstance(new SimpleTimeZone(0, "UTC"));
			// Calendar months are zero-based, hence the minus one.
			c.set(Integer.parseInt(y), Integer.parseInt(m) - 1, 
					Integer.parseInt(d), Integer.parseInt(h), 
					Integer.parseInt(min), Integer.parseInt(sec));
			c.set(Calendar.MILLISECOND, Integer.parseInt(msec));
			result = c.getTimeInMillis();
		}
		return result;
	}
}
