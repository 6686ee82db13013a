/*
 * Shows the recommended forums under a title row and opens the forum the user taps, first passing
 * its index to the adapter's saveFavoriate. Adapters and engines report through updateUI, which
 * wraps the action and data in a Message for a Handler made in onCreate, so handleMessage runs on
 * that thread's looper and refreshes the list for action 39 or the icons for action 14. The
 * progress and dialog callbacks do nothing, and getForumStatus returns null.
 */
package com.syledor.tapatalkmuslmah.activity.directory.me;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.forum.ForumActivityStatus;
import com.syledor.tapatalkmuslmah.adapter.directory.RecommendForumAdapter;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;
import com.syledor.tapatalkmuslmah.ui.StyleList;
import com.syledor.tapatalkmuslmah.ui.Subsectiontitle;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;

/** Recommended forums (without the favorites and the ignored ones); a tap opens the forum. */
public class RecommendForumActivity extends Activity implements ForumActivityStatus {
    private RecommendForumAdapter mAdapter;
    private Handler mUIhandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView at the end of onCreate; Android
        // throws if this comes later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The theme is applied before super.onCreate so the window is built with it.
        ThemeUtil.setTheme(this);
        super.onCreate(savedInstanceState);
        mUIhandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 39) {
                    mAdapter.notifyDataSetChanged();
                } else if (msg.what == 14) {
                    mAdapter.updateIcons();
                }
            }
        };
        ListView list = StyleList.get(this);
        TextView title = Subsectiontitle.getSubSectionTitle(this);
        title.setText(getString(R.string.dir_recommended));
        // The title is passed as not selectable, so it never takes part in clicks, but it still
        // counts toward the list positions.
        list.addHeaderView(title, null, false);
        mAdapter = new RecommendForumAdapter(this);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include the header rows, so their count is subtracted: with the one
                // title row, tapping the first forum gives position 1 and index 0.
                int i = position - ((ListView) parent).getHeaderViewsCount();
                // Saved as a favorite only when the auto-add setting is on.
                mAdapter.saveFavoriate(i, RecommendForumActivity.this);
                ((TapatalkForum) mAdapter.getItem(i)).openTapatalkForum(RecommendForumActivity.this, false);
            }
        });
        setContentView(list);
    }

    public void updateUI(int actionType, Object data) {
        // obtainMessage takes a Message already targeted at this handler, so sendMessage queues it
        // for handleMessage above.
        Message msg = mUIhandler.obtainMessage();
        msg.what = actionType;
        msg.obj = data;
        mUIhandler.sendMessage(msg);
    }

    public void showProgress() {
    }

    public void closeProgress() {
    }

    public void updateDialog(int dialogId) {
    }

    public ForumStatus getForumStatus() {
        return null;
    }
}
