// Stand-in for the EaseMob chat SDK's EMCallBack: how a login or send reports its outcome (on an SDK thread).
package com.easemob;

public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
