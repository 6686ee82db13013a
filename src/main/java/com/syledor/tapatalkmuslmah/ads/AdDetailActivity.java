/*
 * Shows the full text of one ad opened from a list row. It reads the title, author, HTML body and
 * avatar URL from the launching intent, fills the views on the main thread, and loads the avatar
 * on a worker thread. The worker resolves the image through getBitMap, which prefers a cached file
 * and otherwise downloads it, then posts the bitmap to MyHandler, which sets it on the image view.
 * updateTitle replaces the window's default title with a custom page/post title bar.
 */
package com.syledor.tapatalkmuslmah.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;
import com.syledor.tapatalkmuslmah.util.Util;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AdDetailActivity extends Activity {

	private TextView title_view;
	private TextView author;
	private TextView htmlBody;
	private ImageView authorImg;
	private MyHandler myHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate, and the custom title feature is requested
		// before setContentView, as the platform requires for window features.
		ThemeUtil.setTheme(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.ad_detail);
		// Runs after setContentView so the title container exists; the arguments 1, 1, 1 render as
		// "1/1 " plus the page label and "1 " plus the post label.
		updateTitle(1, 1, 1);
		
		title_view = (TextView)findViewById(R.id.title_view);
		author = (TextView)findViewById(R.id.author);
		htmlBody = (TextView)findViewById(R.id.htmlBody);
		authorImg = (ImageView)findViewById(R.id.authorImg);
		// Precondition: the intent carries the extras put by AdBean's click handler; with no
		// extras at all, getExtras returns null and this line throws.
		final String tilteTxt = getIntent().getExtras().getString("postTitle");
		final String authorTxt = getIntent().getExtras().getString("postAuthor");
		String htmlBodyTxt = getIntent().getExtras().getString("postHtmlBody");
		final String authorImgTxt = getIntent().getExtras().getString("postAuthorImg");
		
		title_view.setText(tilteTxt);
		author.setText(authorTxt);
		htmlBody.setText(Html.fromHtml(htmlBodyTxt));
		
		// Created here on the main thread, so handleMessage runs on the UI looper and may touch
		// views.
		myHandler = new MyHandler();
		Thread bitmapIcon = new Thread(){
			public void run(){
				Bitmap bit = getBitMap(
						 AdDetailActivity.this, authorImgTxt);
				Message msg = myHandler.obtainMessage(1,0,0,bit);
				myHandler .sendMessage(msg);
			}
		};
		bitmapIcon.start();	
		
	}
	
	/**
	 * modify title
	 */
	public void updateTitle(int mPage, int totalPage, int mPost) {
		try {
			// Looks up the platform's internal title container id by reflection; if that field is
			// absent or any later step fails, the exception is printed and the default title
			// stays.
			int titleContainerId = (Integer) Class.forName(
					"com.android.internal.R$id").getField("title_container")
					.get(null);
			ViewGroup customTitle = ((ViewGroup) getWindow().findViewById(
					titleContainerId));
			customTitle.removeAllViews(); // remove default title content
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.thread_title);
			TextView pageText = (TextView) findViewById(R.id.page_text);
			pageText.setText(mPage + "/" + totalPage + " "
					+ getString(R.string.ThreadActivity_currentpage_4));
			TextView postText = (TextView) findViewById(R.id.post_text);
			postText.setText(mPost + " "
					+ getString(R.string.ThreadActivity_currentpage_3));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * get BitMap, from the local image cache if present, otherwise from the network
	 */
	public Bitmap getBitMap(Context context, String url) {
		Bitmap bitmap = null;
		// The cache name is the URL's hashCode plus .jpg, so a URL hashing to -42 maps to
		// remoteImageCache/-42.jpg; a null url throws here. This method only reads the cache and
		// never writes it.
		String mLocal = Util.remoteImageCache + "/" + url.hashCode()
				+ ".jpg";
		File localFile = new File(mLocal);
		if (localFile.exists()) {
			bitmap = BitmapFactory.decodeFile(mLocal);
		} else {
			bitmap = getBitMapFormNet(context, url);
		}

		return bitmap;
	}
	
	/**
	 * Synchronized on the activity, so downloads started from several threads run one at a time. A
	 * malformed URL or any exception yields the bundled default avatar, while a stream that
	 * decodes to no image yields null.
	 */
	public synchronized Bitmap getBitMapFormNet(Context context, String url) {
		Bitmap bitmap = null;

		URL myFileUrl = null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e1) {
			return BitmapFactory.decodeResource(context.getResources(),
					R.drawable.default_avatar);
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			 conn.setDoInput(true); 
             conn.connect(); 
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.default_avatar);
		}
		return bitmap;
	}
	
	class MyHandler extends Handler{  
		  
        public MyHandler(){}  
          
        public MyHandler(Looper L){  
            super(L);  
        }  
  
        @Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            Bitmap bit = (Bitmap)msg.obj;  
            authorImg.setImageBitmap(bit);
        }  
          
    }  
	
}
