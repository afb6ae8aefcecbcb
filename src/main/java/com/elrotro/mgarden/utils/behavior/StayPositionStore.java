/*
 * Process-wide singleton, created eagerly, that holds one position string; it is "" until set, and
 * set stores any value it is given, including null.
 */
package com.elrotro.mgarden.utils.behavior;

/** H5 页面停留位置 */
public class StayPositionStore {
    private static final StayPositionStore instance = new StayPositionStore();
    private String position = "";

    public static StayPositionStore getInstance() {
        return instance;
    }

    public String get() {
        return position;
    }

    public void set(String position) {
        this.position = position;
    }
}
