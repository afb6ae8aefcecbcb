/*
 * A shared Observable whose post marks it changed and then notifies every observer synchronously
 * on the caller's thread.
 */
package com.elrotro.mgarden.event;

import java.util.Observable;

/**
 * 应用内事件总线：订阅者通过 instance.addObserver 接收事件
 */
public class EventDispatcher extends Observable {
    public static final EventDispatcher instance = new EventDispatcher();

    public static void post(Object event) {
        instance.setChanged();
        instance.notifyObservers(event);
    }
}
