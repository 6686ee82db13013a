/*
 * Gives every forum list adapter the same base: the activity, the activity's ForumStatus, a
 * TapatalkEngine created with this adapter as its callback, and shared flags for cancelling and
 * paging. Each engine answer reaches callBack and passes unchanged to the subclass's
 * parseCallBack. Subclasses issue their own requests from refresh.
 */
package com.syledor.tapatalkmuslmah.adapter.forum;

import android.app.Activity;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.syledor.tapatalkmuslmah.activity.forum.ForumActivityStatus;
import com.syledor.tapatalkmuslmah.adapter.CallBackInterface;
import com.syledor.tapatalkmuslmah.bean.Forum;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.util.AsyncBitmapLoader;
import com.syledor.tapatalkmuslmah.util.TapatalkEngine;
import com.syledor.tapatalkmuslmah.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Base of the forum screens' adapters: the forum's status, its XML-RPC engine and shared list state. */
public abstract class ForumRootAdapter extends BaseAdapter implements CallBackInterface {
    /**
     * Static, so a single loader serves every adapter instance.
     */
    public static AsyncBitmapLoader asyncLoader = new AsyncBitmapLoader();
    protected Activity baseContext;
    protected ForumStatus forumStatus;
    protected TapatalkEngine engine;
    protected boolean tryTwice;
    protected boolean isOpCancel;
    protected String cacheFile;
    protected String cacheFileIcon;
    protected Util.BitMapLoader bmLoader;
    protected Forum mForum;
    public boolean loadingMore;
    public ListView mListView;
    protected HashMap<String, Object> icons = new HashMap<String, Object>();

    public ForumRootAdapter(Activity context, String forumUrl) {
        baseContext = context;
        // The context must implement ForumActivityStatus. The engine is built with this adapter,
        // so the subclass's parseCallBack receives its answers.
        forumStatus = ((ForumActivityStatus) context).getForumStatus();
        engine = new TapatalkEngine(this, forumStatus, context);
        // Icons are cached per forum, in a folder under the long-term cache.
        cacheFileIcon = "longterm/" + forumStatus.getCachePath() + "/icons";
    }

    public String getLogoNameFromUrl(String logoUrl) {
        // The file is named by the URL's String.hashCode, which can be negative, so two URLs with
        // the same hash share one file.
        return cacheFileIcon + "/" + logoUrl.hashCode();
    }

    public abstract void refresh();

    public abstract void parseCallBack(List result);

    /**
     * The whole list is passed on, including the method name at index 0.
     */
    public void callBack(ArrayList list) {
        parseCallBack(list);
    }

    public boolean isOpCancel() {
        return isOpCancel;
    }

    public void setOpCancel(boolean cancel) {
        // ThreadAdapter and PMContentAdapter set this to true when they are torn down.
        isOpCancel = cancel;
    }

    public void updateSubclassDialog(int tag) {
    }
}
