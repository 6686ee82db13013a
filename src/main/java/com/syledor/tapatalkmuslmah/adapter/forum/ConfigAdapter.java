/*
 * Sends the forum's get_config, login and logout_user calls through one TapatalkEngine, and
 * callBack sorts each answer by the method name at index 0 of the list. After a config answer, a
 * stored user name starts a login at once, so READY reaches the screen only when that login's
 * answer arrives. A config answer without a user name but with the login flag still set opens the
 * login dialog instead of sending READY. Any answer whose name is neither get_config nor login is
 * handled as a logout.
 */
package com.syledor.tapatalkmuslmah.adapter.forum;

import android.app.Activity;
import android.widget.Toast;

import com.syledor.tapatalkmuslmah.TapatalkApp;
import com.syledor.tapatalkmuslmah.activity.ForumNavigationActivity;
import com.syledor.tapatalkmuslmah.activity.forum.ForumActivityStatus;
import com.syledor.tapatalkmuslmah.activity.forum.ThreadActivity;
import com.syledor.tapatalkmuslmah.adapter.CallBackInterface;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.sqlhelper.FavoriateSqlHelper;
import com.syledor.tapatalkmuslmah.util.TapatalkEngine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * get_config, login and logout of the screen's forum. The screen (a ForumActivityStatus) hears
 * READY after config (and the login of saved credentials) or after a login, LOGGED_OUT after logout;
 * a ThreadActivity reloads its thread after a login instead. A login that succeeds is kept with the
 * forum's favourite row, if it has one.
 */
public class ConfigAdapter implements CallBackInterface {
    /**
     * Codes passed as the first argument of ForumActivityStatus.updateUI.
     */
    public static final int READY = 51;
    public static final int LOGGED_OUT = 52;
    private Activity act;
    private ForumActivityStatus screen;
    private ForumStatus forumStatus;
    private TapatalkEngine engine;

    public ConfigAdapter(Activity act, String forumUrl) {
        this.act = act;
        // The activity must also implement ForumActivityStatus, or this cast throws
        // ClassCastException during construction.
        screen = (ForumActivityStatus) act;
        forumStatus = screen.getForumStatus();
        // The engine returns its answers to this object's callBack.
        engine = new TapatalkEngine(this, forumStatus, act);
    }

    public void get_config() {
        engine.call("get_config", new ArrayList());
    }

    /** Logs in with tapatalkForum's user name and password. */
    public void authorize_user() {
        ArrayList<Object> para = new ArrayList<Object>();
        para.add(forumStatus.getUser());
        String pass = forumStatus.tapatalkForum.getPassword();
        // A null password is sent as an empty string, so login always gets two parameters: user
        // name, then password.
        para.add(pass == null ? "" : pass);
        engine.call("login", para);
    }

    public void logout_user() {
        engine.call("logout_user", new ArrayList());
    }

    public void callBack(ArrayList list) {
        String method = (String) list.get(0);
        // On success list.get(1) is the answer struct. Otherwise it is some other value that is
        // shown as text, and map is null.
        HashMap map = list.get(1) instanceof HashMap ? (HashMap) list.get(1) : null;
        if (method.equals("get_config")) {
            if (map != null) {
                forumStatus.setConfig(map);
            } else {
                Toast.makeText(act, String.valueOf(list.get(1)), Toast.LENGTH_LONG).show();
            }
            // getUser() must not be null here. A non-empty name starts the login, and the return
            // leaves READY to the login answer.
            if (forumStatus.getUser().length() > 0) {
                authorize_user();
                return;
            }
            // No user name but the flag is still set: the flag is cleared and the login dialog
            // asks for credentials; READY is not sent on this path.
            if (forumStatus.isLogin()) {
                forumStatus.setLogin(false);
                act.showDialog(ForumNavigationActivity.DIALOG_LOGIN);
                return;
            }
            screen.updateUI(READY, null);
        } else if (method.equals("login")) {
            // Only a Boolean TRUE result counts. A missing result, or an answer that is not a
            // HashMap, leaves the user logged out.
            boolean in = map != null && Boolean.TRUE.equals(map.get("result"));
            forumStatus.setLogin(in);
            if (in) {
                // The login struct is given to setConfig as well, just like the config answer.
                forumStatus.setConfig(map);
                // The helper opens the app database with its version string parsed as an int; a
                // non-numeric version would throw NumberFormatException.
                if (forumStatus.tapatalkForum.getId() != null) // a favourite's row keeps the login
                    new FavoriateSqlHelper(act, TapatalkApp.database_name, null,
                            Integer.parseInt(TapatalkApp.database_version)).saveFavoriateSequence(forumStatus.tapatalkForum);
            } else {
                Toast.makeText(act, map == null ? String.valueOf(list.get(1))
                        : TapatalkEngine.str(map.get("result_text")), Toast.LENGTH_LONG).show();
            }
            // The progress closes on both success and failure, before the screen is notified.
            screen.closeProgress();
            if (act instanceof ThreadActivity) {
                ((ThreadActivity) act).refresh();
            } else {
                screen.updateUI(READY, null);
            }
        } else {
            // logout_user's answer lands here whatever its result, so the stored login and the
            // engine's cookies are always cleared.
            forumStatus.clearLogin();
            TapatalkEngine.clearCookie(forumStatus);
            screen.updateUI(LOGGED_OUT, null);
        }
    }

    /**
     * Cancelling is not supported: this always returns false, and setOpCancel ignores its
     * argument.
     */
    public boolean isOpCancel() {
        return false;
    }

    public void setOpCancel(boolean cancel) {
    }

    public void updateSubclassDialog(int tag) {
    }
}
