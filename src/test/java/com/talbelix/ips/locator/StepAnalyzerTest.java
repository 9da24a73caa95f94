package com.talbelix.ips.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of the native step detector (libipscore) on 50 Hz vertical-acceleration series. Run in
 * Robolectric's sandbox like the other tests: a JVM loads libipscore for one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class StepAnalyzerTest {
	/** Feeds 10 s of a sine of the given amplitude and frequency; returns the steps reported. */
	private static int feed(StepAnalyzer analyzer, double amplitude, double hz) {
		int steps = 0;
		for (int tick = 0; tick < 500; tick++) {
			double t = tick * 0.02;
			if (analyzer.next(amplitude * Math.sin(2 * Math.PI * hz * t), 0, t, tick)) {
				steps++;
			}
		}
		return steps;
	}

	@Test
	public void countsOneStepPerCycleAndItsLength() {
		StepAnalyzer analyzer = new StepAnalyzer();
		assertEquals(20, feed(analyzer, 2, 2));
		assertEquals(20, analyzer.getStrideCount());
		assertEquals(0.5, analyzer.getStrideTime(), 0.03);
		// (0.12 * 2 Hz + 0.16) * 1.70 m
		assertEquals(0.68, analyzer.getStrideLength(), 0.03);
		// its own dead reckoning goes along the initial heading, +x
		analyzer.reset();
		analyzer.setInitialPosition(0, 0);
		analyzer.setInitialHeading(Math.PI / 2);
		analyzer.setHeight(2.0);
		assertEquals(25, feed(analyzer, 2, 2.5));
		assertEquals(25 * analyzer.getStrideLength(), analyzer.getX(), 1.0);
		assertEquals(0, analyzer.getY(), 1e-6);
		assertTrue(analyzer.getStrideLength() > 0.68 * 2.0 / 1.7);
	}

	@Test
	public void weakMotionIsNoStep() {
		StepAnalyzer analyzer = new StepAnalyzer();
		assertEquals(0, feed(analyzer, 0.3, 2));
		assertEquals(0, analyzer.getStrideCount());
		assertTrue(analyzer.getStrideLength() > 0);
	}
}
