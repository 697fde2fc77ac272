/*
 * Keeps one download's record: source url, saved location, byte counts and an integer-keyed parts
 * map. isValid needs both url and location. reset clears everything except url so the record can
 * be reused.
 */
package com.ralnotor.network.download;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class LogEntity {
    String url = null;
    String location = null;
    int downloaded = 0;
    int filesize = 0;
    private ConcurrentMap<Integer, Integer> parts = new ConcurrentHashMap<Integer, Integer>();

    public LogEntity() {
    }

    public LogEntity(String url) {
        this.url = url;
    }

    void addParts(Map<Integer, Integer> data) {
        if (parts == null) {
            parts = new ConcurrentHashMap<Integer, Integer>();
        }
        // Clearing first makes this a replace, so keys absent from data are dropped.
        parts.clear();
        parts.putAll(data);
    }

    Map<Integer, Integer> getParts() {
        if (parts == null) {
            parts = new ConcurrentHashMap<Integer, Integer>();
        }
        return parts;
    }

    boolean isValid() {
        return this.url != null && this.location != null;
    }

    public void reset() {
        this.location = null;
        this.downloaded = 0;
        this.filesize = 0;
        // A new map rather than clear(), so maps already returned by getParts keep their contents.
        this.parts = new ConcurrentHashMap<Integer, Integer>();
    }

    @Override
    public String toString() {
        return "url=" + url + ",location=" + location + ",filesize="
                + filesize + ",downloaded=" + downloaded
                + ",parts=" + parts;
    }
}
