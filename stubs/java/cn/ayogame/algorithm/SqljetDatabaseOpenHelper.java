package cn.ayogame.algorithm;

import java.util.Observable;

/**
 * Stand-in for the game engine's record database helper (outside code): observers added with addObserver
 * are told the name of the table that changed.
 */
public class SqljetDatabaseOpenHelper extends Observable {
    private static final SqljetDatabaseOpenHelper instance = new SqljetDatabaseOpenHelper();

    public static SqljetDatabaseOpenHelper getInstance() {
        return instance;
    }

    public void notifyObservers(String table) {
        setChanged();
        super.notifyObservers(table);
    }
}
