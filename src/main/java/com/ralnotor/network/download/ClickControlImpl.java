/*
 * Throttles repeated starts per id. trigger records the current time for an id, and isFrequently
 * returns true while that time is within 1500 ms of now. reset forgets the id, so the next check
 * passes at once.
 */
package com.ralnotor.network.download;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class ClickControlImpl implements ClickControlListener {
    final DownloadImpl owner;
    private final ConcurrentMap<String, Long> clickTimes;

    ClickControlImpl(final DownloadImpl owner) {
        this.owner = owner;
        this.clickTimes = new ConcurrentHashMap<String, Long>();
    }

    /**
     * 是否频繁请求执行
     */
    @Override
    public boolean isFrequently(String id) {
        Long oldClickTime = clickTimes.get(id);
        if (oldClickTime == null || oldClickTime == 0) {
            return false;
        }
        long curClickTime = System.currentTimeMillis();
        // Math.abs makes a time up to 1500 ms in the future count as recent too, for example after
        // the clock is set back.
        long offTime = Math.abs(curClickTime - oldClickTime);
        return offTime <= 1500;
    }

    @Override
    public void reset(String id) {
        this.clickTimes.remove(id);
    }

    /**
     * 触发任务
     */
    @Override
    public void trigger(String id) {
        clickTimes.put(id, System.currentTimeMillis());
    }
}
