/*
 * Describes one forum, built from a directory JSON object or filled from a saved favorite row. It
 * opens the forum through a ForumStatus and draws its list rows, including a recommendation row
 * with a close button.
 */
package com.syledor.tapatalkmuslmah.bean;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syledor.tapatalkmuslmah.adapter.directory.RecommendForumAdapter;
import com.syledor.tapatalkmuslmah.util.Util;

import org.json.JSONObject;

import java.io.Serializable;

/** A forum of the directory or a saved favorite (user name and password in plain text, may be null). */
public class TapatalkForum extends BaseBean implements Serializable {
    private String url;
    private String iconUrl;
    private String description;
    /**
     * userName and password are the values FavoriateSqlHelper stores and reads back.
     */
    private String userName;
    private String password;
    private String userId;

    /** Reads id, name, url, icon and description; queues the icon on loader. */
    public static TapatalkForum getForum(JSONObject json, Util.BitMapLoader loader, String userName) {
        TapatalkForum f = new TapatalkForum();
        f.id = str(json, "id");
        f.name = str(json, "name");
        f.url = str(json, "url");
        f.iconUrl = str(json, "icon");
        f.description = str(json, "description");
        f.userName = userName;
        // The icon is queued only when the JSON gives a non-empty icon URL.
        if (loader != null && f.iconUrl != null && f.iconUrl.length() > 0) {
            loader.addElement(f, f.iconUrl);
        }
        return f;
    }

    private static String str(JSONObject json, String key) {
        // isNull is true for a missing key or a JSON null, so both give null instead of a string.
        return json.isNull(key) ? null : json.optString(key);
    }

    public void openTapatalkForum(Activity act, boolean shouldLogin) {
        ForumStatus fs = ForumStatus.initialForumStatus(act, this);
        // A login asked for is marked as EntryActivity marks saved credentials; the forum screen asks for them if none.
        fs.setLogin(shouldLogin);
        Util.openForumByUrl(act, fs, false);
    }

    public View getForumView(int position, View convertView, ViewGroup parent, Activity act) {
        return row(act, convertView, getIcon(), name, url);
    }

    /** The forum row plus a button that drops the forum from the recommendations. */
    public View getForumViewRecommend(final int position, View convertView, ViewGroup parent, Activity act,
                                      final RecommendForumAdapter adapter) {
        LinearLayout row = row(act, convertView, getIcon(), name, url);
        // A fresh row has two children and gets the close icon as its third; a recycled row that
        // already has it reuses it.
        if (row.getChildCount() == 2) {
            ImageView ignore = new ImageView(act);
            ignore.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            // Not focusable, so the icon does not take focus from the list row.
            ignore.setFocusable(false);
            row.addView(ignore);
        }
        // The listener is set again on every call, so a recycled row drops the position it showed
        // before.
        row.getChildAt(2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                adapter.ignore(position);
            }
        });
        return row;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
