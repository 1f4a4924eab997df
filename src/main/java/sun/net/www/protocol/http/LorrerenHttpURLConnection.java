package sun.net.www.protocol.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class LorrerenHttpURLConnection extends HttpURLConnection{

    private InputStream buffer;

    private Map<String, Map<String, String>> networkMap = null;

    protected LorrerenHttpURLConnection(URL url, Handler handler) throws IOException {
        super(url, handler);
    }

    protected LorrerenHttpURLConnection(URL url, Handler handler, Map<String, Map<String, String>> networkMap) throws IOException {
        super(url, handler);
        this.networkMap = networkMap;
    }

    public LorrerenHttpURLConnection(URL url, String host, int port){
        super(url, host, port);
    }

    public LorrerenHttpURLConnection(URL url, Proxy proxy){
        super(url, proxy);
    }

    protected LorrerenHttpURLConnection(URL url, Proxy proxy, Handler handler){
        super(url, proxy, handler);
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException{

        if (networkMap == null)
            return super.getInputStream();

        if(buffer == null){
            InputStream is = super.getInputStream();
            StringBuilder sb = new StringBuilder();

            if ("gzip".equals(getContentEncoding())){
                BufferedReader br = new BufferedReader(new InputStreamReader (new GZIPInputStream(is)));
                String line = null;

                try {
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }finally{
                    if (br != null) br.close();
                }

                ByteArrayOutputStream outputStream = null;
                GZIPOutputStream gzipOutputStream = null;
                try {
                    outputStream = new ByteArrayOutputStream();
                    gzipOutputStream = new GZIPOutputStream(outputStream);
                    gzipOutputStream.write(sb.toString().getBytes());

                }finally{
                    if (gzipOutputStream != null) gzipOutputStream.close();
                }

                buffer = new ByteArrayInputStream(outputStream.toByteArray());

            } else {
                BufferedReader br = new BufferedReader(new InputStreamReader (is));
                String line = null;

                try {
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }finally{
                    if (br != null) br.close();
                }

                ByteArrayOutputStream outputStream = null;
                try {
                    outputStream = new ByteArrayOutputStream();
                    outputStream.write(sb.toString().getBytes());

                }finally{
                    if (outputStream != null) outputStream.close();
                }

                buffer = new ByteArrayInputStream(outputStream.toByteArray());

            }

            //Responseヘッダーの構築
            if (networkMap.get(url.toString()) == null)
                networkMap.put(url.toString(), new TreeMap<String, String>());

            //ステータス行の格納
            networkMap.get(url.toString()).put("",getHeaderField(0));

            Map<String, List<String>> map = getHeaderFields();

            for(Iterator<String> ite = map.keySet().iterator(); ite.hasNext();){
                String key = ite.next();
                if(key == null)continue;
                networkMap.get(url.toString()).put(key, map.get(key).get(0));
            }

            //コンテンツ(テキスト)の格納
            String contentType = getContentType();
            if (contentType == null || contentType.indexOf("image") == -1)
                networkMap.get(url.toString()).put("content", sb.toString());

        }

        return buffer;
    }
}
