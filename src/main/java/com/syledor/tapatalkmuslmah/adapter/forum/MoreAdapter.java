/*
 * Builds a menu tab whose rows depend on forum status and login, and adds four sibling views (the
 * row list, a who's-online layout, a search animator and an inbox list) to a shared container. The
 * constructor gathers the row labels, creates the views and then binds itself as the row list's
 * adapter and click listener. Rows are identified by their label text, both when drawn and when
 * clicked, because optional rows shift positions. parseCallBack handles the get_inbox_stat and
 * get_box replies: it updates the unread count on the Messages row or fills the inbox list, whose
 * click handler reads the same pms array.
 */
package com.syledor.tapatalkmuslmah.adapter.forum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.forum.DisplayUserInfoActivity;
import com.syledor.tapatalkmuslmah.activity.forum.PMContentActivity;
import com.syledor.tapatalkmuslmah.activity.forum.SearchActivity;
import com.syledor.tapatalkmuslmah.activity.forum.TabMoreActivity;
import com.syledor.tapatalkmuslmah.activity.forum.TapPreferenceActivity;
import com.syledor.tapatalkmuslmah.activity.forum.moderation.ModerationActivity;
import com.syledor.tapatalkmuslmah.ui.StyleList;
import com.syledor.tapatalkmuslmah.util.TapatalkEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreAdapter extends ForumRootAdapter implements
		AdapterView.OnItemClickListener
{

	/**
	 * Child indices of the container views; createMoreList adds each view at its index, and
	 * openMessages uses PMINMORE to switch the display.
	 */
	public static final int ENTRYINMORE = 0;
	public static final int ONLINEINMORE = 1;
	public static final int SEARCHINMORE = 2;
	public static final int PMINMORE = 3;
	private ArrayList<String> moreItemArray = new ArrayList<String>();
	WhosOnlineAdapter mWhosOnlineAdapter = null;
	private ListView moreTabList = null;
	private ViewAnimator searchLayout = null;
	private LinearLayout onlineLayout = null;
	private ListView pmList = null;
	/**
	 * Starts as an empty array so it is never null; it is replaced by each get_box reply and
	 * indexed by inbox row position.
	 */
	private Object[] pms = new Object[0];
	/**
	 * Null until a get_inbox_stat reply arrives; getView adds the count to the Messages row only
	 * when this is set.
	 */
	private String pmUnread = null;
	public TabMoreActivity mContext;
	private ViewGroup container;

	public MoreAdapter(Activity context, String url,
			ViewGroup container)
	{
		super(context, url);
		mContext = (TabMoreActivity) context;
		this.container = container;
		// Rows are added in display order, and the optional ones appear only under their status
		// checks. For example, a logged-in user who can send PMs on a non-BB forum with search
		// enabled and no moderation rights gets labels 0, 1, 2, 3, 5 and 6, so Search sits at
		// position 3.
		moreItemArray.add(baseContext
				.getString(R.string.MoreAdapter_mstring_0));
		if (forumStatus.isLogin() && forumStatus.isCanSendPm())
		{
			moreItemArray.add(baseContext
					.getString(R.string.MoreAdapter_mstring_1));
			// The count request is sent before the views exist; its reply only calls
			// notifyDataSetChanged, which does not need the lists.
			get_pm_count();
		}

		if (!forumStatus.isBB())
		{
			moreItemArray.add(baseContext
					.getString(R.string.MoreAdapter_mstring_2));
		}
		if (!forumStatus.isDisableSearch())
		{
			moreItemArray.add(baseContext
					.getString(R.string.MoreAdapter_mstring_3));
		}
		if (forumStatus.isCanModerate())
		{
			// The moderation row needs moderate rights plus at least one of delete, approve or
			// report.
			if (forumStatus.isModDelete() || forumStatus.isModApprove()
					   || forumStatus.isModReport())
			{
				moreItemArray.add(baseContext
							.getString(R.string.MoreAdapter_mstring_4));
			}
		}
		
		moreItemArray.add(baseContext.getString(R.string.MoreAdapter_mstring_5));
		moreItemArray.add(baseContext.getString(R.string.MoreAdapter_mstring_6));
		// Must run before the next two lines, because moreTabList stays null until createMoreList
		// assigns it.
		createMoreList();
		moreTabList.setAdapter(this);
		moreTabList.setOnItemClickListener(this);
	}

	public int getCount()
	{
		return moreItemArray.size();
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	// Entries starting with "-" act as non-clickable separators
	@Override
	public boolean isEnabled(int position)
	{
		return !moreItemArray.get(position).startsWith("-");
	}

	public Object getItem(int position)
	{
		return position;
	}

	public long getItemId(int position)
	{

		return position;
	}

	/**
	 * Each call inflates a new row and ignores convertView. The label is padded with two spaces,
	 * and the icon is picked by comparing the label text case-insensitively.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{

		TextView tv = (TextView) (LayoutInflater.from(baseContext).inflate(
				R.layout.moreitem, null));
		tv.setText("  " + moreItemArray.get(position));

		// The text is set to white only for the dark theme; the light theme keeps the layout's
		// color.
		if (!TapPreferenceActivity.isLightTheme(baseContext))
		{
			tv.setTextColor(Color.WHITE);
		}
		if (moreItemArray.get(position).equalsIgnoreCase(
				baseContext.getString(R.string.MoreAdapter_mstring_0)))
		{
			tv.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.default_userinfo, 0, 0, 0);
			
		} else if (moreItemArray.get(position).equalsIgnoreCase(
				baseContext.getString(R.string.MoreAdapter_mstring_1)))
		{
			// The unread count shows once get_pm_count has it.
			if (pmUnread != null)
			{
				tv.append(" (" + pmUnread + ")");
			}
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pm_reply, 0,
					0, 0);
		} else if (moreItemArray.get(position).equalsIgnoreCase(
				baseContext.getString(R.string.MoreAdapter_mstring_2)))
		{
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.whosonline, 0,
					0, 0);
		} else if (moreItemArray.get(position).equalsIgnoreCase(
				baseContext.getString(R.string.MoreAdapter_mstring_3)))
		{
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_search,
					0, 0, 0);
		} else if (moreItemArray.get(position).equalsIgnoreCase(
				baseContext.getString(R.string.MoreAdapter_mstring_4)))
		{
			tv.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.more_list_moderation, 0, 0, 0);
		} else if (moreItemArray.get(position).equalsIgnoreCase(
				baseContext.getString(R.string.MoreAdapter_mstring_5)))
		{
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.more_setting,
					0, 0, 0);
		} else if (moreItemArray.get(position).equalsIgnoreCase(
				baseContext.getString(R.string.MoreAdapter_mstring_6)))
		{
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.more_logout,
					0, 0, 0);
		}

		return tv;
	}

	/**
	 * Sends get_inbox_stat with an empty parameter list; the unread count comes back through
	 * parseCallBack.
	 */
	public void get_pm_count()
	{

		tryTwice = false;
		ArrayList para = new ArrayList();

		engine.call("get_inbox_stat", para);
	}

	public void refresh()
	{
		setOpCancel(false);
		forumStatus.isLogin();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{

		// Each branch compares label text rather than position, since the position of a row
		// depends on which optional rows the constructor added.
		if (moreItemArray.get(position).equalsIgnoreCase(
				baseContext.getString(R.string.MoreAdapter_mstring_0)))
		{
			openProfile();
		}
		else if (moreItemArray.get(position).equalsIgnoreCase(
				baseContext.getString(R.string.MoreAdapter_mstring_1)))
		{
			openMessages();
		}
		else if (moreItemArray.get(position).equalsIgnoreCase(
				baseContext.getString(R.string.MoreAdapter_mstring_2)))
		{

			openWhosOnline();
		}
		else if (moreItemArray.get(position).equalsIgnoreCase(
				baseContext.getString(R.string.MoreAdapter_mstring_3)))
		{
			Intent intent = new Intent(baseContext, SearchActivity.class);
			intent.putExtra("forumStatus", forumStatus);
			baseContext.startActivity(intent);

		}
		
		else if (moreItemArray.get(position).equalsIgnoreCase(
				baseContext.getString(R.string.MoreAdapter_mstring_4)))
		{
			// If the forum version does not support moderation, a dialog is shown by id and no
			// activity is started.
			if(forumStatus.isVersionSupportMod())
			{
				Intent intent = new Intent(baseContext, ModerationActivity.class);
				intent.putExtra("forumStatus", forumStatus);
				baseContext.startActivity(intent);
			}
			else
			{
				baseContext.showDialog(47);
			}
		}
		
		
		
		
		else if (moreItemArray.get(position).equalsIgnoreCase(
				baseContext.getString(R.string.MoreAdapter_mstring_5)))
		{

			Intent settingIntent = new Intent(mContext,
					TapPreferenceActivity.class);
			mContext.startActivity(settingIntent);

		}

		else if (moreItemArray.get(position).equalsIgnoreCase(
				baseContext.getString(R.string.MoreAdapter_mstring_6)))
		{

			// The progress indicator is shown before the logout call starts.
			mContext.showProgress();
			new ConfigAdapter(mContext, forumStatus.getUrl()).logout_user();
		}

	}

	/** get_inbox_stat gives the Messages row its unread count; get_box lists the inbox (sender, subject). */
	public void parseCallBack(List result)
	{
		// The result list holds the method name at index 0, the response map at 1 and a success
		// flag at 2.
		String method = result.get(0).toString();
		if (!(Boolean) result.get(2))
		{
			// On failure a toast is shown and the method returns, so pmUnread and the inbox list
			// keep their old values.
			Toast.makeText(baseContext, R.string.forum_error_msg, Toast.LENGTH_LONG).show();
			return;
		}
		HashMap map = (HashMap) result.get(1);
		if (method.equals("get_inbox_stat"))
		{
			pmUnread = TapatalkEngine.str(map.get("inbox_unread_count"));
			notifyDataSetChanged();
		}
		else if (method.equals("get_box"))
		{
			pms = (Object[]) map.get("list");
			ArrayList<String> rows = new ArrayList<String>();
			// Rows are built in the same order as pms, so list position i maps to pms[i] in the
			// inbox click handler. For example, tapping row 1 opens the message with pms[1]'s
			// msg_id.
			for (Object pm : pms)
			{
				rows.add(TapatalkEngine.str(((HashMap) pm).get("msg_from")) + "\n"
						+ TapatalkEngine.str(((HashMap) pm).get("msg_subject")));
			}
			pmList.setAdapter(new ArrayAdapter<String>(baseContext,
					android.R.layout.simple_list_item_1, rows));
		}
	}

	public ViewAnimator getSearchLayout()
	{
		return searchLayout;
	}

	public void createMoreList()
	{
		// The list goes at child index 0, the online layout at 1, the search animator at 2 and the
		// inbox at 3 in the container.
		moreTabList = StyleList.get(mContext);
		// Only the search animator is kept across calls; the other three views are created new
		// each time.
		if (searchLayout == null)
			searchLayout = new ViewAnimator(mContext);
		onlineLayout = new LinearLayout(baseContext);
		onlineLayout.setOrientation(LinearLayout.VERTICAL);
		onlineLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		container.addView(moreTabList, ENTRYINMORE);
		container.addView(onlineLayout, ONLINEINMORE);
		container.addView(searchLayout, SEARCHINMORE);
		pmList = StyleList.get(mContext);
		// Reads the pms field when clicked, not when the listener is made, so it always uses the
		// latest get_box result.
		pmList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(baseContext, PMContentActivity.class);
				intent.putExtra("forumStatus", forumStatus);
				intent.putExtra("pmid", TapatalkEngine.str(((HashMap) pms[position]).get("msg_id")));
				baseContext.startActivity(intent);
			}
		});
		container.addView(pmList, PMINMORE);

	}

	public void openProfile()
	{

		try
		{
			Intent intent = new Intent(baseContext,
					DisplayUserInfoActivity.class);
			intent.putExtra("forumStatus", forumStatus);
			// Prefers the user name returned by the forum when it is non-empty; otherwise it uses
			// the login user from forumStatus.
			if ((forumStatus.getmUserNameReturn() != null)
					&& ((forumStatus.getmUserNameReturn().length() > 0)))
			{
				intent.putExtra("iconusername", forumStatus.getmUserNameReturn());
			}
			else
			{
				intent.putExtra("iconusername", forumStatus.getUser());
			}
			baseContext.startActivity(intent);
		}
		catch (Exception e)
		{
		}
	}

	public void updateIcons()
	{
		// mWhosOnlineAdapter is only set once openWhosOnline has run, so before that this does
		// nothing.
		if (mWhosOnlineAdapter != null)
		{
			mWhosOnlineAdapter.updateIcons();
		}
	}

	/** Shows the inbox in the more tab; Back returns to the rows. */
	public void openMessages()
	{
		// The inbox view is shown before the request is sent; it keeps its previous adapter, if
		// any, until the get_box reply replaces it.
		mContext.container.setDisplayedChild(PMINMORE);
		ArrayList para = new ArrayList();
		para.add("inbox");
		engine.call("get_box", para);
	}

	public void openWhosOnline()
	{

		// Each call creates a new adapter bound to onlineLayout and keeps it for updateIcons. This
		// method does not switch the displayed child itself.
		mWhosOnlineAdapter = new WhosOnlineAdapter(baseContext, forumStatus.getUrl(),
				onlineLayout);
	}

}
