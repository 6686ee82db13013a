/*
 * Builds the rows of a forum's list view: its child forums first, then its topics, loaded one page
 * at a time through a SAX-parsed "get_topic" call or restored whole from a per-forum session cache
 * file. Parser callbacks only post messages to mUIHandler, so all list changes happen in
 * handleMessage. Parsed topics wait in tempDatas and move into mDatas in batches, and at document
 * end an ad is inserted in the middle of the page. Each document end advances mStart by one page,
 * and getTopic stops once mStart reaches the total the server reported. Author display names
 * gathered along the way are kept in a long-term name cache.
 */
package com.syledor.tapatalkmuslmah.adapter.forum;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.gif.GifView;
import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.ads.AdBean;
import com.syledor.tapatalkmuslmah.ads.AdsService;
import com.syledor.tapatalkmuslmah.bean.Forum;
import com.syledor.tapatalkmuslmah.bean.NoTopicView;
import com.syledor.tapatalkmuslmah.bean.Topic;
import com.syledor.tapatalkmuslmah.saxparser.TopicSaxParser;
import com.syledor.tapatalkmuslmah.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopicAdapter extends ForumRootAdapter {
    /**
     * A non-empty mode is sent to the server as a fourth parameter of get_topic; the normal mode
     * is empty, so only three parameters go out.
     */
    public static final String TOPIC_RETRIEVE_MODE_ANN = "ANN";
    public static final String TOPIC_RETRIEVE_MODE_NORMAL = "";
    public static final String TOPIC_RETRIEVE_MODE_STICKY = "TOP";
    protected Boolean isFootAdd = Boolean.valueOf(false);
    private ArrayList<Object> mDatas = new ArrayList();
    private ArrayList<Forum> mChildForums = new ArrayList();
    /**
     * Holds topics that have been parsed but not yet shown; they move into mDatas during parsing
     * when the flush rule in handleMessage allows, and in any case at document end.
     */
    private ArrayList<Object> tempDatas = new ArrayList();
    public ArrayList<HashMap> mPrefixes = new ArrayList<HashMap>();
    public Boolean requiredPrefix = Boolean.valueOf(false);
    private int mCountPerpage = 10;
    /**
     * Index of the first topic of the next page to fetch; each request asks for mStart through
     * mStart + mCountPerpage - 1.
     */
    private int mStart = 0;
    public boolean canPost = true;
    public boolean canUpload = true;
    /**
     * Message codes sent from the parser callbacks to mUIHandler; SAX_CLOSE_PROGRESS carries the
     * total topic count and SAX_UPDATE_ITEM carries one Topic.
     */
    private int SAX_CLOSE_PROGRESS = 0x0;
    private int SAX_UPDATE_ITEM = 0x1;
    private int SAX_UPDATE_END = 0x2;
    private int SAX_UPDATE_BEGIN = 0x3;
    private int SAX_DISPLAY_ERROR = 0x4;
    String userNameCacheAddress = "";
    public Topic tempTopic = null;
    LinearLayout llay;
    String mMode;
    private Activity mContext;

    public int getTotalTopicNum() {

        return total_topic_num;
    }

    private int total_topic_num;

    public TopicAdapter(Activity c, String url, Forum thisforum, SubForumAdapter mAdapter, String mode) {
        super(c, url);
        llay = mAdapter.llay;
        mMode = mode;
        mContext = c;
        ((TopicInterface) mContext).setActiveAdapter(this);
        cacheFile = "session/" + forumStatus.getCachePath() + "/getTopic.cache." + thisforum.getId();
        userNameCacheAddress = "longterm/" + forumStatus.getCachePath() + "/userName.cache";
        // Any cached value that is not a HashMap, including none at all, is replaced by an empty
        // name map.
        Object cached = Util.getUserNameCacheData(userNameCacheAddress);
        if (cached == null) {
            userNameList = new HashMap<String, String>();
        } else if (cached instanceof HashMap) {
            userNameList = (HashMap<String, String>) cached;
        } else {
            userNameList = new HashMap<String, String>();
        }
        bmLoader = new Util.BitMapLoader(forumStatus);
        mForum = thisforum;
        mStart = 0;
        mChildForums.clear();
       // On API level 4 or higher, posting starts out disabled.
       if (forumStatus.getApiLevel() >= 4) {
			canPost = false;
		}
        mTopicParser = new TopicSaxParser(mContext, this);
        mTopicParser.setCallback(new TopicSaxParser.ICallback() {
            public void onGetTopicNum(int num) {
                Message msg = mUIHandler.obtainMessage();
                msg.what = SAX_CLOSE_PROGRESS;
                msg.obj = num;
                mUIHandler.sendMessage(msg);
            }

            public void onAddItem(Topic topic) {
                Message msg = mUIHandler.obtainMessage();
                msg.what = SAX_UPDATE_ITEM;
                msg.obj = topic;
                // The key is the author name; when the display name is null or empty, the author
                // name is also stored as its own display name.
                if (topic.getAuthorDisplayName() != null && topic.getAuthorDisplayName().length() > 0) {
                    userNameList.put(topic.getAuthorName(), topic.getAuthorDisplayName());
                } else {
                    userNameList.put(topic.getAuthorName(), topic.getAuthorName());
                }
                mUIHandler.sendMessage(msg);
            }

            public void onGetSearchID(String search_id) {

            }

            // mStart moves forward a full page even when fewer topics arrived, so isFootNeeded and
            // getTopic compare against the server total rather than the number of rows.
            public void onDocEnd() {
                Message msg = mUIHandler.obtainMessage();
                msg.what = SAX_UPDATE_END;
                loadingMore = false;
                mStart += mCountPerpage;
                Util.cacheData(userNameCacheAddress, userNameList);
                mUIHandler.sendMessage(msg);
            }

            public void onDocBegin() {
                Message msg = mUIHandler.obtainMessage();
                msg.what = SAX_UPDATE_BEGIN;
                mUIHandler.sendMessage(msg);
            }

            public void onGetResultText(String result_text) {
                Message msg = mUIHandler.obtainMessage();
                msg.what = SAX_DISPLAY_ERROR;
                msg.obj = result_text;
                mUIHandler.sendMessage(msg);
            }
        });
        mUIHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == SAX_CLOSE_PROGRESS) {
                    total_topic_num = (Integer) msg.obj;
                    setSectionTitle(total_topic_num);
                }
                if (msg.what == SAX_UPDATE_ITEM) {
                    ((Topic) msg.obj).setForumName(mForum.getName());
                    tempDatas.add(((Topic) msg.obj));

                    if (mListView != null) {
                        if (mDatas != null) {

                            // Topics are flushed early only when the row count is 1, 4, 7, … and
                            // lies below the last visible position plus 3. For example, with 4
                            // rows and last visible position 5, 4 < 8, so the batch is shown
                            // before the document ends.
                            if (mDatas.size() % 3 == 1 && mDatas.size() < mListView.getLastVisiblePosition() + 3) {
                                mDatas.addAll(tempDatas);
                                tempDatas.clear();
                                notifyDataSetChanged();
                            }
                        }
                    }
                    mTopicParser.setIsAddFinished(true);
                }
                if (msg.what == SAX_UPDATE_END) {
                    if (tempDatas.size() > 0) {
                        AdBean ad = AdsService.getAdBean();
                        // The ad goes into the middle of the new page: with 10 buffered topics it
                        // lands at index 5.
                        if (ad != null) tempDatas.add(tempDatas.size() / 2, ad);
                        mDatas.addAll(tempDatas);
                        tempDatas.clear();
                    }
                    // The footer stays only in normal mode while more topics remain; in every
                    // other case it is removed.
                    if (isFootNeeded() && mMode != null && mMode.length() == 0) {
                    } else {
                        mAdapter.removeFooter();
                    }
                    // A NoTopicView placeholder row is added only when there are no child forums
                    // and no topics.
                    if (mDatas.size() == 0) {
                        mDatas.add(new NoTopicView());
                    }
                    notifyDataSetChanged();
                }
                if (msg.what == SAX_DISPLAY_ERROR) {
                    String result_text = (String) msg.obj;
                    Toast.makeText(mContext, result_text, Toast.LENGTH_LONG).show();
                }
            }
        };
        // A child forum with a logo gets its icon from the local cache if one is cached and no
        // icon is set yet; otherwise its logo is queued in bmLoader for download.
        if (thisforum.getChildForums() != null && thisforum.getChildForums().size() > 0) {
            for (int i = 0; i < thisforum.getChildForums().size(); i++) {
                Forum thisSubForum = thisforum.getChildForums().get(i);
                thisSubForum.getUrl();
                if (thisSubForum.getLogoURL() != null && thisSubForum.getLogoURL().length() > 0) {
                    if (Util.checkCacheData(getLogoNameFromUrl(thisSubForum.getLogoURL()))) {
                        if (thisSubForum.getIcon() == null) {
                            thisSubForum.setIcon(Util.getForumScaledIcon(thisSubForum.getLogoURL(), mContext, cacheFileIcon));
                            thisSubForum.setLocalIconUri(getLogoNameFromUrl(thisSubForum.getLogoURL()));
                        }
                    } else if (thisSubForum.getLogoURL() != null && thisSubForum.getLogoURL().length() > 0) {
                        bmLoader.addElement(thisSubForum, thisSubForum.getLogoURL());
                    }
                }
                mChildForums.add(thisSubForum);
            }
        }
        // Child forums are added ahead of any topics, so they appear at the top of the list.
        if (mChildForums != null) {
            mDatas.addAll(mChildForums);
        }
        // A cache hit replaces mDatas outright with the saved list, which already held the child
        // forums when it was stored, and skips the network call. The map must contain
        // "total_topic_num" and "start"; prefixes and requiredPrefix are optional.
        if (Util.checkCacheData(cacheFile)) {
            bmLoader.clearDatas();
            HashMap hm = (HashMap) Util.getCacheData(cacheFile);
            total_topic_num = ((Integer) hm.get("total_topic_num")).intValue();
            mDatas = (ArrayList) hm.get("topics");
            if (hm.containsKey("prefixes")) {
                mPrefixes = (ArrayList<HashMap>) hm.get("prefixes");
            }
            if (hm.containsKey("requiredPrefix")) {
                requiredPrefix = (Boolean) hm.get("requiredPrefix");
            }
            mStart = ((Integer) hm.get("start")).intValue();
        } else {
            getTopic();
        }
    }

    public boolean canPost() {
        return canPost;
    }

    public void cleanNewPost() {
        for (int i = 0; i < mDatas.size(); i++) {
            if (mDatas.get(i) instanceof Topic) {
                ((Topic) mDatas.get(i)).setNewPost(false);
            }
        }
    }



    public boolean canUpload() {
        return canUpload;
    }

    public void setOpCancel(boolean cancel) {
        isOpCancel = cancel;
    }

    public void getTopic() {
        // No request is made once mStart has reached the total, except for the first page when
        // mStart is 0. With 25 topics, pages start at 0, 10 and 20; at 30 fetching stops.
        if (mStart >= total_topic_num && mStart != 0) {
        } else {
            loadingMore = true;
            tryTwice = false;
            setOpCancel(false);
            ArrayList<Object> para = new ArrayList();
            para.add(mForum.getId());
            para.add(Integer.valueOf(mStart));
            // The end index is inclusive: mStart 10 requests topics 10 through 19.
            para.add(Integer.valueOf((mStart + mCountPerpage) - 1));
            if (mMode != null && mMode.length() != 0) {
                para.add(mMode);
            }
            engine.saxcall(mTopicParser, "get_topic", para);
        }
    }

    public void parseCallBack(List result) {
    }

    public int getCount() {
        return mDatas.size();
    }

    public Object getItem(int position) {
        return mDatas.get(position);
    }

    public void removeItem(int position) {
        mDatas.remove(position);
    }

    public Forum getForum() {
        return mForum;
    }

    public TopicAdapter(Activity c, String url, Forum thisforum, SubForumAdapter mAdapter) {
        this(c, url, thisforum, mAdapter, "");
    }

    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Codes 0 to 3 match getViewTypeCount; code 0 covers NoTopicView and any other row type.
     */
    public int getItemViewType(int position) {
        if (getItem(position) instanceof Forum) {
            return 3;
        }
        if (getItem(position) instanceof Topic) {
            return 2;
        }
        if (getItem(position) instanceof AdBean) {
            return 1;
        }
        return 0;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Only forum and topic rows respond to clicks; ads and placeholders do not.
     */
    public boolean isEnabled(int position) {
        if (getItem(position) instanceof Forum) {
            return true;
        }
        if (getItem(position) instanceof Topic) {
            return true;
        }
        return false;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItem(position) instanceof Forum) {
            convertView = Forum.getForumView((Forum) getItem(position), convertView, parent, forumStatus, mContext);
        } else if (getItem(position) instanceof NoTopicView) {
            convertView = ((NoTopicView) getItem(position)).getItemView(mContext);
        } else if (getItem(position) instanceof Topic) {
            tempTopic = (Topic) getItem(position);

            convertView = tempTopic.getTopicView(position, convertView, parent, forumStatus, mContext, this, false);
        } else if (getItem(position) instanceof AdBean) {
            AdBean tempBean = (AdBean) getItem(position);

            convertView = tempBean.getAdbeanView(position, convertView, parent, forumStatus, mContext, this, false);

        } else {
            // A row of any other type is drawn as the header layout llay.
            return llay;
        }

        return convertView;
    }

    /**
     * The first child of llay must be a TextView.
     */
    public void setSectionTitle(int num) {
        ((TextView) llay.getChildAt(0)).setText(num + " " + mContext.getString(R.string.forumnavigateactivity_string_total_2) + " @ " + mForum.getName());
    }

    public boolean requiredPrefix() {
        return requiredPrefix.booleanValue();
    }

    public boolean hasPrefix() {
        return !mPrefixes.isEmpty();
    }

    /**
     * True while pages remain beyond the last one requested.
     */
    public boolean isFootNeeded() {
        return  mStart < total_topic_num;
    }

    /**
     * Resets paging to the first page and clears prefixes and rows, keeping the child forums.
     * total_topic_num is not reset, but getTopic always fetches when mStart is 0.
     */
    public void refresh() {
        setOpCancel(false);
        mStart = 0;
        mPrefixes.clear();
        mDatas.clear();
        if (mChildForums != null & mChildForums.size() > 0) {
            mDatas.addAll(mChildForums);
        }
        notifyDataSetChanged();
        getTopic();
    }

    public void cacheTopicData() {
        // Nothing is cached while the total is zero, so a forum with no topics is fetched again
        // next time.
        if (total_topic_num != 0) {
            HashMap hm = new HashMap();
            hm.put("total_topic_num", total_topic_num);
            hm.put("topics", mDatas);
            hm.put("start", mStart);
            hm.put("prefixes", mPrefixes);
            hm.put("requiredPrefix", requiredPrefix);
            Util.cacheData(cacheFile, hm);
        }
    }

    /**
     * Sends mark_all_as_read and clears the new-post flags locally at once, without waiting for
     * the server's answer.
     */
    public void markForumRead() {
        tryTwice = false;
        ArrayList<String> para = new ArrayList<String>();
        para.add(mForum.getId());
        engine.call("mark_all_as_read", para);

        for (int i = 0; i < mDatas.size(); i++) {
            if (mDatas.get(i) instanceof Topic) {
                ((Topic) mDatas.get(i)).setNewPost(false);
            }
        }
        forumStatus.cleanNewPost(mForum.getId());
        notifyDataSetChanged();
        Toast.makeText(baseContext, String.format(baseContext.getString(R.string.mark_subforum_message), mForum.getName()), Toast.LENGTH_LONG).show();
    }

    private TopicSaxParser mTopicParser;
    private Handler mUIHandler;
    public HashMap<String, String> userNameList;

    /**
     * Releases the icon views kept for each topic: GIF views are closed and bitmap drawables have
     * their bitmaps recycled. The row lists are then emptied and garbage collection is requested.
     */
    public void destroy() {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i) instanceof Topic) {
                Topic topic = (Topic) getItem(i);
                if (icons.get(topic.getId()) != null && icons.get(topic.getId()) instanceof GifView) {
                    ((GifView) icons.get(topic.getId())).close();
                } else if ((ImageView) icons.get(topic.getId()) != null && ((ImageView) icons.get(topic.getId())).getDrawable() instanceof BitmapDrawable) {
                    ((BitmapDrawable) ((ImageView) icons.get(topic.getId())).getDrawable()).getBitmap().recycle();
                }
                if (icons.get(topic.getId()) != null && ((ImageView) icons.get(topic.getId())).getDrawable() instanceof BitmapDrawable) {
                    ((BitmapDrawable) ((ImageView) icons.get(topic.getId())).getDrawable()).getBitmap().recycle();
                }
            }
        }
        icons.clear();
        for (int i = 0; i < mDatas.size(); i++) {
            mDatas.set(i, null);
        }
        mDatas.clear();
        for (int j = 0; j < mChildForums.size(); j++) {
            mChildForums.set(j, null);
        }
        mChildForums.clear();
        System.gc();
        System.runFinalization();
    }
}
