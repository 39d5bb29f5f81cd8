/*
 * Rate-limits sending: sendAble records each call's time in a sliding window and returns null to
 * allow, or a wait message.
 */
package com.pellaro.aoao.core.contrler;

import java.util.LinkedList;

/**
 * @describe 发送消息时间控制
 */
public class MsgTimeContrler {
	private int maxCount = 5;
	private long lockTime = 0;
	private LinkedList<Long> timeList = new LinkedList<Long>();
	/**
	 * 
	 * @return null可发送，否则为错误信息，不可发送
	 */
	public String sendAble(){
		String ret = null;
		long time = System.currentTimeMillis();
		int dLock = (int)((time - lockTime)/1000);
		int lockSec = 10;
		if(timeList.size() >= maxCount){timeList.removeFirst();}
		timeList.addLast(time);
		if(dLock < lockSec){
			int remain = lockSec-dLock;
			ret = "您发消息太频繁了，请"+remain+"秒后再发送";
		}else{
			int realSize = timeList.size();
			if(realSize >= maxCount){
				Long tail = timeList.getLast();
				Long header =timeList.getFirst();
				// An average gap of at most 1.5s locks for 10 seconds and shrinks the window, down
				// to 2; e.g. 5 sends over 6000ms give 1200.
				if((tail-header)/realSize <= 1500){
					if(maxCount > 2){timeList.removeFirst();maxCount--;}
					ret = "您发消息太频繁了，请"+lockSec+"秒后再发送";
					lockTime = time;
				}
			}
		}
		return ret;
	}
}
