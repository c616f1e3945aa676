/*
 * Runs a single HTTP or HTTPS request for native code and reports the status, the response
 * headers, the body and any error back through native callbacks keyed by nativeHandle. Native code
 * calls create, then the setters for timeout, headers, body, authentication and redirects, and
 * then sendRequest once. sendRequest applies the settings, the Authorization header and the SSL
 * setup, and writes the body. It repeats these steps on a fresh connection, opened by reconnect,
 * whenever an authentication round or a redirect needs one. SSL setups are cached statically under
 * a digest of their inputs and dropped after 30 idle minutes. One static copy buffer, guarded by
 * streamLock, is shared by every instance.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.annotation.Keep;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class HTTPConnectionImpl {
    /**
     * Opaque value passed unchanged to each native callback except NativeCalcMD4; this class never
     * interprets it.
     */
    private long nativeHandle;
    private HttpURLConnection connection;
    /**
     * Zero stops followRedirect at once. A positive value is decremented once per followed
     * redirect. A negative value is never decremented, so it never reaches zero and sets no limit.
     */
    private int redirectsLeft;

    /**
     * Zero means no scheme chosen yet, and handleAuthChallenge picks one from the server's
     * WWW-Authenticate headers. One means Basic. Other values are serverAuthFlags masked with 0x84
     * or 0x48.
     */
    private int authType;
    private int serverAuthFlags;
    private String userName;
    private String password;

    private String method;
    private int timeoutMillis;
    /**
     * Flat list of alternating name and value; applyRequestSettings reads it two entries at a
     * time, so addRequestHeader must keep adding in pairs.
     */
    private List<String> requestHeaders = new ArrayList<>(10);
    /**
     * reconnect rewinds this with reset() and re-sends it, so the stream has to support reset back
     * to its start.
     */
    private InputStream requestBody;
    
    /**
     * Shared by all instances; every read into it happens inside a synchronized(streamLock) block.
     */
    private static byte[] buffer = new byte[10000];
    private static final Object streamLock = new Object();
    /**
     * Keyed by computeCacheKey. getSslConfig drops entries idle for more than 30 minutes, and
     * clearSslCache drops all of them.
     */
    private static Map<String, SslConfig> sslCache = new HashMap<>();

    /**
     * Returns true for every host, so no host name check is done; createSslConfig installs it only
     * when verification is off.
     */
    private static HostnameVerifier trustAllHostnames = new HostnameVerifier() {
        @Override
        @SuppressLint("BadHostnameVerifier")
        public boolean verify(String hostname, SSLSession session) {
            return true;
        } 
    };

    static native void NativeSetEffectiveAuth(long nativeHandle, int value);
    static native void NativeResultStatus(long nativeHandle, int value);
    static native void NativeAddResponseHeader(long nativeHandle, String value);
    static native boolean NativeWriteResult(long nativeHandle, byte[] buf, int len);
    static native void NativeError(long nativeHandle, String message, int code);
    static native void NativeCalcMD4(byte[] input, byte[] output);
    static native int NativeChooseClientCertificate(long nativeHandle, byte[][] list);
    
    /**
     * If URL parsing or opening fails, onError reports it and connection stays null. The
     * connection-dependent setters then do nothing, and sendRequest returns at once.
     */
    private HTTPConnectionImpl(long nativeHandle, String url, String method) {
        Utils.trace("HTTPConnectionImpl( " + url + ", " + method + " )");
        this.nativeHandle = nativeHandle;

        try {
            this.method = method;
            openConnection(url);
        }
        catch(Exception e) { onError(e); }
    }
    
    @Keep
    public static HTTPConnectionImpl create(long nativeHandle, String url, String method) {
        return new HTTPConnectionImpl(nativeHandle, url, method);
    }

    /**
     * Each new connection, including one opened by reconnect, starts with caching off and
     * automatic redirects off. After the first hop, only followRedirect moves to a new location.
     */
    public void openConnection(String url) throws IOException {
        connection = (HttpURLConnection)(new URL(url)).openConnection();
        connection.setDefaultUseCaches(false);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setDoInput(true);
    }

    /**
     * Little-endian: the first byte is the low one, so bytes 0x34 then 0x12 give 0x1234. End of
     * stream on either byte throws IOException.
     */
    static int readUint16(InputStream stream) throws IOException {
        int b0 = stream.read();
        int b1 = stream.read();

        if(b0 == -1 || b1 == -1)
            throw new IOException();

        int res = b0;
        res |= b1 << 8;
        return res;
    }

    static void writeUint16(OutputStream stream, int value) throws IOException {
        stream.write(value & 0xFF);
        stream.write((value >> 8) & 0xFF);
    }

    /**
     * Low half first. With the top bit set the int comes out negative, which is why readUint64
     * masks it.
     */
    static int readUint32(InputStream stream) throws IOException {
        int res = readUint16(stream);
        res |= (readUint16(stream) << 16);
        return res;
    }

    static void writeUint32(OutputStream stream, int value) throws IOException {
        writeUint16(stream, (short)(value & 0xFFFF));
        writeUint16(stream, (short)((value >> 16) & 0xFFFF));
    }

    static long readUint64(InputStream stream) throws IOException {
        // The mask stops sign extension: a low word of 0xFFFFFFFF, read as -1, would otherwise
        // fill the upper 32 bits too.
        long res = (long)readUint32(stream) & 0xFFFFFFFFL;
        res |= ((long)readUint32(stream) << 32) & 0xFFFFFFFF00000000L;
        return res;
    }

    static void writeUint64(OutputStream stream, long value) throws IOException {
        // Writes the low 32 bits first, matching readUint64.
        writeUint32(stream, (int)(value & 0xFFFFFFFF));
        writeUint32(stream, (int)((value >> 32) & 0xFFFFFFFF));
    }

    private static void writeUtf16(OutputStream stream, String s) throws IOException {
        stream.write(s.getBytes("UTF-16LE"));
    }

    /**
     * Uses the localized message, then the plain message, then toString, whichever is first
     * non-null. InterruptedIOException, which includes socket timeouts, maps to code 28,
     * ConnectException to 7, and anything else to 90.
     */
    private void onError(Exception e) {
        Utils.error(this + ".onError( " + e + " )");

        String err = e.getLocalizedMessage();
        if(err == null) err = e.getMessage();
        if(err == null) err = e.toString();

        NativeError(nativeHandle, err, (e instanceof InterruptedIOException)?
                28 : ((e instanceof ConnectException)?
                        7 : 90));
    }

    @Keep
    public void setRedirectsNum(int value) {
        if(connection != null) {
            // Any nonzero value also turns on the platform's own redirect following for this first
            // connection; connections opened later by reconnect have it off again.
            connection.setInstanceFollowRedirects(value != 0);
            redirectsLeft = value;
        }
    }

    @Keep
    public void setTimeout(int value) {
        // Zero or negative makes applyRequestSettings use its 5-minute default.
        timeoutMillis = value;
    }

    @Keep
    public void addRequestHeader(String name, String value) {
        requestHeaders.add(name);
        requestHeaders.add(value);
    }

    @Keep
    public void setBody(byte[] body) {
        // A null body is ignored. The array length becomes the fixed streaming length when it is
        // 1024 or more.
        if(connection != null && body != null) {
            requestBody = new ByteArrayInputStream(body);
            connection.setDoOutput(true);
            setFixedLength(body.length);
        }
    }

    @Keep
    public void setBodyFromFile(NativeFileInputStream stream, long size) {
        if(connection != null) {
            // The size is given by the caller and not checked against the stream.
            requestBody = stream;
            connection.setDoOutput(true);
            setFixedLength(size);
        }
    }
    
    @Keep
    public void setAuth(int serverAuthFlags, int authType,
                        String userName, String password) {
        // serverAuthFlags is a bit set of permitted schemes, tested in handleAuthChallenge. A
        // nonzero authType skips the header-based selection on the first 401.
        this.serverAuthFlags = serverAuthFlags;
        this.authType = authType;
        this.userName = userName;
        this.password = password;
    }
    
    @Keep
    public static void clearCookies() {
        // On API 22 and later, removeAllCookies and flush are reached by reflection and any
        // failure is ignored. The empty callback means removal may still be in progress when flush
        // runs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager cm;
            try {
                cm = CookieManager.getInstance();
            } catch (Throwable e) {
                return;
            }
            try {
                CookieManager.class.getMethod("removeAllCookies", ValueCallback.class)
                        .invoke(cm, new ValueCallback<Boolean>() {
                            @Override
                            public void onReceiveValue(Boolean value) {}
                        });

                CookieManager.class.getMethod("flush").invoke(cm);
            } catch (Exception e) {
                // Ignore exceptions
            }
        } else {
            // Before API 22, removal is wrapped in a CookieSyncManager built on App.sActivity, and
            // the manager is synced afterwards.
            CookieSyncManager csm = CookieSyncManager.createInstance(App.sActivity); 
            csm.startSync();
            CookieManager cm;
            try {
                cm = CookieManager.getInstance();
            } catch (Throwable e) {
                return;
            }
            cm.removeAllCookie();
            cm.removeSessionCookie();
            csm.stopSync();
            csm.sync();
        }
    }

    private void setFixedLength(long size) {
        // Bodies of 1 KB or more are streamed with a fixed length;
        // the long overload is only available from API 19.

        if(size >= 1024) {
            // Sizes below 1024 leave the connection in its default buffered mode. A failure of the
            // reflective call is swallowed, which also leaves the default mode.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    HttpURLConnection.class.getMethod("setFixedLengthStreamingMode", long.class)
                            .invoke(connection, size);
                } catch (Throwable t) {
                }
            }
            else
                connection.setFixedLengthStreamingMode((int)size);
        }
    }

    /**
     * Hashes every input with MD5 in a fixed order, with each boolean as one byte, and
     * Base64-encodes the digest. Null arrays and a null password are skipped. Two calls with equal
     * bytes and equal flags therefore share one cache entry.
     */
    private static String computeCacheKey(byte[] pkcs12, String keyPassword,
                                          boolean keyRequired, boolean verify, byte[][] certChain) throws NoSuchAlgorithmException {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            if(pkcs12 != null)
                md.update(pkcs12);
            if(keyPassword != null)
                md.update(keyPassword.getBytes("UTF-8"));

            md.update((byte)(keyRequired? 1 : 0));
            md.update((byte)(verify? 1 : 0));

            if(certChain != null)
                for(byte[] bs : certChain)
                if(bs != null) md.update(bs);

            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch(UnsupportedEncodingException e) {
            // UTF-8 is always supported on Android, so a null key is not expected here.
            return null;
        }
    }

    /**
     * Builds a TLS context from a ClientKeyManager over the PKCS#12 data and a ServerTrustManager
     * given the chain, the verify flag and the client key store. nativeHandle goes to the key
     * manager, so this method needs an instance.
     */
    private SslConfig createSslConfig(byte[] pkcs12, String keyPassword,
                                      boolean keyRequired, boolean verify, byte[][] certChain) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        SslConfig res = new SslConfig();
        
        // A supplied certificate chain forces verification on, whatever verifyCA was.
        if(certChain != null)
            verify = true;

        if(!verify)
            res.hostnameVerifier = trustAllHostnames;

        SSLContext sslContext = SSLContext.getInstance("TLS");        
        ClientKeyManager clientKeys = new ClientKeyManager(pkcs12, keyPassword, keyRequired, nativeHandle);

        sslContext.init(new KeyManager[] {clientKeys}, 
                new TrustManager[] {new ServerTrustManager(certChain, verify, clientKeys.getKeyStore())},
                null);

        res.socketFactory = sslContext.getSocketFactory();

        // On API 16 to 20 the factory is wrapped in CompatSocketFactory.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
        && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            res.socketFactory = new CompatSocketFactory(res.socketFactory);

        return res;
    }

    private SslConfig getSslConfig(byte[] pkcs12, String keyPassword,
                                   boolean keyRequired, boolean verify, byte[][] certChain) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        // The entry for this request is stamped just before the sweep, so the sweep never removes
        // it. The limit is 30 × 60 × 1000 = 1,800,000 ms.
        String key = computeCacheKey(pkcs12, keyPassword, keyRequired, verify, certChain);
        SslConfig config = sslCache.get(key);

        if(config == null) {
            config = createSslConfig(pkcs12, keyPassword, keyRequired, verify, certChain);
            sslCache.put(key, config);
        }

        long currentTime = System.currentTimeMillis();
        config.lastUsed = currentTime;

        for(Iterator<Map.Entry<String, SslConfig>> it = sslCache.entrySet().iterator();
            it.hasNext();)
            if(currentTime - it.next().getValue().lastUsed > 30 * 60 * 1000)
                it.remove();

        return config;
    }

    // NTLM negotiate message: signature, message type 1, negotiate flags
    private static byte[] buildType1Message() {
        // Long fields take 8 bytes and Integer fields 4, so the message is 8+4+4+8+8 = 32 bytes;
        // the two zero longs leave the last fields empty.
        return pack(
                22609615381091406L,
                1,
                557575,
                0L,
                0L);
    }
    
    /**
     * Builds the final authentication message for the parsed challenge, keyed by an HMAC-MD5 chain
     * over the password hash, the user and the domain. A fresh 8-byte random client challenge is
     * drawn on each call.
     */
    private byte[] buildAuthMessage(AuthChallenge ch) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        SecureRandom sr = new SecureRandom();
        byte[] ntlmClientChallenge = new byte[8];
        sr.nextBytes(ntlmClientChallenge);

        String domain = ch.fields.getString(2);
        String user = userName;
        
        int slashIx = user.indexOf('\\');
        if(slashIx != -1) {
            domain = user.substring(0, slashIx).toUpperCase();
            user = user.substring(slashIx + 1);
        }
        else {
            int atIx = userName.lastIndexOf('@');
            if(atIx != -1) {
                domain = user.substring(atIx + 1).toUpperCase();
                user = user.substring(0, atIx);
            }
        }

        byte[] pwhash = new byte[16];
        // NativeCalcMD4 fills the 16-byte pwhash from the UTF-16LE password bytes; that hash is
        // the first HMAC key.
        NativeCalcMD4(password.getBytes("UTF-16LE"), pwhash);
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(pwhash, mac.getAlgorithm()));

        // Only the user is upper-cased here. The domain is upper-case only when it came from the
        // user name.
        byte[] responsekeynt = mac.doFinal((user.toUpperCase() + domain).getBytes("UTF-16LE"));
        mac.init(new SecretKeySpec(responsekeynt, mac.getAlgorithm()));
        
        // Adds a fixed millisecond offset, then multiplies by ten to turn milliseconds into
        // 100-nanosecond units.
        long timestamp = (System.currentTimeMillis() + 11644473600000L) * 10L;

        // AuthFields.write emits entries in ascending index order, not in the order set here. Null
        // strings are skipped, and getLong gives 0 for a missing field 7, so field 7 is always
        // written.
        AuthFields av = new AuthFields();
        av.setString(3, ch.fields.getString(3));
        av.setString(4, ch.fields.getString(4));
        av.setString(1, ch.fields.getString(1));
        av.setString(2, ch.fields.getString(2));
        av.setString(5, ch.fields.getString(5));
        av.setLong(7, ch.fields.getLong(7));
        
        byte[] avBlock = av.toByteArray();

        // Integer values take 4 bytes and the Long timestamp 8, so the blob is 4+4+8+8+4 bytes,
        // then the field block, then a final 4 zero bytes.
        byte[] ntlmV2Blob = pack(
                0x101,  /* Blob Signature */
                0,  /* Reserved */
                timestamp,  /* Timestamp, little-endian ! */
                ntlmClientChallenge,  /* 8 bytes, random */
                0,  /* Reserved */
                avBlock,  /* target information */
                0);

        // NT response is the 16-byte HMAC of the 8 challenge bytes read into serverTime plus the
        // blob, followed by the blob itself.
        byte[] ntlmV2Response = pack(mac.doFinal(
                pack(
                        ch.serverTime, 
                        ntlmV2Blob)),
                ntlmV2Blob);

        // reset keeps the key derived from the user and domain, so the second HMAC uses the same
        // key.
        mac.reset();

        byte[] ntlmV2Hash = mac.doFinal(pack(
                ch.serverTime,
                ntlmClientChallenge));

        // 16-byte HMAC plus the 8-byte client challenge: 24 bytes.
        byte[] lmV2Response = pack(ntlmV2Hash, ntlmClientChallenge);

        byte[] domainBytes = domain.getBytes("UTF-16LE");
        byte[] userBytes = user.getBytes("UTF-16LE");
        byte[] hostBytes = "WORKSTATION".getBytes("UTF-16LE");

        // Lengths are Short, so 2 bytes each, and offsets are Integer, so 4 bytes each. The header
        // therefore totals 64 bytes, the 24 + 40 used as the first offset. Each later offset adds
        // the previous payload length; with a 24-byte LM response the NT offset is 88.
        return pack(
                22609615381091406L,  // 0
                3,                   // 8
                (short)(lmV2Response.length),  // 12        LmChallengeResponse.Length
                (short)(lmV2Response.length),   // 14        LmChallengeResponse.MaximumLength
                24 + 40,                       // 16        LmChallengeResponse.BufferOffset
                (short)(ntlmV2Response.length), // 20        NtChallengeResponse.Length
                (short)(ntlmV2Response.length), // 22        NtChallengeResponse.MaximumLength
                24 + 40 + lmV2Response.length,  // 24        NtChallengeResponse.BufferOffset
                (short)domainBytes.length,          // 28        DomainName.Length
                (short)domainBytes.length,          // 30        DomainName.MaximumLength
                24 + 40 + lmV2Response.length + ntlmV2Response.length,  // 32        DomainName.BufferOffset
                (short)userBytes.length,           // 36        UserName.Length
                (short)userBytes.length,           // 38        UserName.MaximumLength
                24 + 40 + lmV2Response.length + ntlmV2Response.length + domainBytes.length,  // 40        UserName.BufferOffset
                (short)hostBytes.length,           // 44        Workstation.Length
                (short)hostBytes.length,           // 46        Workstation.MaximumLength
                24 + 40 + lmV2Response.length + ntlmV2Response.length + domainBytes.length + userBytes.length,  // 48        Workstation.BufferOffset
                0L,        // 52        EncryptedRandomSessionKey
                557573,    // 60        NegotiateFlags
                lmV2Response,   // 64           Payload
                ntlmV2Response, // 88
                domainBytes,
                userBytes,
                hostBytes);
    }
    
    /**
     * Returns true only when it has opened a fresh connection and the request must be sent again.
     * It acts only on a 401 when serverAuthFlags is nonzero. authState lives across rounds within
     * one redirect hop and records how far the handshake has got.
     */
    private boolean handleAuthChallenge(Object[] authState) throws IOException {
        boolean res = false;
        String value;
        
        if(connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && serverAuthFlags != 0) {
            boolean negotiationNeeded = false;

            if(authType == 0) {
                for(Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet())
                if("WWW-Authenticate".equalsIgnoreCase(field.getKey()))
                for(String str : field.getValue()) {
                    // Keeps only the scheme token before the first space. The break leaves just
                    // the loop over this header's values, so the first matching value wins.
                    int spc = str.indexOf(' ');
                    if(spc >= 0) str = str.substring(0, spc);

                    if(str.equals("Negotiate") && (serverAuthFlags & 0x84) != 0) {
                        authType = serverAuthFlags & 0x84;
                        NativeSetEffectiveAuth(nativeHandle, authType);
                        break;
                    }
                    if(str.equals("NTLM") && (serverAuthFlags & 0x48) != 0) {
                        authType = serverAuthFlags & 0x48;
                        NativeSetEffectiveAuth(nativeHandle, authType);
                        break;
                    }
                    if(str.equals("Basic") && (serverAuthFlags & 1) != 0) {
                        authType = 1;
                        NativeSetEffectiveAuth(nativeHandle, authType);
                        break;
                    }
                }
                // Set even when no listed scheme matched, in which case authType stays 0 and
                // nothing is retried.
                negotiationNeeded = true;
            }

            if(authType != 0 && userName != null && !userName.isEmpty()) {
                if(authType == 1) {
                    // Basic retries once: the first 401 reconnects and marks authState. A later
                    // 401 only sets authState again and returns false, so the 401 is delivered.
                    if(negotiationNeeded && authState[0] == null) {
                        reconnect(connection.getURL().toString());
                        authState[0] = this;
                        res = true;
                    }
                    else
                        authState[0] = this;
                } else if(negotiationNeeded) {
                    // First round of Negotiate or NTLM: authState is still empty, so
                    // applyAuthHeader sends the initial message on the new connection.
                    reconnect(connection.getURL().toString());
                    res = true;
                } else {
                    value = connection.getHeaderField("WWW-Authenticate");

                    // Second round: the text after the first space is the Base64 challenge.
                    // Without a space no retry happens and the 401 is delivered.
                    int spc = value.indexOf(' ');
                    if(spc != -1) {
                        authState[0] = new AuthChallenge(Base64.decode(value.substring(spc + 1), Base64.DEFAULT));
                        reconnect(connection.getURL().toString());
                        res = true;
                    }
                }
            }
        }

        return res;
    }

    private void applyAuthHeader(Object[] authState) {
        // The empty-string fallback applies only to the Basic value; buildAuthMessage reads the
        // password field directly.
        String password = this.password != null? this.password: "";
        String value;
        
        if(userName != null && !userName.isEmpty() && authType != 0) {
            if(authType == 1) {
                value = userName + ":" + password;
                // getBytes() uses the platform default charset for the user and password.
                value = "Basic " + Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
                connection.addRequestProperty("Authorization", value);
            }
            else if((authType & 0xcc) != 0) {
                value = (authType & 0x84) != 0? "Negotiate" : "NTLM";

                try {
                    byte[] resp;
                    if(authState[0] == null)
                        resp = buildType1Message();
                    else
                        resp = buildAuthMessage((AuthChallenge)authState[0]);

                    value += " " + Base64.encodeToString(resp, Base64.NO_WRAP);
                    connection.addRequestProperty("Authorization", value);
                } catch(Exception e) { e.printStackTrace(); }
            }
        }
    }

    // Applies the cached SSL settings to HTTPS connections.
    private void applySslSettings(byte[] pkcs12, String password,
                                  boolean keyRequired, boolean verify, byte[][] certificateChain) throws IOException, KeyManagementException, KeyStoreException,
    NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
    {
        // Plain HTTP connections skip the SSL lookup entirely.
        if(connection instanceof HttpsURLConnection) {
            SslConfig sslConfig = getSslConfig(pkcs12, password,
                    keyRequired, verify, certificateChain);

            HttpsURLConnection c = (HttpsURLConnection)connection;
            // The default verifier stays unless verification is off.
            if(sslConfig.hostnameVerifier != null)
                c.setHostnameVerifier(sslConfig.hostnameVerifier);

            c.setSSLSocketFactory(sslConfig.socketFactory);
        }
    }

    private void writeRequestBody() throws IOException {
        OutputStream stream = null;
        
        // getDoOutput is true only when setBody, setBodyFromFile or reconnect armed a body on the
        // current connection.
        if(requestBody != null && connection.getDoOutput()) {
            try {
                stream = connection.getOutputStream();

                // The lock is held for the whole upload, because all instances copy through the
                // same static buffer.
                synchronized(streamLock) {
                    for(;;) {
                        int len = requestBody.read(buffer);
                        if(len == -1) break;
                        stream.write(buffer, 0, len);
                    }

                    stream.flush();
                }
            } finally {
                if(stream != null)
                try { stream.close(); } catch (IOException e) {}
            }
        }
    }

    /**
     * Runs on every pass, because reconnect creates a new connection object that has none of these
     * settings. Timeouts default to 5 × 60 × 1000 = 300,000 ms.
     */
    private void applyRequestSettings() throws ProtocolException {
        connection.setRequestMethod(this.method);
        connection.setConnectTimeout(timeoutMillis > 0? timeoutMillis : 5 * 60 * 1000);
        connection.setReadTimeout(timeoutMillis > 0? timeoutMillis : 5 * 60 * 1000);

        // Persistent connections are disabled on API 14-18.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
        && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            connection.setRequestProperty("Connection", "Close");
        }

        if(requestHeaders.size() > 0) {
            // Headers are added rather than set, so repeated names produce several values.
            for(int i = 0; i < requestHeaders.size(); i += 2)
                connection.addRequestProperty(requestHeaders.get(i), requestHeaders.get(i + 1));
        }
    }

    private void copyResponseHeaders() {
        Map<String, List<String>> headers = connection.getHeaderFields();
        if(headers.size() > 0) {
            // Each value becomes its own "name: value" line, so a header with two values is
            // reported twice.
            for(String key : headers.keySet()) {
                List<String> hdr = headers.get(key);

                for(String value : hdr)
                    addResponseHeader(key + ": " + value);
            }
        }
    }
    
    private void reportStatus(int statusCode) {
        NativeResultStatus(nativeHandle, statusCode);
    }
    
    private void addResponseHeader(String header) {
        NativeAddResponseHeader(nativeHandle, header);
    }
    
    /**
     * For a 2xx code a failure to open the body is rethrown. For other codes the error stream is
     * used instead, and when it is null no body is sent to native code. Copying stops early when
     * NativeWriteResult returns false.
     */
    private void readResponseBody(int code) throws IOException {
        InputStream stream = null;
        int len;

        try {
            try {
                stream = connection.getInputStream();
            } catch (IOException e) {
                if(code >= 200 && code < 300)
                    throw e;
                stream = connection.getErrorStream();
                if(stream == null) return;
            }

            synchronized(streamLock) {
                while((len = stream.read(buffer)) != -1)
                if(!NativeWriteResult(nativeHandle, buffer, len))
                    break;
            }
        }
        finally {
            if(stream != null)
                try { stream.close(); } catch(IOException e) {}
        }
    }

    private void reconnect(String newUrl) throws IOException {
        IOException networkException = null;
        InputStream stream = null;
        // The response code is read first, so the request is completed before its body is drained.
        int responseCode = connection.getResponseCode();

        try {
            try {
                stream = connection.getInputStream();
            } catch (IOException e) {
                networkException = e;
            }

            if(networkException != null) {
                if(responseCode < 200 || responseCode >= 300) {
                    stream = connection.getErrorStream();
                }
            }

            // The old response is read to its end and closed before the old connection is dropped.
            if(stream != null) {
                synchronized(streamLock) {
                    while((stream.read(buffer)) != -1);
                }
            }
        } finally {
            if(stream != null)
                try { stream.close(); } catch(IOException e) {}
        }

        disconnect();
        openConnection(newUrl);

        if(requestBody != null) {
            connection.setDoOutput(true);
            // For a byte-array body, reset rewinds to position 0 and available() is the full
            // length, so setFixedLength gets the original size again.
            requestBody.reset();
            setFixedLength(requestBody.available());
        }
    }

    /**
     * Leaves connection null, so later setters and sendRequest do nothing.
     */
    private void disconnect() {
        if(connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * The inner loop repeats while authentication needs another round, and the outer loop repeats
     * while a redirect is followed. Each redirect hop starts with a fresh authState, so the
     * handshake restarts at the new location. Any exception goes to onError, and the connection is
     * always closed, so an instance serves one request.
     */
    @Keep
    public void sendRequest(byte[] pkcs12, String keyPassword, boolean keyRequired,
                            boolean verifyCA, byte[][] certificateChain) {
        if(connection == null) {
            return;
        }

        Object[] authState;

        try {
            do {
                authState = new Object[1];

                do {
                    applyRequestSettings();
                    applyAuthHeader(authState);
                    applySslSettings(pkcs12, keyPassword, keyRequired, verifyCA, certificateChain);
                    writeRequestBody();
                } while(handleAuthChallenge(authState));
            } while(followRedirect());

            int code = connection.getResponseCode();
            
            reportStatus(code);
            copyResponseHeaders();
            readResponseBody(code);
        } catch(Exception e) {
            onError(e);
        } finally {
            disconnect();
        }
    }

    /**
     * Later requests build new SSL setups on their next lookup.
     */
    static void clearSslCache() {
        sslCache.clear();
    }
    
    private boolean followRedirect() throws IOException {
        if(redirectsLeft == 0) return false;

        int code = connection.getResponseCode();
        if(code != 301 && code != 302) return false;
        
        String val = connection.getHeaderField("Location");
        if(val == null || val.length() <= 0) return false;

        reconnect(new URL(connection.getURL(), val).toString());
        if(redirectsLeft > 0) redirectsLeft--;
        
        return true;
    }

    /**
     * Serializes each value little-endian by its boxed type: byte[] raw, Short as 2 bytes, Integer
     * as 4, Long as 8, and String as UTF-16LE. Any other type throws RuntimeException. Plain int
     * literals box to Integer, so 2-byte fields need a short cast: pack((short)5, 1) gives 05 00
     * 01 00 00 00.
     */
    private static byte[] pack(Object... values) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();

        try {
            for(Object v : values) {
                if(v instanceof byte[])
                   s.write((byte[])v);
                else if(v instanceof Short)
                    writeUint16(s, (Short)v);
                else if(v instanceof Integer)
                    writeUint32(s, (Integer)v);
                else if(v instanceof Long)
                    writeUint64(s, (Long)v);
                else if(v instanceof String)
                    writeUtf16(s, (String) v);
                else
                    throw new RuntimeException();
            }
            s.close();
        } catch(IOException e) {}
        return s.toByteArray();
    }

    static class AuthChallenge {
        AuthFields fields = new AuthFields();
        String domain;
        long serverTime;

        /**
         * Parses the server's challenge message: the signature checked against the value
         * buildType1Message writes, type 2, the target name, the flags, 8 bytes into serverTime,
         * and 8 skipped bytes. A bad signature or type throws IOException.
         */
        AuthChallenge(byte[] response) throws IOException {
            ByteArrayInputStream buf = new ByteArrayInputStream(response);

            long signature = readUint64(buf);
            if(signature != 22609615381091406L) throw new IOException();

            long type = readUint32(buf);
            if(type != 2) throw new IOException();

            int targetLen = readUint16(buf);
            readUint16(buf);
            int targetOff = readUint32(buf);
            
            if(targetLen > 0)
                domain = new String(response, targetOff, targetLen, "UTF-16LE");

            long flags = readUint32(buf);
            serverTime = readUint64(buf);
            readUint64(buf); // reserved

            int avOff = 0;
            // When flag bit 0x800000 is set, a length, max-length and offset triple follows. The
            // field list is parsed from that offset to the end of the message.
            boolean hasAV = (flags & 0x800000) != 0;

            if(hasAV) {
                readUint16(buf);
                readUint16(buf);
                avOff = readUint32(buf);
            }
            
            if((flags & 0x2000000) != 0) { // OSVersion
                readUint64(buf);
            }

            if(hasAV)
                fields.read(new ByteArrayInputStream(response, avOff, response.length - avOff));
        }
    }

    static class AuthFields {
        /**
         * Indexed by field id 1 to 10; index 0 stays unused because id 0 ends a list.
         */
        private Object[] values = new Object[11];

        public void read(InputStream stream) throws IOException {
            for(;;) {
                // Reads id, length and value triples until an id of 0. Ids outside the switch are
                // read and discarded. Strings are UTF-16LE, id 6 becomes an Integer, id 7 a Long,
                // and ids 8 and 10 keep their raw bytes.
                int id = readUint16(stream);
                if(id == 0)
                    break;

                int size = readUint16(stream);
                byte[] value = new byte[size];
                stream.read(value);

                switch(id) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 9:
                    values[id] = new String(value, "UTF-16LE");
                    break;

                case 7:
                    ByteBuffer buf = ByteBuffer.wrap(value);
                    buf.order(ByteOrder.LITTLE_ENDIAN);
                    values[id] = buf.getLong();
                    break;

                case 8:
                case 10:
                    values[id] = value;
                    break;
                
                case 6:
                    ByteBuffer buf2 = ByteBuffer.wrap(value);
                    buf2.order(ByteOrder.LITTLE_ENDIAN);
                    values[id] = buf2.getInt();
                    break;
                }
            }
        }
        
        public long getLong(int index) {
            // Missing fields give 0.
            return values[index] == null? 0: (Long)values[index];
        }
        
        public String getString(int index) {
            return (String)values[index];
        }

        void setLong(int index, long value) {
            values[index] = value;
        }
        
        void setString(int index, String value) {
            values[index] = value;
        }
        
        void write(OutputStream stream) throws IOException {
            byte[] value;

            // Writes present entries in ascending id order. The final four zero bytes are an id of
            // 0 with length 0, which is the terminator read() stops at.
            for(int i = 0; i < values.length; i++)
            if(values[i] != null) {
                writeUint16(stream, i);

                switch(i) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 9:
                    value = ((String)values[i]).getBytes("UTF-16LE");
                    writeUint16(stream, value.length);
                    stream.write(value);
                    break;
                
                case 6:
                    writeUint16(stream, 4);
                    writeUint32(stream, (Integer)values[i]);
                    break;

                case 7:
                    writeUint16(stream, 8);
                    writeUint64(stream, (Long)values[i]);
                    break;

                case 8:
                case 10:
                    writeUint16(stream, ((byte[])values[i]).length);
                    value = (byte[])values[i];
                    stream.write(value);
                    break;
                }
            }
            writeUint32(stream, 0);
        }
        
        byte[] toByteArray() throws IOException {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            write(stream);
            return stream.toByteArray();
        }
    }

    /**
     * One instance may be shared by many connections through sslCache; lastUsed drives its
     * eviction in getSslConfig.
     */
    static class SslConfig {
        HostnameVerifier hostnameVerifier;
        SSLSocketFactory socketFactory;
        long lastUsed;
    }
}
