package com.syledor.tapatalkmuslmah.pm;

import android.view.*;
import android.widget.TextView;

import com.syledor.tapatalkmuslmah.StubServers;
import com.syledor.tapatalkmuslmah.bean.*;
import com.syledor.tapatalkmuslmah.util.TapatalkEngine;

import java.util.*;

import org.junit.runner.RunWith;
import org.robolectric.*;

/** Forum A as alice (logged in through TapatalkEngine); waiting for, reading and finding views. */
@RunWith(RobolectricTestRunner.class)
abstract class PmBase {
    static ForumStatus alice() throws Exception {
        StubServers.start();
        TapatalkForum f = new TapatalkForum();
        f.setUrl("http://127.0.0.1/");
        f.setUserName("alice");
        f.setPassword("alicepass");
        ForumStatus fs = ForumStatus.initialForumStatus(RuntimeEnvironment.getApplication(), f);
        fs.setConfig((HashMap) TapatalkEngine.callSync(fs, "get_config", null));
        fs.setConfig((HashMap) TapatalkEngine.callSync(fs, "login", Arrays.asList("alice", "alicepass")));
        fs.setLogin(true);
        return fs;
    }

    /** The visible texts of a view tree, each followed by "|". */
    static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += text(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** The first view of type c (with text t unless null) in the tree. */
    static <T extends View> T find(View v, Class<T> c, String t) {
        if (c.isInstance(v) && (t == null || ((TextView) v).getText().toString().equals(t))) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T f = find(((ViewGroup) v).getChildAt(i), c, t);
            if (f != null) return f;
        }
        return null;
    }

    static View root(android.app.Activity a) {
        return a.getWindow().getDecorView();
    }
}
