/*
 * Hands out retry delays of 0, 30, 60, 120 and 300 seconds in turn, then keeps repeating the last
 * one. While disabled it returns -1, and enabling or disabling restarts from the first delay.
 */
package com.lanreto.birdiesync.synchronizer;

import java.util.ArrayList;

public class BackoffSchedule {

	ArrayList<Integer> intervals = new ArrayList<>();
	boolean enabled = false;
	int index = 0;
	
	BackoffSchedule() {
		if (intervals.isEmpty()) {
			intervals.add(0);
			intervals.add(30); // 30 s
			intervals.add(60); // 1 mn
			intervals.add(2*60); // 2 mn
			intervals.add(5*60); // 5 mn
		}
	}
	
	int nextIntervalSeconds() {
		if (!enabled) return -1;
		int interval = intervals.get(index);
		// The index stops at the last slot, so the fifth call and every later call return 300.
		if (index < intervals.size()-1) {
			index++;
		}
		return interval;
	}
	
	int nextIntervalMillis() {
		int seconds = nextIntervalSeconds();
		// The -1 "disabled" marker is passed through unscaled instead of becoming -1000.
		if (seconds == -1) return seconds;
		else return seconds * 1000;
	}
	
	void reset() {
		index = 0;
	}

	void enable() { enabled = true; reset(); }
	void disable() { enabled = false;  reset(); }

}
