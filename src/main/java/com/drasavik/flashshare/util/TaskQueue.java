package com.drasavik.flashshare.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Unbounded work queue of the background pool.
 */
public final class TaskQueue<E> extends LinkedBlockingQueue<E> {
}
