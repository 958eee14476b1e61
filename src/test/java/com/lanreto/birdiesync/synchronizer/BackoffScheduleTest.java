/*
 * Checks BackoffSchedule's retry intervals: -1 until enabled, then 0, 30, 60, 120 and 300 seconds,
 * staying at 300. After reset it starts again at 0, the millisecond form gives the same values,
 * and after disable it returns -1.
 */
package com.lanreto.birdiesync.synchronizer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BackoffScheduleTest {

	@Test
	public void retriesGrowToFiveMinutesAndStopWhenDisabled() {
		BackoffSchedule schedule = new BackoffSchedule();
		assertEquals(-1, schedule.nextIntervalSeconds());
		schedule.enable();
		int[] expected = {0, 30, 60, 120, 300, 300};
		for (int seconds : expected)
			assertEquals(seconds, schedule.nextIntervalSeconds());
		schedule.reset();
		assertEquals(0, schedule.nextIntervalMillis());
		assertEquals(30000, schedule.nextIntervalMillis());
		schedule.disable();
		assertEquals(-1, schedule.nextIntervalMillis());
	}
}
