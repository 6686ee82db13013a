/*
 * Loads the nested category tree from the network and feeds it to a list whose row 0 is a header
 * showing the network's total forum count. The constructor sends the request at once, and callBack
 * turns the JSON reply into TapatalkCategory objects, built recursively, behind an empty
 * placeholder at index 0. Icons with a non-empty URL are queued in a shared bitmap loader, and a
 * background thread then reports progress to the activity until the downloads finish. The
 * isOpCancel flag is cleared by getCategories and suppresses the icon download when set.
 */
package com.syledor.tapatalkmuslmah.adapter.directory;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.directory.network.CategoryActivity;
import com.syledor.tapatalkmuslmah.adapter.CallBackInterface;
import com.syledor.tapatalkmuslmah.bean.BaseBean;
import com.syledor.tapatalkmuslmah.bean.TapatalkCategory;
import com.syledor.tapatalkmuslmah.ui.Subsectiontitle;
import com.syledor.tapatalkmuslmah.util.TapatalkJsonEngine;
import com.syledor.tapatalkmuslmah.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryAdapter extends BaseAdapter implements CallBackInterface {

    private TapatalkJsonEngine engine = null;
    private CategoryActivity mContext = null;
    public static final String CALLBACKTAG = "TabCategoryAdapter";
    private boolean isOpCancel = false;
    /**
     * When non-null, its name is appended to the header title after " @ ".
     */
    TapatalkCategory mItem = null;
    private ArrayList<TapatalkCategory> mDatas = new ArrayList<TapatalkCategory>();
    private BaseAdapter mThis;

    /**
     * Parsed from the reply's "count" string and shown only in the header row.
     */
    public Integer numOfForumsOnNetwork;

    private static final int ICONSIZE = 50;

    private Util.BitMapLoader bmLoader;

    public boolean isOpCancel() {
        return isOpCancel;
    }

    public boolean isEnabled(int position) {
        return position != 0 && getItem(position) instanceof TapatalkCategory; // row 0 is the header
    }

    public void setOpCancel(boolean value) {
        isOpCancel = value;
    }

    /**
     * Same effect as setOpCancel.
     */
    public void cancel(boolean value) {
        isOpCancel = value;
    }

    /**
     * Expects index 2 to hold a Boolean success flag and index 1 either the JSON reply or an error
     * string; the error text goes to the activity under "errormessage" with code 13. An exception
     * is printed and swallowed, so the adapter keeps whatever state it had reached.
     */
    public void callBack(ArrayList list) {
        if (list != null && list.size() > 0) {
            Boolean retSuccess = (Boolean) list.get(2);
            try {
                if (retSuccess) {
                    list.get(0).toString();
                    JSONObject map = (JSONObject) list.get(1);
                    // The count arrives as a string, e.g. "1234" becomes 1234; a non-numeric value
                    // throws before the list is parsed, so the old rows stay.
                    this.numOfForumsOnNetwork = Integer.parseInt((String) (map.get("count")));
                    JSONArray data = (JSONArray) map.get("list");
                    formatResponseData(data);
                    mContext.updateUI(41, null);
                } else {
                    String errorMessage = (String) list.get(1);
                    Map map = new HashMap();
                    map.put("errormessage", errorMessage);
                    mContext.updateUI(13, map);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills fields in order: name, count, optional id, then children. A JSONException stops at
     * that point but still returns the partly filled bean. Children are built by the same method
     * depth-first, keeping their array order; nested children become a subtree.
     */
    public TapatalkCategory getCatBean(JSONObject dataMap) {
        if (null == dataMap) return null;
        TapatalkCategory category = new TapatalkCategory();
        try {
            String name = dataMap.getString("name");
            category.setName(name);
            Integer total_forums_num = dataMap.getInt("count");
            if (total_forums_num != null) {
                category.setNumberOfForums(total_forums_num);
            }
            if (dataMap.has("id")) {
                category.setId(dataMap.getString("id"));
            }

            if (dataMap.has("child")) {
                JSONArray subArray = (JSONArray) dataMap.get("child");
                if (null != subArray && subArray.length() > 0) {
                    for (int i = 0; i < subArray.length(); i++) {
                        JSONObject child_map = subArray.getJSONObject(i);
                        TapatalkCategory child = getCatBean(child_map);
                        if (null != child) {
                            category.addChildCat(child);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return category;
    }

    /**
     * Replaces all rows and the icon queue; the empty bean at index 0 stands for the header, so
     * real categories start at position 1. An element that fails to parse is skipped.
     */
    private void formatResponseData(JSONArray array) {
        mDatas.clear();
        bmLoader.clearDatas();

        mDatas.add(new TapatalkCategory());// first element is category header.

        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject dataMap = array.getJSONObject(i);
                TapatalkCategory tpc = getCatBean(dataMap);
                if (null != tpc.getIconURL() && tpc.getIconURL().length() > 0) {
                    bmLoader.addElement(tpc, tpc.getIconURL());
                }
                mDatas.add(tpc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Lets the list show the new rows before any icon download starts.
        mContext.updateUI(41, null);
        downloadIcons();
    }

    /**
     * Each pass waits for the loader, then posts code 14 to the activity; once the loader reports
     * finished it posts 14 again and the thread ends.
     */
    private void downloadIcons() {
        if (isOpCancel == false) {
            mContext.updateUI(41, null);
            if (bmLoader.getCount() > 0) {
                bmLoader.startDownload();
                new Thread() {
                    public void run() {
                        while (true) {
                            bmLoader.waitForDownload();
                            if (bmLoader.isDownloadFinished()) {
                                ArrayList<BaseBean> datas = bmLoader.getDatas();
                                for (int i = 0; i < datas.size(); i++) {
                                    try {
                                        TapatalkCategory category = (TapatalkCategory) datas.get(i);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            mContext.updateUI(14, null);
                            if (bmLoader.isDownloadFinished()) {
                                mContext.updateUI(14, null);
                                return;
                            }
                        }
                    }
                }.start();
            }
        }
    }

    public void updateIcons() {
        mThis.notifyDataSetChanged();
    }

    /**
     * The request is sent from the constructor, so the activity must already accept updateUI calls
     * when it creates this adapter.
     */
    public CategoryAdapter(CategoryActivity context) {
        mContext = context;
        mThis = this;
        engine = new TapatalkJsonEngine(this);
        bmLoader = new Util.BitMapLoader();
        getCategories(false);
    }

    /**
     * Clears the cancel flag so the reply can start icon downloads again; the URL carries no
     * parameters after "?".
     */
    public void getCategories(boolean isCache) {
        isOpCancel = false;
        String url = TapatalkJsonEngine.NESTED_CATEGORY + "?";
        engine.call(url);
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int location) {
        return mDatas.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Two view types keep the header's recycled view from being handed to category rows.
     */
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            TextView subSectionTitle = Subsectiontitle.getSubSectionTitle(mContext);
            // The total count is inserted as text into the category_total format, e.g. "1234".
            String titleText = String.format(mContext.getString(R.string.category_total), "" + numOfForumsOnNetwork);
            if (mItem != null) titleText += (" @ " + mItem.getName());
            subSectionTitle.setText(titleText);
            return subSectionTitle;
        } else {
            TapatalkCategory item = mDatas.get(position);
            return item.getListItemView(position, convertView, parent, mContext);
        }
    }

    private static class ViewHolder {
        ImageView icon;
        TextView text;
    }

    @Override
    public void updateSubclassDialog(int tag) {

    }

}
