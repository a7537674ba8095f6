/*
 * Stand-in for Dispatcher of the ChinaUMS pppay SDK (not served by any registry), written from its
 * use in Binding: a synchronous event bus.
 */
package com.chinaums.pppay.binding;

import java.util.ArrayList;
import java.util.List;

/**
 * publish hands the event to every registered callback in registration order.
 */
public class Dispatcher {

	public interface Callback {
		void onEvent(Object arg);
	}

	private final List<Callback> callbacks = new ArrayList<Callback>();

	public void register(Callback callback) {
		callbacks.add(callback);
	}

	public void publish(Object arg) {
		// A copy, so a callback may register another one while the event is delivered.
		for (Callback callback : new ArrayList<Callback>(callbacks)) {
			callback.onEvent(arg);
		}
	}
}
