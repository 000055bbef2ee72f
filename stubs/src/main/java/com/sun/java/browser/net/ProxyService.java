/*
 * Stand-in for the browser plug-in's proxy service, which this machine does not have: it asks
 * the JVM's default ProxySelector which proxies serve a URL.
 */
package com.sun.java.browser.net;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ProxyService {
    public static ProxyInfo[] getProxyInfo(URL url) throws URISyntaxException {
        List<ProxyInfo> infos = new ArrayList<>();
        for (Proxy proxy : ProxySelector.getDefault().select(url.toURI())) {
            if (proxy.address() instanceof InetSocketAddress) {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                infos.add(new ProxyInfo(address.getHostString(), address.getPort()));
            }
        }
        return infos.toArray(new ProxyInfo[0]);
    }
}
