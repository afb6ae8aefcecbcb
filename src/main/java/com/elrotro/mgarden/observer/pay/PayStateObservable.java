/*
 * A process-wide Observable for pay state. setChanged runs before each notify because Observable
 * skips its observers while the changed flag is unset.
 */
package com.elrotro.mgarden.observer.pay;

import java.util.Observable;

public class PayStateObservable extends Observable {
    private static final PayStateObservable instance = new PayStateObservable();

    public static PayStateObservable getInstance() {
        return instance;
    }

    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }
}
