/*
 * Lets the hosting activity receive the active adapter and the tab adapter.
 */
package com.syledor.tapatalkmuslmah.adapter.forum;

public interface TopicInterface {
    void setActiveAdapter(ForumRootAdapter adapter);

    void setTabAdapter(ForumRootAdapter adapter);
}
