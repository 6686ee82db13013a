package com.syledor.tapatalkmuslmah.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.syledor.tapatalkmuslmah.adapter.CallBackInterface;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

/**
 * XML-RPC client of a forum's mobiquo/mobiquo.php. Requests run on a worker thread; call() delivers
 * [method, result, ok] to the callback on the main thread. The session cookie is kept per ForumStatus (its
 * session key), so each opened forum has a session of its own.
 */
public class TapatalkEngine {
    static final HashMap<String, String> cookies = new HashMap<String, String>();
    static final Handler main = new Handler(Looper.getMainLooper());
    private CallBackInterface cb;
    private ForumStatus fs;

    public TapatalkEngine(CallBackInterface cb, ForumStatus fs, Context ctx) {
        this.cb = cb;
        this.fs = fs;
    }

    public void call(final String method, final ArrayList params) {
        new Thread() {
            public void run() {
                final ArrayList<Object> list = new ArrayList<Object>();
                list.add(method);
                try {
                    list.add(callSync(fs, method, params));
                    list.add(Boolean.TRUE);
                } catch (Exception e) {
                    list.add(String.valueOf(e.getMessage()));
                    list.add(Boolean.FALSE);
                }
                main.post(new Runnable() {
                    public void run() {
                        if (!cb.isOpCancel()) {
                            cb.callBack(list);
                        }
                    }
                });
            }
        }.start();
    }

