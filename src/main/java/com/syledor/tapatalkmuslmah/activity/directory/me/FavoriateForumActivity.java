package com.syledor.tapatalkmuslmah.activity.directory.me;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.tapatalkmuslmah.adapter.directory.FavoriateForumAdapter;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;
import com.syledor.tapatalkmuslmah.ui.StyleList;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;

/**
 * The saved forums (local, cloud, previous visits), or a full-screen message when there are none. A tap
 * opens the forum with its saved credentials. Runs inside TabMeActivity, which owns its dialogs.
 */
public class FavoriateForumActivity extends Activity {
    public int mFocusItemPosition;
    private FavoriateForumAdapter mAdapter;
    private ListView mList;
    private LinearLayout mMessage;
    private ImageView mMessageImage;
    private TextView mMessageText;
    private Handler mUIhandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ThemeUtil.setTheme(this);
        super.onCreate(savedInstanceState);
        mUIhandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 14) {
                    mAdapter.notifyDataSetChanged();
                } else if (msg.what == 40) {
                    // Icons were copied and credentials moved into the database: rebuild the rows.
                    mAdapter.getFavoriateForum();
                }
            }
        };
        mList = StyleList.get(this);
        mMessage = new LinearLayout(this);
        mMessage.setOrientation(LinearLayout.VERTICAL);
        mMessage.setGravity(Gravity.CENTER);
        mMessageImage = new ImageView(this);
        mMessageText = new TextView(this);
        mMessageText.setGravity(Gravity.CENTER);
        mMessage.addView(mMessageImage);
        mMessage.addView(mMessageText);
        FrameLayout frame = new FrameLayout(this);
        frame.addView(mList);
        frame.addView(mMessage);
        setContentView(frame);
        // The adapter shows or hides the message while it is built, so the views come first.
        mAdapter = new FavoriateForumAdapter(this);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof TapatalkForum) {
                    ((TapatalkForum) item).openTapatalkForum(FavoriateForumActivity.this, true);
                }
            }
        });
    }

    public void getFavorites() {
        mAdapter.getFavoriateForum();
    }

    public void refresh() {
        mAdapter.refresh();
    }

    public void displayFullScreenMessage(String message, int drawableResId) {
        mMessageText.setText(message);
        mMessageImage.setImageResource(drawableResId);
        mList.setVisibility(View.GONE);
        mMessage.setVisibility(View.VISIBLE);
    }

    public void hideFullScreenMessage() {
        mMessage.setVisibility(View.GONE);
        mList.setVisibility(View.VISIBLE);
    }

    /** Called from worker threads; the handler runs the change on the main thread. */
    public void updateUI(int actionType, Object data) {
        Message msg = mUIhandler.obtainMessage();
        msg.what = actionType;
        msg.obj = data;
        mUIhandler.sendMessage(msg);
    }
}
