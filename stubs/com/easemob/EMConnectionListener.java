// Stand-in for the EaseMob chat SDK's EMConnectionListener: -1014 logged in elsewhere, -1023 account removed.
package com.easemob;

public interface EMConnectionListener {
	void onConnected();

	void onDisconnected(int error);
}
