package com.ixderia.sgsdk.tgsdklib.counter;

import com.ixderia.sgsdk.tgsdklib.request.CounterRequest;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

// The counters that failed, oldest first, until checkCounter sends them again.
public class CounterQueue {
	private static CounterQueue instance = null;
	private final Queue<CounterRequest> pending = new ConcurrentLinkedQueue<CounterRequest>();

	public static synchronized CounterQueue getInstance() {
		if (instance == null)
			instance = new CounterQueue();
		return instance;
	}

	public void add(CounterRequest request) {
		pending.add(request);
	}

	// the oldest pending counter, or null
	public CounterRequest nextCounter() {
		return pending.poll();
	}
}
