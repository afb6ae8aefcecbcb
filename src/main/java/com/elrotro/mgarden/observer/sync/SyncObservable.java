/*
 * A singleton Observable for sync results. Forcing the changed flag makes each notifyObservers
 * call, including the no-argument one, reach the observers.
 */
package com.elrotro.mgarden.observer.sync;

import java.util.Observable;

public class SyncObservable extends Observable {
    private static final SyncObservable instance = new SyncObservable();

    public static SyncObservable getInstance() {
        return instance;
    }

    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }
}
