/*
 * An activity group whose creation only defers to the base class, adding no views or state.
 */
package com.syledor.tapatalkmuslmah.activity.directory;

import android.app.ActivityGroup;
import android.os.Bundle;

public class ColorStyleActivity extends ActivityGroup {
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
}
