package com.syledor.tapatalkmuslmah.adapter.forum;

/**
 * Lets adapters register themselves with their hosting activity.
 */
public abstract interface TopicInterface {
    public abstract void setActiveAdapter(ForumRootAdapter forumrootadapter);

    public abstract void setTabAdapter(ForumRootAdapter forumrootadapter);
}
