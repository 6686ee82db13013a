/*
 * Holds one ad's text, image and tracking URLs and renders it as a row inside a forum list
 * adapter. getAdbeanView inflates or recycles an aditem row and fills it from the fields. It then
 * fires the primary and secondary impression pixels on background threads through getImageStream,
 * and attaches a click handler that opens AdDetailActivity with the title, author, avatar URL and
 * HTML body. getImageStream takes a fresh client from getThreadSafeClient for each request and
 * shuts it down afterwards.
 */
package com.syledor.tapatalkmuslmah.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.adapter.forum.ForumRootAdapter;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.ui.GifImageView;
import com.syledor.tapatalkmuslmah.util.AvatarTool;

import java.io.InputStream;
import java.io.Serializable;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class AdBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String SER_KEY = "com.syledor.tapatalkmuslmah.ads.AdBean";

	/**
	 * Transient, so it is skipped on serialization; getAdbeanView overwrites it with the activity
	 * passed in on every bind.
	 */
	private transient Context mContext = null;

	private String title;
	private String previewContent;
	private String htmlBody;
	private String author;
	private String authorUrl;
	private String authorImg;
	private String views;
	private String primaryImpressionPixelUrl;
	private String secondaryImpressionPixelUrl;
	private String thirdPartyTrackingPixelUrl;
	private String permanentLink;

	/**
	 * Builds the row for one ad in the ListView convertView pattern, so the returned view is the
	 * one the adapter must hand back to its list. The activity parameter shadows the field of the
	 * same name, and the click handler below captures the parameter.
	 */
	public View getAdbeanView(
			final int position,
            View convertView,
            ViewGroup parent,
            ForumStatus forumStatus,
            final Activity mContext,
            final ForumRootAdapter adapter,
            boolean isPad) {
		this.mContext = mContext;
		AdBeanHolder holder = null;
		// A recycled view is reused only when its tag is an AdBeanHolder. Rows of other types
		// passed in by the same adapter carry other tags, so they fall through to a fresh inflate
		// instead of a bad cast.
		if(convertView == null||convertView.getTag() == null || !(convertView.getTag() instanceof AdBeanHolder)) {
			convertView = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.aditem, null);
			holder = new AdBeanHolder();
			holder.usericon = (GifImageView) convertView.findViewById(R.id.usericon);

			holder.topicauthor = (TextView) convertView.findViewById(R.id.topicauthor);
			holder.topictitle = (TextView) convertView.findViewById(R.id.topictitle);
			holder.shortcontent = (TextView) convertView.findViewById(R.id.shortcontent);
			convertView.setTag(holder);
		} else {
			holder = (AdBeanHolder) convertView.getTag();
		}
		
		AvatarTool.showAvatar(mContext, adapter, holder.usericon, 
				authorImg, position, null);
		holder.topicauthor.setText(author);
		holder.topictitle.setText(title);
		holder.shortcontent.setText(previewContent);

		// fire the impression pixels in the background
		if(primaryImpressionPixelUrl!=null && !primaryImpressionPixelUrl.equals("null")){
			// The URL is checked against both null and the text "null", which org.json's getString
			// returns for a JSON null. A new thread starts on every bind, so a row bound twice
			// requests the pixel twice.
			new Thread(){
				@Override
				public void run(){
					try{
						getImageStream(primaryImpressionPixelUrl);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}.start();
		}
		// Same guard and background request for the secondary pixel; the two requests run
		// independently, and a failure in one does not stop the other.
		if(secondaryImpressionPixelUrl!=null && !secondaryImpressionPixelUrl.equals("null")){
			new Thread(){
				@Override
				public void run(){
					try{
						getImageStream(secondaryImpressionPixelUrl);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}.start();
		}
		
		// 注册点击事件
		convertView.setOnClickListener(new View.OnClickListener() {

					// 行的点击
					@Override
					public void onClick(View v) {
						// These four extra keys must match the ones AdDetailActivity reads in
						// onCreate; the body travels as raw HTML and is rendered there.
						Intent intent = new Intent(mContext, AdDetailActivity.class);
						intent.putExtra("postTitle", title);
						intent.putExtra("postAuthor", author);
						intent.putExtra("postAuthorImg", authorImg);
						intent.putExtra("postHtmlBody", htmlBody);
						mContext.startActivity(intent);
					}
				});
		return convertView;
	}
	
	/**
	 * Sends one GET to the pixel URL and discards the response; the local stream is never
	 * assigned, so the method returns null in every case and callers rely only on the request
	 * being made. Network errors are printed and swallowed, and the connection manager is shut
	 * down afterwards so each call releases its sockets.
	 */
	public InputStream getImageStream(String impressionPixelUrl) throws Exception{
		InputStream is = null;
		if(impressionPixelUrl!=null){
			HttpClient httpClient = getThreadSafeClient();
			HttpGet getRequest = new HttpGet(impressionPixelUrl);
			try{
				httpClient.execute(getRequest);
			}catch(Exception e){
				e.printStackTrace();
			}
			httpClient.getConnectionManager().shutdown();
		}
		return is;
	}
	
	/**
	 * Sets 20000 ms connect and read timeouts, an 8192-byte socket buffer and followed redirects.
	 * The first client only supplies its params and scheme registry; the returned client wraps
	 * them in a ThreadSafeClientConnManager so it can be shared across threads.
	 */
	public DefaultHttpClient getThreadSafeClient() {
		HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        HttpClientParams.setRedirecting(httpParams, true);
        HttpProtocolParams.setUserAgent(httpParams, "postrelease_api_solution");
		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
		return new DefaultHttpClient(
				new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
	}

    /**
     * Stored as the row's view tag so a recycled row skips the findViewById lookups.
     */
    public static class AdBeanHolder {
        public GifImageView usericon;
        public TextView topicauthor;
        public TextView topictitle;
        public TextView shortcontent;
    }

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPreviewContent() {
		return previewContent;
	}

	public void setPreviewContent(String previewContent) {
		this.previewContent = previewContent;
	}

	public String getHtmlBody() {
		return htmlBody;
	}

	public void setHtmlBody(String htmlBody) {
		this.htmlBody = htmlBody;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorUrl() {
		return authorUrl;
	}

	public void setAuthorUrl(String authorUrl) {
		this.authorUrl = authorUrl;
	}

	public String getAuthorImg() {
		return authorImg;
	}

	public void setAuthorImg(String authorImg) {
		this.authorImg = authorImg;
	}

	public String getViews() {
		return views;
	}

	public void setViews(String views) {
		this.views = views;
	}

	public String getPrimaryImpressionPixelUrl() {
		return primaryImpressionPixelUrl;
	}

	public void setPrimaryImpressionPixelUrl(String primaryImpressionPixelUrl) {
		this.primaryImpressionPixelUrl = primaryImpressionPixelUrl;
	}

	public String getSecondaryImpressionPixelUrl() {
		return secondaryImpressionPixelUrl;
	}

	public void setSecondaryImpressionPixelUrl(String secondaryImpressionPixelUrl) {
		this.secondaryImpressionPixelUrl = secondaryImpressionPixelUrl;
	}

	public String getThirdPartyTrackingPixelUrl() {
		return thirdPartyTrackingPixelUrl;
	}

	public void setThirdPartyTrackingPixelUrl(String thirdPartyTrackingPixelUrl) {
		this.thirdPartyTrackingPixelUrl = thirdPartyTrackingPixelUrl;
	}

	public String getPermanentLink() {
		return permanentLink;
	}

	public void setPermanentLink(String permanentLink) {
		this.permanentLink = permanentLink;
	}
}
