/*
 * A singleton Observable whose notifyObservers always sets the changed flag first, so every call,
 * with or without an argument, reaches the observers.
 */
package com.elrotro.mgarden.observer.login;

import java.util.Observable;

public class LoginObservable extends Observable {
    private static final LoginObservable instance = new LoginObservable();

    public static LoginObservable getInstance() {
        return instance;
    }

    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }
}
