/*
 * A libGDX listener that overrides no lifecycle methods. It only keeps a goods list, returned as
 * the same mutable list each time, and the host bridge that AndroidLauncher sets after initialize.
 */
package com.elrotro.mgarden.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.elrotro.mgarden.utils.bridge.HostBridge;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏入口：持有宿主桥与商品列表（游戏画面不在本工程中）
 */
public class GameApplicationListener extends ApplicationAdapter {
    private final List<String> goodsList = new ArrayList<>();
    private HostBridge hostBridge;

    public List<String> getGoodsList() {
        return goodsList;
    }

    public HostBridge getHostBridge() {
        return hostBridge;
    }

    public void setHostBridge(HostBridge hostBridge) {
        this.hostBridge = hostBridge;
    }
}
