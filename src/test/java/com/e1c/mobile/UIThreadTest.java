/*
 * Checks UIThread's dispatch paths with App.sActivity set to a built but not started activity: a
 * delayed timer callback, a work item run off the main thread, and calls made from another thread,
 * which are posted to the main looper and run only when it idles. It also checks what happens
 * after exit() and with no activity.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIThreadTest {
	@Before
	public void setUp() {
		Engine.reset();
		App.sActivity = Robolectric.buildActivity(App.class).get();
		UIThread.start();
	}

	@After
	public void tearDown() {
		UIThread.exit();
		App.sActivity = null;
	}

	/**
	 * Runs r on a new thread and waits for it, so the calls come from a thread other than the main
	 * one.
	 */
	static void fromEngine(Runnable r) throws InterruptedException {
		Thread t = new Thread(r);
		t.start();
		t.join();
	}

	@Test
	public void engineThreads() throws Exception {
		long t0 = System.nanoTime();
		UIThread.dispatchTimer(5, 100);
		assertEquals(5L, Engine.await("timerCallback", 5000).arg(0));
		// At least the requested 100 ms (100_000_000 ns) passed before the callback.
		assertTrue(System.nanoTime() - t0 >= 100_000_000L);
		// the main thread waits here, so the item runs on a pool thread
		UIThread.dispatchWorkItem(6);
		assertEquals(6L, Engine.await("workItemCallback", 5000).arg(0));

		fromEngine(() -> {
			UIThread.ucall(7);
			UIThread.ucall(8);
			UIThread.syncHourglassOnUIThread();
		});
		// Calls from another thread are only posted; they run, in order, when the main looper
		// idles.
		assertTrue(Engine.calls("PerformOnSystemThread").isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7L, Engine.calls("PerformOnSystemThread").get(0).arg(0));
		assertEquals(8L, Engine.calls("PerformOnSystemThread").get(1).arg(0));
		assertEquals(1, Engine.calls("NativeHourglassSync").size());

		UIThread.exit();
		// After exit() work items can no longer be dispatched.
		assertThrows(NullPointerException.class, () -> UIThread.dispatchWorkItem(8));
		App.sActivity = null;
		fromEngine(() -> UIThread.ucall(9));
		shadowOf(Looper.getMainLooper()).idle();
		// With no activity, ucall(9) records nothing, so the count stays at 2.
		assertEquals(2, Engine.calls("PerformOnSystemThread").size());
	}
}
