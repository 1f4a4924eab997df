/*
 * Supplies HTTP connections of type LorrerenHttpURLConnection that share one networkMap, each
 * built with a fresh JDK Handler. For each timeout above -1, openConnection sets it and stores it
 * in the connection's kept field, so the connection later overrides other values. A value of 0
 * also counts.
 */
package sun.net.www.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class LorrerenHttpHandler extends sun.net.www.protocol.http.Handler{

    private Map<String, Map<String, String>> networkMap = null;
    private int connectionTimeout = -1;
    private int readTimeout = -1;

    public LorrerenHttpHandler(Map<String, Map<String, String>> networkMap){
        // -1 for both timeouts leaves the engine's own timeout settings in effect.
        this(-1, -1, networkMap);

    }

    public LorrerenHttpHandler(int connectionTimeout, int readTimeout, Map<String, Map<String, String>> networkMap){
        super();
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
        this.networkMap = networkMap;
    }

    /**
     * networkMap is read at each openConnection call, so a new map reaches only connections opened
     * after this.
     */
    public void setNetworkMap(Map<String, Map<String, String>> networkMap){
        this.networkMap = networkMap;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        LorrerenHttpURLConnection conn = new LorrerenHttpURLConnection(url, new Handler(), networkMap);
        if (this.connectionTimeout > -1) {
            conn.setConnectTimeout(this.connectionTimeout);
            conn.keptConnectTimeout = this.connectionTimeout;
        }
        if (this.readTimeout > -1) {
            conn.setReadTimeout(this.readTimeout);
            conn.keptReadTimeout = this.readTimeout;
        }
        return conn;
    }
}
