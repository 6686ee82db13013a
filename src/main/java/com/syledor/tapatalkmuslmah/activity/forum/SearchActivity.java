/*
 * Lets the user start a topic search, listing search history through a SearchHistoryAdapter. The
 * search can be scoped to a thread or a forum named in the intent. Tapping a row sends that row's
 * map, with the forum status, to SearchPostActivity. A forum picked elsewhere comes back through
 * onActivityResult, which updates the adapter's forum id, the category label and the title. Of the
 * ForumActivityStatus callbacks, only getForumStatus does anything here.
 */
package com.syledor.tapatalkmuslmah.activity.forum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.adapter.forum.SearchHistoryAdapter;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.ui.StyleList;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;

import java.util.HashMap;

public class SearchActivity extends Activity implements ForumActivityStatus {

    public SearchActivity mActivity;

    private SearchHistoryAdapter searchHistoryAdapter;

    private ListView listView = null;

    private ForumStatus forumStatus = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtil.setTheme(this);
        super.onCreate(savedInstanceState);
        mActivity = this;
        // The title adds the forum name only when a "forum_name" extra exists.
        if (getIntent().getStringExtra("forum_name")==null) {
        	this.setTitle(R.string.searchactivity_search_topic_title);
        }else {
        	this.setTitle(mActivity.getString(R.string.searchactivity_search_topic_title_in)+getIntent().getStringExtra("forum_name"));
        }
        forumStatus = (ForumStatus) getIntent().getSerializableExtra("forumStatus");
        searchHistoryAdapter = new SearchHistoryAdapter(this,forumStatus);
        // threadId is assigned before initView. The category text and the toggle are touched only
        // after initView.
        if (getIntent().hasExtra("threadid")) {
            searchHistoryAdapter.threadId = getIntent().getStringExtra("threadid");
        }
        searchHistoryAdapter.initView();
        // Preselecting a forum needs both "forum_name" and "forum_id"; the title above depends
        // only on "forum_name".
        if (getIntent().hasExtra("forum_name")&&getIntent().hasExtra("forum_id")) {
        	searchHistoryAdapter.categroiesText.setText(getIntent().getStringExtra("forum_name"));
        	searchHistoryAdapter.setForumId(getIntent().getStringExtra("forum_id"));
        	searchHistoryAdapter.advanceTogglebutton.setChecked(true);
        }
        setlistView();
    }

    private void setlistView() {
        // StyleList supplies the list that becomes the whole content view.
        listView = StyleList.get(this);
        setContentView(listView);
        listView.setAdapter(searchHistoryAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchActivity.this, SearchPostActivity.class);
                // position indexes the adapter's list directly. Each entry is cast to HashMap
                // because SearchPostActivity reads the "map" extra back as a HashMap.
                intent.putExtra("map", (HashMap) searchHistoryAdapter.list.get(position));
                intent.putExtra("forumStatus", forumStatus);
                System.out.println("-------------------> searchActivity " + intent.getExtras());
                startActivity(intent);
            }

        });
    }

    public void updateUI(int actionType, Object data) {
    }

    public void showProgress() {
    }

    public void closeProgress() {
    }

    public void updateDialog(int dialogId) {
    }

    public ForumStatus getForumStatus() {
        return forumStatus;
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// Only resultCode is checked; requestCode is ignored. With RESULT_OK but no "forum_name",
    	// the label falls back to the categories text and the forum id is cleared, while the title
    	// is left as it was. Any other result resets the label and the forum id.
    	switch (resultCode) {
		case RESULT_OK:
			Bundle bundle = data.getExtras();
			String forumName = bundle.getString("forum_name");
		  	if (forumName==null) {
		  		forumName = (String) this.getText(R.string.searchactivity_search_categroies_text);
		  		searchHistoryAdapter.setForumId(null);
		  	}else {
		  		setTitle(mActivity.getString(R.string.searchactivity_search_topic_title_in)+forumName);
		  		searchHistoryAdapter.setForumId(bundle.getString("forum_id"));
		  	}
		  	searchHistoryAdapter.categroiesText.setText(forumName);
			break;

		default:
			searchHistoryAdapter.categroiesText.setText(R.string.searchactivity_search_categroies_text);
			searchHistoryAdapter.setForumId(null);
			break;
		}
    }
}
