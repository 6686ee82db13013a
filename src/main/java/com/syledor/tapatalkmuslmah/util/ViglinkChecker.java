/*
 * Collects outbound link URLs that point away from the forum's own site, then checks each one in a
 * background task against the directory's viglink endpoint with redirects turned off. A link whose
 * Location header comes straight back as the link itself is recorded as unsupported in urls.
 * isSupportVig reads that map and treats any link without an entry as supported. Callers therefore
 * addUrl first, then checkUrl, and get accurate answers only after the task has run.
 */
package com.syledor.tapatalkmuslmah.util;

import android.os.AsyncTask;

import com.syledor.tapatalkmuslmah.TapatalkApp;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

public class ViglinkChecker {
	
	
	/**
	 * Only ever receives false entries, for links the endpoint redirected back to themselves.
	 */
	private HashMap<String, Boolean> urls = new HashMap<String, Boolean>();
	
	private ForumStatus forumStatus;
	
	/**
	 * Links already queried, so a repeated checkUrl skips them; a request that throws before being
	 * recorded is retried next time.
	 */
	private ArrayList<String> checkedUrls = new ArrayList<String>();
	
	private ArrayList<String> rawUrls = new ArrayList<String>();
	
	public ViglinkChecker(ForumStatus forumStatus) {
		this.forumStatus = forumStatus;
	}
	
	public void addUrl(String url) {
		if (!rawUrls.contains(url)) {
			String tempUrl = this.forumStatus.getUrl().replace("www.", "").replace("http://", "");
			
			if (!url.contains(tempUrl)) {
				rawUrls.add(url);
			}
		}
	}
	
	public boolean isSupportVig(String url) {
		if ((urls.containsKey(url))) {
			return urls.get(url);
		} else {
			// Unchecked links, and checked ones that got no echoing redirect, count as supported.
			return true;
		}
	}
	
	public void checkUrl() {
		@SuppressWarnings("rawtypes")
		AsyncTask<String, Integer, ArrayList> task = new AsyncTask<String, Integer, ArrayList>() {

			@SuppressWarnings({ "unchecked", "deprecation" })
			@Override
			protected ArrayList doInBackground(String... params) {
				for (int i = 0; i < rawUrls.size(); i++) {
					String url = rawUrls.get(i);
					if (!checkedUrls.contains(url)) {
						// The link, the forum URL and the forum id passed through Util.getMD5 go
						// into the query.
						String vigUrl = TapatalkApp.directory_url + "viglink?key=YOUR_VIGLINK_API_KEY&out=" + URLEncoder.encode(url);
						vigUrl += "&loc=" + URLEncoder.encode(forumStatus.getUrl());
						vigUrl += "&subid=" + Util.getMD5(forumStatus.getForumId());
						try {
							HttpGet httpRequest = new HttpGet(vigUrl);
							HttpClient httpclient = new DefaultHttpClient();
							// Redirects stay off so the first response's own Location header can
							// be compared with the link.
							HttpClientParams.setRedirecting(httpclient.getParams(), false);
							HttpResponse response = httpclient.execute(httpRequest);
							checkedUrls.add(url);
							// A redirect straight back to the original link means it is not supported
							Header[] headers = response.getHeaders("Location");
							// The header's string form is "Location: value", so that prefix is
							// removed before the case-insensitive match.
							if ((headers != null) && (headers.length > 0) && (url.equalsIgnoreCase(headers[0].toString().replace("Location: ", "")))) {
								urls.put(url, false);
							}
							httpclient.getConnectionManager().shutdown();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return new ArrayList<Integer>();
			}
			
			@Override  
		    protected void onPostExecute(ArrayList result) {
			}  
			
		};
		task.execute();
	}
	

}
