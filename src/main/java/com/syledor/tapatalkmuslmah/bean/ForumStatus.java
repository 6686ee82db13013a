package com.syledor.tapatalkmuslmah.bean;

import android.content.Context;

import com.syledor.tapatalkmuslmah.util.TapatalkEngine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * One open forum: its directory entry, the get_config flags and the login state. Config and login
 * answers are merged into one map (login adds can_send_pm, can_moderate, username).
 */
public class ForumStatus implements Serializable {
    public static boolean isSearch;
    public static String searchQuery;

    public TapatalkForum tapatalkForum;
    private boolean login;
    private boolean supportBBcode;
    private boolean lightTheme;
    private HashMap<String, Object> config = new HashMap<String, Object>();
    /** The forum tree of this screen (not serialized); cleanNewPost clears flags in it. */
    public transient ArrayList<Forum> forums;
    /** The key of this forum's session cookie; serialized copies share it. */
    private String session = UUID.randomUUID().toString();

    public ForumStatus(Context ctx) {
    }

    public static ForumStatus initialForumStatus(Context ctx, TapatalkForum forum) {
        ForumStatus fs = new ForumStatus(ctx);
        fs.tapatalkForum = forum;
        return fs;
    }

    public void setConfig(HashMap<String, Object> map) {
        config.putAll(map);
    }

    /** Logout: the login answer's keys are dropped. */
    public void clearLogin() {
        login = false;
        config.keySet().removeAll(Arrays.asList("can_send_pm", "can_moderate", "username", "user_id"));
    }

    private boolean flag(String key) {
        return Boolean.TRUE.equals(config.get(key));
    }

    private String version() {
        String v = TapatalkEngine.str(config.get("version"));
        return v == null ? "" : v;
    }

    private int num(String key, int def) {
        try {
            return Integer.parseInt(TapatalkEngine.str(config.get(key)));
        } catch (Exception e) {
            return def;
        }
    }

    public String getUrl() {
        String url = tapatalkForum.getUrl();
        return url.endsWith("/") ? url : url + "/";
    }

    public String getSession() {
        return session;
    }

    public String getForumId() {
        return tapatalkForum.getId();
    }

    public String getUser() {
        String u = tapatalkForum.getUserName();
        return u == null ? "" : u;
    }

    /** A file-safe form of the forum URL. */
    public String getCachePath() {
        return getUrl().replaceAll("^\\w+://", "").replaceAll("[^\\w.-]", "_");
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public void setSupprotBBcode(boolean support) {
        supportBBcode = support;
    }

    public void setTheme(boolean light) {
        lightTheme = light;
    }

    public int getApiLevel() {
        return num("api_level", 0);
    }

    public int getMinSearchLength() {
        return num("min_search_length", 3);
    }

    /** Clears the new-post flag of that forum in the tree. */
    public void cleanNewPost(String forumId) {
        Forum f = Forum.find(forums, forumId);
        if (f != null) {
            f.setNewPost(false);
        }
    }

    public boolean isCanSendPm() {
        return flag("can_send_pm");
    }

    public boolean isCanModerate() {
        return flag("can_moderate");
    }

    public String getmUserNameReturn() {
        return TapatalkEngine.str(config.get("username"));
    }

    public boolean isDisableSearch() {
        return flag("disable_search");
    }

    public boolean isModDelete() {
        return flag("mod_delete");
    }

    public boolean isModApprove() {
        return flag("mod_approve");
    }

    public boolean isModReport() {
        return flag("mod_report");
    }

    public boolean isAdvanceDelete() {
        return flag("advanced_delete");
    }

    public boolean isAdvancedSearch() {
        return flag("advanced_search");
    }

    public boolean isDeleteReason() {
        return flag("delete_reason");
    }

    public boolean isMultiQuote() {
        return flag("multi_quote");
    }

    /** Plugin version after "_" of major 3 or more, e.g. "vb40_3.9.0". */
    public boolean isVersionSupportMod() {
        String v = version();
        try {
            return Integer.parseInt(v.substring(v.indexOf('_') + 1).split("\\.")[0]) >= 3;
        } catch (Exception e) {
            return false;
        }
    }

    /** The subscription modes offered ("0".."3"), or null. */
    public ArrayList<String> getSubscribeTopicMode() {
        String m = TapatalkEngine.str(config.get("subscribe_topic_mode"));
        return m == null || m.length() == 0 ? null : new ArrayList<String>(Arrays.asList(m.split(",")));
    }

    public boolean isBB() {
        return version().startsWith("bb");
    }

    public boolean isVB() {
        return version().startsWith("vb");
    }

    public boolean isIP() {
        return version().startsWith("ip");
    }

    public boolean isSMF() {
        return version().startsWith("sm");
    }

    public boolean isPB() {
        return version().startsWith("pb");
    }

    public boolean isXF() {
        return version().startsWith("xf");
    }

    public boolean isMB() {
        return version().startsWith("mb");
    }

    public boolean isKN() {
        return version().startsWith("kn");
    }
}
