/*
 * Loads one page of a thread with get_thread, or with get_thread_by_post / get_thread_by_unread
 * when the screen opens. It keeps the page's posts and the thread's flags, and draws a header, the
 * post rows and a next-page footer in ThreadActivity's threadList. Every engine answer passes
 * through parseCallBack, which sorts by method name: thread loads go to setThread, a get_forum
 * list opens the move dialog, and the other calls end in a toast, an editor, a reload or closing
 * the screen. Attachments download on a background thread that reports progress through
 * act.updateUI. The page and first visible row can be cached and are restored on the next opening.
 */
package com.syledor.tapatalkmuslmah.adapter.forum;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.syledor.DialogUtil.DialogUtil;
import com.syledor.DialogUtil.ModerationDialogAdapter;
import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.forum.DisplayUserInfoActivity;
import com.syledor.tapatalkmuslmah.activity.forum.ThreadActivity;
import com.syledor.tapatalkmuslmah.bean.PostData;
import com.syledor.tapatalkmuslmah.bean.Topic;
import com.syledor.tapatalkmuslmah.ui.FullView;
import com.syledor.tapatalkmuslmah.ui.GifImageView;
import com.syledor.tapatalkmuslmah.util.AvatarTool;
import com.syledor.tapatalkmuslmah.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.syledor.tapatalkmuslmah.util.TapatalkEngine.str;

/**
 * Posts of one page of a thread (get_thread), perPage a page. List rows: 0 = header (title and page,
 * a tap opens the page chooser, dialog 1), 1..n = posts, then a "next page" footer unless on the last
 * page. A tap or long press on a post offers its actions.
 */
