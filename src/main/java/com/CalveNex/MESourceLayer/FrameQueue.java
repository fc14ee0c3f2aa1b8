package com.CalveNex.MESourceLayer;

import java.util.LinkedList;

/**
 * The frames received and not yet decoded, oldest first, shared by the receiving and the
 * decoding thread.
 */
public final class FrameQueue {
	private final LinkedList<TSourceFrame> mFrames = new LinkedList<TSourceFrame>();

	public synchronized void enQueue(TSourceFrame frame) {
		mFrames.addLast(frame);
	}

	/** Returns null when the queue is empty. */
	public synchronized TSourceFrame deQueue() {
		return mFrames.pollFirst();
	}

	public synchronized boolean isEmpty() {
		return mFrames.isEmpty();
	}

	public synchronized int size() {
		return mFrames.size();
	}

	public synchronized void clear() {
		mFrames.clear();
	}
}
