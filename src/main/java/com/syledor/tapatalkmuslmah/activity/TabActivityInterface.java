package com.syledor.tapatalkmuslmah.activity;

/** A screen hosted in a tab that reacts when its tab is selected. */
public interface TabActivityInterface {
    void tabChangeAction();
}
