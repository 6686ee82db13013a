package com.syledor.tapatalkmuslmah.bean;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syledor.tapatalkmuslmah.util.TapatalkEngine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/** A forum of get_forum's tree. */
public class Forum extends BaseBean implements Serializable {
    private String description;
    private String logoURL;
    private String url;
    private boolean newPost;
    private boolean subOnly;
    private ArrayList<Forum> childForums = new ArrayList<Forum>();

    /** A FORUM struct with its children. */
    public static Forum getForum(HashMap map) {
        Forum f = new Forum();
        f.id = TapatalkEngine.str(map.get("forum_id"));
        f.name = TapatalkEngine.str(map.get("forum_name"));
        f.description = TapatalkEngine.str(map.get("description"));
        f.logoURL = TapatalkEngine.str(map.get("logo_url"));
        f.url = TapatalkEngine.str(map.get("url"));
        f.newPost = Boolean.TRUE.equals(map.get("new_post"));
        f.subOnly = Boolean.TRUE.equals(map.get("sub_only"));
        if (map.get("child") instanceof Object[]) {
            for (Object c : (Object[]) map.get("child")) {
                f.childForums.add(getForum((HashMap) c));
            }
        }
        return f;
    }

    /** The forum of that id in a tree, or null. */
    public static Forum find(ArrayList<Forum> forums, String id) {
        if (forums != null) {
            for (Forum f : forums) {
                Forum r = id.equals(f.id) ? f : find(f.childForums, id);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Row: icon, name (bold with new posts), description. */
    public static View getForumView(Forum f, View convertView, ViewGroup parent, ForumStatus fs, Activity act) {
        LinearLayout row = row(act, convertView, f.getIcon(), f.name, f.description);
        ((TextView) ((LinearLayout) row.getChildAt(1)).getChildAt(0)).setTypeface(null,
                f.newPost ? Typeface.BOLD : Typeface.NORMAL);
        return row;
    }

    public ArrayList<Forum> getChildForums() {
        return childForums;
    }

    public String getUrl() {
        return url;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public boolean isSubOnly() {
        return subOnly;
    }

    public void setNewPost(boolean newPost) {
        this.newPost = newPost;
    }
}
