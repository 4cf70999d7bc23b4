/*
 * Stand-in for the network settings class of an outside HTTP library that cannot be had here.
 * It holds only what the transactions open their connections with: the proxy.
 */
package it.actalis.ellips.capi.http.arubautils;

import java.net.Proxy;

public class NetworkConfig {

    private Proxy proxy = Proxy.NO_PROXY;

    public Proxy getProxy() {
        return proxy;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }
}
