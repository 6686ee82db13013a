/*
 * Parses a get_topic response while it streams. Each topic map is turned into a Topic and handed
 * to the callback, and the parser blocks until the adapter signals that the item was added. The
 * total count, search id and any error text are reported on the way, and onDocBegin and onDocEnd
 * frame each parse. setCallback must be called before parsing starts.
 */
package com.syledor.tapatalkmuslmah.saxparser;

import android.app.Activity;

import com.syledor.tapatalkmuslmah.adapter.forum.ForumRootAdapter;
import com.syledor.tapatalkmuslmah.bean.Topic;
import com.syledor.tapatalkmuslmah.util.TapatalkEngine;

import org.xml.sax.SAXParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads get_topic's response as it streams: each TOPIC struct becomes a Topic handed to onAddItem,
 * and the parser waits until the adapter calls setIsAddFinished(true) before it reads on.
 */
public class TopicSaxParser extends TapatalkEngine.Decoder {
    public interface ICallback {
        void onGetTopicNum(int num);

        void onAddItem(Topic topic);

        void onGetSearchID(String searchId);

        void onDocEnd();

        void onDocBegin();

        void onGetResultText(String resultText);
    }

    private ForumRootAdapter adapter;
    private ICallback callback;
    /**
     * Guarded by this object's monitor; take clears it and setIsAddFinished sets it.
     */
    private boolean isAddFinished;

    public TopicSaxParser(Activity act, ForumRootAdapter adapter) {
        this.adapter = adapter;
    }

    public void setCallback(ICallback cb) {
        callback = cb;
    }

    /**
     * Synchronized with notifyAll so a parser waiting in take wakes at once.
     */
    public synchronized void setIsAddFinished(boolean finished) {
        isAddFinished = finished;
        notifyAll();
    }

    public void startDocument() {
        // Resets the inherited decoder state, so each document starts empty.
        stack = new ArrayList<Object>();
        names = new ArrayList<String>();
        result = null;
        fault = false;
        callback.onDocBegin();
    }

    protected boolean take(Object v) {
        // A map taken at stack depth 2 counts as a topic; take returns true for it and false for
        // any other value.
        if (stack.size() == 2 && v instanceof HashMap) {
            synchronized (this) {
                // Cleared before onAddItem, so a setIsAddFinished(true) made during onAddItem on
                // the same thread re-enters the lock and is kept.
                isAddFinished = false;
                callback.onAddItem(Topic.getTopic((HashMap) v));
                // wait(100) also checks the adapter's cancel flag about every 100 ms, so a cancel
                // ends the wait even without a notify.
                while (!isAddFinished && !adapter.isOpCancel()) {
                    try {
                        wait(100);
                    } catch (InterruptedException e) {
                        // An interrupt stops the wait, and the topic still counts as taken.
                        return true;
                    }
                }
            }
            return true;
        }
        // At depth 1, names.get(0) is the member name: total_topic_num counts only as an Integer,
        // and search_id is passed on in any form.
        if (stack.size() == 1 && "total_topic_num".equals(names.get(0)) && v instanceof Integer) {
            callback.onGetTopicNum((Integer) v);
        } else if (stack.size() == 1 && "search_id".equals(names.get(0))) {
            callback.onGetSearchID(TapatalkEngine.str(v));
        }
        return false;
    }

    /** A fault or a result of false reports its text; then the document ends. */
    public void endDocument() {
        if (result instanceof Map) {
            Map m = (Map) result;
            if (fault) {
                callback.onGetResultText(TapatalkEngine.str(m.get("faultString")));
            } else if (Boolean.FALSE.equals(m.get("result"))) {
                callback.onGetResultText(TapatalkEngine.str(m.get("result_text")));
            }
        }
        callback.onDocEnd();
    }

    /** Transport and parse errors: the error text, then the end of the document. */
    public void fatalError(SAXParseException e) {
        // Error text first, then onDocEnd, so listeners see the end of the document in both the
        // normal and the error path.
        callback.onGetResultText(e.getMessage());
        callback.onDocEnd();
    }
}
