package com.lorreren.browser;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sun.net.www.protocol.http.LorrerenHttpHandler;
import sun.net.www.protocol.https.LorrerenHttpsHandler;

public class LorrerenURLStreamHandlerFactory implements URLStreamHandlerFactory {
	private Map<String, Map<String, String>> networkMap = null;
	private int connectionTimeout = -1;
	private int readTimeout = -1;

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {

		if (("http".equals(protocol))) {
			return new LorrerenHttpHandler(connectionTimeout, readTimeout, networkMap);
		} else if (("https".equals(protocol))) {
			return new LorrerenHttpsHandler(connectionTimeout, readTimeout, networkMap);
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
		Map<String, Map<String, String>> networkMap = new ConcurrentHashMap<>();
		this.networkMap = networkMap;
	}

	public Map<String, Map<String, String>> networkAndClean() {
		Map<String, Map<String, String>> clonedNetworkMap = null;

		if (networkMap != null) {
			clonedNetworkMap = new ConcurrentHashMap<>();
			clonedNetworkMap.putAll(networkMap);
			networkMap = null;
		}

		return clonedNetworkMap;
	}
}
