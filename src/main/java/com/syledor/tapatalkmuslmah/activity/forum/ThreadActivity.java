/*
 * Shows one forum thread as a paged list of posts and handles the user's actions on it. onCreate
 * reads the forum, topic and post identifiers from the Intent and builds a ThreadAdapter that
 * loads and renders posts. The adapter and other helpers then report back through updateUI, which
 * posts numbered messages to a main-thread Handler that redraws, scrolls, closes the shared
 * progress dialog (id 0) or shows toasts. Menu items and post actions open managed dialogs by id
 * or start CreateTopicActivity, whose results return to onActivityResult to append or reload
 * posts. Per-post actions read mFocusItemPosition to pick their target.
 */
package com.syledor.tapatalkmuslmah.activity.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.DialogUtil.DialogUtil;
import com.syledor.DialogUtil.ModerationDialogAdapter;
import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.adapter.forum.ConfigAdapter;
import com.syledor.tapatalkmuslmah.adapter.forum.ThreadAdapter;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.bean.PostData;
import com.syledor.tapatalkmuslmah.bean.Topic;
import com.syledor.tapatalkmuslmah.util.TapatalkJsonEngine;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;
import com.syledor.tapatalkmuslmah.util.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Implements ForumActivityStatus so shared helpers can call showProgress, closeProgress and
 * updateUI; the AnimationListener is attached to the multi-quote panel's appear animation.
 */
public class ThreadActivity extends Activity implements ForumActivityStatus,Animation.AnimationListener{

	/**
	 * Adapter position of the post that per-post actions (quote, multi-select, share, delete, ban)
	 * work on; this class reads it but never assigns it.
	 */
	public int mFocusItemPosition;
	
	public ListView threadList =null;
	
	String mTopicId=null;
	String mPostId=null;
	String mForumId=null;
	private int mReplyCount;
	public String mTopicTitle=null;
	public boolean isNew = false;

	ProgressDialog mProgressDialog = null;

	ProgressDialog mDownloadProgressDialog = null;
	public boolean isDownloadCancel = false;
	/**
	 * Initial maximum for the download dialog; the handler's progress branch replaces it with
	 * currentMax on each update.
	 */
	public static int MAX_PROGRESS = 100;

	public ThreadAdapter mThreadAdapter = null;
	
	private boolean isAnn = false;
	
	LinearLayout mMultiSelectPanel;
	private Button multiQuoteButton;
	private Button multiQuoteCancelButton;
	/**
	 * Post ids chosen for multi-quote, in selection order; created on the first actionMulti call,
	 * so it is null until then and the handler and showMultiPanel check for that.
	 */
	public ArrayList<String> multiQuoteIds;
	private TextView multiQuoteText;
	

	/**
	 * Seeded from uptime and drawn from by chooseUniqueFilename to space out numeric filename
	 * suffixes.
	 */
	public static Random sRandom = new Random(SystemClock.uptimeMillis());

	public int scrollState;

	/**
	 * Topic used by the menu, share, reply and moderation actions; onCreate fills it from the
	 * Intent or builds a minimal one, so it is non-null afterwards.
	 */
	public Topic mTopic;
	
	private Handler mUIhandler;
	/**
	 * Forum connection and capability flags from the Intent; onCreate resets its theme to the
	 * current light-theme preference.
	 */
	private ForumStatus forumStatus;
	
	public int getFocusItemPosition() {
		return mFocusItemPosition;
	}
	
