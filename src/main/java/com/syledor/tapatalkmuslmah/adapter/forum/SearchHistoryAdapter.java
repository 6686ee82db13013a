/*
 * Keeps SearchActivity's search form in row 0 and up to twenty earlier searches after it. initView
 * builds the form, and it must run before the list asks for row 0, because getView returns that
 * view. A search builds a map from the form, moves it to index 1, trims the list, writes the
 * history without the form row to the forum's cache, and opens SearchPostActivity. threadId
 * restricts searches to one topic, and setForumId to one forum when the toggle is on.
 */
package com.syledor.tapatalkmuslmah.adapter.forum;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.forum.ForumChooserActivity;
import com.syledor.tapatalkmuslmah.activity.forum.SearchActivity;
import com.syledor.tapatalkmuslmah.activity.forum.SearchPostActivity;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SearchActivity's list: row 0 is the search form, the rows after it are earlier searches of this
 * forum (newest first, kept in the cache). Each entry is the HashMap SearchPostActivity gets as "map".
 */
public class SearchHistoryAdapter extends BaseAdapter {
    /**
     * The number of history entries kept. With the form row, list holds at most MAX + 1 entries.
     */
    private static final int MAX = 20;
    public String threadId;
    public TextView categroiesText;
    public ToggleButton advanceTogglebutton;
    /** Index 0 stands for the form row; the history follows. */
    public ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    private SearchActivity act;
    private ForumStatus forumStatus;
    private String forumId, cachePath;
    private View form;
    private EditText query;
    private RadioButton posts;

    public SearchHistoryAdapter(SearchActivity act, ForumStatus fs) {
        this.act = act;
        forumStatus = fs;
        // One history file per forum, kept in the long-term cache.
        cachePath = "longterm/" + fs.getCachePath() + "/search_history";
        // The empty map goes in before the saved history, so history entries start at index 1.
        list.add(new HashMap<String, Object>());
        Object saved = Util.getCacheData(cachePath);
        // If the cache holds nothing, or holds something other than an ArrayList, only the form
        // row remains.
        if (saved instanceof ArrayList) {
            list.addAll((ArrayList) saved);
        }
    }

    /**
     * threadId is read only here, so it must be set before this is called.
     */
    public void initView() {
        LinearLayout ll = new LinearLayout(act);
        ll.setOrientation(LinearLayout.VERTICAL);
        query = new EditText(act);
        query.setHint(R.string.search_query_hint);
        query.setSingleLine();
        ll.addView(query);
        RadioGroup type = new RadioGroup(act);
        type.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton topics = new RadioButton(act);
        topics.setText(R.string.search_topics);
        type.addView(topics);
        posts = new RadioButton(act);
        posts.setText(R.string.search_posts);
        type.addView(posts);
        // RadioGroup gives buttons added without an id an id of their own, so getId() is valid
        // here. Topics is the default type.
        type.check(topics.getId());
        ll.addView(type);
        advanceTogglebutton = new ToggleButton(act);
        // The label is the same on and off. The checked state only shows or hides the categories
        // row.
        advanceTogglebutton.setTextOn(act.getString(R.string.search_in_forum));
        advanceTogglebutton.setTextOff(act.getString(R.string.search_in_forum));
        advanceTogglebutton.setChecked(false);
        ll.addView(advanceTogglebutton);
        categroiesText = new TextView(act);
        categroiesText.setText(R.string.searchactivity_search_categroies_text);
        categroiesText.setTextSize(18);
        categroiesText.setPadding(8, 8, 8, 8);
        categroiesText.setVisibility(View.GONE);
        ll.addView(categroiesText);
        advanceTogglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                categroiesText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        categroiesText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The forum chooser returns to SearchActivity with request code 1.
                act.startActivityForResult(new Intent(act, ForumChooserActivity.class)
                        .putExtra("forumStatus", forumStatus), 1);
            }
        });
        if (threadId != null) {
            // in-thread search: posts of this topic only
            type.setVisibility(View.GONE);
            advanceTogglebutton.setVisibility(View.GONE);
        }
        Button go = new Button(act);
        go.setText(R.string.search_button);
        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                search();
            }
        });
        ll.addView(go);
        TextView history = new TextView(act);
        history.setText(R.string.search_history);
        ll.addView(history);
        // Kept for row 0. getView returns this same view every time.
        form = ll;
    }

    public void setForumId(String forumId) {
        this.forumId = forumId;
    }

    private void search() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // The keyword is trimmed. An empty keyword is still searched and saved.
        map.put("keyword", query.getText().toString().trim());
        // A search inside a thread is always a post search.
        map.put("showposts", Boolean.valueOf(posts.isChecked() || threadId != null));
        if (threadId != null) {
            map.put("threadid", threadId);
        } else if (advanceTogglebutton.isChecked() && forumId != null) {
            map.put("forumid", forumId);
            map.put("forumname", categroiesText.getText().toString());
        }
        // HashMap equality compares entries, so an identical earlier search is removed before
        // being re-added at index 1. The form row's empty map never matches, because keyword and
        // showposts are always set.
        list.remove(map);
        list.add(1, map);
        // Example: with 20 saved searches, a new one makes 22 entries; removing index 21 leaves
        // 21.
        while (list.size() > MAX + 1) {
            list.remove(MAX + 1);
        }
        // The form row is left out of the cache. The subList is copied into a new ArrayList, so
        // the cached object is a separate list.
        Util.cacheData(cachePath, new ArrayList<HashMap<String, Object>>(list.subList(1, list.size())));
        notifyDataSetChanged();
        Intent intent = new Intent(act, SearchPostActivity.class);
        intent.putExtra("map", map);
        intent.putExtra("forumStatus", forumStatus);
        act.startActivity(intent);
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * The form row is not clickable as a list item.
     */
    @Override
    public boolean isEnabled(int position) {
        return position > 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Keeps the form view out of recycling, so it is never handed back as convertView for a
        // history row.
        return position == 0 ? IGNORE_ITEM_VIEW_TYPE : 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return form;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(act).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        HashMap<String, Object> m = list.get(position);
        // A thread search is labelled as such. Otherwise the forum name is shown if one was saved,
        // else nothing. trim() removes the trailing space when there is no label.
        String where = m.get("threadid") != null ? act.getString(R.string.search_in_thread)
                : m.get("forumname") != null ? act.getString(R.string.searchactivity_search_topic_title_in)
                + m.get("forumname") : "";
        ((TextView) convertView.findViewById(android.R.id.text1)).setText((String) m.get("keyword"));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText((act.getString(Boolean.TRUE.equals(
                m.get("showposts")) ? R.string.search_posts : R.string.search_topics) + " " + where).trim());
        return convertView;
    }
}
