/*
 * Shows the forums of one category, either restored from a per-category cache file or fetched from
 * the server. In paged mode a scroll listener asks for the next page when the list reaches its
 * end, with isLoadingMore set on each request and cleared at the end of callBack so only one page
 * loads at a time. Each reply is appended to the rows, the page count is recomputed, the progress
 * footer is removed once the last page is in, and a snapshot is written back to the cache. Icons
 * are queued in a bitmap loader and downloaded on a background thread that reports to the hosting
 * activity.
 */
package com.syledor.tapatalkmuslmah.adapter.directory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.DialogUtil.section1;
import com.syledor.tapatalkmuslmah.activity.directory.DirectoryActivityInterface;
import com.syledor.tapatalkmuslmah.adapter.CallBackInterface;
import com.syledor.tapatalkmuslmah.bean.TapatalkCategory;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;
import com.syledor.tapatalkmuslmah.ui.ButtomProgress;
import com.syledor.tapatalkmuslmah.ui.Subsectiontitle;
import com.syledor.tapatalkmuslmah.util.TapatalkJsonEngine;
import com.syledor.tapatalkmuslmah.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryAdapter extends BaseAdapter implements CallBackInterface {
    TapatalkJsonEngine engine;
    Activity mContext;
    /**
     * _identify selects the loading mode and is also sent URL-encoded as app_key in paged
     * requests.
     */
    String _identify, _categoryName;
    private String _categoryId;
    /**
     * Starts from the category's forum count; if that is 0, it becomes the row count after the
     * first parse.
     */
    private int totalNumber;
    Util.BitMapLoader bmLoader;
    DirectoryAdapter _mThis;
    private String cacheFile = null;
    private boolean isOpCancel = false;
    /**
     * One-based; the scroll listener increments it before requesting.
     */
    public int page = 1;
    public int pageSize = 25;
    /**
     * Computed as totalNumber / pageSize + 1, e.g. 60 / 25 + 1 = 3, and 50 / 25 + 1 = 3 as well.
     */
    public int totalPage;

    public boolean isLoadingMore = false;
    /**
     * Advanced by pageSize only when the footer is removed, and saved in the cache.
     */
    private int mStart = 0;

    private LinearLayout bottomProgress = null;

    private ArrayList mDatas = new ArrayList();
    private ListView mListView;
    /**
     * When true, the first parsed page is preceded by a section1 header row.
     */
    private boolean needSection;

    /**
     * With a cache file, rows, total, start and page are restored, icons are re-queued, and only scroll
     * paging is attached; no request is made. Without one, "POP", "NAME" or "DATE" fetch page 1
     * paged, an empty identify fetches the category unpaged, and any other value makes no request.
     */
    public DirectoryAdapter(Activity context, String identify, ListView lv, TapatalkCategory category) {
        this._identify = identify;
        this.mContext = context;
        this._mThis = this;
        this._categoryId = category.getId();
        this.totalNumber = category.getNumberOfForums();
        this._categoryName = category.getName();
        this.bottomProgress = ButtomProgress.get(mContext);
        engine = new TapatalkJsonEngine(_mThis);
        bmLoader = new Util.BitMapLoader();
        mListView = lv;
        // The footer acts as a progress row until the last page has arrived.
        mListView.addFooterView(bottomProgress);
        cacheFile = "session/categoryAdapter.cache." + _categoryId;

        if (Util.checkCacheData(cacheFile)) {
            bmLoader.clearDatas();
            HashMap map = (HashMap) Util.getCacheData(cacheFile);
            needSection = false;
            if (map != null) {
                _categoryName = (String) map.get("category_name");
                // Cached values are boxed Integers and must match the types callBack writes.
                totalNumber = (Integer) map.get("total_topic_num");
                mStart = (Integer) map.get("start");
                page = (Integer) map.get("page");
                mDatas = (ArrayList) map.get("datas");
                totalPage = (totalNumber / pageSize) + 1;
                // E.g. page 2 with pageSize 25 and 40 forums: 50 > 40, so the footer goes.
                if (page * pageSize > totalNumber) mListView.removeFooterView(bottomProgress);
                for (int i = 0; i < mDatas.size(); i++) {
                    if (mDatas.get(i) instanceof TapatalkForum) {
                        TapatalkForum tapatalkForum = (TapatalkForum) mDatas.get(i);
                        if (tapatalkForum.getIconUrl() != null && tapatalkForum.getIconUrl().length() > 0) {
                            bmLoader.addElement(tapatalkForum, tapatalkForum.getIconUrl());
                        }
                    }
                }
            }
            downLoadIcons();
            loadingMore();
        } else {
            if (_identify.equals("POP") || _identify.equals("NAME")
                    || _identify.equals("DATE")) {
                // The listener is attached before the first request, but totalPage stays 0 until
                // callBack runs, so no scroll paging fires before the first reply.
                loadingMore();

                getDirectoryForum(page, pageSize, _categoryId, true);
            } else if (_identify.equals("")) {
                getDrirectoryForum(_identify, _categoryId);
            }
        }
    }

    public void loadingMore() {
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer, so this triggers when the footer row becomes
                // visible.
                if (firstVisibleItem + visibleItemCount == totalItemCount && isLoadingMore == false && page < totalPage) {
                    page++;
                    getDirectoryForum(page, pageSize, _categoryId, true);
                }
            }
        });
    }

    /**
     * Clears the icon queue before parsing, and reads index 1 as the forum array. A null or empty
     * list skips parsing but still recomputes pages and rewrites the cache.
     */
    public void callBack(ArrayList list) {
        bmLoader.clearDatas();
        if (list != null && list.size() > 0) {
            JSONArray data = (JSONArray) list.get(1);
            formatResponseData(data);
        }
        totalPage = (totalNumber / pageSize) + 1;
        // The unpaged mode, with an empty identify, drops the footer after its single reply.
        if ((page * pageSize > totalNumber) || (_identify.equals(""))) {
            // Checking the footer count lets mStart advance only on the first removal.
            if (mListView.getFooterViewsCount() > 0) {
                mListView.removeFooterView(bottomProgress);
                mStart += pageSize;
            }
        }


        // These keys must match the ones the constructor reads back.
        HashMap map = new HashMap();
        map.put("category_name", _categoryName);
        map.put("total_topic_num", totalNumber);
        map.put("datas", mDatas);
        map.put("start", mStart);
        map.put("page", page);
        Util.cacheData(cacheFile, map);

        // Reopens scroll paging for the next page.
        isLoadingMore = false;
    }

    @SuppressLint("ParserError")
    public boolean isOpCancel() {
        return this.isOpCancel;
    }

    public void setOpCancel(boolean value) {
        this.isOpCancel = value;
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
        if (mDatas.get(position) instanceof section1) {
            TextView subSectionTitle = Subsectiontitle.getSubSectionTitle(mContext);
            // E.g. a category named News with 40 forums shows "News (40)".
            subSectionTitle.setText(_categoryName + " (" + totalNumber + ")");
            return subSectionTitle;
        } else {
            TapatalkForum item = (TapatalkForum) mDatas.get(position);
            return item.getForumView(position, convertView, parent, mContext);
        }
    }

    public void updateIcons() {
        _mThis.notifyDataSetChanged();
    }

    /**
     * The parameters shadow the fields of the same names. cat_id is inserted unencoded, app_key is
     * the encoded identify, and app_id is fixed at 4. If encoding fails, no request is sent, but
     * isLoadingMore is still set.
     */
    public void getDirectoryForum(int page, int pageSize, String categoryId, boolean ir) {
        needSection = true;
        try {
            String url = TapatalkJsonEngine.FORUMS_CATEGORY + "?"
                    + "cat_id=" + categoryId + "&page=" + page + "&per_page=" + pageSize + "&app_key=" + URLEncoder.encode(_identify, "UTF-8") + "&app_id=" + 4;
            engine.call(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        isLoadingMore = true;
    }

    /**
     * Sends a single request with only cat_id and no section header, so the rows start with
     * forums.
     */
    public void getDrirectoryForum(String type, String catalogueId) {
        needSection = false;
        String url = TapatalkJsonEngine.FORUMS_CATEGORY + "?"
                + "cat_id=" + catalogueId;
        engine.call(url);
        isLoadingMore = true;
    }

    /**
     * Appends rather than replaces. The header is added only while the list is empty, and a
     * failing element is skipped.
     */
    private void formatResponseData(JSONArray array) {
        if ((mDatas.size() == 0) && needSection) {
            mDatas.add(new section1());
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject item = array.getJSONObject(i);
                TapatalkForum forum = TapatalkForum.getForum(item, bmLoader, null);
                mDatas.add(forum);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (totalNumber == 0)
            totalNumber = mDatas.size();
        // When cancelled, the rows are still added, but the list is not refreshed and no icons are
        // fetched.
        if (isOpCancel == false) {
            downLoadIcons();
            this.notifyDataSetChanged();
        }
    }

    /**
     * mContext must implement DirectoryActivityInterface, since the thread casts it to call
     * updateUI.
     */
    public void downLoadIcons() {
        if (bmLoader.getCount() > 0) {
            bmLoader.startDownload();
            new Thread() {
                public void run() {
                    while (true) {
                        bmLoader.waitForDownload();
                        ((DirectoryActivityInterface) mContext).updateUI(14, null);
                        if (bmLoader.isDownloadFinished()) {
                            ((DirectoryActivityInterface) mContext).updateUI(14, null);
                            return;
                        }
                    }
                }
            }.start();
        }
    }
}
