/*
 * Contract for per-id start throttling: record a trigger, test recency, reset.
 */
package com.ralnotor.network.download;

public interface ClickControlListener {
    /**
     * 是否频繁请求执行
     */
    boolean isFrequently(String id);

    void reset(String id);

    /**
     * 触发任务
     */
    void trigger(String id);
}
