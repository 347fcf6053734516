package com.ralromex.air.data;

/**
 * 티빙 플랫폼에서 사용되는 광고 정보 데이터.
 */
public class SPADInfo {
	/**
	 * The three values are kept as the strings passed in; duration and imp are never parsed here,
	 * so callers convert them themselves.
	 */
	private String value;
	private String duration;
	private String imp;
	
	/**
	 * 티빙 플랫폼에서 사용되는 광고 정보 데이터 생성자
	 * @param value : 광고 코드
	 * @param duration : 광고 재생 시간
	 * @param imp	: 광고 노출 타이밍
	 */
	public SPADInfo(String value, String duration, String imp) {
		super();
		this.value = value;
		this.duration = duration;
		this.imp = imp;
	}
	
	/**
	 * 광고 아이디 가져오기
	 * @return 광고 아이디
	 */
	public String getValue() {
		return value;
	}

	/**
	 * 광고 재생 시간 가져오기
	 * @return 광고 재생 시간
	 */
	public String getDuration() {
		return duration;
	}

	/**
	 * 광고 노출 타이밍 정보 가져오기
	 * @return 광고 노출 타이밍 정보
	 */
	public String getImp() {
		return imp;
	}
	
}
