package com.ralromex.air.data;

/**
 * 스마트플랫폼 사용자 데이터 객체.<br>
 * 스마트플랫폼을 이용하기 위해서는 사용자 로그인이 선행되어야 한다.
 */
public class SPUser {

	/** SharedPreference에 저장하기 위한 유저의 아이디 키값 */
	public static final String KEY_ID = SPUser.class.getName() + ".KEY_ID";
	/** SharedPreference에 저장하기 위한 유저의 이메일 키값 */
	public static final String KEY_EMAIL = SPUser.class.getName() + ".KEY_EMAIL";
	/** SharedPreference에 저장하기 위한 유저의 이름 키값 */
	public static final String KEY_NAME = SPUser.class.getName() + ".KEY_NAME";
	/** SharedPreference에 저장하기 위한 유저의 닉네임 키값 */
	public static final String KEY_NICKNAME = SPUser.class.getName() + ".KEY_NICKNAME";
	/** SharedPreference에 저장하기 위한 유저의 비디오 중요도 키값 */
	public static final String KEY_VIDEO_COUNT = SPUser.class.getName() + ".KEY_VIDEO_COUNT";
	/** SharedPreference에 저장하기 위한 유저의 앱 중요도 키값 */
	public static final String KEY_APP_COUNT = SPUser.class.getName() + ".KEY_APP_COUNT";
	/** SharedPreference에 저장하기 위한 유저의 타입 키값 */
	public static final String KEY_TYPE = SPUser.class.getName() + ".KEY_TYPE";
	/** SharedPreference에 저장하기 위한 유저의 상태 키값 */
	public static final String KEY_STATUS = SPUser.class.getName() + ".KEY_STATUS";
	/** SharedPreference에 저장하기 위한 유저의 최근 방문 주소 키값 */
	public static final String KEY_LAST_VIEW = SPUser.class.getName() + ".KEY_LAST_VIEW";
	/** SharedPreference에 저장하기 위한 유저의 최근 방문 시간 키값 */
	public static final String KEY_LAST_VIEW_DATE = SPUser.class.getName() + ".KEY_LAST_VIEW_DATE";

	/** 유저 상태 값_폐기 */
	public static final int STATUS_DROPPED = 0;
	/** 유저 상태 값_일반 */
	public static final int STATUS_NORMAL = 1;
	/** 유저 상태 값_연령개설 */
	public static final int STATUS_CERTIFIED = 2;
	/** 유저 상태 값_연령확인 */
	public static final int STATUS_CERTIFIED_AGE = 4;

	/** 유저 타입 값_페이스북 로그인 */
	public static final int TYPE_FACEBOOK = 0;
	/** 유저 타입 값_트위터 로그인 */
	public static final int TYPE_TWITTER = 1;
	/** 유저 타입 값_네이트 로그인 */
	public static final int TYPE_NATE = 2;
	/** 유저 타입 값_미투데이 로그인 */
	public static final int TYPE_ME2DAY = 3;
	/** 유저 타입 값_요즘 로그인 */
	public static final int TYPE_YOZM = 4;

	/**
	 * The KEY_ constants only name SharedPreference entries; this class neither reads nor writes
	 * preferences itself.
	 */
	private String id;
	private String email;
	private String name;
	private String nickname;
	/**
	 * videoCount and appCount are plain ints with no range check.
	 */
	private int videoCount;
	private int appCount;
	private String lastView;
	/**
	 * Milliseconds, the same unit SPVideo.stringToTimeMillis produces.
	 */
	private long lastViewDate;
	/**
	 * Expected to be one of the STATUS_ constants (0, 1, 2 or 4), but nothing here enforces it.
	 * Value 3 is not defined.
	 */
	private int status;
	/**
	 * Expected to be one of the TYPE_ constants (0 to 4), in the same order as the login buttons
	 * in SPLoginDialog; this is not checked.
	 */
	private int type;

