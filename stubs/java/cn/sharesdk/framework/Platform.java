package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Stand-in for a ShareSDK platform. No account is signed in and nothing can be shared unless a test's
 * own call to setSignedInUser gives the platform a user; then sign-in and sharing complete.
 */
public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private PlatformActionListener listener;
    private HashMap<String, Object> user;

    public static class ShareParams {
        public final HashMap<String, Object> params;

        public ShareParams(HashMap<String, Object> params) {
            this.params = params;
        }
    }

    public class PlatformDb {
        public String getUserId() {
            return user == null ? "" : String.valueOf(user.get("userId"));
        }
    }

    public void setSignedInUser(HashMap<String, Object> user) {
        this.user = user;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public PlatformDb getDb() {
        return new PlatformDb();
    }

    public boolean isAuthValid() {
        return user != null;
    }

    public void removeAccount(boolean removeCookie) {
        user = null;
    }

    public void showUser(String account) {
        answer(ACTION_USER_INFOR);
    }

    public void share(ShareParams params) {
        answer(ACTION_SHARE);
    }

    private void answer(int action) {
        if (listener == null) {
            return;
        }
        if (user == null) {
            listener.onError(this, action, new IllegalStateException("not signed in"));
        } else {
            listener.onComplete(this, action, new HashMap<>(user));
        }
    }
}
