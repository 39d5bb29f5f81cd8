/*
 * Result listener for these calls: onSucc must be implemented, and onError is an optional no-op.
 */
package com.pellaro.aoao.core.myapi;

public abstract class DmCallback {
	public abstract void onSucc(Object obj);
	public void onError(Object obj){
		
	}
}
