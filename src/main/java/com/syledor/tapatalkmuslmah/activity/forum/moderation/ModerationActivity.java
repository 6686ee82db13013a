/*
 * Lists what waits for moderation. onCreate queues one server method and one title per kind the
 * forum's flags allow, and next sends the head of the queue. Each callBack drops that method and
 * title, appends a title row with the count and a row per returned item, then calls next, so
 * sections load one at a time in queue order. items parallels the adapter rows, null for titles,
 * so a tap finds its topic or post and opens ThreadActivity.
 */
package com.syledor.tapatalkmuslmah.activity.forum.moderation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.forum.ThreadActivity;
import com.syledor.tapatalkmuslmah.adapter.CallBackInterface;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.util.TapatalkEngine;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;

import java.util.ArrayList;
import java.util.HashMap;

import static com.syledor.tapatalkmuslmah.util.TapatalkEngine.str;

/**
 * What waits for a moderator, as the forum's flags allow: unapproved, deleted and reported topics and
 * posts, one titled section each. A row opens its thread (at the post for posts).
 */
public class ModerationActivity extends Activity implements CallBackInterface, AdapterView.OnItemClickListener {
    private ForumStatus forumStatus;
    private ArrayAdapter<String> rows;
    /** Per row: the topic or post, null for a section title. */
    private ArrayList<HashMap> items = new ArrayList<HashMap>();
    /**
     * methods and titles are parallel queues: the title at index 0 names the section of the method
     * at index 0.
     */
    private ArrayList<String> methods = new ArrayList<String>();
    private ArrayList<Integer> titles = new ArrayList<Integer>();
    private TapatalkEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtil.setTheme(this);
        super.onCreate(savedInstanceState);
        forumStatus = (ForumStatus) getIntent().getSerializableExtra("forumStatus");
        ListView list = new ListView(this);
        rows = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(rows);
        list.setOnItemClickListener(this);
        setContentView(list);
        // With approval and report flags only, for example, the queue holds three methods.
        if (forumStatus.isModApprove()) {
            add("m_get_moderate_topic", R.string.mod_pending_topics);
            add("m_get_moderate_post", R.string.mod_pending_posts);
        }
        if (forumStatus.isModDelete()) {
            add("m_get_delete_topic", R.string.mod_deleted_topics);
            add("m_get_delete_post", R.string.mod_deleted_posts);
        }
        if (forumStatus.isModReport()) {
            add("m_get_report_post", R.string.mod_reported);
        }
        engine = new TapatalkEngine(this, forumStatus, this);
        next();
    }

    private void add(String method, int title) {
        methods.add(method);
        titles.add(title);
    }

    private void next() {
        // With no flag set nothing is requested and the list stays empty.
        if (!methods.isEmpty()) {
            engine.call(methods.get(0), new ArrayList());
        }
    }

    public void callBack(ArrayList list) {
        // Only one request is out at a time, so this answer belongs to the head of the queue,
        // which is removed before next sends the following one.
        methods.remove(0);
        // A non-map answer counts as an empty map, giving a section titled with (0).
        HashMap m = list.get(1) instanceof HashMap ? (HashMap) list.get(1) : new HashMap();
        // The rows are taken from topics, else posts, else reports.
        Object o = m.containsKey("topics") ? m.get("topics") : m.containsKey("posts") ? m.get("posts") : m.get("reports");
        Object[] found = o instanceof Object[] ? (Object[]) o : new Object[0];
        items.add(null);
        // A section with three results reads, for example, "Pending topics (3)".
        rows.add(getString(titles.remove(0)) + " (" + found.length + ")");
        for (Object x : found) {
            HashMap t = (HashMap) x;
            items.add(t);
            // A row with a post_id adds author and short content, as "  Title - ann: hello".
            rows.add("  " + str(t.get("topic_title")) + (t.containsKey("post_id")
                    ? " - " + str(t.get("post_author_name")) + ": " + str(t.get("short_content")) : ""));
        }
        next();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions index items directly; a title row holds null and ignores the tap.
        HashMap t = items.get(position);
        if (t == null) {
            return;
        }
        Intent i = new Intent(this, ThreadActivity.class);
        i.putExtra("forumStatus", forumStatus);
        i.putExtra("topic_id", str(t.get("topic_id")));
        i.putExtra("topic_title", str(t.get("topic_title")));
        i.putExtra("forumid", str(t.get("forum_id")));
        i.putExtra("post_id", str(t.get("post_id")));
        startActivity(i);
    }

    public boolean isOpCancel() {
        return false;
    }

    public void setOpCancel(boolean cancel) {
    }

    public void updateSubclassDialog(int tag) {
    }
}
