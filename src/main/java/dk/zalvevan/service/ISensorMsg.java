/*
 * Handlers for register, unregister and kill-self messages, plus a check for an attached client.
 */
package dk.zalvevan.service;

import android.os.Message;

public interface ISensorMsg {
	boolean isClientAttached();
	void handleRegister(Message msg);
	void handleUnRegister(Message msg);
	void handleKillSelf(Message msg);

}
