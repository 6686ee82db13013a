/*
 * Lists the child categories of one directory category below a header row that shows the parent's
 * name and forum count. The constructor copies the children after a blank header entry, queues
 * every non-empty icon URL on a BitMapLoader and starts the download. A background thread then
 * asks the SubCategoryActivity to redraw after each wait until the loader reports it is done. The
 * CallBackInterface methods do nothing here, so this adapter takes no network results and always
 * reports no cancel.
 */
package com.syledor.tapatalkmuslmah.adapter.directory;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syledor.tapatalkmuslmah.activity.directory.network.SubCategoryActivity;
import com.syledor.tapatalkmuslmah.adapter.CallBackInterface;
import com.syledor.tapatalkmuslmah.bean.BaseBean;
import com.syledor.tapatalkmuslmah.bean.TapatalkCategory;
import com.syledor.tapatalkmuslmah.ui.Subsectiontitle;
import com.syledor.tapatalkmuslmah.util.Util;

import java.util.ArrayList;

public class SubCategoryAdapter extends BaseAdapter implements CallBackInterface {

    SubCategoryActivity mContext;

    ArrayList<TapatalkCategory> mDatas = new ArrayList<TapatalkCategory>();

    private TapatalkCategory parentCategory;

    private Util.BitMapLoader bmLoader;

    /**
     * Every exception is swallowed. If the cast to SubCategoryActivity fails, nothing is added and
     * getCount returns 0.
     */
    public SubCategoryAdapter(Activity c, TapatalkCategory category) {

        try {

            mContext = (SubCategoryActivity) c;
            parentCategory = category;

            bmLoader = new Util.BitMapLoader();

            // the first entry is the header row
            mDatas.add(new TapatalkCategory());
            mDatas.addAll(category.getChildCat());

            // The loop also visits the header entry; an entry is queued only when its icon URL is
            // non-null and non-empty.
            for (int i = 0; i < (mDatas.size()); i++) {
                if (mDatas.get(i).getIconURL() != null && mDatas.get(i).getIconURL().length() != 0) {
                    bmLoader.addElement(mDatas.get(i), mDatas.get(i).getIconURL());
                }
            }
            downloadIcons();

        } catch (Exception e) {
        }

    }

    @Override
    public void callBack(ArrayList result) {
    }

    @Override
    public boolean isOpCancel() {
        return false;
    }

    @Override
    public void setOpCancel(boolean value) {
    }

    public void updateSubclassDialog(int tag) {
    }

    public void updateIcons() {
        notifyDataSetChanged();
    }

    private void downloadIcons() {
        // Code 41 is sent before the count check, so the activity gets it even when there are no
        // icons to fetch.
        mContext.updateUI(41, null);
        if (bmLoader.getCount() > 0) {
            bmLoader.startDownload();
            new Thread() {
                public void run() {
                    while (true) {
                        bmLoader.waitForDownload();
                        mContext.updateUI(14, null);
                        if (bmLoader.isDownloadFinished()) {
                            ArrayList<BaseBean> datas = bmLoader.getDatas();
                            for (int i = 0; i < (datas.size()); i++) {
                                try {
                                    TapatalkCategory bean = (TapatalkCategory) datas.get(i);
                                } catch (Exception e) {
                                }
                            }
                        }

                        // The thread ends only once the loader reports that all downloads are
                        // finished.
                        if (bmLoader.isDownloadFinished()) {
                            return;
                        }

                    }
                }
            }.start();
        }

    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Header and category rows are separate view types, so the ListView hands a recycled view only
     * to a row of the same kind.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public boolean isEnabled(int position) {
        return position != 0;
    }

    public int getItemViewType(int position) {
        return (position == 0) ? 0 : 1;
    }

    /**
     * The header shows the parent name with its forum count, e.g. a parent "Sports" with 12 forums
     * shows "Sports (12)"; other rows draw themselves from the category.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            TextView title = Subsectiontitle.getSubSectionTitle(mContext);
            title.setText(parentCategory.getName() + " (" + parentCategory.getNumberOfForums() + ")");
            return title;
        }
        return mDatas.get(position).getListItemView(position, convertView, parent, mContext);
    }

}
