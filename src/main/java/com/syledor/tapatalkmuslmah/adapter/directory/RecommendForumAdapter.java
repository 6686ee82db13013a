/*
 * Builds a list of recommended forums for the user. On construction it collects the ids of the
 * favorite forums from the database and the ignored ids from a cache file, then sends both as
 * comma-joined lists in one request. callBack appends the parsed forums, notifies the activity
 * with code 39 unless cancelled, and downloads icons on a thread that posts code 14 after each
 * wait. ignore() records a forum id in the cached ignore list and drops its row, and saveFavoriate
 * stores a forum only when the auto-add preference is on.
 */
package com.syledor.tapatalkmuslmah.adapter.directory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syledor.tapatalkmuslmah.TapatalkApp;
import com.syledor.tapatalkmuslmah.activity.directory.me.RecommendForumActivity;
import com.syledor.tapatalkmuslmah.activity.forum.TapPreferenceActivity;
import com.syledor.tapatalkmuslmah.adapter.CallBackInterface;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;
import com.syledor.tapatalkmuslmah.sqlhelper.FavoriateSqlHelper;
import com.syledor.tapatalkmuslmah.util.TapatalkJsonEngine;
import com.syledor.tapatalkmuslmah.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendForumAdapter extends BaseAdapter implements CallBackInterface {
    TapatalkJsonEngine engine;
    private boolean isOpCancel = false;
    private ArrayList<TapatalkForum> mDatas = new ArrayList<TapatalkForum>();
    /**
     * Favorite forum ids, held as strings.
     */
    private ArrayList ids = new ArrayList();
    /**
     * Read once at construction and rewritten by ignore each time a new id is added.
     */
    private String ignoreIdsCache = "longterm/ignoreid.cache";
    private ArrayList ignoreIds = new ArrayList();
    private RecommendForumActivity mContext;
    private BaseAdapter mThis;
    Util.BitMapLoader bmLoader;
    /**
     * The comma-joined id strings are built by getRecommend.
     */
    String ignore_id = "";
    String id = "";


    public RecommendForumAdapter(RecommendForumActivity context) {
        mContext = context;
        mThis = this;
        engine = new TapatalkJsonEngine(this);
        bmLoader = new Util.BitMapLoader();
        FavoriateSqlHelper helper = new FavoriateSqlHelper(mContext, TapatalkApp.database_name, null, Integer.parseInt(TapatalkApp.database_version));
        // This local list is distinct from the mDatas field and serves only to collect ids.
        ArrayList<TapatalkForum> mDatas = helper.getFavrivate();
        for (int i = 0; i < mDatas.size(); i++) {
            ids.add(mDatas.get(i).getId().toString());
        }

        Object ignoreCacheData = Util.getUserNameCacheData(ignoreIdsCache);
        // Any cached value that is not an ArrayList falls back to an empty list.
        if (ignoreCacheData == null) {
            ignoreIds = new ArrayList();
        } else if (ignoreCacheData instanceof ArrayList) {
            ignoreIds = (ArrayList) ignoreCacheData;
        } else {
            ignoreIds = new ArrayList();
        }
        getRecommend();
    }

    public boolean isOpCancel() {
        return isOpCancel;
    }

    public void setOpCancel(boolean value) {
        isOpCancel = value;
    }

    public void cancel(boolean value) {
        isOpCancel = value;
    }

    /**
     * Reads index 1 as the forum array; exceptions inside the try are printed and swallowed.
     */
    public void callBack(ArrayList list) {
        list.get(0).toString();
        try {
            JSONArray data = (JSONArray) list.get(1);
            bmLoader.clearDatas();
            formatResponseData(data);
            downLoadIcons();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * position must be a valid row index. The id is stored once, and the full list is re-cached on
     * each new id. The row is removed even if it was already ignored.
     */
    public void ignore(int position) {
        if (!ignoreIds.contains(mDatas.get(position).getId())) {
            ignoreIds.add(mDatas.get(position).getId());
            Util.cacheData(ignoreIdsCache, ignoreIds);
        }
        // Removing by index shifts later rows up by one.
        mDatas.remove(position);
        this.notifyDataSetChanged();
    }

    /**
     * Appends to the existing rows. The first element that fails ends the loop quietly, but the
     * rows before it are kept.
     */
    private void formatResponseData(JSONArray array) {
        try {

            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                TapatalkForum forum = TapatalkForum.getForum(item, bmLoader, null);
                mDatas.add(forum);
            }
        } catch (Exception e) {
        }
        if (isOpCancel == false) {
            mContext.updateUI(39, null);
        }
    }

    /**
     * Unlike updateLogoThread, this loop posts 14 at least once, even if the first wait already
     * finishes the download.
     */
    public void downLoadIcons() {
        if (bmLoader.getCount() > 0) {
            bmLoader.startDownload();
            new Thread() {
                public void run() {
                    while (true) {
                        bmLoader.waitForDownload();
                        mContext.updateUI(14, null);
                        if (bmLoader.isDownloadFinished()) {
                            return;
                        }
                    }
                }
            }.start();
        }
    }

    public void updateIcons() {
        mThis.notifyDataSetChanged();
    }

    /**
     * A daemon thread that starts itself on construction.
     */
    class updateLogoThread extends Thread {
        /**
         * Starting in the constructor means creating the object runs it; as a daemon thread it
         * does not keep the process alive.
         */
        public updateLogoThread() {
            this.setDaemon(true);
            this.start();
        }

        public void run() {
            try {
                if (bmLoader.getCount() > 0) {
                    bmLoader.startDownload();
                    while (!bmLoader.isDownloadFinished()) {
                        bmLoader.waitForDownload();
                        mContext.updateUI(14, null);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Only clears the cancel flag; it sends no new request.
     */
    public void refresh() {
        this.isOpCancel = false;
    }

    /**
     * E.g. favorite ids 12 and 34 give "id=12,34". With no ignored ids the query carries the text
     * "ignore_id=null", and with no favorites it carries "id=0".
     */
    public void getRecommend() {
        for (int i = 0; i < ids.size(); i++) {
            id = id + ids.get(i) + ",";
        }
        if (id.length() > 0)
            id = id.substring(0, id.length() - 1);
        for (int i = 0; i < ignoreIds.size(); i++) {
            ignore_id = ignore_id + ignoreIds.get(i) + ",";
        }
        if (ignore_id != null && ignore_id.length() > 0)
            ignore_id = ignore_id.substring(0, ignore_id.length() - 1);
        String url = TapatalkJsonEngine.GET_RECOMMENDED + "?"
                + "id=" + (ids.size() > 0 ? id : 0) + "&ignore_id=" + (ignoreIds.size() > 0 ? ignore_id : null);
        engine.call(url);
    }

    public void updateSubclassDialog(int tag) {
    }

    public int getCount() {
        return mDatas.size();
    }

    public Object getItem(int location) {
        return mDatas.get(location);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TapatalkForum item = mDatas.get(position);
        return item.getForumViewRecommend(position, convertView, parent, mContext, this);
    }

    public void clearAll() {
        mDatas.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Does not notify the list; the caller must call notifyDataSetChanged.
     */
    public void addItem(TapatalkForum item) {
        mDatas.add(item);
    }

    /**
     * Writes the forum at the given position to the favorites table only when the auto-add
     * preference is enabled.
     */
    public void saveFavoriate(int position, Context context) {
        TapatalkForum data = mDatas.get(position);
        FavoriateSqlHelper helper = new FavoriateSqlHelper(mContext, TapatalkApp.database_name, null, Integer.parseInt(TapatalkApp.database_version));
        if (TapPreferenceActivity.isAutoAddFav(mContext)) {
            helper.saveFavoriate(data);
        }
    }
}
