/*
 * Turns one post map from a get_thread response into public fields, with its attachments as Attach
 * items. Any missing or wrongly typed value falls back to a default instead of failing.
 */
package com.syledor.tapatalkmuslmah.bean;

import android.view.View;
import android.widget.ImageView;

import com.syledor.tapatalkmuslmah.util.TapatalkEngine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/** A post of get_thread (POST struct). */
public class PostData {
    public String postId, content, authorName, iconUrl;
    public Date time;
    public boolean canBan, canEdit, canDelete;
    public ArrayList<Attach> attachments = new ArrayList<Attach>();

    public PostData(HashMap m) {
        postId = TapatalkEngine.str(m.get("post_id"));
        content = TapatalkEngine.str(m.get("post_content"));
        authorName = TapatalkEngine.str(m.get("post_author_name"));
        iconUrl = TapatalkEngine.str(m.get("icon_url"));
        // The time is kept only when the value is already a Date; anything else leaves it null.
        time = m.get("post_time") instanceof Date ? (Date) m.get("post_time") : null;
        // Boolean.TRUE.equals makes a missing, null or non-Boolean flag read as false.
        canBan = Boolean.TRUE.equals(m.get("can_ban"));
        canEdit = Boolean.TRUE.equals(m.get("can_edit"));
        canDelete = Boolean.TRUE.equals(m.get("can_delete"));
        // Attachments are read only when the value is an array; each element is cast to HashMap,
        // so a non-map element throws ClassCastException.
        if (m.get("attachments") instanceof Object[]) {
            for (Object o : (Object[]) m.get("attachments")) {
                HashMap a = (HashMap) o;
                Attach at = new Attach();
                at.filename = TapatalkEngine.str(a.get("filename"));
                at.url = TapatalkEngine.str(a.get("url"));
                at.contentType = TapatalkEngine.str(a.get("content_type"));
                // The size is 0 unless the value is an Integer, so a missing size or one of
                // another type gives 0.
                at.filesize = a.get("filesize") instanceof Integer ? (Integer) a.get("filesize") : 0;
                attachments.add(at);
            }
        }
    }

    public String getRealName() {
        return authorName;
    }

    /** An attachment and, once shown, its row's icon and view button. */
    public static class Attach {
        /**
         * The constructor fills filename, url and contentType only; mimeType and file stay null
         * here.
         */
        public String filename, url, contentType, mimeType, file;
        public int filesize;
        public ImageView iconView;
        public View viewButton;
    }
}
