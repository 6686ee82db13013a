/*
 * Runs the forum screen as an ActivityGroup whose tabs are built in code. onCreate shows progress
 * dialog 0 and starts get_config. ConfigAdapter later calls updateUI, which closes the progress
 * dialog, rebuilds the more tab and creates or refreshes the SubForumAdapter. The tree and every
 * topic list share one ListView, and show swaps which adapter feeds it. Tapping a Forum row opens
 * it through subAdapter, and tapping a Topic row starts ThreadActivity. Topic lists stack up in
 * opened, and back() unwinds them, then climbs the tree.
 */
package com.syledor.tapatalkmuslmah.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.syledor.tapatalkmuslmah.activity.forum.ForumActivityStatus;
import com.syledor.tapatalkmuslmah.activity.forum.TabMoreActivity;
import com.syledor.tapatalkmuslmah.activity.forum.ThreadActivity;
import com.syledor.tapatalkmuslmah.ads.AdsService;
import com.syledor.tapatalkmuslmah.adapter.forum.ConfigAdapter;
import com.syledor.tapatalkmuslmah.adapter.forum.ForumRootAdapter;
import com.syledor.tapatalkmuslmah.adapter.forum.MoreAdapter;
import com.syledor.tapatalkmuslmah.adapter.forum.SubForumAdapter;
import com.syledor.tapatalkmuslmah.adapter.forum.TopicAdapter;
import com.syledor.tapatalkmuslmah.adapter.forum.TopicInterface;
import com.syledor.tapatalkmuslmah.bean.Forum;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.bean.Topic;
import com.syledor.tapatalkmuslmah.ui.StyleList;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;
import com.syledor.tapatalkmuslmah.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The forum screen (extras "forumStatus" and optional "ids" fid/tid/pid): a forums tab (the tree, then
 * a forum's topics in the same list) and the more tab. Start: get_config, login when credentials are
 * saved (asked for in dialog 3 when a login is marked but none are saved), then get_forum.
 */
public class ForumNavigationActivity extends ActivityGroup implements TopicInterface, ForumActivityStatus {
    /**
     * Indexed by the menu item ids 0 to 2 in onOptionsItemSelected.
     */
    static final String[] MODES = {TopicAdapter.TOPIC_RETRIEVE_MODE_NORMAL, TopicAdapter.TOPIC_RETRIEVE_MODE_ANN,
            TopicAdapter.TOPIC_RETRIEVE_MODE_STICKY};
    static final int MENU_MARK_READ = 10;
    public static final int DIALOG_LOGIN = 3;
    ForumStatus forumStatus;
    public TabHost tabHost;
    public ListView list;
    public SubForumAdapter subAdapter;
    public ForumRootAdapter activeAdapter;
    /** Opened topic lists, the shown one last; its mode is mode. */
    private ArrayList<TopicAdapter> opened = new ArrayList<TopicAdapter>();
    /**
     * Empty means the normal list. Any other mode turns off scroll paging and topic caching.
     */
    private String mode = "";
    /**
     * Deep-link ids are used once by the first updateUI, then set to null.
     */
    private HashMap<String, String> ids;

    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtil.setTheme(this);
        super.onCreate(savedInstanceState);
        AdsService.init(this);
        forumStatus = (ForumStatus) getIntent().getSerializableExtra("forumStatus");
        ids = (HashMap<String, String>) getIntent().getSerializableExtra("ids");
        // This one list is shared by the tree and every topic adapter.
        list = StyleList.get(this);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object o = parent.getItemAtPosition(position);
                if (o instanceof Forum) {
                    subAdapter.openForum((Forum) o);
                } else if (o instanceof Topic) {
                    Topic t = (Topic) o;
                    openThread(t.getId(), null, t.getForumId(), t);
                }
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int state) {
            }

            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Paging happens only in normal mode, once the last row is visible. For example,
                // first=10, visible=8 and total=18 gives 18 >= 18, so the next page loads.
                if (activeAdapter instanceof TopicAdapter && first + visible >= total && mode.length() == 0) {
                    TopicAdapter t = (TopicAdapter) activeAdapter;
                    // onScroll fires many times while scrolling; loadingMore stops a second
                    // request before the first returns.
                    if (!t.loadingMore && t.isFootNeeded()) {
                        t.getTopic();
                    }
                }
            }
        });
        tabHost = new TabHost(this);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        TabWidget tw = new TabWidget(this);
        // setup() looks up these two framework ids to find the tab strip and content area in a
        // hand-built TabHost.
        tw.setId(android.R.id.tabs);
        FrameLayout fl = new FrameLayout(this);
        fl.setId(android.R.id.tabcontent);
        ll.addView(tw, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.addView(fl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tabHost.addView(ll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(tabHost);
        // Passing the LocalActivityManager lets a tab use an embedded activity as its content,
        // which the more tab needs.
        tabHost.setup(getLocalActivityManager());
        tabHost.addTab(tabHost.newTabSpec("forum").setIndicator(label(R.string.forum_tab_forums))
                .setContent(new TabHost.TabContentFactory() {
                    public View createTabContent(String tag) {
                        return list;
                    }
                }));
        tabHost.addTab(tabHost.newTabSpec("more").setIndicator(label(R.string.forum_tab_more))
                .setContent(new TabHost.TabContentFactory() {
                    public View createTabContent(String tag) {
                        Intent i = new Intent(ForumNavigationActivity.this, TabMoreActivity.class);
                        // Starts TabMoreActivity under the tag "more"; onBackPressed and updateUI
                        // fetch it back by that same tag.
                        View v = getLocalActivityManager().startActivity(tag, i.putExtra("forumStatus", forumStatus))
                                .getDecorView();
                        ((TabMoreActivity) getLocalActivityManager().getActivity(tag)).screen = ForumNavigationActivity.this;
                        return v;
                    }
                }));
        // Progress dialog 0 stays up until updateUI calls closeProgress.
        showProgress();
        new ConfigAdapter(this, forumStatus.getUrl()).get_config();
    }

    private TextView label(int text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 12, 0, 12);
        return tv;
    }

    /** ThreadActivity with the extras it reads. */
    void openThread(String topicId, String postId, String forumId, Topic t) {
        Intent i = new Intent(this, ThreadActivity.class);
        i.putExtra("forumStatus", forumStatus);
        i.putExtra("topic_id", topicId);
        i.putExtra("post_id", postId);
        i.putExtra("forumid", forumId);
        if (t != null) {
            i.putExtra("topic", t);
            i.putExtra("topic_title", t.getTitle());
            i.putExtra("reply_count", t.getReplyCount());
            i.putExtra("isNew", t.isNewPost());
        }
        // isAnn reflects the mode of the list shown when the thread is opened.
        i.putExtra("isAnn", mode.equals(TopicAdapter.TOPIC_RETRIEVE_MODE_ANN));
        startActivity(i);
    }

    /** A topic list (TopicAdapter calls this from its constructor) or the tree. */
    public void setActiveAdapter(ForumRootAdapter adapter) {
        // Only topic lists are pushed; the tree adapter is never put on the stack.
        if (adapter instanceof TopicAdapter) {
            opened.add((TopicAdapter) adapter);
        }
        show(adapter);
    }

    private void show(ForumRootAdapter adapter) {
        activeAdapter = adapter;
        // The adapter gets the list reference before it becomes the list's adapter.
        adapter.mListView = list;
        list.setAdapter(adapter);
    }

    public void setTabAdapter(ForumRootAdapter adapter) {
    }

    /** Back: the previous topic list, then the tree one level up; false at the top of the tree. */
    boolean back() {
        if (opened.isEmpty()) {
            // Returns false before config has created subAdapter, or when subAdapter.up() reports
            // nothing to climb.
            return subAdapter != null && subAdapter.up();
        }
        TopicAdapter t = opened.remove(opened.size() - 1);
        // Cancels the removed list's pending work. It caches its topics only in normal mode and
        // only when no page is still loading.
        t.setOpCancel(true);
        if (mode.length() == 0 && !t.loadingMore) {
            t.cacheTopicData();
        }
        // After Back the mode is always normal again, for whichever list comes next.
        mode = "";
        if (opened.isEmpty()) {
            subAdapter.removeFooter();
            subAdapter.showTree();
        } else {
            TopicAdapter prev = opened.get(opened.size() - 1);
            // The footer follows whether the revealed list still has more pages.
            if (prev.isFootNeeded()) {
                subAdapter.addFooter();
            } else {
                subAdapter.removeFooter();
            }
            show(prev);
            // The revealed list's section title is redrawn with its own topic total.
            prev.setSectionTitle(prev.getTotalTopicNum());
        }
        return true;
    }

    /** On the more tab, Back goes to its onKeyDown first, which returns from who's online or the inbox to its rows. */
    public void onBackPressed() {
        TabMoreActivity more = (TabMoreActivity) getLocalActivityManager().getActivity("more");
        // Tab 1 is the more tab. When its container shows anything but the entry rows, Back goes
        // to TabMoreActivity first.
        if (tabHost.getCurrentTab() == 1 && more.container.getDisplayedChild() != MoreAdapter.ENTRYINMORE) {
            more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else if (!back()) {
            super.onBackPressed();
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt before each display, so the items match the current adapter. Items 0
        // to 2 pick a list mode.
        menu.clear();
        if (activeAdapter instanceof TopicAdapter) {
            menu.add(Menu.NONE, 0, Menu.NONE, R.string.forum_mode_normal);
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.forum_mode_ann);
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.forum_mode_top);
            if (forumStatus.isLogin()) {
                menu.add(Menu.NONE, MENU_MARK_READ, Menu.NONE, R.string.forum_mark_read);
            }
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (!(activeAdapter instanceof TopicAdapter)) {
            // Outside a topic list, no items were added, so the call goes to the default handling.
            return super.onOptionsItemSelected(item);
        }
        TopicAdapter t = (TopicAdapter) activeAdapter;
        if (item.getItemId() == MENU_MARK_READ) {
            t.markForumRead();
        } else {
            // The topic cache of this forum would stand in for the other mode's list, so it goes.
            t.setOpCancel(true);
            // The current list leaves the stack. The new TopicAdapter's constructor calls
            // setActiveAdapter, which pushes the replacement.
            opened.remove(t);
            Util.cleanCache("session/" + forumStatus.getCachePath());
            // The item id doubles as the index into MODES, so only ids 0 to 2 may reach this line.
            mode = MODES[item.getItemId()];
            subAdapter.addFooter();
            new TopicAdapter(this, forumStatus.getUrl(), t.getForum(), subAdapter, mode);
        }
        return true;
    }

    /** ConfigAdapter.READY or LOGGED_OUT: the more tab is rebuilt and the tree (re)loads. */
    public void updateUI(int actionType, Object data) {
        closeProgress();
        TabMoreActivity more = (TabMoreActivity) getLocalActivityManager().getActivity("more");
        // getActivity returns null while the more tab has never been built, so there is nothing to
        // rebuild.
        if (more != null) {
            more.build();
        }
        if (ids != null) {
            // A tid or pid opens that thread straight away, with fid as its forum.
            if (ids.containsKey("tid") || ids.containsKey("pid")) {
                openThread(ids.get("tid"), ids.get("pid"), ids.get("fid"), null);
            }
        }
        if (subAdapter == null) {
            subAdapter = new SubForumAdapter(this, forumStatus.getUrl(), list);
        } else {
            // On later calls, every open topic list is unwound first; each back() pops one, so the
            // loop ends.
            while (!opened.isEmpty()) {
                back();
            }
            subAdapter.refresh();
        }
        if (ids != null && !ids.containsKey("tid") && !ids.containsKey("pid")) {
            // With only an fid, the forum is handed to subAdapter to open once its tree is ready.
            subAdapter.openFid = ids.get("fid");
        }
        // Cleared so a later call, such as a logout, does not repeat the deep link.
        ids = null;
    }

    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_LOGIN) {
            final LinearLayout v = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.textentry, null);
            // The dialog cannot be dismissed by Back or an outside tap. Cancel still carries on
            // without a login, by calling updateUI READY directly.
            return new AlertDialog.Builder(this).setTitle(R.string.forumnavigateactivity_menu_login).setView(v)
                    .setCancelable(false)
                    .setPositiveButton(R.string.forumnavigateactivity_menu_login, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            // Fields are read by child position 1 and 3 of textentry, as in the
                            // login_mod dialog.
                            forumStatus.tapatalkForum.setUserName(((EditText) v.getChildAt(1)).getText().toString());
                            forumStatus.tapatalkForum.setPassword(((EditText) v.getChildAt(3)).getText().toString());
                            showProgress();
                            new ConfigAdapter(ForumNavigationActivity.this, forumStatus.getUrl()).authorize_user();
                        }
                    }).setNegativeButton(R.string.dlg_negative_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            updateUI(ConfigAdapter.READY, null);
                        }
                    }).create();
        }
        // Every other id, including the 0 used by showProgress, gets the indeterminate connecting
        // dialog.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.connecting_to_server));
        pd.setIndeterminate(true);
        return pd;
    }

    public void showProgress() {
        showDialog(0);
    }

    public void closeProgress() {
        try {
            // dismissDialog throws when dialog 0 was never shown, so the exception is caught and
            // ignored, and the call works in any state.
            dismissDialog(0);
        } catch (Exception e) {
        }
    }

    public void updateDialog(int dialogId) {
    }

    public ForumStatus getForumStatus() {
        return forumStatus;
    }

    protected void onDestroy() {
        // Cancels pending work in every open topic list before the activity is torn down.
        for (TopicAdapter t : opened) {
            t.setOpCancel(true);
        }
        super.onDestroy();
    }
}
