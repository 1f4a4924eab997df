/*
 * Supplies java.net.URL with one cached handler each for http and https, built with the configured
 * timeouts, and returns null for other protocols so the JDK's default handlers apply. Recording is
 * switched on and off by replacing the shared map and handing the new reference to whichever
 * handlers exist.
 */
package com.lorreren.browser;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sun.net.www.protocol.http.LorrerenHttpHandler;
import sun.net.www.protocol.https.LorrerenHttpsHandler;

public class LorrerenURLStreamHandlerFactory implements URLStreamHandlerFactory {
	/**
	 * Null means recording is off; the handlers hold this same reference.
	 */
	private Map<String, Map<String, String>> networkMap = null;
	private int connectionTimeout = -1;
	private int readTimeout = -1;
	// java.net.URL keeps the first handler of each protocol: each trace hands its map to these
	private LorrerenHttpHandler httpHandler;
	private LorrerenHttpsHandler httpsHandler;

	/**
	 * Synchronized so concurrent first requests create one handler per protocol; timeouts set
	 * after a handler exists do not reach it.
	 */
	@Override
	public synchronized URLStreamHandler createURLStreamHandler(String protocol) {

		if ("http".equals(protocol)) {
			if (httpHandler == null) {
				httpHandler = new LorrerenHttpHandler(connectionTimeout, readTimeout, networkMap);
			}
			return httpHandler;
		} else if ("https".equals(protocol)) {
			if (httpsHandler == null) {
				httpsHandler = new LorrerenHttpsHandler(connectionTimeout, readTimeout, networkMap);
			}
			return httpsHandler;
		} else {
			// we don't support this protocol
			return null;
		}
	}

	public LorrerenURLStreamHandlerFactory setConnectTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
		return this;
	}

	public LorrerenURLStreamHandlerFactory setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}

	public void traceNetwork() {
		// A fresh map replaces any previous one, dropping whatever it held.
		networkMap = new ConcurrentHashMap<>();
		handNetworkMap();
	}

	private void handNetworkMap() {
		if (httpHandler != null) {
			httpHandler.setNetworkMap(networkMap);
		}
		if (httpsHandler != null) {
			httpsHandler.setNetworkMap(networkMap);
		}
	}

	public Map<String, Map<String, String>> networkAndClean() {
		Map<String, Map<String, String>> clonedNetworkMap = null;

		if (networkMap != null) {
			clonedNetworkMap = new ConcurrentHashMap<>();
			// A shallow copy: the inner maps are the same objects the handlers filled.
			clonedNetworkMap.putAll(networkMap);
			// Handing null to both handlers stops them from adding to the copied map.
			networkMap = null;
			handNetworkMap();
		}

		return clonedNetworkMap;
	}
}
