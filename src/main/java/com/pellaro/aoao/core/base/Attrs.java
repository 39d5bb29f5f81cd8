/*
 * String keys for values that activities store and read through the getAttr/setAttr helpers,
 * grouped by feature, plus WeChat and QQ app id and key constants.
 */
package com.pellaro.aoao.core.base;

public class Attrs {
	public static final String ENTRY_ATTR_DATA = "entryAttrData";
	// 提示
	public static final String GUIDE_HOME_SHOWN = "guideHomeShown";
	public static final String GUIDE_MSG_SHOWN = "guideMsgShown";
	public static final String GUIDE_YRQL_SHOWN = "guideYrqlShown";
	// 环信利用
	public static final String SYS_SET_UP_VOICE = "sysSetupVoice";
	public static final String SYS_SET_UP_VOICE_BTN = "sysSetupVoiceBtn";
	public static final String SYS_SET_UP_VIBRATE = "sysSetupVibrate";
	// 守护女神发言次数
	public static final String SYS_HELPER_ASK_TIMES = "sysHelperAskTimes";
	// 登陆标识
	public static final String SYS_LOGIN_FLAG = "sysLoginFlag";
	// 上次登陆手机号
	public static final String SYS_LAST_LOGIN_PHONE = "sysLastLoginPhone";
	// 个人登录信息
	public static final String SYS_MY_LOGIN_INFO = "sysMyLoginInfo";
	public static final String SYS_SERVER_VERSION_NAME2 = "sysServerVersionName2";
	// 介绍页用
	public static final String INTRODUCE_HAS_SHOW = "introduceHasShow";

	public static final String WX_APPID = "YOUR_WX_APP_ID";
	public static final String WX_AppSecret = "YOUR_WX_APP_SECRET";
	public static final String QQ_APPID = "YOUR_QQ_APP_ID";
	public static final String QQ_APPKEY = "YOUR_QQ_APP_KEY";
	// 手机号
	public static final String USER_PHONE_KEY = "userPhone";
	public static final String USER_PASSWORD_KEY = "userPassword";

	// 重要人启数据
	public static final String YRQL_ATTR_DATA = "yrqlAttrData";
	// 各项人启标志
	public static final String YRQL_FIRST_OPEN = "yrqlFirstOpen";

	public static final String YRQL_IDSA = "yrqlIdsA";
	public static final String YRQL_IDSA2 = "yrqlIdsA2";
	public static final String YRQL_IDSB = "yrqlIdsB";
	public static final String YRQL_LOVE_COUNT_LEFT = "yrqlLoveCountLeft";

	// 圈子
	public static final String SHEQU_TXIMAGE = "shequTxImageChange";
	public static final String SHEQU_REGISTER = "shequRegister";
	public static final String SHEQU_USER_NAME = "shequUserNameChange";
	
	/**
	 * Holds an epoch time in milliseconds as a decimal string; GValue.init parses it with
	 * Long.parseLong and rewrites it whenever it clears the image caches.
	 */
	public static final String LAST_CLEAR_IMG_CACHE_TIME = "lastClearImgCachTime";

}