	/**
	 * 스마트플랫폼 사용자 생성자.
	 * 
	 * @param id 로그인 사용자 아이디
	 * @param email 사용자 이메일
	 * @param name 사용자 이름
	 * @param nickname 사용자 닉네임
	 * @param videoCount 추천한 비디오 중요도
	 * @param appCount 추천한 앱 중요도
	 * @param lastView 최근 시청한 콘텐츠 정보값
	 * @param lastViewDate 최근 시청한 콘텐츠 시간
	 * @param status 유저 상태
	 * @param type 로그인 타입
	 */
	public SPUser(String id, String email, String name, String nickname, int videoCount, 
			int appCount, String lastView, long lastViewDate, int status, int type) {
		// All values are stored as passed, with no null or range checks. Every field can be
		// changed later through its setter.
		super();
		this.id = id;
		this.email = email;
		this.name = name;
		this.nickname = nickname;
		this.videoCount = videoCount;
		this.appCount = appCount;
		this.lastView = lastView;
		this.lastViewDate = lastViewDate;
		this.status = status;
		this.type = type;
	}

	/**
	 * 유저 아이디 가져오기.
	 * @return 유저 아이디
	 */
	public String getId() {
		return id;
	}

	/**
	 * 유저 아이디 설정.
	 * @param id 설정하고자 하는 유저 아이디.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 유저 이메일 가져오기.
	 * @return 유저 이메일
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * 유저 이메일 설정.
	 * @param email 설정하고자 하는 이메일.
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * 유저 이름 가져오기.
	 * @return 유저 이름
	 */
	public String getName() {
		return name;
	}

	/**
	 * 유저 이름 설정.
	 * @param name 설정하고자 하는 유저 이름
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 유저 닉네임 가져오기.
	 * @return 유저 닉네임
	 */
	public String getNickname() {
		return nickname;
	}

	/**
	 * 유저 닉네임 설정.
	 * @param nickname 설정하고자 하는 닉네임
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * 최근 시청한 콘텐츠 정보값 가져오기.
	 * @return 최근 시청한 콘텐츠 정보값
	 */
	public String getLastView() {
		return lastView;
	}

	/**
	 * 최근 시청한 콘텐츠 정보값 설정.
	 * @param lastView 최근 시청한 콘텐츠 정보값
	 */
	public void setLastView(String lastView) {
		this.lastView = lastView;
	}

	/**
	 * 추천한 비디오 중요도 가져오기.
	 * @return 비디오 중요도
	 */
	public int getVideoCount() {
		return videoCount;
	}

	/**
	 * 추천한 비디오 중요도 설정.
	 * @param videoCount 비디오 중요도
	 */
	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}

	/**
	 * 추천한 앱 중요도 가져오기.
	 * @return 앱 중요도
	 */
	public int getAppCount() {
		return appCount;
	}
	
	/**
	 * 추천한 앱 중요도 설정.
	 * @param appCount 앱 중요도
	 */
	public void setAppCount(int appCount) {
		this.appCount = appCount;
	}

	/**
	 * 사용자 상태 값 가져오기.
	 * @return 사용자 상태 코드 값
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * 사용자 상태 값 설정.
	 * @param status 상태 코드 값
	 */
	public void setStatus(int status) {
		// Any int is accepted, including values that match no STATUS_ constant.
		this.status = status;
	}

	/**
	 * 사용자 로그인 타입 얻기.
	 * @return 사용자 로그인 타입
	 */
	public int getType() {
		return type;
	}

	/**
	 * 사용자 로그인 타입 설정.
	 * @param type 로그인 타입
	 */
	public void setType(int type) {
		// Any int is accepted, including values that match no TYPE_ constant.
		this.type = type;
	}

	/**
	 * 사용자의 최근 시청 날짜 얻기.
	 * @return 최근 시청 날짜 밀리세컨드 값
	 */
	public long getLastViewDate() {
		return lastViewDate;
	}

	/**
	 * 사용자의 최근 시청 날짜 설정.
	 * @param lastViewDate 최근 시청 날짜 밀리세컨드 값
	 */
	public void setLastViewDate(long lastViewDate) {
		// Any long is accepted, including the -1 that stringToTimeMillis returns for a badly sized
		// string.
		this.lastViewDate = lastViewDate;
	}
	
}
