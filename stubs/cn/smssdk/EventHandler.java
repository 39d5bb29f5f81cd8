// Stand-in for MobTech SMSSDK's EventHandler: told of each event (2 = code sent, 3 = code checked)
// with result -1 on success, else 0 and a Throwable as data.
package cn.smssdk;

public class EventHandler {
	public void afterEvent(int event, int result, Object data) {
	}
}
