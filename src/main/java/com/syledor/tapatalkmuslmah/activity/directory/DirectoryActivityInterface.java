/*
 * Declares a forum getter, a refresh call and a typed UI update that takes an arbitrary object.
 */
package com.syledor.tapatalkmuslmah.activity.directory;

import com.syledor.tapatalkmuslmah.bean.TapatalkForum;

public interface DirectoryActivityInterface {
    TapatalkForum getForum();

    void refresh();

    void updateUI(int type, Object obj);
}
