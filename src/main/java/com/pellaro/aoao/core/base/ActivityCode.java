/*
 * Integer constants used as intent request codes and as context-menu item ids for messages; across
 * both groups each value is distinct.
 */
package com.pellaro.aoao.core.base;

public class ActivityCode {
	// intent requestCode

	public static final int MAIN_CHOOSE_PIC_ZOOM = 9;
	public static final int MAIN_CHOOSE_PIC_HANDLED = 10;
	public static final int MAIN_CAMERA_PIC_ZOOM = 11;

	public static final int MSG_CONTEXT_MENU_OPEN = 1;
	public static final int MSG_CONTEXT_MENU_COPY = 2;
	public static final int MSG_CONTEXT_MENU_SAVE = 3;

	public static final int INTRODUCE_RESULT_REQUEST_CODE = 4;
	public static final int WEB_RESULT_REQUEST_CODE = 5;
}
