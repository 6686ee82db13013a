package com.syledor.tapatalkmuslmah.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the first IPv4 address shown on an "what is my IP" page. */
public class ExternalIpAddressFetcher {
    private final String serviceUrl;

    public ExternalIpAddressFetcher(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /** The address, or "" when the page cannot be read or shows none. */
    public String getMyExternalIpAddress() {
        try {
            Matcher m = Pattern.compile("\\b(\\d{1,3}\\.){3}\\d{1,3}\\b").matcher(TapatalkJsonEngine.httpGet(serviceUrl));
            return m.find() ? m.group() : "";
        } catch (Exception e) {
            return "";
        }
    }
}
