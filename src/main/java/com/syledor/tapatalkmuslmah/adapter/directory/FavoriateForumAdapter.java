/*
 * Builds the favourite-forums list from three sources: forums saved in the local database, forums
 * the cloud account service returns for this device, and refreshed forum details from the server.
 * getFavoriateForum rebuilds mDatas as section-marker objects, each followed by its forums:
 * accounts with stored credentials, then cloud imports not already listed locally, then guest
 * forums. getView renders markers as section titles and forums as rows. Network calls go through
 * the JSON engine, which answers through callBack: a device-id reply replaces importForums and
 * rebuilds the list, then requests forum details. That reply fills tempDatas and starts icon
 * downloads, after which updateIcons copies icons to private files and writes forum records back
 * to the database.
 */
package com.syledor.tapatalkmuslmah.adapter.directory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syledor.tapatalkmuslmah.TapatalkApp;
import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.directory.me.FavoriateForumActivity;
import com.syledor.tapatalkmuslmah.activity.forum.TapPreferenceActivity;
import com.syledor.tapatalkmuslmah.adapter.CallBackInterface;
import com.syledor.tapatalkmuslmah.alarm.NotificationSetting;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;
import com.syledor.tapatalkmuslmah.sqlhelper.FavoriateSqlHelper;
import com.syledor.tapatalkmuslmah.ui.Subsectiontitle;
import com.syledor.tapatalkmuslmah.util.PasswordCrypt;
import com.syledor.tapatalkmuslmah.util.Prefs;
import com.syledor.tapatalkmuslmah.util.TapatalkJsonEngine;
import com.syledor.tapatalkmuslmah.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriateForumAdapter extends BaseAdapter implements
        CallBackInterface {
	/**
	 * Forum ids from the database in load order; getForumById joins them into the GET_FORUMS
	 * query.
	 */
	private ArrayList<String> ids = new ArrayList<String>();
	/**
	 * Keys of the form id plus "|" plus lowercased user name for accounts already shown, used to
	 * drop duplicate cloud entries; forum 12 with user "Bob" gives "12|bob".
	 */
	private ArrayList<String> accounts = new ArrayList<String>();
	/**
	 * Mixes section marker objects and TapatalkForum entries; every adapter position indexes this
	 * list directly, so markers count as rows.
	 */
	private ArrayList mDatas = new ArrayList();
	/**
	 * Database forums that have both a non-empty user name and a non-empty password.
	 */
	private ArrayList localForums = new ArrayList();
	/**
	 * Cache key for the last imported cloud list, so the constructor can show cloud forums before
	 * any network reply arrives.
	 */
	private String cloudCachePath = "cloudaccount.cache";
	private FavoriateForumActivity mContext;
	private TapatalkJsonEngine engine = null;
	/**
	 * Database forums lacking a user name or password; they are shown as guest rows under the
	 * previous-visit section.
	 */
	ArrayList<TapatalkForum> previousForums = new ArrayList<TapatalkForum>();
	/**
	 * Starts as a copy of the database forums and is replaced by the parsed GET_FORUMS reply;
	 * updateIcons walks this list.
	 */
	private ArrayList<TapatalkForum> tempDatas = new ArrayList<TapatalkForum>();
	public ArrayList<TapatalkForum> importForums;
	private Util.BitMapLoader bmLoader;
	SharedPreferences preferences;
	FavoriateSqlHelper helper;

	/**
	 * The activity must be a FavoriateForumActivity or the cast throws. The order matters:
	 * importForums is restored from cache before getFavoriateForum so cached cloud forums appear
	 * at once, and only then is a network request sent.
	 */
	public FavoriateForumAdapter(Activity activity) {
		mContext = (FavoriateForumActivity) activity;
		preferences = Prefs.get(activity);
		helper = new FavoriateSqlHelper(mContext, TapatalkApp.database_name,
				null, Integer.parseInt(TapatalkApp.database_version));
		bmLoader = new Util.BitMapLoader();
		engine = new TapatalkJsonEngine(this);
		// The cache is read only for cloud accounts; otherwise importForums stays null until a
		// device-id reply sets it.
		if (Util.checkCacheData(cloudCachePath) && TapPreferenceActivity.isCloudAccount(mContext)) {
			Object cachedForums = Util.getCacheData(cloudCachePath);
			if (cachedForums instanceof ArrayList) {
				importForums = (ArrayList<TapatalkForum>) cachedForums;
			}
		}
		getFavoriateForum();
		if (TapPreferenceActivity.isCloudAccount(mContext))
			getForumByDeviceId();
		else {
			getForumById();
		}
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	/**
	 * Clears every derived list, reloads forums from the database, sorts them by credentials into
	 * local or previous, merges non-duplicate cloud imports, and appends each non-empty group
	 * behind its marker. It may also start a server refresh and queues icon downloads before
	 * notifying the list view.
	 */
	public void getFavoriateForum() {
		mDatas.clear();
		previousForums.clear();
		localForums.clear();
		ids.clear();
		accounts.clear();
		bmLoader.clearDatas();
		mContext.hideFullScreenMessage();
		helper = new FavoriateSqlHelper(mContext, TapatalkApp.database_name,
				null, Integer.parseInt(TapatalkApp.database_version));
		ArrayList<TapatalkForum> temp = helper.getFavrivate();
		tempDatas.clear();
		tempDatas.addAll(temp);
		// Credentials in the default preferences take precedence over those stored in the database
		// record; database values are used only when the preference key is missing.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		if (temp.size() != 0
				|| ((importForums != null) && importForums.size() != 0)) {

			for (int i = 0; i < temp.size(); i++) {
				ids.add("" + temp.get(i).getId());
				String username = prefs.getString(temp.get(i).getId()
						+ "|username", null);
				String password = prefs.getString(temp.get(i).getId()
						+ "|password", null);
				if (username == null)
					username = temp.get(i).getUserName();
				if (password == null)
					password = temp.get(i).getPassword();
				// A forum counts as local only when both values are non-empty; an empty password
				// alone sends it to the previous group.
				if (username != null && username.length() > 0 && password!=null && password.length() > 0) {
					temp.get(i).setUserName(username);
					temp.get(i).setPassword(password);
					localForums.add(temp.get(i));
					accounts.add(temp.get(i).getId() + "|"
							+ username.toLowerCase());
				} else {
					// Clearing the user name makes getItemViewType return 1 and getView show the
					// guest label, and makes deleteFavoriateForum skip the server delete.
					temp.get(i).setUserName(null);
					previousForums.add(temp.get(i));
				}
			}
			if (localForums.size() > 0) {
				mDatas.add(new sectionLocal());
				mDatas.addAll(localForums);
			}
			if (importForums != null) {
				// Removes cloud entries whose id and user name match a local account; decrementing
				// i keeps the loop on the element that shifted into the freed index. Any
				// exception, such as a null user name, leaves that entry in place.
				for (int i = 0; i < importForums.size(); i++) {
					try {
						if (accounts.contains(importForums.get(i).getId() + "|"
								+ importForums.get(i).getUserName()
										.toLowerCase())) {
							importForums.remove(i);
							i--;
						}
					} catch (Exception e) {
					}
				}
			}

			if (importForums != null && importForums.size() > 0) {
				mDatas.add(new sectionCloud());
				mDatas.addAll(importForums);
			}
			if (previousForums.size() > 0) {
				mDatas.add(new sectionPrevious());
				mDatas.addAll(previousForums);
			}
			// A missing timestamp defaults to 0, so the first call always refreshes; the two-day
			// limit is 172,800,000 ms, which still fits in int arithmetic.
			Long cacheTime = preferences.getLong(
					"favUpdateTime", 0l);
			Long currenttime = System.currentTimeMillis();
			// Refresh the forum details from the server at most every two days
			if (currenttime - cacheTime > 60 * 60 * 24 * 1000 * 2) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("favUpdateTime",
						currenttime);
				editor.commit();
				getForumById();
			}

			// Queues an icon download for each forum that has an icon URL but lacks either a
			// bitmap or a local icon path; the instanceof test skips section markers.
			for (int i = 0; i < mDatas.size(); i++) {
				if (mDatas.get(i) instanceof TapatalkForum
						&& mDatas.get(i) != null
						&& ((((TapatalkForum) mDatas.get(i)).getIcon() == null)
								|| ((TapatalkForum) mDatas.get(i))
										.getLocalIconUri() == null || ((TapatalkForum) mDatas
								.get(i)).getLocalIconUri().length() == 0)) {
					if (((TapatalkForum) mDatas.get(i)).getIconUrl() != null)
						bmLoader.addElement(((TapatalkForum) mDatas.get(i)),
								((TapatalkForum) mDatas.get(i)).getIconUrl());
				}
			}

		} else {
			// Reached only when the database and the imported list are both empty.
			mContext.displayFullScreenMessage(
					mContext.getString(R.string.no_account),
					R.drawable.message_no_topic);
		}
		notifyDataSetChanged();
	}

	/**
	 * The DELETE_FORUM request names the forum id, user id and user name, and with a device id (MD5
	 * of the MAC address) the device too.
	 */
	private String deleteUrl(TapatalkForum forum) {
		// URL-encoding the user name keeps spaces or ampersands in it from breaking the query
		// string.
		String deviceid = Util.getMD5(Util.getMacAddress(mContext));
		return TapatalkJsonEngine.DELETE_FORUM + "?" + (deviceid != null ? "deviceid=" + deviceid + "&" : "")
				+ "fid=" + forum.getId() + "&uid=" + forum.getUserId() + "&uesename="
				+ URLEncoder.encode(forum.getUserName());
	}

	/**
	 * The position must refer to a forum row, or the cast throws. Cloud entries are removed from
	 * importForums only, and the cache file is not rewritten here; other forums are deleted from
	 * the database. The method then clears that forum's preference keys and long-term cache, and
	 * rebuilds the list.
	 */
	public void deleteFavoriateForum(int position) {
		TapatalkForum forum = (TapatalkForum) mDatas.get(position);
		if (importForums != null && importForums.contains(mDatas.get(position))) {
			importForums.remove(mDatas.get(position));
		} else {
			helper = new FavoriateSqlHelper(mContext, TapatalkApp.database_name,
					null, Integer.parseInt(TapatalkApp.database_version));
			helper.deleteFavoriate(forum);
		}

		// Guest rows have no server-side account, so no delete request is sent for them.
		if (((TapatalkForum) mDatas.get(position)).getUserName() != null) {
			if (forum.getUserId() != null) {
				ArrayList para = new ArrayList();
				para.add("" + forum.getId());
				para.add(forum.getUserId());
				if (mContext != null) {
					engine.call(deleteUrl(forum));
				}
			} else {
				ArrayList para = new ArrayList();
				para.add("" + forum.getId());
				para.add(forum.getUserName().getBytes());
				if (mContext != null) {
					engine.call(deleteUrl(forum));
				}
			}
		}
		preferences.edit().remove(forum.getId() + "|notification").commit();
		preferences.edit().remove(forum.getId() + "|username").commit();
		preferences.edit().remove(forum.getId() + "|password").commit();
		String cacheUrl = forum.getUrl().replace("http://", "")
				.replaceAll("/", "");
		Util.cleanCache("longterm/" + cacheUrl);
		getFavoriateForum();
	}

	/**
	 * Only the displayed rows and the previous group are cleared; ids, accounts and importForums
	 * keep their contents.
	 */
	public void clearAll() {
		mDatas.clear();
		previousForums.clear();
		notifyDataSetChanged();
	}

	@Override
	public boolean isEnabled(int position) {
		return (mDatas.get(position) instanceof TapatalkForum || position == 1);
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void refresh() {
		getFavoriateForum();
		if (TapPreferenceActivity.isCloudAccount(mContext))
			getForumByDeviceId();
		else {

			getForumById();
		}
	}

	// Marker rows for the section headers
	private class sectionLocal {

	}

	private class sectionPrevious {

	}

	private class sectionCloud {

	}

	/**
	 * View types: 0 for a forum with a user name, 1 for a guest forum, 2 for a section marker.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		return !(mDatas.get(position) instanceof TapatalkForum) ? 2
				: ((TapatalkForum) mDatas.get(position)).getUserName() != null ? 0
						: 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Section titles are built fresh on each call rather than reusing convertView.
		View view = null;
		if (mDatas.get(position) instanceof sectionCloud) {
			TextView subSectionTitle = Subsectiontitle
					.getSubSectionTitle(mContext);
			view = subSectionTitle;
			subSectionTitle.setText(mContext.getApplicationContext().getString(
					R.string.cloud));
		} else if (mDatas.get(position) instanceof sectionLocal) {
			TextView subSectionTitle = Subsectiontitle
					.getSubSectionTitle(mContext);
			view = subSectionTitle;
			subSectionTitle.setText(mContext.getApplicationContext().getString(
					R.string.local));
		} else if (mDatas.get(position) instanceof sectionPrevious) {
			TextView subSectionTitle = Subsectiontitle
					.getSubSectionTitle(mContext);
			view = subSectionTitle;
			subSectionTitle.setText(mContext.getApplicationContext().getString(
					R.string.previous_visit));
		} else {
			final TapatalkForum forum = (TapatalkForum) mDatas.get(position);
			final ViewHolder holder;
			// Because getItemViewType separates markers, a recycled view reaching this branch is a
			// forum row carrying a ViewHolder tag.
			if (convertView == null) {
				convertView = mContext.getLayoutInflater().inflate(
						R.layout.favoriatedirectoryitem, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.directoryimage);
				holder.text = (TextView) convertView
						.findViewById(R.id.directorytext);
				holder.description = (TextView) convertView
						.findViewById(R.id.description);
				holder.notification = (TextView) convertView
						.findViewById(R.id.notification);
				holder.btn = (ImageView) convertView.findViewById(R.id.del_fav);
				holder.usericon = (ImageView) convertView
						.findViewById(R.id.iconimage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (!TapPreferenceActivity.isLightTheme(mContext))
				holder.description
						.setTextColor(android.graphics.Color.WHITE);
			// When the is_proboards flag is set, even logged-in forums are shown with the guest
			// label and no notification text.
			if (((TapatalkForum) mDatas.get(position)).getUserName() != null
					&& !mContext.getResources().getBoolean(R.bool.is_proboards)) {
				holder.text.setText(((TapatalkForum) mDatas.get(position))
						.getUserName());
				if (NotificationSetting.getNotificationFlag(mContext)) {
					String notification_type = "";
					// A per-id notification key wins when present; otherwise a URL-based key is
					// checked, and a missing URL key counts as enabled. With both message and
					// topic notifications on, the text reads the PM string, " / ", the topic
					// string, then the label.
					if (preferences.contains(((TapatalkForum) mDatas
							.get(position)).getId() + "|notification")) {

						if (preferences.getBoolean(((TapatalkForum) mDatas
								.get(position)).getId() + "|notification",
								false))
							notification_type = mContext
									.getApplicationContext()
									.getString(R.string.notification_pm);
					} else {
						if (!preferences.contains(((TapatalkForum) mDatas
								.get(position)).getUrl() + "|notification")
								|| preferences.getBoolean(((TapatalkForum) mDatas
										.get(position)).getUrl()
										+ "|notification", false))
							notification_type = mContext
									.getApplicationContext()
									.getString(R.string.notification_pm);
					}
					if (preferences.getBoolean(((TapatalkForum) mDatas
							.get(position)).getId() + "|sub_notification", true)) {
						if (notification_type != null
								&& notification_type.length() > 0)
							notification_type += " / "
									+ mContext
											.getString(R.string.notification_topic);
						else
							notification_type = mContext
									.getString(R.string.notification_topic);
					}
					if (notification_type != null
							&& notification_type.length() > 0)
						holder.notification.setText(notification_type + " "
								+ mContext.getString(R.string.notification_label));
					else
						holder.notification.setText(mContext
								.getString(R.string.notification_off) + " ");
				} else {
					holder.notification.setText(mContext
							.getString(R.string.notification_off) + " ");
				}
				// The notification line is hidden for forums without a password, and also when the
				// stored version string starts with "bb".
				if (((TapatalkForum) mDatas.get(position)).getPassword() != null)
					holder.notification.setVisibility(View.VISIBLE);
				else
					holder.notification.setVisibility(View.INVISIBLE);
				if(preferences.getString(forum.getId()+ "|version", "").startsWith("bb")){
					holder.notification.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.notification.setVisibility(View.INVISIBLE);
				holder.text.setText(mContext.getString(R.string.fav_guest_label));
			}
			holder.description.setText(((TapatalkForum) mDatas.get(position))
					.getName());

			// User avatar files are keyed by the hash of the forum URL joined with the user name.
			String file = forum.getUrl() + forum.getUserName();
			String fileTo = Util.accountsLogo + file.hashCode();
			String forumIconCache = "";
			if (forum.getIconUrl() != null) {
				forumIconCache = Util.favoriteForumLogo
						+ forum.getIconUrl().hashCode();
			}
			// Icon lookup order: the in-memory bitmap, the favourite-logo cache keyed by icon URL
			// hash, the local icon path, and finally the private file that updateIcons writes.
			// Each disk hit is stored on the forum, so later binds use the first branch.
			if (forum.getIcon() != null) {
				holder.icon.setImageBitmap(forum.getIcon());
				holder.icon.setBackgroundResource(R.drawable.icon_background);
			} else if (Util.checkLocalData(forumIconCache)) {
				forum.setIcon(Util.getRemotePic(forumIconCache));
				holder.icon.setImageBitmap(forum.getIcon());
				holder.icon.setBackgroundResource(R.drawable.icon_background);
			} else if (forum != null && forum.getLocalIconUri() != null
					&& forum.getLocalIconUri().length() > 0
					&& Util.checkLocalData(forum.getLocalIconUri())) {
				forum.setIcon(Util.getRemotePic(forum.getLocalIconUri()));
				holder.icon.setImageBitmap(forum.getIcon());
				holder.icon.setBackgroundResource(R.drawable.icon_background);
			} else {
				try {
					FileInputStream fis = mContext.openFileInput(forum
							.getIconUrl().hashCode()
							+ "");
					byte[] bytes = new byte[1024];

					ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
					int read;
					while ((read = fis.read(bytes)) != -1) {
						arrayOutputStream.write(bytes, 0, read);
					}

					fis.close();
					arrayOutputStream.close();
					forum.setIcon(BitmapFactory.decodeByteArray(
							arrayOutputStream.toByteArray(), 0,
							arrayOutputStream.size()));
					holder.icon.setImageBitmap(forum.getIcon());
				} catch (Exception e) {
					e.printStackTrace();
					holder.icon.setAdjustViewBounds(true);
					holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					holder.icon.setImageBitmap(null);
					holder.icon
							.setBackgroundResource(R.drawable.icon_background);
				}
			}

			if (Util.checkLocalData(fileTo)) {
				holder.usericon.setImageBitmap(Util.getRemotePic(fileTo));
				holder.usericon.setBackgroundResource(R.drawable.icon_background);
				holder.usericon.setVisibility(View.VISIBLE);
			} else {
				holder.usericon.setVisibility(View.GONE);
			}

			// The listener captures this row's position when bound and records it on the activity
			// before asking for confirmation.
			holder.btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					mContext.mFocusItemPosition = position;
					// The dialog is built on the parent activity.
					AlertDialog d = new AlertDialog.Builder(
							mContext.getParent())
							.setTitle(
									mContext.getString(R.string.favoriteactivity_remove_notice))
							.setPositiveButton(
									mContext.getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Deletes whatever item sits at the captured position
											// when the user confirms.
											deleteFavoriateForum(position);
										}

									})
							.setNegativeButton(
									mContext.getString(R.string.button_no),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).create();
					d.show();
				}
			});
			view = convertView;
		}
		return view;
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		ImageView btn;
		ImageView icon;
		ImageView usericon;
		TextView text;
		TextView description;
		TextView notification;
	}

	/**
	 * Joins ids with commas: ids 3, 7 and 9 give "?id=3,7,9"; with no ids the query is just
	 * "?id=".
	 */
	public void getForumById() {
		String idString = "";
		for (int i = 0; i < ids.size(); i++) {
			if (idString.equalsIgnoreCase(""))
				idString = ids.get(i);
			else
				idString = idString + "," + ids.get(i);
		}
		String url = TapatalkJsonEngine.GET_FORUMS + "?id=" + idString;
		engine.call(url);
	}

	/**
	 * The device id is the MD5 of the MAC address, or an empty string when that hash is null.
	 */
	private void getForumByDeviceId() {
		if (mContext != null) {
			String deviceid = "";
			if (Util.getMD5(Util.getMacAddress(mContext)) != null) {
				deviceid = Util.getMD5(Util.getMacAddress(mContext));
			}
			String url = TapatalkJsonEngine.GETFORUM_DEVICE + "?id=" + deviceid;
			engine.call(url);
		}
	}

	/**
	 * The result holds the method name at index 0, the payload at index 1 and a Boolean success
	 * flag at index 2. A failure to dismiss the progress dialog is ignored.
	 */
	@Override
	public void callBack(ArrayList result) {
		if (result.size() > 0) {

			String methodName = result.get(0).toString();
			try {
				mContext.getParent().dismissDialog(0);
			} catch (Exception e) {
			}
			Boolean retsuccess = (Boolean) result.get(2);
			if (retsuccess) {
				// Each forum item may carry a "cloud" object that maps user ids to user names;
				// each pair becomes its own forum entry, and keys already in accounts are skipped.
				if (methodName.contains("get_forums_by_device_id")) {
					if (importForums != null) {
						importForums.clear();
						importForums = null;
					}
					importForums = new ArrayList<TapatalkForum>();
					JSONArray forums = (JSONArray) result.get(1);
					for (int i = 0; i < forums.length(); i++) {
						try {
							JSONObject item = forums.getJSONObject(i);
							if (item.has("cloud")) {
								JSONObject cloud = (JSONObject) item
										.get("cloud");
								Iterator<String> iter = cloud.keys();
								while (iter.hasNext()) {
									String key = iter.next();
									String name = cloud.getString(key);
									TapatalkForum f = TapatalkForum.getForum(
											item, bmLoader, name);
									f.setUserId(key);
									if (!(accounts.contains(f.getId() + "|"
											+ f.getUserName().toLowerCase()))) {
										importForums.add(f);
										accounts.add(f.getId() + "|"
												+ f.getUserName().toLowerCase());
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// The list is rebuilt only when something was imported, yet the cache is
					// written even for an empty list; getForumById then queries the ids from the
					// latest rebuild.
					if (importForums.size() > 0) {
						getFavoriateForum();
					}
					Util.cacheData(cloudCachePath, importForums);
					notifyDataSetChanged();
					getForumById();
				} else {
					// Any other successful reply is treated as a forum-details reply: its "list"
					// array replaces tempDatas. A parse error leaves whatever was added before it.
					try {
						JSONObject map = (JSONObject) result.get(1);
						tempDatas.clear();
						JSONArray data = (JSONArray) map.get("list");
						for (int i = 0; i < data.length(); i++) {
							JSONObject item = data.getJSONObject(i);
							tempDatas.add(TapatalkForum.getForum(item,
									bmLoader, null));
						}
					} catch (Exception e) {
					}
					downLoadIcons();
				}
			}
		}
	}

	/**
	 * Nothing happens when no icons are queued. Otherwise a background thread waits for each
	 * download pass, asks the activity to update its UI after each one, and calls updateIcons on
	 * that thread once the loader reports it is finished.
	 */
	public void downLoadIcons() {
		if (bmLoader.getCount() > 0) {
			bmLoader.startDownload();
			new Thread() {

				public void run() {

					do {

						bmLoader.waitForDownload();

						mContext.updateUI(14, null);
					} while (!bmLoader.isDownloadFinished());
					updateIcons();
				}

			}.start();
		}
	}

	/**
	 * Runs on the download thread. For each forum in tempDatas it copies the downloaded icon,
	 * moves credentials out of the old preferences file, and saves the record; any failure outside
	 * the inner handlers silently ends the method.
	 */
	public void updateIcons() {
		try {
			FavoriateSqlHelper helper = new FavoriateSqlHelper(mContext,
					TapatalkApp.database_name, null,
					Integer.parseInt(TapatalkApp.database_version));
			helper.open();
			for (int i = 0; i < tempDatas.size(); i++) {
				if (tempDatas.get(i) instanceof TapatalkForum) {
					TapatalkForum forum = tempDatas.get(i);
					if (forum.getIconUrl() != null
							&& Util.checkLocalData(forum.getLocalIconUri())) {
						// Copies the downloaded icon into the app-private file named by the icon
						// URL hash code, which getView reads as its last fallback.
						try {
							FileInputStream in = new FileInputStream(
									forum.getLocalIconUri());
							mContext.deleteFile(forum.getIconUrl().hashCode()
									+ "");
							FileOutputStream stream = mContext
									.openFileOutput(forum.getIconUrl()
											.hashCode() + "", Context.MODE_PRIVATE);
							byte[] bt = new byte[1024];
							int count = 0;
							while ((count = in.read(bt)) > 0) {
								stream.write(bt, 0, count);
							}
							in.close();
							stream.flush();
							stream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Move credentials stored by the old navigation activity
					SharedPreferences old_prefs = mContext.getSharedPreferences(
							"com.syledor.tapatalkmuslmah.activity.ForumNavigationActivity",
							Context.MODE_PRIVATE);
					// The old keys are read and then removed, so each forum's credentials are
					// moved across only once; a stored password is decrypted with PasswordCrypt,
					// and an absent one becomes an empty string.
					String username = old_prefs.getString(forum.getId()
							+ "|username", null);
					forum.setUserName(username);
					String passwordEncoded = old_prefs.getString(forum.getId()
							+ "|password", null);
					String password = "";
					if (passwordEncoded != null && passwordEncoded.length() > 0) {
						PasswordCrypt pc = new PasswordCrypt();
						pc.setPassword("<PASSWORD_CRYPT_KEY>");
						password = pc.decrypt(passwordEncoded);
					}
					forum.setPassword(password);
					SharedPreferences.Editor editor = old_prefs.edit();
					editor.remove(forum.getId() + "|username");
					editor.remove(forum.getId() + "|password");
					editor.commit();
					// When a database record already exists, its credentials override the migrated
					// ones before the forum is saved.
					try {
						TapatalkForum oldForum = helper
								.getFavrivateByIdSequence(
										forum.getId().toString());
						if (oldForum != null) {
							forum.setUserName(oldForum.getUserName());
							forum.setPassword(oldForum.getPassword());
						}
						helper.saveFavoriateSequence(forum);
					} catch (Exception e) {
					}
				}

			}

			try {
				helper.close();
			} catch (Exception e) {
			}

			// Cloud imports only get their icons copied; they are not written to the database.
			if (importForums != null) {
				for (int i = 0; i < importForums.size(); i++) {
					TapatalkForum forum = importForums.get(i);
					if (forum.getIconUrl() != null
							&& Util.checkLocalData(forum.getLocalIconUri())) {
						try {
							FileInputStream in = new FileInputStream(
									forum.getLocalIconUri());
							mContext.deleteFile(forum.getIconUrl().hashCode()
									+ "");
							FileOutputStream stream = mContext
									.openFileOutput(forum.getIconUrl()
											.hashCode() + "", Context.MODE_PRIVATE);
							byte[] bt = new byte[1024];
							int count = 0;
							while ((count = in.read(bt)) > 0) {
								stream.write(bt, 0, count);
							}
							in.close();
							stream.flush();
							stream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Tells the activity that the icon and record updates are done.
			mContext.updateUI(40, null);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean isOpCancel() {
		return false;
	}

	@Override
	public void setOpCancel(boolean value) {

	}

	@Override
	public void updateSubclassDialog(int tag) {

	}
}
