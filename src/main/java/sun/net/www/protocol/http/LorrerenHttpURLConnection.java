/*
 * Buffers each HTTP response body in memory and records its status line, headers and decoded text
 * into a map keyed by URL. getInputStream reads the whole body once through the JDK stream, hands
 * the caller a byte-array copy and calls record. The timeout setters keep the values the handler
 * stored in the kept fields. With a null networkMap the connection acts like the JDK one.
 */
package sun.net.www.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

public class LorrerenHttpURLConnection extends HttpURLConnection{

    private InputStream buffer;

    private boolean reading;

    private Map<String, Map<String, String>> networkMap = null;

    // the handler's timeouts: the engine sets its own after openConnection(), and these stay
    int keptConnectTimeout = -1;
    int keptReadTimeout = -1;

    protected LorrerenHttpURLConnection(URL url, Handler handler) throws IOException {
        super(url, handler);
    }

    protected LorrerenHttpURLConnection(URL url, Handler handler, Map<String, Map<String, String>> networkMap) throws IOException {
        super(url, handler);
        this.networkMap = networkMap;
    }

    public LorrerenHttpURLConnection(URL url, String host, int port) throws IOException {
        super(url, host, port);
    }

    public LorrerenHttpURLConnection(URL url, Proxy proxy) throws IOException {
        super(url, proxy);
    }

    protected LorrerenHttpURLConnection(URL url, Proxy proxy, Handler handler) throws IOException {
        super(url, proxy, handler);
    }

    @Override
    public void setConnectTimeout(int timeout){
        // With keptConnectTimeout 5000, a later setConnectTimeout(30000) still applies 5000; with
        // -1 the given value is used.
        super.setConnectTimeout(keptConnectTimeout > -1 ? keptConnectTimeout : timeout);
    }

    @Override
    public void setReadTimeout(int timeout){
        super.setReadTimeout(keptReadTimeout > -1 ? keptReadTimeout : timeout);
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException{

        // reading is true only while the body is being buffered.
        if (networkMap == null || reading)
            return super.getInputStream();

        if(buffer == null){
            // the JDK's status and header calls come back here: they get its own stream
            reading = true;
            try (InputStream is = super.getInputStream()){
                byte[] body = is.readAllBytes();
                // the engine gets the body byte for byte as served
                buffer = new ByteArrayInputStream(body);
                record(this, body, networkMap);
            }finally{
                reading = false;
            }
        }

        // Later calls return the same buffer object rather than reading the network again.
        return buffer;
    }

    // records the response of conn (status line, headers, and the body's text unless an image) into networkMap
    public static void record(URLConnection conn, byte[] body, Map<String, Map<String, String>> networkMap) throws IOException{
        URL url = conn.getURL();
        InputStream is = new ByteArrayInputStream(body);
        // Only gzip is decoded; any other content encoding is recorded as raw bytes.
        if ("gzip".equals(conn.getContentEncoding())){
            is = new GZIPInputStream(is);
        }
        // new String without a charset decodes with the platform default charset.
        String text = new String(is.readAllBytes());

        //Responseヘッダーの構築
        if (networkMap.get(url.toString()) == null)
            networkMap.put(url.toString(), new TreeMap<String, String>());

        //ステータス行の格納
        networkMap.get(url.toString()).put("",conn.getHeaderField(0));

        Map<String, List<String>> map = conn.getHeaderFields();

        for(Iterator<String> ite = map.keySet().iterator(); ite.hasNext();){
            String key = ite.next();
            // getHeaderFields keys the status line as null, and it is already stored under the
            // empty key.
            if(key == null)continue;
            // Only the first value of a repeated header is kept. A URL fetched again overwrites
            // its earlier entries in the same TreeMap.
            networkMap.get(url.toString()).put(key, map.get(key).get(0));
        }

        //コンテンツ(テキスト)の格納
        String contentType = conn.getContentType();
        // A missing content type still records the text; any type containing image, such as
        // image/png, skips it.
        if (contentType == null || contentType.indexOf("image") == -1)
            networkMap.get(url.toString()).put("content", text);
    }
}
