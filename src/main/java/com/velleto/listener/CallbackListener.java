/*
 * Single-method callback reporting a boolean outcome with a text message.
 */
package com.velleto.listener;

public interface CallbackListener {
	void callback(boolean state, String info);
}