public class ThreadAdapter extends ForumRootAdapter implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    public FullView full;
    public ViewFlipper flipper;
    public String shouldAnimId = "";
    /**
     * Set by download before dialog 17 is rebuilt.
     */
    public PostData.Attach currentAttach;
    public boolean issubscribe;
    /**
     * Counts the opening post too, which is why it starts at replyCount + 1. It drives the page
     * count.
     */
    public int total_post_num;
    /**
     * The list row to scroll to after the next load; 0 means none.
     */
    public int jump_to;
    /** The last get_thread answer (is_closed, is_approved, is_sticky ...). */
    public HashMap threadInfo = new HashMap();
    public boolean sticky;
    /**
     * Posts per page. The request range, the page count and the page derived from position all use
     * it.
     */
    private int perPage = 20;
    private ThreadActivity act;
    private ArrayList<PostData> posts = new ArrayList<PostData>();
    /**
     * 1-based.
     */
    private int page = 1;
    /**
     * When set, the next load ends with updateUI(38) instead of scrolling to jump_to.
     */
    private boolean jumpLast, canReply, canUpload;
    private String topicId;
    /**
     * The parameters of the last mod call, read back when its answer arrives.
     */
    private ArrayList lastPara;
    private TextView header;

    public ThreadAdapter(ThreadActivity act, String url, int replyCount, boolean isNew, boolean isAnn, String postId) {
        super(act, url);
        this.act = act;
        topicId = act.mTopic.getId();
        // Example: 45 replies make 46 posts, which is 3 pages until the server sends the real
        // count.
        total_post_num = replyCount + 1;
        header = new TextView(act);
        header.setPadding(10, 10, 10, 10);
        flipper = new ViewFlipper(act);
        // Child 0 is the "next page" text and child 1 the loading text; parseCallBack switches
        // back to 0 after each thread load.
        for (int s : new int[]{R.string.thread_next_page, R.string.thread_loading}) {
            TextView t = new TextView(act);
            t.setText(s);
            t.setPadding(10, 20, 10, 20);
            flipper.addView(t);
        }
        act.threadList.setOnItemClickListener(this);
        act.threadList.setOnItemLongClickListener(this);
        // An int[]{page, first visible row} written by cacheLastPosition.
        Object last = Util.getCacheData(cachePath());
        // A post id or the unread flag wins over the cache. by_post sends the post id and
        // by_unread the topic id; the answer's position then sets the page.
        if (postId != null || isNew) {
            act.showProgress();
            act.updateDialog(0);
            engine.call(postId != null ? "get_thread_by_post" : "get_thread_by_unread",
                    DialogUtil.para(postId != null ? postId : topicId, perPage, true));
        } else if (last instanceof int[]) {
            // The cached row is applied after the load through jump_to.
            jump_to = ((int[]) last)[1];
            refresh(((int[]) last)[0]);
        } else {
            refresh(1);
        }
    }

    public void refresh() {
        refresh(page);
    }

    public void refresh(int p) {
        // Clears any cancel left by destroy before a new request.
        setOpCancel(false);
        page = p;
        act.showProgress();
        act.updateDialog(0);
        // Start and end are inclusive 0-based indexes. Example: page 2 requests posts 20 to 39.
        engine.call("get_thread", DialogUtil.para(topicId, (p - 1) * perPage, p * perPage - 1, true));
    }

    /** Sends an action call (moderation, get_raw_post, get_forum for a move); parseCallBack handles the answer. */
    public void mod(String method, ArrayList para) {
        // Kept so parseCallBack can read the stick value or the deleted post id.
        lastPara = para;
        act.showProgress();
        engine.call(method, para);
    }

    public void parseCallBack(List result) {
        String method = (String) result.get(0);
        HashMap m = result.get(1) instanceof HashMap ? (HashMap) result.get(1) : null;
        // Success needs the engine flag, a struct answer, and a result that is not FALSE; a
        // missing result counts as success.
        boolean ok = (Boolean) result.get(2) && m != null && !Boolean.FALSE.equals(m.get("result"));
        String text = m == null ? String.valueOf(result.get(1)) : str(m.get("result_text"));
        act.updateDialog(3);
        // Also matches get_thread_by_post and get_thread_by_unread.
        if (method.startsWith("get_thread")) {
            flipper.setDisplayedChild(0);
            if (ok) {
                setThread(m);
            } else {
                act.updateUI(6, text);
            }
        } else if (method.equals("get_forum") && result.get(1) instanceof Object[]) {
            act.closeProgress();
            ModerationDialogAdapter.showMoveDialog(act, this, (Object[]) result.get(1));
        } else if (!ok) {
            act.updateUI(26, null);
            Toast.makeText(act, text, Toast.LENGTH_LONG).show();
        } else if (method.equals("get_quote_post")) {
            act.startReplyActivity(str(m.get("post_title")), str(m.get("post_content")), 0);
            act.updateUI(forumStatus.isMultiQuote() ? 33 : 26, null); // 33 clears the selection
        } else if (method.equals("get_raw_post")) {
            act.closeProgress();
            act.startEditActivity(str(m.get("post_id")), str(m.get("post_title")), str(m.get("post_content")));
        } else {
            Toast.makeText(act, R.string.thread_done, Toast.LENGTH_SHORT).show();
            if (method.equals("m_stick_topic")) {
                // The topic counts as sticky when the second parameter was the Integer 1; any
                // other value clears it.
                sticky = Integer.valueOf(1).equals(lastPara.get(1));
            }
            // Deleting the first post of page 1 deletes the whole topic, so the screen closes as for m_delete_topic.
            if (method.equals("m_delete_topic") || method.equals("m_delete_post") && page == 1
                    && !posts.isEmpty() && posts.get(0).postId.equals(lastPara.get(0))) {
                // Because && binds tighter than ||, the test for page 1 and the first post applies
                // only to m_delete_post.
                act.updateUI(26, null);
                act.finishActiviry();
            } else {
                // Any other successful action reloads the current page so the change shows.
                refresh();
            }
        }
    }

    private void setThread(HashMap m) {
        threadInfo = m;
        sticky = Boolean.TRUE.equals(m.get("is_sticky"));
        // The id from the answer replaces the one taken from act.mTopic, so later page loads and
        // the cache path use it.
        topicId = str(m.get("topic_id"));
        act.mTopic = Topic.getTopic(m);
        act.mTopicTitle = act.mTopic.getTitle();
        // total_post_num must be an Integer in the answer, or this cast fails.
        total_post_num = (Integer) m.get("total_post_num");
        canReply = Boolean.TRUE.equals(m.get("can_reply"));
        canUpload = Boolean.TRUE.equals(m.get("can_upload"));
        issubscribe = Boolean.TRUE.equals(m.get("is_subscribed"));
        // Example: position 45 gives page (44 / 20) + 1 = 3 and jump_to 45 - 40 = 5, which is the
        // fifth post because row 0 is the header.
        if (m.get("position") instanceof Integer) {
            int pos = (Integer) m.get("position");
            page = (pos - 1) / perPage + 1;
            jump_to = pos - (page - 1) * perPage;
        }
        // The page's posts replace the old ones; nothing is kept across pages.
        posts.clear();
        for (Object o : (Object[]) m.get("posts")) {
            posts.add(new PostData((HashMap) o));
        }
        act.updateTitle(page, getPageNum(), total_post_num);
        notifyDataSetChanged();
        act.updateUI(18, null);
        // jumpLast takes priority; jump_to is then left unchanged for a later load.
        if (jumpLast) {
            jumpLast = false;
            act.updateUI(38, null);
        } else if (jump_to > 0) {
            act.threadList.setSelection(jump_to);
            jump_to = 0;
        }
    }

    public int getCount() {
        // Header, then posts, then the footer unless on the last page.
        return 1 + posts.size() + (isFootNeeded() ? 1 : 0);
    }

    public Object getItem(int position) {
        // null for the header and the footer, which getItemViewType and onItemLongClick rely on.
        return position > 0 && position <= posts.size() ? posts.get(position - 1) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        // The header and footer stay out of recycling. Post rows are rebuilt on every call anyway,
        // since getView ignores convertView.
        return getItem(position) == null ? IGNORE_ITEM_VIEW_TYPE : 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            header.setText(act.getString(R.string.thread_header, act.mTopicTitle == null ? "" : act.mTopicTitle, page, getPageNum()));
            return header;
        }
        // Any position past the posts is the footer.
        if (position > posts.size()) {
            return flipper;
        }
        PostData p = posts.get(position - 1);
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(10, 10, 10, 10);
        LinearLayout top = new LinearLayout(act);
        GifImageView avatar = new GifImageView(act);
        top.addView(avatar, new LinearLayout.LayoutParams(60, 60));
        AvatarTool.showAvatar(act, this, avatar, p.iconUrl, position, topicId);
        TextView who = new TextView(act);
        who.setPadding(10, 0, 0, 0);
        who.setText(p.authorName + (p.time == null ? "" : "  " + DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT).format(p.time)));
        top.addView(who);
        row.addView(top);
        TextView body = new TextView(act);
        // Content is rendered as HTML; null content becomes empty.
        body.setText(Html.fromHtml(p.content == null ? "" : p.content));
        row.addView(body);
        for (PostData.Attach a : p.attachments) {
            row.addView(attachView(a));
        }
        // Rows picked for a multi-quote get a tinted background.
        if (act.multiQuoteIds != null && act.multiQuoteIds.contains(p.postId)) {
            row.setBackgroundColor(0x403399ff);
        }
        return row;
    }

    private View attachView(final PostData.Attach a) {
        LinearLayout r = new LinearLayout(act);
        a.iconView = new ImageView(act);
        // Images get a gallery icon, replaced by a thumbnail once the file is downloaded.
        boolean image = "image".equals(a.contentType);
        a.iconView.setImageResource(image ? android.R.drawable.ic_menu_gallery : android.R.drawable.ic_menu_save);
        if (image && a.file != null) {
            a.iconView.setImageBitmap(Util.getRemotePicSmall(a.file));
        }
        r.addView(a.iconView);
        TextView name = new TextView(act);
        name.setText(a.filename + " (" + a.filesize + " B)");
        r.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button view = new Button(act);
        view.setText(R.string.thread_view);
        // Not focusable, so the list row stays clickable as a list item.
        view.setFocusable(false);
        // View appears only after a download; a tap on the rest of the row downloads.
        view.setVisibility(a.file == null ? View.GONE : View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openAttach(a);
            }
        });
        a.viewButton = view;
        r.addView(view);
        r.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                download(a);
            }
        });
        return r;
    }

    /** Dialog 17 shows the progress (code 36 carries the bytes read so far). */
    private void download(final PostData.Attach a) {
        currentAttach = a;
        // Removing the dialog first makes showDialog rebuild it for this attachment instead of
        // reusing the old one. The same pattern is used for dialogs 1, 3, 32 and 36.
        act.removeDialog(17);
        act.showDialog(17);
        // Checked before each read, so setting it stops the loop after the current chunk.
        act.isDownloadCancel = false;
        new Thread() {
            public void run() {
                // Named after the attachment's filename in the cache's attachments folder, so a
                // second file with the same name overwrites it.
                File f = new File(act.getCacheDir(), "attachments/" + a.filename);
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(a.url).openConnection();
                    f.getParentFile().mkdirs();
                    // Uses Content-Length when the server sends one, otherwise the size given in
                    // the post.
                    act.currentMax = c.getContentLength() > 0 ? c.getContentLength() : a.filesize;
                    act.currentMime = a.mimeType = c.getContentType();
                    act.currentFile = f.getPath();
                    InputStream in = c.getInputStream();
                    FileOutputStream out = new FileOutputStream(f);
                    byte[] buf = new byte[4096];
                    int done = 0;
                    // Stops on cancel, on end of stream (-1), or on a zero-byte read.
                    for (int n; !act.isDownloadCancel && (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        done += n;
                        // Progress is sent only while below the maximum. The final update after
                        // the loop sets the maximum to the bytes actually read, e.g. a declared
                        // 1000 with 1200 read gives 1200.
                        if (done < act.currentMax) {
                            act.updateUI(36, done);
                        }
                    }
                    in.close();
                    out.close();
                    // A cancelled download leaves a.file unset, so the view button stays hidden.
                    if (!act.isDownloadCancel) {
                        a.file = f.getPath();
                        act.currentMax = done;
                        act.updateUI(36, done);
                    }
                } catch (Exception e) {
                    HashMap<String, Object> err = new HashMap<String, Object>();
                    err.put("errormessage", String.valueOf(e.getMessage()));
                    act.updateUI(13, err);
                }
            }
        }.start();
    }

    /** An image full screen, any other file by the viewer the system offers. */
    private void openAttach(PostData.Attach a) {
        if ("image".equals(a.contentType)) {
            // A new FullView is made on each tap, decoded from the downloaded file.
            full = new FullView(act, Util.getRemotePic(a.file));
            full.show(act.getWindow().getDecorView());
            return;
        }
        try {
            // The type is the MIME type recorded by the download. If no app can open it, the file
            // path is shown in a toast instead.
            act.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(a.file)), a.mimeType));
        } catch (Exception e) {
            Toast.makeText(act, a.file, Toast.LENGTH_LONG).show();
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 opens the page chooser, dialog 1.
        if (position == 0) {
            act.removeDialog(1);
            act.showDialog(1);
        } else if (position > posts.size()) {
            // The footer shows the loading text while the next page is requested.
            flipper.setDisplayedChild(1);
            getThreadByPage(page + 1, false);
        } else {
            showActions(position);
        }
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Long presses on the header and footer are not consumed.
        if (getItem(position) == null) {
            return false;
        }
        showActions(position);
        return true;
    }

    /** The actions of a post the user may take, as a list. */
    private void showActions(int position) {
        // Stored so the activity's quote, share and delete actions know which post was chosen.
        act.mFocusItemPosition = position;
        final PostData p = getPost(position);
        final ArrayList<Integer> ids = new ArrayList<Integer>();
        ArrayList<String> labels = new ArrayList<String>();
        // Quote and multi-quote need both a login and the thread's can_reply.
        boolean in = forumStatus.isLogin();
        if (in && canReply) {
            add(ids, labels, 0, act.getString(R.string.thread_quote));
            add(ids, labels, 1, act.getString(R.string.thread_multi_quote));
        }
        if (p.canEdit) {
            add(ids, labels, 2, act.getString(R.string.thread_edit));
        }
        add(ids, labels, 3, act.getString(R.string.action_share));
        if (p.canDelete) {
            add(ids, labels, 4, act.getString(R.string.delete_post));
        }
        if (p.canBan) {
            add(ids, labels, 5, act.getString(R.string.ban_button) + " " + p.getRealName());
            add(ids, labels, 6, act.getString(R.string.thread_delete_all, p.getRealName()));
        }
        add(ids, labels, 7, act.getString(R.string.thread_profile, p.getRealName()));
        // The last entry is login (8) when logged out, otherwise id 9, which the default case
        // handles as dialog 32.
        add(ids, labels, in ? 9 : 8, act.getString(in ? R.string.thread_login_mod : R.string.forumnavigateactivity_menu_login));
        new AlertDialog.Builder(act).setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // ids runs parallel to labels, so which maps to the action id.
                action(ids.get(which), p);
            }
        }).show();
    }

    private static void add(ArrayList<Integer> ids, ArrayList<String> labels, int id, String label) {
        ids.add(id);
        labels.add(label);
    }

    private void action(int id, PostData p) {
        switch (id) {
            case 0: act.actionQuote(); break;
            case 1: act.actionMulti(); break;
            // Edit first fetches the raw post; parseCallBack then opens the editor.
            case 2: mod("get_raw_post", DialogUtil.para(p.postId)); break;
            case 3: act.actionShare(); break;
            case 4: act.actionDelete(); break;
            case 5: DialogUtil.getBanDialog(act, p.getRealName(), this).show(); break;
            case 6: act.removeDialog(36); act.showDialog(36); break;
            case 7:
                Intent i = new Intent(act, DisplayUserInfoActivity.class);
                i.putExtra("forumStatus", forumStatus);
                i.putExtra("iconusername", p.getRealName());
                act.startActivity(i);
                break;
            case 8: act.removeDialog(3); act.showDialog(3); break;
            default: act.removeDialog(32); act.showDialog(32);
        }
    }

    public PostData getPost(int position) {
        return posts.get(position - 1);
    }

    public void deletePost(ArrayList params) {
        mod("m_delete_post", params);
    }

    public void getQuotePost(String ids) {
        engine.call("get_quote_post", DialogUtil.para(ids));
    }

    /** 1-based page n holds posts (n-1)*perPage .. n*perPage-1 (0-based). */
    public int getPageNum() {
        // Ceiling division, with at least 1. Examples: 41 posts give (41 + 19) / 20 = 3 pages; 0
        // posts give 1.
        return Math.max(1, (total_post_num + perPage - 1) / perPage);
    }

    public int getCurrentPage() {
        return page;
    }

    public String[] getPageView() {
        // Labels "1" to "n" for the page chooser.
        String[] s = new String[getPageNum()];
        for (int i = 0; i < s.length; i++) {
            s[i] = String.valueOf(i + 1);
        }
        return s;
    }

    public boolean getThreadByPage(int p, boolean toLast) {
        // Pages out of range are ignored and return false, so nothing is requested.
        if (p < 1 || p > getPageNum()) {
            return false;
        }
        jumpLast = toLast;
        refresh(p);
        return true;
    }

    public boolean isLastPage() {
        return page >= getPageNum();
    }

    public boolean isFootNeeded() {
        return !isLastPage();
    }

    /** A reply shown in place; when the page is full it belongs to the next one, which is loaded. */
    public void addItem(HashMap<String, Object> post) {
        // The count rises before the check, so getPageNum already includes the reply: 40 posts on
        // 2 pages plus a reply gives page 3.
        total_post_num++;
        // A full page cannot take the reply, so the last page is loaded and scrolled to its end.
        if (posts.size() >= perPage) {
            getThreadByPage(getPageNum(), true);
            return;
        }
        posts.add(new PostData(post));
        act.updateTitle(page, getPageNum(), total_post_num);
        notifyDataSetChanged();
        // Code 38 is the same one setThread sends when jumpLast is set.
        act.updateUI(38, null);
    }

    public void setShouldJumpToLast() {
        jumpLast = true;
    }

    public boolean isCanReply() {
        return canReply;
    }

    public boolean isCanUpload() {
        return canUpload;
    }

    /** Page and first visible row, restored when the thread is opened again without a post to go to. */
    public void cacheLastPosition() {
        // Read back by the constructor the next time this topic opens without a post id or the
        // unread flag.
        Util.cacheData(cachePath(), new int[]{page, act.threadList.getFirstVisiblePosition()});
    }

    private String cachePath() {
        // Kept in the session cache, one entry per topic.
        return "session/" + forumStatus.getCachePath() + "/thread." + topicId;
    }

    public void updateIcons() {
        notifyDataSetChanged();
    }

    /**
     * Hides the full-screen view and drops the attachment icons' images.
     */
    public void cleanPic() {
        if (full != null) {
            full.hide();
        }
        for (PostData p : posts) {
            for (PostData.Attach a : p.attachments) {
                if (a.iconView != null) {
                    a.iconView.setImageDrawable(null);
                }
            }
        }
    }

    /**
     * Marks the adapter cancelled; the next refresh clears the mark.
     */
    public void destroy() {
        setOpCancel(true);
    }
}
