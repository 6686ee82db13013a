/*
 * Searches the forum directory for a query string and shows the matching forums as a list that
 * starts with a header row. The constructor cleans up the query and sends the request at once
 * through a TapatalkJsonEngine, which reports back through callBack. callBack parses the returned
 * JSON array into TapatalkForum entries placed after a blank header entry. In auto-save mode the
 * first match goes to the favorites store and the list is left as is. Otherwise a background
 * thread downloads icons held by the shared BitMapLoader and asks the activity to redraw after
 * each batch.
 */
package com.syledor.tapatalkmuslmah.adapter.directory;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.tapatalkmuslmah.TapatalkApp;
import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.directory.SearchDirectoryActivity;
import com.syledor.tapatalkmuslmah.activity.forum.TapPreferenceActivity;
import com.syledor.tapatalkmuslmah.adapter.CallBackInterface;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;
import com.syledor.tapatalkmuslmah.sqlhelper.FavoriateSqlHelper;
import com.syledor.tapatalkmuslmah.util.TapatalkJsonEngine;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;
import com.syledor.tapatalkmuslmah.util.Util;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDirectoryAdapter extends BaseAdapter implements CallBackInterface {

    private TapatalkJsonEngine engine = null;

    private Activity mContext;

    private BaseAdapter mThis;

    /**
     * Sent as the page and per_page query parameters; nothing shown changes them, so only the
     * first page of up to 100 results is requested.
     */
    private int page = 1;

    private int perpage = 100;

    private Util.BitMapLoader bmLoader;

    private ArrayList<TapatalkForum> mDatas = new ArrayList<TapatalkForum>();

    public boolean isOpCancel() {
        return isOpCancel;
    }

    public void setOpCancel(boolean isOpCancel) {
        this.isOpCancel = isOpCancel;
    }

    /**
     * When true, formatResponseData stops right after parsing, so it skips the icon download, the
     * dialog dismissal and the list refresh; both setOpCancel and cancel write it.
     */
    private boolean isOpCancel = false;

    private boolean autoSave = false;

    private String searchQuery;

    public SearchDirectoryAdapter(Activity c, String searchQuery, boolean autoSave) {
        mContext = c;
        mThis = this;
        engine = new TapatalkJsonEngine(this);
        bmLoader = new Util.BitMapLoader();

        this.searchQuery = searchQuery;
        if (autoSave) {
            this.searchQuery = this.searchQuery.replace("http://", "");
        }
        this.searchQuery = this.searchQuery.replace("www.", "");
        this.autoSave = autoSave;
        getSearchForum();
    }

    /**
     * Element 1 of the result must be a JSONArray. A missing element, a wrong type or a failure
     * while parsing is caught and shown as an error toast.
     */
    public void callBack(ArrayList result) {

        result.get(0).toString();
        try {
            bmLoader.clearDatas();
            JSONArray array = (JSONArray) result.get(1);
            formatResponseData(array);
        } catch (Exception e) {
            e.printStackTrace();
            String msg = mContext.getResources().getString(R.string.directory_error_msg);
            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void formatResponseData(JSONArray array) {
        // the first entry is the header row
        mDatas.add(new TapatalkForum());
        // A malformed entry is logged and skipped, so the remaining forums still load.
        for (int i = 0; i < array.length(); i++) {

            try {
                JSONObject jsonObj = array.getJSONObject(i);
                TapatalkForum tf = TapatalkForum.getForum(jsonObj, bmLoader, null);
                mDatas.add(tf);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A size above 1 means at least one forum besides the header, and position 1 is the first
        // match.
        if (autoSave && mDatas.size() > 1) {
            saveFavoriate(1, mContext);
        }

        if (isOpCancel == true || autoSave == true) {
            return;
        }
        downLoadIcons();

        // Activity.dismissDialog throws when dialog 0 was never shown, so the failure is ignored
        // and the refresh still runs.
        try {
            mContext.dismissDialog(0);
        } catch (Exception e) {

        }
        notifyDataSetChanged();
    }

    /**
     * The position indexes mDatas including the header, so 0 would be the blank entry. The forum
     * is written only when the auto-add-favorites preference is on. The database version is parsed
     * from a string, so a non-numeric value throws here.
     */
    public void saveFavoriate(int position, Context context) {
        TapatalkForum forum = mDatas.get(position);
        FavoriateSqlHelper helper = new FavoriateSqlHelper(mContext, TapatalkApp.database_name, null, Integer.parseInt(TapatalkApp.database_version));
        if (TapPreferenceActivity.isAutoAddFav(mContext)) {
            helper.saveFavoriate(forum);
        }
    }

    public void cancel(boolean isCancel) {
        isOpCancel = isCancel;
    }

    public int getCount() {
        return mDatas.size();
    }

    /**
     * The thread alternates between waiting on the loader and posting update code 14. It ends once
     * the loader reports it is finished, and it needs mContext to be a SearchDirectoryActivity or
     * the cast fails on the worker thread.
     */
    public void downLoadIcons() {

        if (bmLoader.getCount() > 0) {
            bmLoader.startDownload();
            new Thread() {
                public void run() {
                    while (true) {
                        bmLoader.waitForDownload();
                        ((SearchDirectoryActivity) mContext).updateUI(14, null);
                        if (bmLoader.isDownloadFinished()) {
                            return;
                        }
                    }
                }
            }.start();
        }

    }

    /**
     * Returns null rather than throwing for a position outside the list.
     */
    @Override
    public Object getItem(int position) {
        Object result = null;
        try {
            result = mDatas.get(position);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The single-argument URLEncoder.encode uses the platform's default charset.
     */
    private void getSearchForum() {
        String url;
        url = TapatalkJsonEngine.SEARCH + "?" + "search=" + URLEncoder.encode(searchQuery) + "&page=" + page
            + "&per_page=" + perpage;

        engine.call(url);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void updateIcons() {
        mThis.notifyDataSetChanged();
    }

    /**
     * The header row at position 0 cannot be clicked.
     */
    public boolean isEnabled(int position) {
        return position != 0;
    }

    public void updateSubclassDialog(int tag) {

    }

    /**
     * Position 0 gets a fresh section title whose count leaves out the header, so 6 entries show
     * "5" followed by the matched-forums text. Other rows are drawn by the forum itself, which
     * receives the recycled convertView.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        TapatalkForum tf = mDatas.get(position);
        if (position == 0) {
            TextView title = ThemeUtil.getSectionTitle(mContext);
            title.setText(mDatas.size() - 1 + " " + mContext.getString(R.string.SearchAdapter_matched_forums));
            return title;
        }
        return tf.getForumView(position, convertView, parent, mContext);

    }

    private static class ViewHolder {
        TextView text;
        TextView description;
        ImageView icon;
    }
}
