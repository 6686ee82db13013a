/*
 * Loads the whole forum tree with one get_forum call, stores it in forumStatus.forums, and shows
 * one level of it in the given ListView. path is a stack of the categories opened so far.
 * openForum either descends into a category or hands the forum to a new TopicAdapter, and up pops
 * one level. showTree redraws the current level and makes this adapter the activity's active
 * adapter again. The progress footer stays on from each request until its answer arrives.
 */
package com.syledor.tapatalkmuslmah.adapter.forum;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.tapatalkmuslmah.bean.Forum;
import com.syledor.tapatalkmuslmah.ui.ButtomProgress;
import com.syledor.tapatalkmuslmah.ui.Subsectiontitle;

import java.util.ArrayList;
import java.util.List;

/**
 * The forum tree of get_forum, one level at a time, in the list it is given: header llay (child 0 the
 * title) and a progress footer. A category shows its children; any other forum opens its topics.
 */
public class SubForumAdapter extends ForumRootAdapter {
    public LinearLayout llay;
    /** A forum id to open once the tree is loaded (a link's fid). */
    public String openFid;
    private View footer;
    private ListView list;
    private ArrayList<Forum> forums = new ArrayList<Forum>();
    private ArrayList<Forum> path = new ArrayList<Forum>();

    /**
     * The activity must implement both TopicInterface and ForumActivityStatus. The constructor
     * adds the header and starts loading immediately.
     */
    public SubForumAdapter(Activity act, String url, ListView list) {
        super(act, url);
        this.list = list;
        llay = new LinearLayout(act);
        llay.addView(Subsectiontitle.getSubSectionTitle(act), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        footer = ButtomProgress.get(act);
        // false makes the header row not selectable.
        list.addHeaderView(llay, null, false);
        ((TopicInterface) act).setActiveAdapter(this);
        refresh();
    }

    public void refresh() {
        addFooter();
        engine.call("get_forum", new ArrayList());
    }

    public void parseCallBack(List result) {
        removeFooter();
        // An answer that is not an Object[] is an error, shown as text. The tree and path stay
        // unchanged.
        if (!(result.get(1) instanceof Object[])) {
            Toast.makeText(baseContext, String.valueOf(result.get(1)), Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<Forum> tree = new ArrayList<Forum>();
        for (Object o : (Object[]) result.get(1)) {
            tree.add(Forum.getForum((java.util.HashMap) o));
        }
        // A fresh tree replaces the old one and path is cleared, so every refresh returns to the
        // top level.
        forumStatus.forums = tree;
        path.clear();
        showTree();
        // openFid is used once and then cleared, so a later refresh does not open that forum
        // again.
        Forum f = openFid == null ? null : Forum.find(tree, openFid);
        openFid = null;
        if (f != null) {
            openForum(f);
        }
    }

    /** Back to this list at the current level. */
    public void showTree() {
        // An empty path shows the top level; otherwise the children of the last opened category.
        // Null children become an empty list, so getCount still works.
        forums = path.isEmpty() ? forumStatus.forums : path.get(path.size() - 1).getChildForums();
        if (forums == null) {
            forums = new ArrayList<Forum>();
        }
        // The title falls back to the forum URL when there is no name.
        String name = path.isEmpty() ? forumStatus.tapatalkForum.getName() : path.get(path.size() - 1).getName();
        ((TextView) llay.getChildAt(0)).setText(name == null ? forumStatus.getUrl() : name);
        ((TopicInterface) baseContext).setActiveAdapter(this);
        notifyDataSetChanged();
    }

    /** A category shows its children, any other forum its topics. */
    public void openForum(Forum f) {
        // A category without children opens as a forum and lists its topics.
        if (f.isSubOnly() && f.getChildForums().size() > 0) {
            path.add(f);
            showTree();
        } else {
            addFooter();
            // The TopicAdapter receives this adapter, so it can remove the footer when its own
            // load finishes.
            TopicAdapter t = new TopicAdapter(baseContext, forumStatus.getUrl(), f, this);
            if (!t.loadingMore) {
                // restored from the session cache
                t.setSectionTitle(t.getTotalTopicNum());
                // The footer stays only while the topic list has more to load.
                if (!t.isFootNeeded()) {
                    removeFooter();
                }
            }
        }
    }

    /** One level up; false at the top. */
    public boolean up() {
        // Returns false at the top, so the caller can handle back itself.
        if (path.isEmpty()) {
            return false;
        }
        path.remove(path.size() - 1);
        showTree();
        return true;
    }

    public void addFooter() {
        // Checks for any footer at all, so repeated calls add this one only once.
        if (list.getFooterViewsCount() == 0) {
            list.addFooterView(footer, null, false);
        }
    }

    public void removeFooter() {
        // ListView returns false when the footer is absent, so calling this twice does no harm.
        list.removeFooterView(footer);
    }

    public int getCount() {
        return forums.size();
    }

    public Object getItem(int position) {
        return forums.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Forum.getForumView draws each row.
        return Forum.getForumView(forums.get(position), convertView, parent, forumStatus, baseContext);
    }
}
