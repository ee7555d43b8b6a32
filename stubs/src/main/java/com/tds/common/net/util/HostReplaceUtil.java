package com.tds.common.net.util;

/**
 * Small stand-in replacement for the host replacement helper of the outside shared library
 * com.tds.common. A host string is replaced by the system property "tds.host." + host when set,
 * e.g. -Dtds.host.https://feed-cn.example/=http://127.0.0.1:8080/ replaces exactly that host
 * string; any other host is returned unchanged.
 */
public class HostReplaceUtil {

    private static final HostReplaceUtil INSTANCE = new HostReplaceUtil();

    public static HostReplaceUtil getInstance() {
        return INSTANCE;
    }

    public String getReplacedHost(String host) {
        return System.getProperty("tds.host." + host, host);
    }
}
