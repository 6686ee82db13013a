package com.syledor.tapatalkmuslmah.activity.forum;

import com.syledor.tapatalkmuslmah.bean.ForumStatus;

/** What adapters and engines may ask of the screen they report to. */
public interface ForumActivityStatus {
    void updateUI(int actionType, Object data);

    void showProgress();

    void closeProgress();

    void updateDialog(int dialogId);

    ForumStatus getForumStatus();
}
