package sun.net.www.protocol.https;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import sun.net.www.protocol.http.LorrerenHttpURLConnection;

/**
 * Reads the whole response once and serves it from memory, so the bytes passed to record and every
 * later caller's stream are the same.
 */
public class LorrerenHttpsURLConnection extends HttpsURLConnectionImpl{

    private InputStream buffer;

    private boolean reading;

    private Map<String, Map<String, String>> networkMap = null;

    // the handler's timeouts: the engine sets its own after openConnection(), and these stay
    int keptConnectTimeout = -1;
    int keptReadTimeout = -1;

    protected LorrerenHttpsURLConnection(URL url, Handler handler, Map<String, Map<String, String>> networkMap) throws IOException {
        super(url, handler);
        this.networkMap = networkMap;
    }

    @Override
    public void setConnectTimeout(int timeout){
        // A kept value of -1 means none, so the caller's timeout passes through; a kept 0 or more
        // always wins.
        super.setConnectTimeout(keptConnectTimeout > -1 ? keptConnectTimeout : timeout);
    }

    @Override
    public void setReadTimeout(int timeout){
        super.setReadTimeout(keptReadTimeout > -1 ? keptReadTimeout : timeout);
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException{

        // Without a trace map, or while the body is being read, the plain stream is returned and
        // nothing is buffered.
        if (networkMap == null || reading)
            return super.getInputStream();

        if(buffer == null){
            // the JDK's status and header calls come back here: they get its own stream
            reading = true;
            try (InputStream is = super.getInputStream()){
                byte[] body = is.readAllBytes();
                // the engine gets the body byte for byte as served
                buffer = new ByteArrayInputStream(body);
                LorrerenHttpURLConnection.record(this, body, networkMap);
            }finally{
                reading = false;
            }
        }

        // Every call returns this same stream, so a second reader gets only what the first left
        // unread.
        return buffer;
    }
}
