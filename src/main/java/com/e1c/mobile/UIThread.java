/*
 * Runs native scheduling requests on Java threads. Timers and work items go to a shared pool of 15
 * threads, and each calls back into native code with its pointer. ucall and
 * syncHourglassOnUIThread post to the activity's UI thread instead. start must run before
 * dispatchTimer or dispatchWorkItem, because both use the executor directly. exit shuts the pool
 * down, waits up to 10 seconds and clears it, so a later start builds a new one.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class UIThread {
	private static ScheduledThreadPoolExecutor executor;
	
	private static native void NativeHourglassSync();
	
	private static native void PerformOnSystemThread(long param);
	
	@Keep
	public static void dispatchTimer(long param, long time) {
		// time is a delay in milliseconds, and the timer fires once.
		executor.schedule(new TimerCallback(param), time, TimeUnit.MILLISECONDS);
	}
	
	@Keep
	public static void dispatchWorkItem(long param) {
		executor.execute(new WorkItemCallback(param));
	}
	
	public static void exit() {
		if (executor != null) {
			try {
				executor.shutdown();
				// Delayed tasks already scheduled still run after shutdown by default, and this
				// waits up to 10 s for them.
				executor.awaitTermination(10000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// Do nothing here
			}
			executor = null;
		}
	}
	
	public static void start() {
		if (executor == null)
			executor = new ScheduledThreadPoolExecutor(15);
	}

	@Keep
	public static void syncHourglassOnUIThread() {
		// With no activity the request is dropped, and native code is never called back.
		if (App.sActivity != null)
			App.sActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					NativeHourglassSync();
				}
			});
	}
	
	private static native void timerCallback(long param);
	
	@Keep
	public static void ucall(long param) {
		if (App.sActivity != null) {
			// A runnable of its own for each call, so a second ucall cannot overwrite the pointer.
			SystemThreadCallback systemCallback = new SystemThreadCallback();
			systemCallback.set(param);
			App.sActivity.runOnUiThread(systemCallback);
		}
	}
	
	private static native void workItemCallback(long param);
	
	private static class SystemThreadCallback implements Runnable {

		long nativePtr;
		
		@Override
		public void run() {
			PerformOnSystemThread(nativePtr);
		}
		
		void set(long nativePtr) {
			this.nativePtr = nativePtr;
		}
	}
	
	private static class TimerCallback implements Runnable {
		
		long nativePtr;
		
		TimerCallback(long nativePtr) {
			this.nativePtr = nativePtr;
		}

		@Override
		public void run() {
			timerCallback(nativePtr);
		}
		
	}
	
	private static class WorkItemCallback implements Runnable {
		
		long nativePtr;
		
		WorkItemCallback(long nativePtr) {
			this.nativePtr = nativePtr;
		}
		
		@Override
		public void run() {
			workItemCallback(nativePtr);
		}
	}
}
