/*
 * Builds one speech-evaluation upload over HttpURLConnection and reads its reply. newInstance
 * stores the parameters and uses the session id without hyphens as the multipart boundary.
 * setVoice wraps the voice stream in an HttpBody, and connect(String) opens and configures the
 * connection. send streams the body in 1024-byte pieces, flush closes the output, and getResponse
 * collects the status, the "session-id" header and the reply text into a map. close releases the
 * output, the body and the connection, ignoring errors.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils.http;

import android.text.TextUtils;
import android.util.Log;

import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;

public class HttpConnection {

    /**
     * The _HOST_TBR_ placeholder is replaced by the server passed to connect(String).
     */
    static final String _URL_ = "http://_HOST_TBR_/eval/opus";
    /**
     * PLAY_URL, EVAL_RESULT, ERROR and CODE are the keys of the map that getResponse returns.
     */
    public static final Integer PLAY_URL = 1;
    public static final Integer EVAL_RESULT = 2;
    public static final Integer ERROR = 3;
    public static final Integer CODE = 4;
    private int _conTimeout;
    private int _readTimeout;
    private HttpURLConnection _conn;
    private String _bound;
    private String _text,_mode,_deviceid,_appkey,_sessionId, _proxy;
    private HttpBody _body;
    private OutputStream _out;
    private OralEvalEnum oralEvalMode = OralEvalEnum.OnlineUS;

    public HttpConnection() {
    }

    public static HttpConnection newInstance(int conTimeout, int readTimeout, String deviceid
            , String appkey, String text, String mode, String sessionId, String proxy, OralEvalEnum oralEvalMode) throws IOException {

        HttpConnection connection = new HttpConnection();
        // The boundary must not contain hyphens here; session id "ab-12-cd" gives boundary
        // "ab12cd".
        connection._bound = sessionId.replaceAll("-", "");
        connection._text = text;
        connection._mode = mode;
        connection._conTimeout = conTimeout;
        connection._readTimeout = readTimeout;
        connection._deviceid = deviceid;
        connection._appkey = appkey;
        connection._sessionId = sessionId;
        connection._proxy = proxy;
        connection.oralEvalMode = oralEvalMode;
        return connection;
    }

    public void setVoice(InputStream voice) {
        _body = new HttpBody(_bound, _text, _mode, voice);
    }

    public void connect(String server) throws IOException {
        // _proxy 不为空时作为 HTTP 代理（host[:port]，默认端口 80）
        if (null != _proxy && !_proxy.trim().equals("")) {
            // "host:8080" splits into two parts and uses port 8080; three or more parts also fall
            // back to the first part with port 80, and a non-numeric port makes parseInt throw.
            String[] proxyAddress = _proxy.split(":");
            Proxy proxy;
            if (proxyAddress.length == 2) {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress[0], Integer.parseInt(proxyAddress[1])));
            } else {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress[0], 80));
            }

            _conn = (HttpURLConnection) new URL(_URL_.replace("_HOST_TBR_", server)).openConnection(proxy);
        } else {
            _conn = (HttpURLConnection) new URL(_URL_.replace("_HOST_TBR_", server)).openConnection();
        }

        if (oralEvalMode == OralEvalEnum.OnlineCH) {
            _conn.setRequestProperty("X-EngineType", "oral.zh_CH");
        }

        _conn.setConnectTimeout(_conTimeout);
        _conn.setReadTimeout(_readTimeout);
        _conn.setDoOutput(true);
        // Chunked streaming lets the body be sent while it is still being read, without knowing
        // its length and without buffering it; it must be set before the connection is made.
        _conn.setChunkedStreamingMode(1);

        _conn.setRequestProperty("Connection", "close");
        _conn.setRequestProperty("X-Attr", server);
        _conn.setRequestProperty("session-id", _sessionId);
        _conn.setRequestProperty("device-id", _deviceid);
        _conn.setRequestProperty("appkey", _appkey);
        // The same _bound feeds HttpBody, so the boundary declared here matches the one in the
        // body.
        _conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + _bound);
    }

    public HttpBody getBody() {
        return _body;
    }


    public int tick(int size) throws IOException {
        // Allocates a new buffer on every call.
        return tick(new byte[size]);
    }

    public int tick(byte[] buf) throws IOException {
        //利用INPUTSTREAM本身含有指针这一特性，每次读取都会从断点续传
        int len = _body.read(buf);
        // A result of 0 or -1 writes nothing and tells the caller the body is finished.
        if (len > 0) {
            _out.write(buf, 0, len);
        }
        return len;
    }

    /**
     * 解析response，返回响应码、PLAY_URL（session-id 头）以及评测结果或错误信息
     */
    public HashMap<Integer, Object> getResponse() throws IOException {
        HashMap<Integer, Object> resultInfo = new HashMap<Integer, Object>(4);
        // The status is stored first, so the map carries CODE even when no reply body can be read.
        resultInfo.put(CODE, _conn.getResponseCode());
        //服务器连通，说明网络正常
        if (200 == _conn.getResponseCode()) {
            //获取播放url
            String uniqueId = _conn.getHeaderField("session-id");
            if (!TextUtils.isEmpty(uniqueId)) {
                resultInfo.put(PLAY_URL, uniqueId);
            }
        }

        InputStream in;
        // HttpURLConnection throws from getInputStream for error statuses, so the catch falls back
        // to the error stream; if that also fails or is null, only the status is returned.
        try {
            in = _conn.getInputStream();
            if (null == in) {
                in = _conn.getErrorStream();
                if (null == in) {
                    return resultInfo;
                }
            }
        } catch (Exception e1) {
            Log.d("getResponse",e1.getMessage());
            try {
                in = _conn.getErrorStream();
            } catch (Exception e2) {
                Log.d("getResponse",e2.getMessage());
                return resultInfo;
            }
            if (null == in) {
                return resultInfo;
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
        byte[] b = new byte[1024];
        int len;
        do {
            // Reads until read returns a value that is not positive, gathering the whole reply in
            // memory.
            len = in.read(b);
            if (len > 0) {
                out.write(b, 0, len);
            }
        } while (len > 0);
        // Decoded with the platform default charset.
        String result = new String(out.toByteArray());

        //非 JSON 内容视为错误信息
        if (!result.startsWith("{")) {
            resultInfo.put(ERROR, result);
        } else {
            resultInfo.put(EVAL_RESULT, result);
        }

        try {
            in.close();
        } catch (Exception e) {
        }
        return resultInfo;
    }

    public void close() throws IOException {
        try {
            _out.close();
        } catch (Exception e) {
        }
        try {
            _body.close();
        } catch (Exception e) {
        }
        try {
            _conn.disconnect();
        } catch (Exception e) {
        }
        // Fields are cleared after release; because each step swallows exceptions, a second close
        // only triggers null dereferences that are caught.
        _out = null;
        _body = null;
        _conn = null;
    }


    public void connect() throws Exception {
        _conn.connect();
    }

    public void send() throws Exception {
        // getOutputStream also opens the connection if connect() was not called before.
        _out = _conn.getOutputStream();

        int len;
        do {
            byte[] b = new byte[1024];
            len = _body.read(b);
            if (len > 0) {
                _out.write(b, 0, len);
            }
        } while (len > 0);
    }

    public void flush() throws Exception {
        // Closing, not just flushing, ends the chunked request body, so the server can reply.
        _out.close();
    }

}