	public ForumStatus getForumStatus(){
		return forumStatus;
	}
	/**
	 * Self-reference used by the anonymous listeners and the handler, set at the start of onCreate
	 * before any of them exist.
	 */
	private ThreadActivity mActivity;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Hiding and re-showing against the current decor view lays the open full view out again
		// for the new configuration.
		if(mThreadAdapter.full != null && mThreadAdapter.full.isShowing())
		{
			mThreadAdapter.full.hide();
			mThreadAdapter.full.show(getWindow().getDecorView());
		}
	}
	/**
	 * Rebuilds the custom title bar with page and post counts: it finds the platform's internal
	 * title_container id by reflection, clears it, paints it with the theme's section colour and
	 * inflates thread_title into it. For page 2 of 5 with 37 posts the page text reads "2/5 "
	 * followed by the page label. Any exception, such as the field being absent, is printed and
	 * skips the remaining steps.
	 */
	public void updateTitle(int mPage ,int totalPage,int mPost){
		try{
			Class<?> contentViewClass = Class
				.forName("com.android.internal.R$id");
			Field field = contentViewClass.getField("title_container"); 
		  	int titleContainerId = (Integer) field.get(null);
	    	((ViewGroup)getWindow().findViewById(titleContainerId)).removeAllViews();
			getWindow().findViewById(titleContainerId).setBackgroundColor(mActivity.getResources().getColor(ThemeUtil.getSectionTitleColor(mActivity)));
			
			
			getWindow().setFeatureInt(
					Window.FEATURE_CUSTOM_TITLE, R.layout.thread_title);
			((TextView) findViewById(R.id.page_text)).setText(mPage + "/" + totalPage + " " + mActivity.getString(R.string.ThreadActivity_currentpage_4));
			((TextView) findViewById(R.id.post_text)).setText(mPost + " " + mActivity.getString(R.string.ThreadActivity_currentpage_3));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onPause() {
		try{
			// Saves the list position through the adapter; a failure is printed so the lifecycle
			// call still reaches super.onPause.
			mThreadAdapter.cacheLastPosition();
		}catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The custom title feature has to be requested before any content is set, and the theme
		// applied before super.onCreate, for both to take effect.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		ThemeUtil.setTheme(this);
		super.onCreate(savedInstanceState);
		mActivity = this;
		try{
			// Clear the platform title container so the custom title can be themed
			Class<?> contentViewClass = Class
				.forName("com.android.internal.R$id");
			Field field = contentViewClass.getField("title_container"); 
		  	int titleContainerId = (Integer) field.get(null);
	    	((ViewGroup)getWindow().findViewById(titleContainerId)).removeAllViews();
			getWindow().findViewById(titleContainerId).setBackgroundColor(mActivity.getResources().getColor(ThemeUtil.getSectionTitleColor(mActivity)));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// The Intent has to carry forumStatus, since the next line calls it. Missing string extras
		// stay null, reply_count defaults to 0 and both flags to false.
		forumStatus = (ForumStatus)getIntent().getSerializableExtra("forumStatus");
		forumStatus.setTheme(TapPreferenceActivity.isLightTheme(this));
		mForumId = getIntent().getStringExtra("forumid");
		mReplyCount =  getIntent().getIntExtra("reply_count",0);
		mTopicId = getIntent().getStringExtra("topic_id");
		mPostId = getIntent().getStringExtra("post_id");
		mTopicTitle = getIntent().getStringExtra("topic_title");
		isAnn = getIntent().getBooleanExtra("isAnn",false);
		isNew = getIntent().getBooleanExtra("isNew",false);
	    mTopic = (Topic) getIntent().getSerializableExtra("topic");
	    
	    // When no Topic was passed, a minimal one is built from the ids so menu actions, replies
	    // and sharing still have a topic to read.
	    if (mTopic == null) {
	    	mTopic = new Topic();
	    	mTopic.setId(mTopicId);
	    	mTopic.setForumId(mForumId);
	    }
		
		Util.lockReset();
		// Created on the main thread in onCreate, so its branches run on the UI thread; updateUI
		// and updateDialog let other code reach it. Each branch keys on msg.what, and a code with
		// no branch is ignored.
		mUIhandler = new Handler() {
			public void handleMessage(Message msg) {
				if(msg.what==18)
				{
					// The adapter already holds the loaded data: redraw the list and drop the
					// progress dialog.
					mThreadAdapter.notifyDataSetChanged();
					closeProgress();
				}
				else if(msg.what == 38)
				{
					// Jumps to the last post row, skipping the footer row when the adapter has
					// one; with 21 rows and a footer the selection is index 19. After 200 ms the
					// adapter's flipper returns to its first child and shouldAnimId is cleared.
					threadList.setSelection(threadList.getCount()-1-(mThreadAdapter.isFootNeeded()?1:0));
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
			            @Override
			            public void run() {
			            	try{
			            		if (mThreadAdapter.flipper != null) {
					            	mThreadAdapter.flipper.setDisplayedChild(0);
					            	mThreadAdapter.shouldAnimId = "";
				            	}
			            	}catch(Exception e){
			            		e.printStackTrace();
			            	}
			            	
			            }
			        }, 200);
				}
				else if(13 == msg.what)
				{
				
					String s = (String) (((HashMap<String, Object>) msg.obj)
							.get("errormessage"));
					closeProgress();
					Toast.makeText(mActivity,
							mActivity.getString(R.string.forum_error_msg), Toast.LENGTH_LONG).show();
				
				}
				else if (14 == msg.what) {
					mThreadAdapter.updateIcons();
				}
				
				else if (16 == msg.what) {
					
					closeProgress();
					try{
						// Subscribe results arrive either as a bare Boolean or as a map with
						// result and result_text. A false Boolean shows nothing, while a false map
						// result shows the server's text; a cast failure ends the branch without a
						// toast.
						if(msg.obj instanceof Boolean)
						{
							Boolean ret = (Boolean)msg.obj;
							if(ret)
								Toast.makeText(mActivity, mActivity.getString(R.string.subscribe_topic_message),Toast.LENGTH_LONG).show();
						}
						else
						{
							HashMap ret = (HashMap)msg.obj;
							if((Boolean)ret.get("result"))
								Toast.makeText(mActivity, mActivity.getString(R.string.subscribe_topic_message),Toast.LENGTH_LONG).show();
							else
								Toast.makeText(mActivity,  (String)ret.get("result_text"),Toast.LENGTH_LONG).show();
						}
					}
				
					catch (Exception e)
					{
					}
				}
				else if(33 == msg.what)
				{
					// Clearing the ids first makes showMultiPanel take its hide branch and close
					// the multi-quote panel.
					if(multiQuoteIds != null)
					{
						multiQuoteIds.clear();
						showMultiPanel(true);
					}
					mActivity.closeProgress();
				}
				else if(26==msg.what)
				{
					mActivity.closeProgress();
				}
				else  if(31 == msg.what )
				{
					if(mProgressDialog != null)
					{
						// Maps the stage code 0 to 3 sent by updateDialog to a status string; any
						// other value sets an empty message. Nothing happens if dialog 0 was never
						// created.
						int type = (Integer) msg.obj;
						String message = "";
						if(type == 0)
							message = getString(R.string.connecting_to_server);
						else if(type == 1)
							message = getString(R.string.sending_request_to_server);
						else if(type == 2)
							message = getString(R.string.receiving_from_server);
						else if(type == 3)
							message = getString(R.string.processing);
						
						mProgressDialog.setMessage(message);
					}
				}
				else if (msg.what == 6) {
					try {
						closeProgress();
						// Repackages the failure object as a get_thread error map and routes it
						// through updateUI as code 13, so it ends in the same generic error toast.
						HashMap<String, Object> data = new HashMap<String, Object>();
						data.put("faultCode", 20);
						data.put("methodName", "get_thread");
						data.put("errormessage", msg.obj.toString());
						mActivity.updateUI(13, data);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if(36 ==msg.what)
				{
					try
					{	
					// The dialog maximum is reset to currentMax on each update. When progress
					// equals currentMax after its int cast, an image attachment gets a thumbnail
					// from currentFile and its MIME type, the view button appears unless the
					// download was cancelled, the positive button is enabled and the negative
					// button is relabelled.
					int progress = (Integer) msg.obj;
					mDownloadProgressDialog.setMax((int) currentMax);
					mDownloadProgressDialog.setProgress(progress);
					if((int) currentMax==progress){
						if(mThreadAdapter.currentAttach.contentType.equalsIgnoreCase("image"))
						{
							mThreadAdapter.currentAttach.iconView.setImageBitmap(Util
									.getRemotePicSmall(currentFile));
							mThreadAdapter.currentAttach.mimeType = currentMime;
						}
						if(!isDownloadCancel)
							mThreadAdapter.currentAttach.viewButton.setVisibility(View.VISIBLE);
						mDownloadProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						mDownloadProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.dlg_positive_button);
					}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}
		};

		// The layout is set before the list and panel lookups below; the adapter gets the forum
		// URL, reply count, flags and target post id read above.
		setContentView(R.layout.threadview);

		threadList = (ListView) findViewById(R.id.list);
		ThemeUtil.setListViewStyle(threadList, this);
		threadList.setFooterDividersEnabled(false);
		mMultiSelectPanel = (LinearLayout) findViewById(R.id.footer_organize);
		mThreadAdapter = new ThreadAdapter(mActivity, forumStatus.getUrl(),mReplyCount,isNew,isAnn,mPostId);
		threadList.setAdapter(mThreadAdapter);

	}
	
	

	
	/**
	 * Can be called from any thread: it wraps the action code and payload into a Message for
	 * mUIhandler, so the matching branch runs later on the main thread, not inside this call.
	 */
	public void updateUI(int actionType, Object data) {

		Message msg = mUIhandler.obtainMessage();
		msg.what = actionType;
		msg.obj = data;

		mUIhandler.sendMessage(msg);
	}
	/**
	 * Download state read by the handler's progress branch: the downloaded file's path for the
	 * thumbnail, its MIME type and the total that progress is compared against.
	 */
	public String currentFile;
	public String currentMime;
	public long currentMax;
	/**
	 * Posts the stage code as message 31 so the progress dialog text changes on the UI thread.
	 */
	public void updateDialog(int type) {
		Message msg = mUIhandler.obtainMessage();
		msg.what = 31;
		msg.obj = new Integer(type);
		mUIhandler.sendMessage(msg);
	}
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Build.VERSION.SDK is the API level as a string; parsing it picks the newer icons from
		// Gingerbread on.
		int sdk = new Integer(Build.VERSION.SDK).intValue();
		
		// Each item is added to Menu.NONE, so removing that group first lets this method rebuild
		// the menu on each call without duplicates.
		menu.removeGroup(Menu.NONE);
		final MenuItem refreshItem =  menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, mActivity.getString( R.string.forumnavigateactivity_menu_refresh));
		if(sdk >= Build.VERSION_CODES.GINGERBREAD)
			refreshItem.setIcon(R.drawable.menu_refresh_new); 
		else
			refreshItem.setIcon(R.drawable.menu_refresh); 
		// Reply and subscribe items appear only for a logged-in user; reply is also left out for
		// announcements and when the adapter disallows replies. Subscribe and unsubscribe swap on
		// the adapter's issubscribe flag.
		if(forumStatus.isLogin())
		{
			if(!isAnn)
			{
				if(mThreadAdapter.isCanReply())
				menu.add(Menu.NONE, MENU_REPLY, Menu.NONE, mActivity.getString(R.string.forumnavigateactivity_dlg_item_reply)).setIcon(R.drawable.menu_reply);
			}
			if(mThreadAdapter.issubscribe)
			{
				final MenuItem subItem =  menu.add(Menu.NONE, MENU_UNSUBSCRIBE, Menu.NONE, mActivity.getString(R.string.ForumMenuAdapter_subscribe_menu)); 
				if(sdk >= Build.VERSION_CODES.GINGERBREAD)
					subItem.setIcon(R.drawable.menu_subscribe_new);
				else
					subItem.setIcon(R.drawable.menu_subscribe);
			}
			else
			{
				final MenuItem subItem =  menu.add(Menu.NONE, MENU_SUBSCRIBE, Menu.NONE, mActivity.getString(R.string.forumnavigateactivity_menu_subscribe));
				if(sdk >= Build.VERSION_CODES.GINGERBREAD)
					subItem.setIcon(R.drawable.menu_subscribe_new);
				else
					subItem.setIcon(R.drawable.menu_subscribe);
			}
		}
		// Search uses id Menu.FIRST + 24, matched by the same expression in onOptionsItemSelected,
		// so both places must change together.
		if(forumStatus.getApiLevel()>=4 || forumStatus.isAdvancedSearch())
		{
			final MenuItem searchForumItem  =menu.add(Menu.NONE, Menu.FIRST + 24, Menu.NONE, mActivity.getString(R.string.forumnavigateactivity_menu_search));
			if(sdk >= Build.VERSION_CODES.GINGERBREAD)
				searchForumItem.setIcon(R.drawable.menu_search_forum_new); 
			else
				searchForumItem.setIcon(R.drawable.menu_search_forum);
		}
			
		
		// Moderation is offered when the topic grants at least one of the five moderator rights
		// checked here.
		if(mTopic!=null &&(mTopic.isCanApprove() || mTopic.isCanClose() || mTopic.isCanDelete() || mTopic.isCanStick() || mTopic.isCanMove()))
		{
			menu.add(Menu.NONE, MENU_THREAD_MODERATE, Menu.NONE,mActivity.getString(R.string.ThreadActivity_menu_moderate)).setIcon(R.drawable.menu_moderation);
		}
		// Share, browser and copy-URL items depend on the forum type checks; the browser item is
		// further left out when isKN holds. Copy URL uses the bare id 22, matched by case 22
		// below.
		if(forumStatus.isVB() || forumStatus.isIP() || forumStatus.isSMF()|| forumStatus.isPB() || forumStatus.isXF() || forumStatus.isMB() || forumStatus.isBB())
		{
			final MenuItem shareItem = menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, mActivity.getString(R.string.action_share));
			if(sdk >= Build.VERSION_CODES.GINGERBREAD)
				shareItem.setIcon(R.drawable.menu_share_new);
			else
				shareItem.setIcon(R.drawable.menu_share);
			
			if(!forumStatus.isKN()){
				final MenuItem broswerItem = menu.add(Menu.NONE, MENU_BROWSER, Menu.NONE, mActivity.getString(R.string.open_in_broswer));
				if(sdk >= Build.VERSION_CODES.GINGERBREAD)
					broswerItem.setIcon(R.drawable.menu_browser);
				else
					broswerItem.setIcon(R.drawable.menu_browser);
			}
			menu.add(Menu.NONE, 22, Menu.NONE, mActivity.getString(R.string.menu_copy_url)).setIcon(R.drawable.menu_copyurl);	
		}
		
		return (true);
	}

	public void refresh() {
		mThreadAdapter.refresh();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case MENU_REFRESH:
			mThreadAdapter.refresh();
			break;
		case MENU_REPLY:
			startReplyActivity(null,null,0);
			break;
		case THREAD_CLOSE:
			finishActiviry();
			break;
		case MENU_SUBSCRIBE:
			// The flag is set first so the next menu rebuild offers unsubscribe. When the forum
			// defines subscription modes the user picks one in a dialog; otherwise the topic
			// subscribes at once and a toast confirms.
			mThreadAdapter.issubscribe = true;
			if (forumStatus.getSubscribeTopicMode()!=null && forumStatus.getSubscribeTopicMode().size()>0) {
				mTopic.getSubscribeDialog(mThreadAdapter, mActivity, false).show();
			} else {
				mTopic.subscribeTopic(mThreadAdapter,mActivity);
				Toast.makeText(this, getString(R.string.subscribe_topic_message), Toast.LENGTH_SHORT).show();
			}
			break;
		case MENU_UNSUBSCRIBE:
			mTopic.unSubscribeTopic(mThreadAdapter,mActivity);
			mThreadAdapter.issubscribe = false;
			Toast.makeText(this, getString(R.string.unsubscribe_topic_message) , Toast.LENGTH_SHORT).show();
			break;
		case MENU_BROWSER:
			try{
				// The URL is built from the forum status, topic id and title; any exception while
				// building it or starting the viewer is ignored.
				Uri tUri=Uri.parse(Util.getTopicUrl(forumStatus, mTopicId, mTopic.getTitle()));
				mActivity.startActivity(new Intent(Intent.ACTION_VIEW,tUri));
			}catch (Exception e) {
			}
			break;
		case MENU_SHARE:
			mTopic.actionShareTopic(forumStatus, ThreadActivity.this);
			break;
		case MENU_THREAD_MODERATE:
			// removeDialog makes onCreateDialog build the moderation dialog again, so it reflects
			// the current topic instead of a cached instance.
			mActivity.removeDialog(31);
			mActivity.showDialog(31);
			break;
		case 22:
			String url = Util.getTopicUrl(forumStatus, mTopicId, mTopic.getTitle());
			// Uses the text-only ClipboardManager, which stores the URL as plain text.
			ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(url);
			Toast.makeText(mActivity, mActivity.getString(R.string.copy_thread_url_msg), Toast.LENGTH_LONG).show();
			break;
		case Menu.FIRST + 24:
			// Opens search scoped to this thread's id.
			Intent intent = new Intent(mActivity,SearchActivity.class);
			intent.putExtra("threadid", mTopic.getId());
			intent.putExtra("forumStatus", forumStatus);
			mActivity.startActivity(intent);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * The request codes 2 and 5 used for reply and edit equal MENU_REPLY and MENU_EDIT.
	 */
	public static final int MENU_NEWESTPOST = 1;

	public static final int MENU_REPLY = 2;

	public static final int MENU_QUOTE = 4;
	public static final int MENU_EDIT = 5;
	public static final int USER_PROFILE = 6;

	public static final int THREAD_CLOSE = 7;

	public static final int MENU_REFRESH = 0;
	
	public static final int MENU_SUBSCRIBE = 8;
	public static final int MENU_UNSUBSCRIBE = 9;
	public static final int MENU_BROWSER = 10;
	
	public final static int MENU_THREAD_MODERATE = 11;
	public static final int MENU_SHARE = 12;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The platform caches each dialog built here by id, which is why callers run removeDialog
		// before showDialog wherever content depends on the current post or topic. Unknown ids
		// return null.
		switch(id)
		{
		
		case 0:
			// Shared progress dialog opened by showProgress and closed by closeProgress; the
			// reference is kept so stage messages can change its text.
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(mActivity.getString(R.string.connecting_to_server));
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
			{

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) 
				{
					// Back marks the adapter's operation as cancelled; returning false lets the
					// cancelable dialog still close itself.
					if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
					{
						mThreadAdapter.setOpCancel(true);
					}
					return false;
				}
			});

			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			mProgressDialog = progressDialog;
			return progressDialog;
		case 1:
			// The choice list is zero-based while pages start at 1, so the current page is
			// preselected at index page - 1 and tapping index which loads page which + 1. The
			// dialog stays open with a toast when the adapter refuses the page.
			return new AlertDialog.Builder(this).setTitle(mActivity.getString(R.string.ThreadActivity_jumpto)).setSingleChoiceItems(mThreadAdapter.getPageView(), mThreadAdapter.getCurrentPage() - 1, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					boolean ret = mThreadAdapter. getThreadByPage(which + 1,false);
					if(ret)
					{
						mActivity.dismissDialog(1);
					}else{
						Toast.makeText(mActivity, mActivity.getString(R.string.ThreadActivity_firstpost_string), Toast.LENGTH_LONG).show();
					}
					
				
				}
			}).create();
		

		case 3:

			LinearLayout textEntryView = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.textentry, null);
			// Children 1 and 3 of the textentry layout are taken as the user and password fields,
			// so that layout's child order must keep them there.
			final EditText mUser = (EditText) textEntryView.getChildAt(1);
			final EditText mPass = (EditText) textEntryView.getChildAt(3);
			return new AlertDialog.Builder(this).setTitle(mActivity.getString(R.string.forumnavigateactivity_menu_login))
					.setView(textEntryView)
					.setCancelable(false)
					.setPositiveButton(
							mActivity.getString(R.string.forumnavigateactivity_menu_login),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {

									forumStatus.tapatalkForum.setUserName(mUser
											.getText().toString());
									forumStatus.tapatalkForum.setPassword(mPass
											.getText().toString());

									// An empty user name clears both credentials and stops;
									// otherwise authorisation starts through ConfigAdapter and the
									// progress dialog opens.
									if (forumStatus.getUser().length() <= 0)// 输入为空
									{
										Toast.makeText(mActivity,
														mActivity.getString(R.string.forumnavigateactivity_username_not_be_empty),
														Toast.LENGTH_LONG).show();
										forumStatus.tapatalkForum.setUserName("");
										forumStatus.tapatalkForum.setPassword("");
										return;
									} else {
										new ConfigAdapter(mActivity, forumStatus.getUrl()).authorize_user();
										showProgress();

									}

								}
							}).setNegativeButton(
							mActivity.getString(R.string.dlg_negative_button),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		case 17:
			
			// Closing the download dialog by any route, including the negative button, sets
			// isDownloadCancel, which the progress branch checks before showing the attachment's
			// view button.
			mDownloadProgressDialog = new ProgressDialog(mActivity);
			mDownloadProgressDialog.setIcon(android.R.drawable.stat_sys_download);
			mDownloadProgressDialog.setTitle(R.string.update_download_progress);
			mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDownloadProgressDialog.setMax(MAX_PROGRESS);
			mDownloadProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					isDownloadCancel = true;
				}
			});
			mDownloadProgressDialog.setButton2(getText(R.string.dlg_negative_button), 
					new DialogInterface.OnClickListener() {
	                	@Override
						public void onClick(DialogInterface dialog, int whichButton) {
	                		isDownloadCancel = true;
	                	}
	            });
			return mDownloadProgressDialog;
			
		case 27:
			
			return DialogUtil.getDeleteDialog(mActivity, mTopic, mThreadAdapter);

		case 30:
			// Warns before deleting the thread's first post; OK rebuilds and shows dialog 29 for
			// the focused post.
			return new AlertDialog.Builder(this).setMessage(getApplicationContext().getString(R.string.delete_first_post_msg)).setPositiveButton(
					 getText(R.string.Okay).toString(),
					new DialogInterface.OnClickListener() {
						@SuppressWarnings("deprecation")
						public void onClick(DialogInterface dialog, int whichButton) {
							mActivity.removeDialog(29);
							mActivity.showDialog(29);
						}}).setNegativeButton(
								mActivity.getString(R.string.dlg_negative_button),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		case 29:
			// The plain confirmation is used only when the forum supports neither delete reasons
			// nor advanced delete and the focused post cannot be banned; it sends mode 1 with an
			// empty reason.
			if (!forumStatus.isDeleteReason() && forumStatus.isAdvanceDelete()==false && !mThreadAdapter.getPost(mFocusItemPosition).canBan) {
				final String post_id = mThreadAdapter.getPost(mFocusItemPosition).postId;
				
				return new AlertDialog.Builder(this).setTitle(mActivity.getString(R.string.delete_post)).setCancelable(false).setPositiveButton(
								mActivity.getString(R.string.report_dialog_postive_button),
								
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										mActivity.showProgress();
										// deletePost takes a list of post id, delete mode and
										// reason bytes, in that order.
										ArrayList<Object> para = new ArrayList<Object>();
										para.add(post_id);
										para.add(1);
										para.add(new byte[0]);
										mThreadAdapter.deletePost(para);
									}

								}).setNegativeButton(
										mActivity.getString(R.string.dlg_negative_button),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}

										}).create();

			} else {
				LinearLayout deleteTopicDialogEntryView = (LinearLayout) LayoutInflater
						.from(this).inflate(R.layout.deletetopic, null);
				final RadioGroup rg = (RadioGroup) deleteTopicDialogEntryView.findViewById(R.id.delete_type);
				final EditText mReason = (EditText) deleteTopicDialogEntryView.findViewById(R.id.delete_reason);
				final RadioButton softDelete = (RadioButton) deleteTopicDialogEntryView.findViewById(R.id.soft_delete);
				final RadioButton hardDelete = (RadioButton) deleteTopicDialogEntryView.findViewById(R.id.hard_delete);
				// Soft delete is preselected so an untouched dialog sends mode 1.
				softDelete.setChecked(true);
				final String post_id = mThreadAdapter.getPost(mFocusItemPosition).postId;
				final CheckBox cb = (CheckBox) deleteTopicDialogEntryView.findViewById(R.id.delete_other_post);
				cb.setText(getString(R.string.ban_button) + " " + mThreadAdapter.getPost(mFocusItemPosition).getRealName());
				
				// Ticking ban closes and discards this dialog and opens the ban dialog for the
				// post's author instead; unticking does nothing.
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@SuppressWarnings("deprecation")
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						if(isChecked){
							dismissDialog(29);
							removeDialog(29);
							DialogUtil.getBanDialog(mActivity,mThreadAdapter.getPost(mFocusItemPosition).getRealName(),mThreadAdapter).show();
						}
					}
				});
				// Each optional control is hidden when the forum or the post lacks that
				// capability, so one layout serves each combination.
				if(forumStatus.isAdvanceDelete()==false)
					rg.setVisibility(View.GONE);
				
				if(forumStatus.isDeleteReason()==false)
					mReason.setVisibility(View.GONE);
				
				if(mThreadAdapter.getPost(mFocusItemPosition).canBan == false){
					cb.setVisibility(View.GONE);
				}

				return new AlertDialog.Builder(this).setTitle(mActivity.getString(R.string.delete_reason_dialog_title))
						.setView(deleteTopicDialogEntryView)
						.setCancelable(false)
						.setPositiveButton(
								mActivity.getString(R.string.report_dialog_postive_button),
								
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										mActivity.showProgress();
										ArrayList<Object> para = new ArrayList<Object>();
										para.add(post_id);
										// Mode 2 is sent when hard delete is chosen, otherwise 1;
										// the reason text is encoded with the platform default
										// charset.
										if(hardDelete.isChecked())
											para.add(2);
										else
											para.add(1);
										if(mReason.getText()!=null)
											para.add(mReason.getText().toString().getBytes());
										else
											para.add(null);
										mThreadAdapter.deletePost(para);
									}

								}).setNegativeButton(
										mActivity.getString(R.string.dlg_negative_button),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}

										}).create();

			}
		case 31:
			return ModerationDialogAdapter.getModerateDialog(mActivity,
					forumStatus, mThreadAdapter,mTopic);
			
		case 32:
			return DialogUtil.getLoginModDialog(mActivity, forumStatus, mThreadAdapter);
			
			
		case 36:
			// Names the focused post's author in the dialog.
			return DialogUtil.getDeleteAllPostDialog(mActivity,mThreadAdapter.getPost(mFocusItemPosition).getRealName());
			
			
		}
		return null;
	}
	
	
	public void actionQuote()
	{
		
		// Fetches a quote of the focused post through the adapter while the progress dialog is
		// shown.
		String postId = mThreadAdapter.getPost(mFocusItemPosition).postId;
		showProgress();
		mThreadAdapter.getQuotePost(postId);
	}
	public void actionMulti()
	{
		
		// Toggles the focused post in the multi-quote selection: added if absent, removed if
		// present. The list redraws at once and the panel updates 300 ms later through a new
		// main-thread Handler.
		String post_id = mThreadAdapter.getPost(mFocusItemPosition).postId;
		if(multiQuoteIds == null)
			multiQuoteIds = new ArrayList<String>();
		
		if(!multiQuoteIds.contains(post_id))
			multiQuoteIds.add(post_id);
		else
			multiQuoteIds.remove(post_id);
		mThreadAdapter.notifyDataSetChanged();
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	try {
            		showMultiPanel(true);
            	} catch (Exception e) {
            		e.printStackTrace();
				}
            	
            }
        }, 300);
	}
	private void showMultiPanel(boolean show)
	{


		// Binds the two panel buttons and the message view on first use, then shows the panel with
		// its count when ids are selected or hides it otherwise. The appear animation runs only
		// when the panel was not already visible, so repeated calls do not replay it.
		if(multiQuoteButton == null)
		{
			multiQuoteButton = (Button) findViewById(R.id.multi_quote);
			multiQuoteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With forum multi-quote support all ids go in one request joined by "-", so
					// ids 11 and 12 become "11-12", and the selection is cleared after joining.
					// Without it each tap quotes only the oldest id, removes it and refreshes the
					// panel, so the rest are quoted one per tap.
					if(forumStatus.isMultiQuote())
					{
						StringBuilder sb = new StringBuilder();
						for(String s : multiQuoteIds)
						{
							if(sb.length() != 0)
								sb.append("-");
							sb.append(s);
						}
						showProgress();
						multiQuoteIds.clear();
						mThreadAdapter.getQuotePost(sb.toString());
					}
					else
					{
						showProgress();
						mThreadAdapter.getQuotePost(multiQuoteIds.get(0));
						multiQuoteIds.remove(0);
						showMultiPanel(true);
					}
						
				}
			});
		}

		if(multiQuoteCancelButton == null)
		{
			multiQuoteCancelButton = (Button) findViewById(R.id.multi_quote_cancel);
			multiQuoteCancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancel drops the whole selection, hides the panel with the disappear
					// animation and redraws the list.
					multiQuoteIds.clear();
					mMultiSelectPanel.setVisibility(View.GONE);
					mMultiSelectPanel.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.foot_disappear));
					mThreadAdapter.notifyDataSetChanged();
				}
			});
		}
		if(multiQuoteText == null)
			multiQuoteText = (TextView) findViewById(R.id.multi_message);
		if(multiQuoteIds != null && multiQuoteIds.size() > 0)
		{
			// multi_quote_string takes the selection count as its format argument.
			multiQuoteText.setText(String.format(getString(R.string.multi_quote_string), multiQuoteIds.size()));
			if(mMultiSelectPanel.getVisibility() != View.VISIBLE)
			{
				mMultiSelectPanel.setVisibility(View.VISIBLE);
				Animation a = AnimationUtils.loadAnimation(this, R.anim.foot_appear);
				a.setAnimationListener(this);
				mMultiSelectPanel.startAnimation(a);
			}
		}
		else
		{
			mMultiSelectPanel.setVisibility(View.GONE);
			mMultiSelectPanel.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.foot_disappear));
			mThreadAdapter.notifyDataSetChanged();
		}
	}	
	
	public void actionShare()
	{
		// Shares the focused post's URL followed by the topic title as plain text through a
		// chooser.
		PostData post = mThreadAdapter.getPost(mFocusItemPosition);
		String url = Util.getPostUrl(forumStatus, post.postId, mTopicId, mTopicTitle);
		Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mTopic.getTitle());
        intent.putExtra(android.content.Intent.EXTRA_TEXT, url + "\r\n" +mTopic.getTitle());
        
        // Unless the is_rebranding resource is true, a request goes to TapatalkJsonEngine.COMMON
        // with an MD5 of the MAC address as device id, the device name, forum id, URL-encoded user
        // name and user id.
        if(!getApplicationContext().getResources().getBoolean(R.bool.is_rebranding))
        {
	        try {
	        	
		        String strUrl =TapatalkJsonEngine.COMMON + "?" + "device_id=" 
				+ Util.getMD5(Util.getMacAddress(mActivity))
				+ "&device_type=" + Util.getDeviceName() 
				+"&forum_id="+forumStatus.getForumId()
				+ "&action=share-android";
				strUrl += "&username=" + URLEncoder.encode(forumStatus.getUser(), "utf-8")
				+ "&uid=" + forumStatus.tapatalkForum.getUserId();
		        TapatalkJsonEngine.callLogin(strUrl);
	    	} catch (UnsupportedEncodingException e) {
	    		e.printStackTrace();
	    	}
        }
        startActivity(Intent.createChooser(intent, "Share"));
	}
	public void actionDelete()
	{
		// The first post of page 1 sits at position 1 minus the header count, so with one header
		// it is position 0; it gets warning dialog 30, while any other post goes straight to
		// dialog 29. Both are removed first so they are built for the current focus.
		if(mFocusItemPosition == 1 - threadList.getHeaderViewsCount()  && mThreadAdapter.getCurrentPage() == 1)
		{
			mActivity.removeDialog(30);
			mActivity.showDialog(30);
		}
		else
		{
			mActivity.removeDialog(29);
			mActivity.showDialog(29);
		}
	}
	
	public void startEditActivity(String post_id , String post_title , String post_content)
	{
		// Opens the editor in edit mode 5 with the post's current title and content; the result
		// returns under request code 5.
		Intent newIntent = new Intent(mActivity,
				CreateTopicActivity.class);

		newIntent.putExtra("postid", post_id);
		newIntent.putExtra("posttitle", post_title);
		newIntent.putExtra("postcontent", post_content);
		newIntent.putExtra("modifytype", 5);
		newIntent.putExtra("forumStatus", forumStatus);
		newIntent.putExtra("canUpload", mThreadAdapter.isCanUpload());
		mActivity.startActivityForResult(newIntent, 5);
		
	}
	
	public void startReplyActivity(String quote_title , String quote_content, int firstQuotePosition)
	{
		// Opens the editor in reply mode 2, titled with the quote title when non-empty or the
		// topic title otherwise. firstQuotePosition is passed only when non-zero and quote content
		// only when non-null, so the editor finds those extras absent otherwise.
		Intent newIntent = new Intent(mActivity,CreateTopicActivity.class);
		if(quote_title!=null&&quote_title.length()>0)
			newIntent.putExtra("posttitle", quote_title);
		else
			newIntent.putExtra("posttitle", mTopic.getTitle());
		newIntent.putExtra("modifytype", 2);
		newIntent.putExtra("topicid", mTopic.getId());
		newIntent.putExtra("forumid", mTopic.getForumId());
		newIntent.putExtra("forumStatus", forumStatus);
		if(firstQuotePosition != 0)
			newIntent.putExtra("firstQuotePosition", firstQuotePosition);
		if(quote_content!=null)
		{
			newIntent.putExtra("quotecontent", quote_content);
		}
		newIntent.putExtra("canUpload", mThreadAdapter.isCanUpload());
		mActivity.startActivityForResult(newIntent, 2);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// After a reply, a returned post is appended in place when the last page is showing.
		// Otherwise the page-jump dialog is discarded, since the page count may have changed, the
		// post total grows by one and the adapter reloads at its page number, set to jump to the
		// last post.
		if(requestCode==2 && resultCode==Activity.RESULT_OK)
		{
			if(data !=null && data.hasExtra("post") && mThreadAdapter.isLastPage())
			{
				HashMap<String, Object> post = (HashMap<String, Object>) data.getSerializableExtra("post");
				mThreadAdapter.addItem(post);
				
			}else{
				
				try{
					mActivity.removeDialog(1);
				}catch (Exception e) {
					e.printStackTrace();
				}
				try
				{
					mThreadAdapter.total_post_num++;
					mThreadAdapter.setShouldJumpToLast();
					mThreadAdapter.refresh(mThreadAdapter.getPageNum());
				}catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		// After an edit the thread reloads and jump_to is set to the edited post's position.
		if(requestCode==5 && resultCode==Activity.RESULT_OK)
		{
			mThreadAdapter.refresh();
			mThreadAdapter.jump_to = mFocusItemPosition;
		}
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back first closes the adapter's full view if it is showing, and only otherwise leaves
		// through finishActiviry so the caller receives the topic id. Other keys return false.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if(mThreadAdapter.full != null && mThreadAdapter.full.isShowing())
				mThreadAdapter.full.hide();
			else
				finishActiviry();
			handled = true;
		}
		return handled;
	}
	
	
	public void finishActiviry() {
		// Hands the topic id back to the calling activity as the RESULT_OK payload.
		Intent intent = new Intent();
		intent.putExtra("com.syledor.tapatalkpro.apk.topicid", mTopicId);
		mActivity.setResult(RESULT_OK, intent);
		finish();
	}

	
	public void onDestroy() {
		// Pictures are cleaned up before the adapter is destroyed.
		mThreadAdapter.cleanPic();
		mThreadAdapter.destroy();
		super.onDestroy();
	}

	@Override
	public void closeProgress() {
		try {
			// dismissDialog throws when dialog 0 was never shown, so the call is guarded;
			// closeProgress can therefore be called repeatedly.
			mActivity.dismissDialog(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try{
			// Closes the progress dialog before state is saved.
			dismissDialog(0);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// The superclass saves view and dialog state only up to Honeycomb; on later versions
		// outState is left untouched here, so nothing is restored from it after recreation.
		if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() <= Build.VERSION_CODES.HONEYCOMB)
			super.onSaveInstanceState(outState);
	}

	@Override
	public void showProgress() {
		mActivity.showDialog(0);
	}
	
	private static String chooseUniqueFilename(String filename, String extension) {
        // Returns filename.extension when that path is free. Otherwise it appends "-" and a
        // number, probing nine candidates per magnitude for magnitudes 1 to 10^8, each step adding
        // a random 1 to magnitude. For a taken a.jpg it tries a-1.jpg to a-9.jpg first, since
        // nextInt(1) is 0, then steps of 1 to 10. After 81 taken candidates it returns null.
        String fullFilename = filename + "." + extension;
        if (new File(fullFilename).exists()) {
            // The file already exists; we generate
            // a new, unused filename here
            filename += "-";
            int sequence = 1;
            for (int magnitude = 1; magnitude < 1000000000; magnitude *= 10) {
                for (int iteration = 0; iteration < 9; ++iteration) {
                    fullFilename = filename + sequence + "." + extension;
                    if (!new File(fullFilename).exists()) {
                        return fullFilename;
                    }
                    sequence += sRandom.nextInt(magnitude) + 1;
                }
            }
            fullFilename = null;
        }
        return fullFilename;
    }

	/**
	 * The multi-quote panel's appear animation reports to these callbacks; none of them act on it.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
}
