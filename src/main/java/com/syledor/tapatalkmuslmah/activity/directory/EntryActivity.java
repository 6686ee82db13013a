/*
 * Launch screen that picks one of three starts: resolve an incoming VIEW link, go straight to the
 * tabbed home, or show a splash for two seconds first. Link resolution runs on a worker thread in
 * openFromUrl. It either matches a saved favorite by host or probes the link's host for a
 * mobiquo.php endpoint, and it reports failure to the UI through mUIhandler. The home path runs
 * startApp, which builds a two-tab host whose tabs are child activities keyed by their localized
 * tab names. It then runs locale thanks dialogs, GCM registration and a start counter for the rate
 * prompt. tabhost stays null until startApp, and onBackPressed, showButtons and hideButtons depend
 * on that.
 */
package com.syledor.tapatalkmuslmah.activity.directory;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.syledor.purchase.util.Base64;
import com.syledor.tapatalkmuslmah.TapatalkApp;
import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.directory.me.FavoriateForumActivity;
import com.syledor.tapatalkmuslmah.activity.directory.me.TabMeActivity;
import com.syledor.tapatalkmuslmah.activity.directory.network.TabNetworkActivityGroup;
import com.syledor.tapatalkmuslmah.activity.forum.TapPreferenceActivity;
import com.syledor.tapatalkmuslmah.alarm.NotificationAlarmService;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;
import com.syledor.tapatalkmuslmah.sqlhelper.FavoriateSqlHelper;
import com.syledor.tapatalkmuslmah.util.Prefs;
import com.syledor.tapatalkmuslmah.util.TabsUtil;
import com.syledor.tapatalkmuslmah.util.TapatalkJsonEngine;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;
import com.syledor.tapatalkmuslmah.util.Util;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntryActivity extends ActivityGroup {
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog; 5 and 6 have no case
     * there, so showing them creates no dialog.
     */
    private static final int DIALOG_FRENCH_THANKS = 4;
    public final static int DIALOG_IMPORT_ASK = 5;
    private static final int DIALOG_ITALAIN_THANKS = 3;
    public final static int DIALOG_MESSAGE = 8;
    public final static int DIALOG_PROGRESS_INITIAL = 7;

    public final static int DIALOG_SELECT_IMPORT = 6;
    private final static int MORE = 1;
    private static final int SETTING = 0;
    View buttonmenu;
    FavoriateSqlHelper helper;
    /**
     * Listeners and the handler reach the activity through this field; it stays null until
     * onCreate assigns it.
     */
    private EntryActivity mActivity;
    ProgressDialog mProgressDlgInitial;
    /**
     * Built in onCreate on the main thread, so messages sent from the link worker are handled on
     * the UI thread: 42 shows the unsupported-link toast and finishes, 43 clears full-screen.
     */
    protected Handler mUIhandler;
    private Button refresh;
    private Button search;
    /**
     * Stays null until createTabhost runs from startApp; onBackPressed uses that null to tell the
     * splash from the tabbed screen.
     */
    TabHost tabhost;

    /**
     * Group 0 is removed before the Settings item is added again, so preparing the menu repeatedly
     * never leaves duplicate items.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.removeGroup(0);
        menu.add(0, SETTING, 0, getString(R.string.menu_setting)).setIcon(R.drawable.menu_preferences_new);
        return true;
    }

    /**
     * Only SETTING is handled and returns true; any other item returns false without calling the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        boolean result = false;
        switch (item.getItemId()) {
            case SETTING:
                i = new Intent(this, TapPreferenceActivity.class);
                mActivity.startActivity(i);
                result = true;
                break;
        }
        return result;
    }

    /**
     * Replaces the splash layout with the tab layout, so it must run before tabhost, search,
     * refresh or buttonmenu are used; startApp is its caller.
     */
    private void createTabhost() {
        setContentView(R.layout.entry);
        this.search = (Button) findViewById(R.id.search);
        this.refresh = (Button) findViewById(R.id.refresh);
        this.buttonmenu = findViewById(R.id.buttonmenu);
        this.search.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Bundle b = new Bundle();
                // The search activity gets an app-data bundle whose account flag is false on the
                // network tab (0) and true on the me tab (1).
                if (EntryActivity.this.tabhost.getCurrentTab() == 0) {
                    b.putBoolean("account", false);
                } else {
                    b.putBoolean("account", true);
                }
                EntryActivity.this.startSearch(null, false, b, false);
            }
        });
        this.refresh.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (EntryActivity.this.tabhost.getCurrentTab() == 0) {
                    EntryActivity.this.mActivity.getLocalActivityManager().getActivity(EntryActivity.this.mActivity.getString(R.string.network_tab));
                    return;
                }
                ((TabMeActivity) EntryActivity.this.mActivity.getLocalActivityManager().getActivity(EntryActivity.this.mActivity.getString(R.string.me_tab))).refresh();
            }
        });
        this.tabhost = (TabHost) findViewById(R.id.tabhost);
        // Passing the local activity manager is needed because each tab's content is an Intent
        // that launches a child activity inside this group.
        this.tabhost.setup(getLocalActivityManager());
        this.tabhost.getTabWidget().setBackgroundColor(getApplicationContext().getResources().getColor(R.color.all_black));
        Intent networkIntent = new Intent(this, TabNetworkActivityGroup.class);
        // The tab tag is the localized network_tab string, and that same string becomes the
        // child's id in the local activity manager, which is how later
        // getActivity(getString(R.string.network_tab)) calls find this tab's activity.
        TabSpec networkSpec = this.tabhost.newTabSpec(this.mActivity.getString(R.string.network_tab));
        networkSpec.setContent(networkIntent);
        TabsUtil.getTab(networkSpec, this.mActivity.getString(R.string.network_tab), R.drawable.tab_network_icon, this, this.tabhost);
        this.tabhost.addTab(networkSpec);
        Intent accountIntent = new Intent(this, TabMeActivity.class);
        // Same scheme for the me tab: its tag me_tab is the key later used to fetch TabMeActivity.
        TabSpec accountSpec = this.tabhost.newTabSpec(this.mActivity.getString(R.string.me_tab));
        accountSpec.setContent(accountIntent);
        TabsUtil.getTab(accountSpec, this.mActivity.getString(R.string.me_tab), R.drawable.tab_account_icon, this, this.tabhost);
        this.tabhost.addTab(accountSpec);
        tabhost.setOnTabChangedListener( new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Tab 1 reloads favorites if its activity exists yet and relabels search as
				// add-account; tab 0 starts the network listing only when its stack is empty,
				// shows the button bar and hides refresh.
				if(EntryActivity.this.tabhost.getCurrentTab()==1){
					Activity meTab = EntryActivity.this.mActivity.getLocalActivityManager().getActivity(EntryActivity.this.mActivity.getString(R.string.me_tab));
					if(meTab!=null){
						((TabMeActivity) meTab).getFavorites();
					}
					EntryActivity.this.search.setText( EntryActivity.this.mActivity.getString(R.string.add_account) );
				}else{
		            if(( (TabNetworkActivityGroup) EntryActivity.this.mActivity.getLocalActivityManager().getActivity(EntryActivity.this.mActivity.getString(R.string.network_tab))).getStackSize()==0){	
		            	((TabNetworkActivityGroup) EntryActivity.this.mActivity.getLocalActivityManager().getActivity(EntryActivity.this.mActivity.getString(R.string.network_tab))).statcNetwork();
		            }
					showButtons();
					EntryActivity.this.search.setText( EntryActivity.this.mActivity.getString(R.string.lookup_forum) );
					EntryActivity.this.refresh.setVisibility(View.GONE);
				}
			}
        	
        });
    }

    /**
     * Resolves an incoming link to a forum and opens it. It does network requests, so it runs on a
     * worker thread started from onCreate. Any exception, or a link that no probed base answers,
     * posts message 42, which shows a toast and finishes.
     */
    public void openFromUrl(Intent i) {
        TapatalkForum forum;
        // getData is non-null here, because onCreate only starts this worker for VIEW intents
        // whose data string is non-empty.
        String url = i.getData().toString();
        if (url.contains("apicdn.viglink.com/api/")) {
            // The link target is taken from the out= parameter, and the last match wins.
            Pattern tagsPattern = Pattern.compile("apicdn\\.viglink\\.com.*?out=(.*?)(?:&|$)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = tagsPattern.matcher(url);
            while (matcher.find()) {
                url = matcher.group(1);
            }
        }
        HashMap<String, String> ids;
        String[] fragments;
        URI duri;
        url = URLDecoder.decode(url.replace("tapa:", "http:"));
        // ids are read from the full decoded URL, before url is rebuilt below without its query,
        // so anything taken from the query must be taken here.
        ids = Util.getIdFromUrl(url);
        // URI.create throws IllegalArgumentException on bad syntax, which escapes this method into
        // the worker's catch.
        duri = URI.create(url);
        url = duri.getScheme() + "://" + duri.getHost() + duri.getPath();
        String urlPath =null;
        // Favorites are looked up by host alone; the check below then requires the saved forum's
        // URL to appear inside the link.
        forum = helper.getFavrivateByUrl(duri.getHost());
        if (forum != null && url.contains(forum.getUrl().replace("http://", "").replace("www.", "").replaceAll("\\/$", ""))) {
            ForumStatus f = ForumStatus.initialForumStatus(this, forum);
            // Login is flagged only when both a stored user name and password are non-null.
            if (forum.getUserName() != null && forum.getPassword() != null) {
                f.setLogin(true);
            }
            // Non-empty ids open the specific item, otherwise the forum itself is opened; saved
            // forums pass false as the last argument, probed ones pass true.
            if (ids.size() > 0) {
                Util.openForumByIds(this, f, ids, false);
            } else {
                Util.openForumByUrl(this, f, false);
            }
        } else {
        	// Dropping the leading slash keeps split from producing an empty first segment:
        	// /forum/sub/viewtopic.php gives forum, sub, viewtopic.php.
        	urlPath=duri.getPath();
        	if(urlPath.startsWith("/")){
        		urlPath=urlPath.substring(1);
        	}
            fragments = urlPath.split("/");
            // Look for the mobiquo endpoint at the host root, then one and two path levels deep
            	String base = duri.getScheme() + "://" + duri.getHost() + "/";
                // Up to three bases are probed in order: host root, first path segment, first two
                // segments. Only an HTTP 200 from base + mobiquo/mobiquo.php accepts a base; an
                // exception on any probe jumps to the catch, so the later probes are skipped.
                try{
                    String mobiquoUrl = base + "mobiquo/mobiquo.php";
                    HttpURLConnection conn = (HttpURLConnection)new URL(mobiquoUrl).openConnection();
                    int code = conn.getResponseCode();
                    conn.disconnect();
                    
                    if(code==200){
                    	// A new, unsaved forum status is built around the probed base with BBCode
                    	// support on; the same block repeats for each probe depth.
                    	ForumStatus f = new ForumStatus(this);
                        f.tapatalkForum = new TapatalkForum();
                        f.tapatalkForum.setUrl(base);
                        f.setSupprotBBcode(true);
                        if (ids.size() > 0) {
                            Util.openForumByIds(this, f, ids, true);
                        } else {
                            Util.openForumByUrl(this, f, true);
                        }
                        return;
                    }else{
                    	 if(fragments.length>0){
                         	base=duri.getScheme() + "://" + duri.getHost() + "/" + fragments[0] + "/";
                             mobiquoUrl = base + "mobiquo/mobiquo.php";
                             conn = (HttpURLConnection)new URL(mobiquoUrl).openConnection();
                             code = conn.getResponseCode();
                             conn.disconnect();
                             
                             if(code==200){
                            	 ForumStatus f = new ForumStatus(this);
                                 f.tapatalkForum = new TapatalkForum();
                                 f.tapatalkForum.setUrl(base);
                                 f.setSupprotBBcode(true);
                                 if (ids.size() > 0) {
                                     Util.openForumByIds(this, f, ids, true);
                                 } else {
                                     Util.openForumByUrl(this, f, true);
                                 }
                                 return;
                             }
                         }
                    	 if(fragments.length>1){
                          	base=duri.getScheme() + "://" + duri.getHost() + "/" + fragments[0] + "/" + fragments[1] + "/";
                              mobiquoUrl = base + "mobiquo/mobiquo.php";
                              conn = (HttpURLConnection)new URL(mobiquoUrl).openConnection();
                              code = conn.getResponseCode();
                              conn.disconnect();
                              
                              if(code==200){
                             	 ForumStatus f = new ForumStatus(this);
                                  f.tapatalkForum = new TapatalkForum();
                                  f.tapatalkForum.setUrl(base);
                                  f.setSupprotBBcode(true);
                                  if (ids.size() > 0) {
                                      Util.openForumByIds(this, f, ids, true);
                                  } else {
                                      Util.openForumByUrl(this, f, true);
                                  }
                                  return;
                              }
                          }
                    }
                    // Reached only when every probe that ran answered with a code other than 200.
                    mUIhandler.sendEmptyMessage(42);
                }catch(Exception e){
                	e.printStackTrace();
                	// Same message 42 as above, so network errors and unsupported links end the
                	// same way.
                	Message msg = mUIhandler.obtainMessage();
                    msg.what = 42;
                    mUIhandler.sendMessage(msg);
                }
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	// Title removal and theme are requested before any content view is set, which happens
    	// later in this method or in startApp.
    	this.requestWindowFeature( Window.FEATURE_NO_TITLE );
    	ThemeUtil.setTheme(this);
    	
    	try{
    		// Clears default-handler choices recorded for that package name; any failure is
    		// ignored.
    		getPackageManager().clearPackagePreferredActivities("com.syledor.tapatalkmuslmah.activity");
    	}catch (Exception e) {
 		}
    	
    	// Close the app when running on one specific device model
    	try{
    		String encoded = "QmxhY2tCZXJyeSBSdW50aW1lIGZvciBBbmRyb2lkIEFwcHM=";
    		String m = new String (Base64.decode(encoded));
    		if(m.equals(android.os.Build.MODEL)){
    			this.finish();
    		}
		
		}catch(Exception e){
			e.printStackTrace();
		}
    	
    	// The English override updates the resources before super.onCreate and before any layout
    	// is inflated, so strings loaded afterwards come out in English.
    	if ( TapPreferenceActivity.isEnableEnglish( this ) )
    	{
    		Configuration newConfig = getApplicationContext().getResources().getConfiguration();
            newConfig.locale = Locale.ENGLISH;
            super.onConfigurationChanged(newConfig);
            Locale.setDefault(newConfig.locale);
            getBaseContext().getResources().updateConfiguration(newConfig,getResources().getDisplayMetrics());
    			    		
    	}
    	
    	super.onCreate( savedInstanceState );
        
    	WindowManager windowManager = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE));
    	// The pixel height only chooses the splash layout: exactly 800 uses splash800, anything
    	// else splash.
    	int height = windowManager.getDefaultDisplay().getHeight();
    	boolean isLandScape=false;
    	// A square display counts as portrait, since only height strictly below width is
    	// landscape.
    	if(windowManager.getDefaultDisplay().getHeight() < windowManager.getDefaultDisplay().getWidth()){
    		isLandScape = true;
    	}
        
    	mActivity = this;
        // The database version is stored as a string and parsed here; a value that is not an
        // integer would throw out of onCreate.
        helper= new FavoriateSqlHelper(mActivity, TapatalkApp.database_name, null, Integer.parseInt(TapatalkApp.database_version));
        NotificationAlarmService.setupPings(this);
        final Intent i = getIntent();
        
        // Must be assigned before the worker thread below starts, because openFromUrl posts to it.
        mUIhandler = new Handler()
        {
	       public void handleMessage( Message msg )
	       {
	    	   if(42==msg.what){
				   Toast.makeText(EntryActivity.this.mActivity, mActivity.getString(R.string.no_support_url), Toast.LENGTH_LONG).show();
				   finish();
	    	   }else if(43==msg.what){
	    		   mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	   }
	       }
	    };
        // Three start paths: a VIEW intent with a non-empty data string goes to the link resolver;
        // otherwise saved favorites or a landscape display go straight to the tabs; else the
        // splash shows for two seconds first.
        if (i != null&&i.getAction() != null && i.getAction().equalsIgnoreCase("android.intent.action.VIEW") && i.getData() != null&& i.getData().toString().length() > 0) {
            // startApp later clears full-screen and gives the orientation back to the user.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
           
            if(height==800){
            	
            	setContentView(R.layout.splash800);
            }else{
            	
            	setContentView(R.layout.splash);
            }
            
            // openFromUrl makes blocking HTTP requests, which Android does not allow on the main
            // thread, so it runs on this worker.
            new Thread() {


				public void run() {
                    try {
                        openFromUrl(i);
                    } catch (Exception e) {
                        // A link that is no valid address once decoded is not supported either.
                        e.printStackTrace();
                        mUIhandler.sendEmptyMessage(42);
                    }
                }
            }.start();
            
        } else if (helper.getFavrivate().size() > 0||isLandScape) {
        	
        	// Landscape skips the splash even with no favorites; startApp then falls back to the
        	// network tab.
        	startApp(helper);
            
        }else {
        	
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if(height==800){
              
            	setContentView(R.layout.splash800);
            }else{
            	
            	setContentView(R.layout.splash);
            }
       
            
	        // The Handler belongs to the main thread, so startApp runs on the UI thread after 2000
	        // ms; exceptions there are only logged.
	        Handler handler = new Handler();
	        handler.postDelayed(new Runnable() {

				@Override
				public void run() {
			        try {
			        	
			        	startApp(helper);
			        } catch (Exception e) {
			            e.printStackTrace();
			        }
				}
	            
	        }, 2000);
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		// The favorites list lives one level deeper, as the account_tab child of the me tab's own
		// group, and is refreshed on every resume. Before startApp there are no tabs and the
		// lookups return null; any exception, such as a wrong cast, is swallowed.
		try{
        	
            ActivityGroup meTab = (ActivityGroup) mActivity.getLocalActivityManager().getActivity(getApplicationContext().getString(R.string.me_tab));
            if(meTab!=null){
            	Activity favorites = meTab.getLocalActivityManager().getActivity(getApplicationContext().getString(R.string.account_tab));
            	if(favorites!=null){
            		
            		((FavoriateForumActivity) favorites).getFavorites();
            	}
            }
			
		}catch(Exception e1){
			
		}
		
	}
    /**
     * Switches from splash to the tabbed screen and runs the per-start chores: cache reset, locale
     * thanks dialogs, GCM registration and the rate counter. onCreate calls it directly or after
     * the splash delay, always on the UI thread.
     */
    public void startApp(FavoriateSqlHelper helper) {
		
    	// Undoes the full-screen flag set for the splash.
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	createTabhost();
        
        if(helper.getFavrivate().size()>0){
            // Tabs start at 0, so switching to 1 fires the tab-change listener, which loads
            // favorites and relabels search; the else branch fires no listener and starts the
            // network listing directly.
            tabhost.setCurrentTab(1);
            
    	 }else{
    		 ((TabNetworkActivityGroup)getLocalActivityManager().getActivity(mActivity.getString(R.string.network_tab))).statcNetwork();
    	 }
		
		// The user's rotation setting applies once the splash is gone.
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_USER );
		Util.cleanCache();
        Util.createCacheDir();

	// Locale strings must match exactly, ignoring case: it_IT shows the Italian dialog, but it_CH
	// or plain it do not.
	if(Locale.getDefault().toString().equalsIgnoreCase("it_IT")){
			
			// The flag defaults to true and is written false right after showDialog, so the dialog
			// appears only on the first start in that locale; the French branch works the same
			// way.
			if(getPreferences(Context.MODE_PRIVATE).getBoolean("italain_thanks_dialog", true)){
			
				showDialog(DIALOG_ITALAIN_THANKS);
			
				SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();

				editor.putBoolean("italain_thanks_dialog",false);
				editor.commit();
			}
			
			
	}else if(Locale.getDefault().toString().equalsIgnoreCase("fr_FR")){
		
		if(getPreferences(Context.MODE_PRIVATE).getBoolean("french_thanks_dialog", true)){
			showDialog(DIALOG_FRENCH_THANKS);
			
			SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();

			editor.putBoolean("french_thanks_dialog",false);
			editor.commit();
		}
		
	}
	
	// Both objects use this activity's own preference file.
	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
    
	try{
	    // checkDevice and checkManifest throw when the device or manifest cannot use GCM; the
	    // catch keeps that from stopping the rate counter below.
	    GCMRegistrar.checkDevice(this);
	    GCMRegistrar.checkManifest(this);
	    final String regId = GCMRegistrar.getRegistrationId(this);
	    // An empty id means no registration yet, so register is called and its result arrives
	    // asynchronously. A known id that the server is not flagged as knowing is sent along with
	    // a device id built from the MAC address and the current locale.
	    if (regId.equals("")) {
	      GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
	      
	    } else {
	      if (!GCMRegistrar.isRegisteredOnServer(this)) {
	    	  	
	      		String url = TapatalkJsonEngine.REGIEST + "?" + "device_id=" + Util.getMD5(Util.getMacAddress(mActivity)) + "&token=" + regId + "&" + "language=" + Locale.getDefault().toString();
	      		TapatalkJsonEngine.callLogin( url );
	      }
	    }
	}catch(Exception e){
		
		e.printStackTrace();
	}
	// Counts every startApp call. Dialog 41 appears only when the count is exactly 20 and
	// should_rate, read from a separate Prefs store, is still true; later starts pass 20 and do
	// not match.
	int rate_count = prefs.getInt("start_count_for_rate", 0);
	rate_count++;
	editor.putInt("start_count_for_rate", rate_count);
	editor.commit();
	
	if (rate_count == 20 && Prefs.get(EntryActivity.this).getBoolean("should_rate", true)){
	    mActivity.showDialog(41);
	}
	
	}

    /**
     * showDialog calls this once per id and reuses the returned dialog afterwards; ids without a
     * case, 5 and 6 included, return null and no dialog is shown.
     */
    @SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
    	AlertDialog dialog;
        switch (id) {
        case DIALOG_ITALAIN_THANKS:
            
        	 dialog = new AlertDialog.Builder( this )
             .setTitle( "Italain Translation" )
             .setMessage( "Italian  translation of Tapatalk is brought to you by gamesforum.it" )
             .setPositiveButton("Visit gamesforum",
	        		new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				Uri uri = Uri.parse("http://www.gamesforum.it");
							   Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							   startActivity(intent);
	        			}
	        		})
	        	.setNegativeButton("Close",
        		new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {

        			}
        		})
	       .create();
        	return dialog;

        case DIALOG_FRENCH_THANKS:
            
       	 dialog = new AlertDialog.Builder( this )
            .setTitle( "French Translation" )
            .setMessage( getApplicationContext().getString(R.string.french_thanks ))
            .setPositiveButton("Visit phonandroid",
	        		new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				Uri uri = Uri.parse("http://www.phonandroid.com");
							   Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							   startActivity(intent);
	        			}
	        		})
	        	.setNegativeButton("Close",
       		new DialogInterface.OnClickListener() {
       			public void onClick(DialogInterface dialog, int whichButton) {

       			}
       		})
	       .create();
       	return dialog;
               
        	 case DIALOG_PROGRESS_INITIAL:
                 ProgressDialog prodialog = new ProgressDialog(EntryActivity.this, android.R.style.Theme_NoTitleBar_Fullscreen);
                 // Keeps the progress dialog full-screen like the splash.
                 prodialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                 prodialog.setMessage(mActivity.getString(R.string.connecting_to_server));
                 prodialog.setIndeterminate(true);
                 prodialog.setCancelable(true);
                // Back finishes the whole activity; returning false still lets the cancelable
                // dialog handle the key and close itself.
                prodialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
					mActivity.finish();	
                }
				return false;
			}
                    	
                });
                 // Kept in mProgressDlgInitial as well as returned, so other code can reach the
                 // same instance.
                 mProgressDlgInitial = prodialog;
                 return mProgressDlgInitial;
        case DIALOG_MESSAGE:
        	AlertDialog diag=null;
        	// Not cancelable, so only OK closes it, after opening rate_url.
        	diag= new AlertDialog.Builder( this )
            .setTitle( "App is out-of-dated" )
            .setCancelable(false)
            .setMessage( "Please visit Google Play to download latest version of Tapatalk 2.0" )
            .setPositiveButton("OK",
         		new DialogInterface.OnClickListener() {
         			public void onClick(DialogInterface dialog, int whichButton) {
         				Intent intent = new Intent( Intent.ACTION_VIEW);
         				intent.setData(Uri.parse(TapatalkApp.rate_url));
         		    	startActivity(intent);
         				
         			}
         		})
         .create();
        	
			return diag;
        case 41:
        	
        	AlertDialog dig= new AlertDialog.Builder( this )
                    .setTitle( getApplicationContext().getString(R.string.rate_title))
                    .setMessage( getApplicationContext().getString(R.string.rate_message ))
                    .setPositiveButton(R.string.rate_yes,
                		new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int whichButton) {
                				// The try drops the failure when no app can handle the link.
                				try{
                					Intent intent = new Intent( Intent.ACTION_VIEW);
                					intent.setData(Uri.parse(TapatalkApp.rate_url));
                			    	startActivity(intent);
                				}catch( Exception e ) {}
                				
                			}
                		})
                	.setNegativeButton(R.string.rate_no,
               		new DialogInterface.OnClickListener() {
               			public void onClick(DialogInterface dialog, int whichButton) {

               			}
               		})
                       .create();
           
           // Replaces the builder title: Rate Us when is_proboards is true, otherwise the same
           // rate_title again.
           if(this.getResources().getBoolean(R.bool.is_proboards)){
         	  dig.setTitle("Rate Us");
           }else{
         	  dig.setTitle(getApplicationContext().getString(R.string.rate_title));
           }
       return dig;
        }
        
        return null;
    }
    

	@Override
	public void onDestroy() {
		
		// Lets the GCM helper release what it holds for this context before the activity is torn
		// down.
		GCMRegistrar.onDestroy(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Once tabs exist, back on tab 0 pops the network tab's child and does nothing
		// on tab 1. Only before the tabs are built, on the splash, does back close the activity.
		if(tabhost!=null){
			if(tabhost.getCurrentTab()==0){
					// The null check covers a network tab whose child activity has not been
					// created.
					if(getLocalActivityManager().getActivity(getString(R.string.network_tab))!=null){
						((TabNetworkActivityGroup)this.getLocalActivityManager().getActivity(getString(R.string.network_tab))).pop();
					}
				
			}
	}else {
		this.finish();
	}
		
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Any result for request code 8, whatever resultCode, closes this activity; other codes
		// are ignored.
		if(requestCode ==8)
		{
			finish();
		}
			
	}
	/**
	 * buttonmenu is set in createTabhost, so showButtons and hideButtons must not be called before
	 * startApp.
	 */
	public void showButtons() {
		buttonmenu.setVisibility(View.VISIBLE);
	}
	public void hideButtons() {
		buttonmenu.setVisibility(View.GONE);
	}
}
