/*
 * Builds a two-tab screen in which each tab runs a whole activity, ColorStyleActivity or
 * ThemeStyleActivity, inside this ActivityGroup. The tab host is inflated from a layout, tied to
 * the group's local activity manager and given a black tab bar. Its tabs are then added one by one
 * before it becomes the content view.
 */
package com.syledor.tapatalkmuslmah.activity.directory;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TabHost;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.util.TabsUtil;

public class SetStyleActivity extends ActivityGroup implements TabHost.OnTabChangeListener {
	
	private TabHost  tabHost = null;
    private SetStyleActivity mActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = this;
		tabHost = (TabHost) LayoutInflater.from(mActivity).inflate(R.layout.setstyle_tabhost,null);
		// setup with the local activity manager is required before adding tabs whose content is an
		// Intent; without it addTab throws.
		tabHost.setup(this.getLocalActivityManager());
		tabHost.getTabWidget().setBackgroundColor(this.getApplicationContext().getResources().getColor(R.color.all_black));
		Intent item1Intent = new Intent(this, ColorStyleActivity.class);
		// Each tab's id is its localized title, so the ids change with the language.
		TabHost.TabSpec spec1 = tabHost.newTabSpec(mActivity.getString(R.string.colorStyle_title));
		spec1.setContent(item1Intent);
		
		// TabsUtil gets the spec, title and icon before addTab, so whatever it sets on the spec
		// takes effect when the tab is added.
		TabsUtil.getTab(spec1, mActivity.getString(R.string.colorStyle_title), 
    			R.drawable.tab_setcolor_icon, this, tabHost);
		tabHost.addTab(spec1);
		
		Intent item2Intent = new Intent(this, ThemeStyleActivity.class);
		TabHost.TabSpec spec2 = tabHost.newTabSpec(mActivity.getString(R.string.themeStyle_title));
		spec2.setContent(item2Intent);

		TabsUtil.getTab(spec2, mActivity.getString(R.string.themeStyle_title), 
    			R.drawable.tab_settheme_icon, this, tabHost);	
		tabHost.addTab(spec2);
		
		setContentView(tabHost);
	}

	@Override
	public void onTabChanged(String tabId) {
		tabHost.getCurrentTab();
	}

}
