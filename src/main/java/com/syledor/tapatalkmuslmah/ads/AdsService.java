/*
 * Keeps a small queue of ads fetched from the ads endpoint under the app's directory URL and hands
 * them out one at a time. init must run first: it builds the shared thread-safe HTTP client,
 * resolves the device's external IP (retrying once if the first try gives nothing), and starts one
 * fetch. Each fetch runs on its own thread, calls doGet, parses the JSON into an AdBean and
 * appends it to the synchronized list. getAdBean takes the head and tops the queue back up toward
 * three. The visitor and visit ids from each response are kept in static fields and sent back with
 * the next request.
 */
package com.syledor.tapatalkmuslmah.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;

import com.syledor.tapatalkmuslmah.TapatalkApp;
import com.syledor.tapatalkmuslmah.util.ExternalIpAddressFetcher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsService {

	 private static String API_URL = TapatalkApp.directory_url + "ads";
	 /**
	  * Sent as prx_userip; init sets it to an empty string when there is no connection.
	  */
	 private static String ipAdd;

	private static int currentIndex = 0;
	public static int perAd = 10;
	/**
	 * Synchronized because fetch threads append while callers of getAdBean remove from the front.
	 */
	private static List<AdBean> adsList = Collections.synchronizedList(new ArrayList<AdBean>());

	/**
	 * Overwritten by each response whose Sys object parses, and appended to later requests; null
	 * until the first such response.
	 */
	public static String visitor = null;
	public static String visitid = null;

	@SuppressLint("NewApi")
	public static void init(Context context) {
		// The client is created before the connectivity check, so doGet has a client even when
		// offline.
		httpClient = getThreadSafeClient();
		if(isConnect(context)){
			 // Above Gingerbread, installs a thread policy that logs disk and network access on
			 // the calling thread, and a VM policy that logs leaked SQLite objects and then kills
			 // the process.
			 if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
			      StrictMode.setThreadPolicy(policy);
			      StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath();
			      StrictMode.setVmPolicy(builder.build());
			    }
			 ExternalIpAddressFetcher fetcher = new ExternalIpAddressFetcher(TapatalkApp.directory_url + "ip");
			 ipAdd = fetcher.getMyExternalIpAddress();
			 // One retry when the fetcher returns null or an empty string; a second failure leaves
			 // ipAdd with that result.
			 if(ipAdd == null || ipAdd.equals("")){
				 fetcher = new ExternalIpAddressFetcher(TapatalkApp.directory_url + "ip");
				 ipAdd = fetcher.getMyExternalIpAddress();
			  }
		}else{
			ipAdd = "";
		}
		currentIndex = 0;
		// Starts a single fetch; the queue grows further only as getAdBean drains it.
		doTask(1);
	}

	/**
	 * Starts frequence independent threads, each doing one request; zero or a negative count
	 * starts none. Threads finish in any order, so ads join the list in completion order.
	 */
	public static void doTask(int frequence) {

		for (int i = 0; i < frequence; i++) {
			new Thread() {
				@Override
				public void run() {
					String result = doGet(API_URL, null);

					AdBean adbean = new AdBean();
					try {
						// A failed request returns a non-JSON string such as doGetError, which
						// throws JSONException here, and the thread returns without adding
						// anything. Visitor and visit ids are stored before the Ad fields are
						// read, so a response missing an Ad key still updates them, but the ad is
						// added only when every key is present.
						JSONObject jsonObject = new JSONObject(result);
						JSONObject adObj = jsonObject.getJSONObject("Ad");
						JSONObject visiterObj = jsonObject.getJSONObject("Sys");

						visitor = visiterObj.getString("VisitorID");
						visitid = visiterObj.getString("VisitID");

						// access adbean data
						adbean.setTitle(adObj.getString("Title"));
						adbean.setPreviewContent(adObj.getString("PreviewContent"));
						adbean.setHtmlBody(adObj.getString("HtmlBody"));
						adbean.setAuthor(adObj.getString("Author"));
						adbean.setAuthorUrl(adObj.getString("AuthorUrl"));
						adbean.setAuthorImg(adObj.getString("AuthorImg"));
						adbean.setViews(adObj.getString("Views"));
						adbean.setPrimaryImpressionPixelUrl(adObj.getString("PrimaryImpressionPixelUrl"));
						adbean.setSecondaryImpressionPixelUrl(adObj.getString("SecondaryImpressionPixelUrl"));
						adbean.setThirdPartyTrackingPixelUrl(adObj.getString("ThirdPartyTrackingPixelUrl"));
						adbean.setPermanentLink(adObj.getString("PermanentLink"));
						String utfHtmlBody;
						try {
							utfHtmlBody = adObj.getString("HtmlBody");
							byte bytes[] = utfHtmlBody.getBytes("UTF-8");
							utfHtmlBody = new String(bytes, "UTF-8");
							adbean.setHtmlBody(utfHtmlBody);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					adsList.add(adbean);
				};
			}.start();
		}
	}

	/**
	 * Returns null on an empty queue without starting a fetch. Otherwise it removes the head and,
	 * if fewer than three remain, starts three minus the remaining count of fetches: with one
	 * left, it starts two.
	 */
	public static AdBean getAdBean() {
		AdBean bean = null;
		if (adsList.size() > 0) {
			bean = adsList.get(0);
			adsList.remove(0);
			if (adsList.size() < 3) {
				doTask(3 - adsList.size());
			}
		}
		return bean;
	}

	public static String doGet(String requestUrl, Map param) {
		// Parameters are appended in a fixed order with no encoding of the values; only spaces are
		// escaped afterwards, as %20. The param map is not read.
		requestUrl += "?prx_url=http://forum.xda-developers.com/forumdisplay.php?f=263";
		if (visitor != null) {
			requestUrl += "&prx_visitor=" + visitor;
		}
		if (visitid != null) {
			requestUrl += "&prx_visitid=" + visitid;
		}
		// Before init has run, ipAdd is null, and string concatenation appends the text "null".
		requestUrl += "&prx_userip=" + ipAdd;
		requestUrl += "&prx_referrer=tapatalk";
		requestUrl += "&prx_agent=Android";
		requestUrl += "&prx_ro=g";
		requestUrl += "&prx_rm=test";
		requestUrl=requestUrl.replaceAll(" ", "%20");
		
		HttpGet httpRequest = new HttpGet(requestUrl);
		// Stays doGetError if the request throws, including when init has not yet created
		// httpClient. A non-200 status gives "Error Response: " plus the status line, after the
		// body is consumed to free the connection.
		String strResult = "doGetError";
		try {
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			} else {
				httpResponse.getEntity().consumeContent();
				strResult = "Error Response: "
						+ httpResponse.getStatusLine().toString();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strResult;
	}

	/**
	 * Shared by getThreadSafeClient and getHttpClient, and each call replaces them.
	 */
	private static HttpParams httpParams;
	private static HttpClient httpClient;

	public static DefaultHttpClient getThreadSafeClient() {
		httpParams = new BasicHttpParams();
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
	 * Returns the first non-loopback address, possibly IPv6, from the first interface that has one
	 * in enumeration order; gives an empty string when none is found or enumeration fails.
	 * Interface names are printed to standard output along the way.
	 */
	public static String GetIpAddress() {
		try {
			Enumeration<NetworkInterface> netInterfaces = NetworkInterface
					.getNetworkInterfaces();
			while (netInterfaces.hasMoreElements()) {
				NetworkInterface ni = netInterfaces.nextElement();
				System.out.println("DisplayName:" + ni.getDisplayName());
				System.out.println("Name:" + ni.getName());
				Enumeration<InetAddress> ips = ni.getInetAddresses();
				while (ips.hasMoreElements()) {
					InetAddress ip = ips.nextElement();
					if (!ip.isLoopbackAddress()) {
						return ip.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Replaces the shared static httpClient with a plain client that lacks the thread-safe
	 * connection manager, so calling it changes the client doGet uses on every thread.
	 */
	public HttpClient getHttpClient() {
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		HttpClientParams.setRedirecting(httpParams, true);
		HttpProtocolParams.setUserAgent(httpParams, "postrelease_api_solution");
		httpClient = new DefaultHttpClient(httpParams);
		return httpClient;
	}

	/**
	 * True only when an active network exists, reports connected and is in the CONNECTED state; a
	 * missing service or any exception gives false.
	 */
	public static boolean isConnect(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
}
