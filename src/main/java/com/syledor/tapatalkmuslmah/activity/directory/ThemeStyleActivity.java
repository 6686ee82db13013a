/*
 * Empty ActivityGroup that only runs the base onCreate; SetStyleActivity embeds it as its theme
 * tab.
 */
package com.syledor.tapatalkmuslmah.activity.directory;

import android.app.ActivityGroup;
import android.os.Bundle;

public class ThemeStyleActivity extends ActivityGroup {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
