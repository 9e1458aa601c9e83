/*
 * Streams a multipart/form-data request body in three stages: a prebuilt prefix with the "text"
 * and "mode" fields and the header of the "voice" file part, then bytes pulled from the caller's
 * voice stream, then the closing boundary. _pos counts the bytes handed out and decides whether
 * the prefix stage is still active. Once the voice stream returns no data, it is closed and
 * dropped, and later reads come from the closing part. The stream only moves forward: skip and
 * reset throw, and mark does nothing.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils.http;

import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpBody extends InputStream {

    static final String TAG = "HttpBody";
    static final String CRLF = new String(new byte[]{0x0d, 0x0a});

    private final long _prefixLen;
    private final ByteArrayInputStream _beforeVoice;
    private InputStream _voice;
    private long _voiceLen = 0;
    private final ByteArrayInputStream _afterVoice;
    private final long _postfixLen;
    private final String _bound;
    private final String _realBound;

    private long _pos;


    public HttpBody(String bound, String text, String mode, InputStream voice) {

        _voice = voice;

        _bound = bound;
        // Each part separator starts with a line break, so the value of the previous field ends
        // before the boundary; bound "ab12" gives CRLF + "--ab12" + CRLF.
        _realBound = CRLF + "--" + _bound + CRLF;

        StringBuilder sb = new StringBuilder();
        append(sb, "text", text);
        append(sb, "mode", mode);
        sb.append(_realBound);
        sb.append("Content-Disposition: form-data; name=\"").append("voice").append("\"; filename=\"opus.bin\"").append(CRLF);
        sb.append("Content-Type: application/octet-stream").append(CRLF);
        sb.append(CRLF);
        // getBytes() uses the platform default charset, so _prefixLen is a byte count and matches
        // what _beforeVoice delivers.
        byte[] prefix = sb.toString().getBytes();
        _prefixLen = prefix.length;
        _beforeVoice = new ByteArrayInputStream(prefix);

        // The trailing "--" after the boundary marks the end of the multipart body.
        byte[] postfix = (CRLF + "--" + _bound + "--" + CRLF).getBytes();
        _afterVoice = new ByteArrayInputStream(postfix);
        _postfixLen = postfix.length;

        _pos = 0L;
    }

    private void append(StringBuilder sb, String key, String value) {
        sb.append(_realBound);
        sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append(CRLF);
        // No line break follows the value, because the next _realBound starts with one.
        sb.append(CRLF).append(value);
    }

    @Override
    public int available() throws IOException {
        // Reports the stage that the next read would use.
        if (_pos < _prefixLen) {
            return _beforeVoice.available();
        }

        if (null != _voice) {
            return _voice.available();
        }

        if (_pos <= _prefixLen + _voiceLen + _postfixLen) {
            return _afterVoice.available();
        }

        return 0;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int r = read(b, 0, 1);
        // Masks the byte to 0..255 so that a 0xFF byte is not confused with -1, the end of the
        // stream; -1 and 0 pass through unchanged.
        return (1 == r) ? (b[0] & 0xff) : r;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int r = 0;

        // _beforeVoice holds exactly _prefixLen bytes, so one read here never returns more than
        // the rest of the prefix and never mixes prefix and voice bytes.
        if (_pos < _prefixLen) {
            r = _beforeVoice.read(b, off, len);
            LogBuffer.ONE.i(TAG, "read " + r + "@" + len + " before voice");
        } else {
            if (null != _voice) {
                r = _voice.read(b, off, len);
                if (r > 0) {
                    LogBuffer.ONE.i(TAG, "read " + r + "@" + len + " in voice");
                    _voiceLen += r;
                } else {
                    // A voice read of 0 or -1 counts as the end of the voice; the same call goes
                    // on to the closing part, so the caller does not see an early end.
                    _voice.close();
                    _voice = null;
                    r = _afterVoice.read(b, off, len);
                    LogBuffer.ONE.i(TAG, "read " + r + "@" + len + " after voice");
                }
            } else {
                r = _afterVoice.read(b, off, len);
                LogBuffer.ONE.i(TAG, "read " + r + "@" + len + " after voice");
            }
        }

        // A -1 at the end of the stream is not added to _pos.
        if (r > 0) {
            _pos += r;
        }

        return r;
    }

    @Override
    public long skip(long n) throws IOException {
        throw new IOException("not supported skip");
    }

    @Override
    public synchronized void mark(int readlimit) {
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("not supported reset");
    }

    @Override
    public void close() throws IOException {
        // Only the voice stream is closed; the two byte-array stages hold no resources.
        if (null != _voice) {
            _voice.close();
            _voice = null;
        }
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
