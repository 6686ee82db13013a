/*
 * Wraps the Google Analytics tracker as a lazily created singleton that ignores calls until
 * started. start begins tracking only once and only with a non-empty code; after that, trackEvent,
 * trackPageView, dispatch and stop forward to the underlying tracker, and before that they do
 * nothing.
 */
package com.syledor.tapatalkmuslmah.util;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class CustomTracker {
    private static CustomTracker _instance = null;
    
    private GoogleAnalyticsTracker _tracker = null;
    private Context _context = null;
    
    private boolean isStart = false;
    
    private CustomTracker(){
        _tracker = GoogleAnalyticsTracker.getInstance();
    }
    
    public static CustomTracker getInstance(){
        if(_instance == null){
            _instance = new CustomTracker();
        }
        return _instance;
    }
    public void start(String code, int  intervalSecond, Context context){
        
        // The context is stored even when tracking does not start, as with an empty code or a
        // repeat call.
        _context = context;
        if(code != null && code.length() > 0 && !isStart) {
            isStart = true;
            _tracker.start(code, intervalSecond, context);
        }
    }
    public void trackEvent(String category, String action, String label, int  value){
        if(isStart){
            _tracker.trackEvent(category, action, label, value);
        }
    }
    public void trackPageView(String pageView){
        if(isStart){
            _tracker.trackPageView(pageView);
        }
    }
    public void dispatch(){
        if(isStart){
            _tracker.dispatch();
        }
    }
    public void stop(){
        if(isStart){
            _tracker.stop();
        }
    }
}
