/*
 * Names the analytics event ids passed to UAgent.raise; each constant's value equals its name. The
 * value is what gets sent, so renaming a constant leaves the reported events unchanged, while
 * changing a value changes them.
 */
package com.pellaro.aoao.core.base;

public class UEventCodes {
	public static final String loginStart = "loginStart";
	public static final String loginSuccs = "loginSuccs";
	public static final String loginDmStart = "loginDmStart";
	public static final String loginDmSuccs = "loginDmSuccs";
	public static final String loginDmError = "loginDmError";
	/**
	 * Core.login2HX raises loginHxStart on each call, loginHxSuccs on success, and loginHxError
	 * with an eMsg attribute for SDK errors or the 10 s timeout.
	 */
	public static final String loginHxStart = "loginHxStart";
	public static final String loginHxSuccs = "loginHxSuccs";
	public static final String loginHxError = "loginHxError";
	/**
	 * Raised by Core.showChatPage when mainActivity is not logged in.
	 */
	public static final String openButHxNotLogin = "openButHxNotLogin";
	public static final String getVerifyCode = "getVerifyCode";
	public static final String sendMsgFail = "sendMsgFail";
	public static final String matchCount = "matchCount";
	public static final String keepCount = "keepCount";
	// 打开提示
	public static final String onLoginHelpBtnClick = "onLoginHelpBtnClick";
	public static final String signBtnClick = "signBtnClick";
	public static final String signStepOne = "signStepOne";
	public static final String signStepTwo = "signStepTwo";
	public static final String sendVerifyCode = "sendVerifyCode";
	public static final String signSucess = "signSucess";

	public static final String OpenOnedayWithStatus = "OpenOnedayWithStatus";
	public static final String openOneDay = "openOneDay";
	public static final String postOneday = "postOneday";
	public static final String onedayTotalCount = "onedayTotalCount";

	public static final String onQQLoginBtnClick = "onQQLoginBtnClick";

	public static final String keepLoverRequest = "keepLoverRequest";
	public static final String solveKeepRequest = "solveKeepRequest";
}
