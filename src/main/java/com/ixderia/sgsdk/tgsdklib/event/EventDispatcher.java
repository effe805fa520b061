package com.ixderia.sgsdk.tgsdklib.event;

import java.util.concurrent.CopyOnWriteArrayList;

// Hands every event, on the thread that dispatches it, to each listener the game registered.
public class EventDispatcher {
	public interface Listener {
		void onEvent(TGEvent event);
	}

	private static EventDispatcher instance = null;
	// a listener may remove itself while it hears an event
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	public static synchronized EventDispatcher getInstance() {
		if (instance == null)
			instance = new EventDispatcher();
		return instance;
	}

	public void addListener(Listener listener) {
		if (listener != null)
			listeners.addIfAbsent(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public void dispatch(TGEvent event) {
		for (Listener listener : listeners)
			listener.onEvent(event);
	}
}
