/*
 * Hosts the libGDX game in an Android activity and links it to the rest of the app. onCreate
 * builds the game, gives it an AndroidHostBridge and subscribes the activity to the login and sync
 * singletons. Users those singletons announce reach update, which saves them through the same
 * bridge, and onDestroy unsubscribes. share posts to WeChat through ShareSDK and reports the
 * outcome as a content change notification, not as a return value.
 */
package com.elrotro.mgarden;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.elrotro.mgarden.game.GameApplicationListener;
import com.elrotro.mgarden.observer.login.LoginObservable;
import com.elrotro.mgarden.observer.sync.SyncObservable;
import com.elrotro.mgarden.utils.AndroidHostBridge;
import com.elrotro.mgarden.utils.bridge.HostBridge;
import com.elrotro.mgarden.utils.netutils.ShareResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class AndroidLauncher extends AndroidApplication implements Observer {
    private AndroidHostBridge hostBridge;
    private HostBridge.ActionListener actionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameApplicationListener game = new GameApplicationListener();
        initialize(game, new AndroidApplicationConfiguration());
        hostBridge = new AndroidHostBridge();
        game.setHostBridge(hostBridge);
        // Registering only after hostBridge is set means update never sees a null bridge. Both
        // observables are process-wide singletons, so they keep this activity referenced until
        // onDestroy removes it.
        LoginObservable.getInstance().addObserver(this);
        SyncObservable.getInstance().addObserver(this);
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing before super.onDestroy keeps the singleton observables from calling into a
        // destroyed activity.
        LoginObservable.getInstance().deleteObserver(this);
        SyncObservable.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /** 登录页与同步回调交来的用户 */
    @Override
    public void update(Observable o, Object arg) {
        // A UserInfo is used as it is; any other argument is turned into text and parsed as JSON,
        // so a JSON string of a user also works. Only a non-null result is saved.
        UserInfo user = arg instanceof UserInfo ? (UserInfo) arg
                : JSONObject.parseObject(String.valueOf(arg), UserInfo.class);
        if (user != null) {
            hostBridge.saveUserInfo(user);
        }
    }

    public void setActionListener(HostBridge.ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public HostBridge.ActionListener getActionListener() {
        return actionListener;
    }

    public void returnToLauncher() {
        // A HOME intent brings the home screen forward; this method does not finish the activity.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }

    /** 分享，结果通知到 share/ok 或 share/fail */
    public void share(HashMap<String, Object> params, ShareResult result) {
        Platform platform = ShareSDK.getPlatform(Wechat.NAME);
        // Completion reports ok, while error and cancel both report fail, so a listener cannot
        // tell a cancel from an error.
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                notifyShare("ok");
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                notifyShare("fail");
            }

            @Override
            public void onCancel(Platform platform, int action) {
                notifyShare("fail");
            }
        });
        platform.share(new Platform.ShareParams(params));
    }

    void notifyShare(String outcome) {
        // notifyChange reaches only ContentObservers registered on this URI, such as .../share/ok.
        // No provider method runs, so RecordProvider's table check does not apply.
        getContentResolver().notifyChange(Uri.parse("content://com.elrotro.bk.provider/share/" + outcome), null);
    }
}