    /** The response body goes through handler on the worker thread; a transport error reaches its fatalError. */
    public void saxcall(final DefaultHandler handler, final String method, final List params) {
        new Thread() {
            public void run() {
                InputStream in;
                try {
                    in = post(fs, method, params);
                } catch (Exception e) {
                    try {
                        handler.fatalError(new org.xml.sax.SAXParseException(String.valueOf(e.getMessage()), null));
                    } catch (Exception ignored) {
                    }
                    return;
                }
                try {
                    SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public static Object callSync(ForumStatus fs, String method, List params) throws Exception {
        Decoder d = new Decoder();
        SAXParserFactory.newInstance().newSAXParser().parse(post(fs, method, params), d);
        if (d.fault) {
            throw new Exception(str(((Map) d.result).get("faultString")));
        }
        return d.result;
    }

    public static String str(Object v) {
        if (v instanceof byte[]) {
            try {
                return new String((byte[]) v, "UTF-8");
            } catch (Exception e) {
                return null;
            }
        }
        return v == null ? null : v.toString();
    }

    /** Forgets the session of that ForumStatus. */
    public static void clearCookie(ForumStatus fs) {
        synchronized (cookies) {
            cookies.remove(fs.getSession());
        }
    }

    static InputStream post(ForumStatus fs, String method, List params) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>").append(method)
                .append("</methodName><params>");
        if (params != null) {
            for (Object p : params) {
                sb.append("<param>");
                write(sb, p);
                sb.append("</param>");
            }
        }
        sb.append("</params></methodCall>");
        String key = fs.getSession();
        HttpURLConnection c = (HttpURLConnection) new URL(fs.getUrl() + "mobiquo/mobiquo.php").openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "text/xml");
        synchronized (cookies) {
            if (cookies.containsKey(key)) {
                c.setRequestProperty("Cookie", cookies.get(key));
            }
        }
        OutputStream out = c.getOutputStream();
        out.write(sb.toString().getBytes("UTF-8"));
        out.close();
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception("HTTP " + c.getResponseCode());
        }
        List<String> set = c.getHeaderFields().get("Set-Cookie");
        if (set != null) {
            StringBuilder ck = new StringBuilder();
            for (String s : set) {
                ck.append(ck.length() > 0 ? "; " : "").append(s.split(";")[0]);
            }
            synchronized (cookies) {
                cookies.put(key, ck.toString());
            }
        }
        InputStream in = c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        in.close();
        return new ByteArrayInputStream(body.toByteArray());
    }

    static void write(StringBuilder sb, Object v) {
        sb.append("<value>");
        if (v instanceof Integer) {
            sb.append("<int>").append(v).append("</int>");
        } else if (v instanceof Boolean) {
            sb.append("<boolean>").append((Boolean) v ? 1 : 0).append("</boolean>");
        } else if (v instanceof byte[]) {
            sb.append("<base64>").append(Base64.encodeToString((byte[]) v, Base64.NO_WRAP)).append("</base64>");
        } else if (v instanceof Map) {
            sb.append("<struct>");
            for (Object e : ((Map) v).entrySet()) {
                sb.append("<member><name>").append(esc(((Map.Entry) e).getKey())).append("</name>");
                write(sb, ((Map.Entry) e).getValue());
                sb.append("</member>");
            }
            sb.append("</struct>");
        } else if (v instanceof List || v instanceof Object[]) {
            sb.append("<array><data>");
            for (Object o : v instanceof List ? ((List) v).toArray() : (Object[]) v) {
                write(sb, o);
            }
            sb.append("</data></array>");
        } else {
            sb.append("<string>").append(esc(v == null ? "" : v)).append("</string>");
        }
        sb.append("</value>");
    }

    static String esc(Object s) {
        return s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * SAX decoder of a methodResponse into HashMap / Object[] / String / Integer / Boolean / Double /
     * byte[] / Date. Subclasses may take values as they complete (see take).
     */
    public static class Decoder extends DefaultHandler {
        /** Open structs (HashMap) and arrays (ArrayList), outermost first. */
        protected ArrayList<Object> stack = new ArrayList<Object>();
        /** The member name of each open struct. */
        protected ArrayList<String> names = new ArrayList<String>();
        private StringBuilder text = new StringBuilder();
        private Object value;
        private boolean typed;
        public Object result;
        public boolean fault;

        /** Called with each completed value before it is stored; true keeps it out of its container. */
        protected boolean take(Object v) {
            return false;
        }

        public void startElement(String uri, String local, String qName, Attributes a) {
            text.setLength(0);
            if (qName.equals("struct")) {
                stack.add(new HashMap<String, Object>());
                names.add(null);
            } else if (qName.equals("array")) {
                stack.add(new ArrayList<Object>());
                names.add(null);
            } else if (qName.equals("value")) {
                typed = false;
            } else if (qName.equals("fault")) {
                fault = true;
            }
        }

        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        public void endElement(String uri, String local, String qName) {
            String t = text.toString();
            if (qName.equals("value")) {
                Object v = typed ? value : t;
                typed = true;
                if (take(v)) {
                    return;
                }
                if (stack.isEmpty()) {
                    result = v;
                } else if (stack.get(stack.size() - 1) instanceof HashMap) {
                    ((HashMap) stack.get(stack.size() - 1)).put(names.get(names.size() - 1), v);
                } else {
                    ((ArrayList) stack.get(stack.size() - 1)).add(v);
                }
                return;
            }
            if (qName.equals("name")) {
                names.set(names.size() - 1, t);
                return;
            }
            typed = true;
            if (qName.equals("string")) {
                value = t;
            } else if (qName.equals("int") || qName.equals("i4") || qName.equals("i8")) {
                value = Integer.valueOf(t.trim());
            } else if (qName.equals("boolean")) {
                value = Boolean.valueOf(t.trim().equals("1"));
            } else if (qName.equals("double")) {
                value = Double.valueOf(t.trim());
            } else if (qName.equals("base64")) {
                value = Base64.decode(t, Base64.DEFAULT);
            } else if (qName.equals("dateTime.iso8601")) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                    value = f.parse(t.trim());
                } catch (Exception e) {
                    value = t;
                }
            } else if (qName.equals("struct") || qName.equals("array")) {
                value = stack.remove(stack.size() - 1);
                names.remove(names.size() - 1);
                if (value instanceof ArrayList) {
                    value = ((ArrayList) value).toArray();
                }
            } else if (qName.equals("nil")) {
                value = null;
            }
        }
    }
}
