/*
 * Runs Wi-Fi steps one at a time on one background HandlerThread and delivers each result on the
 * main handler. schedule queues the operation in ACTION state, and run then calls doAction, which
 * ends in complete. complete switches to COMPLETE and posts the same object to MainHandler, where
 * run calls onComplete. checkTimeout turns the deadline, or an interrupt flag set by another
 * forced schedule, into an AsyncOperationException. initHandler and MainHandler.init must run
 * before schedule or complete.
 */
package com.drasavik.flashshare.wifi;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public abstract class AsyncOperation implements Runnable {
	
	public static class AsyncOperationException extends Exception {
		public static final int REASON_INTERRUPTED = 1;
		public static final int REASON_TIMEOUT = 2;
		public static final int REASON_SET_AP_NAME_FAILED = 3;
		
		private int reason;
		public AsyncOperationException(int reason) {
			this.reason = reason;
		}
		
		public int getReason() {
			return reason;
		}
		
		public String toString() {
			// Any reason other than REASON_INTERRUPTED prints as Timeout,
			// REASON_SET_AP_NAME_FAILED included.
			return reason == REASON_INTERRUPTED ? "Interrupted" : "Timeout";
		}
		
		private static final long serialVersionUID = 1L;
		
	}
	
	private static String TAG = "AsyncOperation";
	
	private static Handler handler = null;
	
	private long startTime;
	
	private volatile long  timeoutMillis = 20000L;
	
	public static enum OperationResult {
		INVALID,
		SUCCESS,
		FAILED,
		INTERUPPTED,
		TIMEOUT
	}
	
	/**
	 * Interrupt flag: INVALID means not interrupted. A forced schedule of another operation sets
	 * INTERUPPTED, and nothing resets it.
	 */
	private volatile OperationResult operationResult = OperationResult.INVALID;
	
	private int retryCount;
	
	private int timeoutCount;
	
	/**
	 * Attempts allowed on a timeout. 1 means no extra attempt, and retry sets 2, giving one more.
	 */
	private int retriesLeft = 1;
	
	private static enum OperationState {
		IDLE,
		ACTION,
		COMPLETE
	}
	
	private OperationState state = OperationState.IDLE;
	
	private OperationResult result;
	
	public static void initHandler() {
		if (handler == null) {
			HandlerThread thread = new HandlerThread(TAG);
			thread.start();
			handler = new Handler(thread.getLooper());
		}
	}
	
	/**
	 * The operation whose doAction is running, kept so a forced schedule can flag it. It is
	 * written under lock.
	 */
	private static volatile AsyncOperation current = null;
	
	private static Object lock = new Object();
	
	private static void setCurrent(AsyncOperation operation) {
		synchronized(lock) {
			current = operation;
		}
	}
	
	private Object resultData;
	
	public final void setTimeout(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}
	
	public final void complete(OperationResult result, Object data) {
		this.result = result;
		retryCount = timeoutCount = 0;
		this.resultData = data;
		state = OperationState.COMPLETE;
		// Drops any earlier pending post of this object, so the main handler holds it at most
		// once.
		MainHandler.getMainHandler().removeCallbacks(this);
		MainHandler.getMainHandler().post(this);
	}
	
	public final void schedule(boolean force) {
		state = OperationState.ACTION;
		if (force) {
			// Interrupt the running operation and run this one next.
			synchronized(lock) {
				if (current != null) {
					current.operationResult = OperationResult.INTERUPPTED;
				}
			}
			// This becomes the next message on the single thread. The flagged operation stops at
			// its next checkTimeout.
			handler.postAtFrontOfQueue(this);
		} else {
			handler.post(this);
		}
	}
	
	public final void retry() {
		retriesLeft = 2;
		schedule(true);
	}

	/**
	 * Complete the operation and report the result back to the client.
	 */
	
	public abstract void onComplete(OperationResult result, Object data);
	
	/**
	 * Throws if the operation was interrupted or has timed out,
	 * otherwise waits a short while.
	 */
	
	public final void checkTimeout() throws AsyncOperationException {
		// This is checked before the deadline, so an interrupt wins over a timeout.
		if (operationResult != OperationResult.INVALID) {
			retriesLeft = 1;
			throw new AsyncOperationException(AsyncOperationException.REASON_INTERRUPTED);
		}
		// E.g. with the default 20000 ms, a call made 20 s after run set startTime throws
		// REASON_TIMEOUT.
		if (System.currentTimeMillis() - startTime >= timeoutMillis) {
			throw new AsyncOperationException(AsyncOperationException.REASON_TIMEOUT);
		}
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			Log.v(TAG, "AsyncOperation sleep " + e.getCause());
		}
	}
	
	/**
	 * Performs the action.
	 */
	public abstract void doAction() throws AsyncOperationException;
	
	@Override
	public void run() {
		if (state == OperationState.ACTION) {
			setCurrent(this);
			// Each attempt, a retry included, gets a fresh deadline.
			startTime = System.currentTimeMillis();
			try {
				doAction();
			} catch (AsyncOperationException e) {
				Log.i(TAG, "Operation exception:" + e.toString());
				if (e.getReason() == AsyncOperationException.REASON_INTERRUPTED) {
					complete(operationResult, null);
				} else if (retriesLeft > 1) {
					Log.i(TAG, "Operation exception: retry the action, " + retriesLeft);
					--retriesLeft;
					state = OperationState.ACTION;
					handler.postAtFrontOfQueue(this);
				} else {
					complete(OperationResult.TIMEOUT, null);
				}
			} catch (Exception e) {
				Log.i(TAG, "Operation exception unknown" + e);
				e.printStackTrace();
				complete(OperationResult.FAILED, null);
			} finally {
				setCurrent(null);
				Log.v(TAG, "dong handleMessage time:" + (System.currentTimeMillis() - startTime));
			}
		} else if (state == OperationState.COMPLETE) {
			synchronized(lock) {
				// Cleared only if it still names this object, since another operation may already
				// be running.
				if (current == this) current = null;
			}
			onComplete(result, resultData);
		} else {
			Log.d(TAG, "AsyncOperation state error: " + state);
		}
	}
}
