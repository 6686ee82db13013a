/*
 * Serves as the search results screen, acting as list adapter, row-click listener and scroll
 * listener at once. The constructor builds a title, an empty-result notice and the list, then
 * loads the first page unless the activity is already finishing. refresh sends one engine call per
 * page. parseCallBack appends the returned rows, updates total and clears loadingMore. onScroll
 * keeps asking for pages until the number of listed items reaches total. A tap passes the row's
 * topic and forum ids, plus either the post id or the reply count and new flag, to ThreadActivity.
 */
package com.syledor.tapatalkmuslmah.activity.controller;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.forum.SearchPostActivity;
import com.syledor.tapatalkmuslmah.activity.forum.ThreadActivity;
import com.syledor.tapatalkmuslmah.adapter.forum.ForumRootAdapter;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.ui.StyleList;
import com.syledor.tapatalkmuslmah.util.TapatalkEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * SearchPostActivity's screen: runs the search of "map" (keyword, showposts, forumid, threadid) 20
 * results a page and lists topics or posts; a row opens the thread.
 */
public class SearchController extends ForumRootAdapter implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {
    private static final int PER_PAGE = 20;
    private SearchPostActivity act;
    private HashMap<String, Object> map;
    /**
     * Rows from all pages accumulate here, and the count doubles as the offset for the next page.
     */
    private ArrayList<HashMap> items = new ArrayList<HashMap>();
    /**
     * The server's result count, which limits how far paging goes.
     */
    private int total;
    private TextView title, empty;

    public SearchController(SearchPostActivity act, ForumStatus fs, HashMap<String, Object> map) {
        super(act, fs.getUrl());
        this.act = act;
        this.map = map;
        LinearLayout ll = new LinearLayout(act);
        ll.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(act);
        title.setTextSize(18);
        title.setPadding(8, 8, 8, 8);
        title.setText(act.getString(R.string.search_searching, map.get("keyword")));
        ll.addView(title);
        empty = new TextView(act);
        empty.setText(R.string.search_no_results);
        empty.setVisibility(View.GONE);
        ll.addView(empty);
        ListView lv = StyleList.get(act);
        lv.setAdapter(this);
        lv.setOnItemClickListener(this);
        lv.setOnScrollListener(this);
        ll.addView(lv);
        act.setContentView(ll);
        // a query under the minimum length has already finished the activity (doSearchQuery)
        if (!act.isFinishing()) {
            act.showProgressDlg(act.getString(R.string.SearchDirectoryActivity_loadingsearch));
            refresh();
        }
    }

    /** Loads the next page (the first one when nothing is listed). */
    public void refresh() {
        loadingMore = true;
        String q = (String) map.get("keyword");
        boolean posts = Boolean.TRUE.equals(map.get("showposts"));
        ArrayList<Object> p = new ArrayList<Object>();
        // A forum or thread filter sends one search call with a parameter map. The page is derived
        // from the rows already held, so 40 rows gives page 3.
        if (map.get("forumid") != null || map.get("threadid") != null) {
            HashMap<String, Object> s = new HashMap<String, Object>();
            s.put("keywords", q);
            if (map.get("forumid") != null) s.put("forumid", map.get("forumid"));
            if (map.get("threadid") != null) s.put("threadid", map.get("threadid"));
            s.put("showposts", posts ? 1 : 0);
            s.put("page", items.size() / PER_PAGE + 1);
            s.put("perpage", PER_PAGE);
            p.add(s);
            engine.call("search", p);
        } else {
            // Without a filter, the call gets the keyword and an inclusive start and end index.
            // With 20 rows held, these are 20 and 39.
            p.addAll(Arrays.asList(q, items.size(), items.size() + PER_PAGE - 1));
            engine.call(posts ? "search_post" : "search_topic", p);
        }
    }

    public void parseCallBack(List list) {
        Object r = list.get(1);
        // Index 2 is the success flag and index 1 the result. A result map whose result key is
        // FALSE also counts as an error.
        if (!(Boolean) list.get(2) || Boolean.FALSE.equals(((HashMap) r).get("result"))) {
            HashMap<String, Object> err = new HashMap<String, Object>();
            // A map result supplies its result_text as the message; any other result is passed on
            // as it is.
            err.put("errormessage", r instanceof HashMap ? TapatalkEngine.str(((HashMap) r).get("result_text")) : r);
            act.updateUI(SearchPostActivity.DISPLAYERROR, err);
            return;
        }
        HashMap m = (HashMap) r;
        boolean first = items.isEmpty();
        // Topic searches return topics and post searches return posts; topics wins when both are
        // present.
        Object found = m.containsKey("topics") ? m.get("topics") : m.get("posts");
        for (Object o : (Object[]) found) {
            items.add((HashMap) o);
        }
        Object n = m.containsKey("total_topic_num") ? m.get("total_topic_num") : m.get("total_post_num");
        // When no whole-number count comes back, total falls back to the rows held, and onScroll
        // then asks for no more pages.
        total = n instanceof Integer ? (Integer) n : items.size();
        title.setText(act.getString(R.string.search_results, total, map.get("keyword")));
        empty.setVisibility(total == 0 ? View.VISIBLE : View.GONE);
        loadingMore = false;
        notifyDataSetChanged();
        // The progress dialog was opened for the first page only, so only that page closes it.
        if (first) act.closeProgress();
    }

    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
        // totalCount > 0 keeps an empty list from firing a load before the first page arrives.
        if (!loadingMore && totalCount > 0 && firstVisible + visibleCount >= totalCount && items.size() < total) {
            refresh();
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HashMap m = items.get(position);
        Intent intent = new Intent(act, ThreadActivity.class);
        intent.putExtra("forumStatus", forumStatus);
        intent.putExtra("topic_id", s(m, "topic_id"));
        intent.putExtra("topic_title", s(m, "topic_title"));
        intent.putExtra("forumid", s(m, "forum_id"));
        // Post rows carry post_id. Topic rows instead supply reply_number, which must be an
        // Integer, and new_post.
        if (m.containsKey("post_id")) {
            intent.putExtra("post_id", s(m, "post_id"));
        } else {
            intent.putExtra("reply_count", ((Integer) m.get("reply_number")).intValue());
            intent.putExtra("isNew", Boolean.TRUE.equals(m.get("new_post")));
        }
        act.startActivity(intent);
    }

    private static String s(HashMap m, String key) {
        return TapatalkEngine.str(m.get(key));
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Rows have no stable ids, so the position serves as one.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(act).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        HashMap m = items.get(position);
        // A post row shows author and snippet, while a topic row shows author and forum.
        boolean post = m.containsKey("post_id");
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(s(m, "topic_title"));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(post
                ? s(m, "post_author_name") + ": " + s(m, "short_content")
                : s(m, "topic_author_name") + " @ " + s(m, "forum_name"));
        return convertView;
    }
}
