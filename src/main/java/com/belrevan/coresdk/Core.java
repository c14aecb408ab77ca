/*
 * Registers the app with a server and keeps the returned plugin id and Base64 key in private
 * SharedPreferences, then uses that key for transaction codes, a server check and AES-GCM string
 * encryption. init must come first, since every call reaches checkInit directly or through
 * getUnikeyId, and applyPlugin must succeed before anything that needs the plugin key. Each
 * request is built by form and sent by post, which uses the ISotpClient if one is set and the
 * IHttpReq otherwise, then parses the name=value answer into a map. A session key derived from a
 * server salt is cached until the plugin changes, while the local and file keys never involve the
 * server.
 */
package com.belrevan.coresdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The UniKey jobs. The plugin's id and key and the local key are kept in SharedPreferences.
 */
public class Core {
    private static final String PREFS = "com.belrevan.coresdk";
    private static final String ID = "id";
    private static final String KEY = "key";
    private static final String LOCAL_KEY = "localKey";
    /**
     * The IV is 12 bytes; aes writes it in front of each ciphertext and reads it back from there,
     * so changing this value makes earlier texts undecryptable.
     */
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Context context;
    private CoreUrls urls;
    private String mobile;
    private SharedPreferences prefs;
    /**
     * This is the default transport; setHttpConnectProxy replaces it, and a set sotpClient is used
     * in its place.
     */
    private IHttpReq httpReq = Core::httpPost;
    private ISotpClient sotpClient;
    /**
     * sessionKey() fills this cache on first use, and applyPlugin and deletePlugin set it to null
     * so that it is derived again from the current plugin key.
     */
    private byte[] sessionKey;

    public void setSotpClient(ISotpClient sotpClient) {
        this.sotpClient = sotpClient;
    }

    public void setHttpConnectProxy(IHttpReq httpReq) {
        this.httpReq = httpReq;
    }

    /**
     * Only stores the arguments and opens the preferences file; nothing is sent, and coreUrls is
     * stored as given.
     */
    public void init(Context context, CoreUrls coreUrls, String mobile) throws CoreException {
        Utils.paramNotNullCheck(context);
        Utils.paramNotNullCheck(mobile);
        this.context = context;
        this.urls = coreUrls;
        this.mobile = mobile;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void applyPlugin() throws CoreException {
        checkInit();
        Map<String, String> answer = post(urls.applyUrl, "mobile", mobile, "appSign", getAppSign(), "appHash", getAppHash());
        // SharedPreferences treats putString with null as remove, so an answer without an id
        // leaves no plugin stored.
        prefs.edit().putString(ID, answer.get("id")).putString(KEY, answer.get("key")).apply();
        // The cached session key came from the old plugin key, so it is dropped.
        sessionKey = null;
    }

    public boolean isPluginExist() throws CoreException {
        checkInit();
        String id = prefs.getString(ID, null);
        // With no stored id the answer is false without a request; otherwise the exist field
        // decides, and anything but a case-insensitive "true", including a missing field, counts
        // as false.
        return id != null && Boolean.parseBoolean(post(urls.existUrl, ID, id).get("exist"));
    }

    /**
     * This is also the guard for every plugin call: it throws NOT_INIT before init, and NO_PLUGIN
     * when no id is stored, in that order.
     */
    public String getUnikeyId() throws CoreException {
        checkInit();
        String id = prefs.getString(ID, null);
        if (id == null) {
            throw new CoreException(CoreException.NO_PLUGIN, "no plugin");
        }
        return id;
    }

    public void deletePlugin() throws CoreException {
        // The server is told first; if that request throws, the local id and key stay, so the call
        // can be repeated.
        post(urls.deleteUrl, ID, getUnikeyId());
        prefs.edit().remove(ID).remove(KEY).apply();
        sessionKey = null;
    }

    /** The server proves that it holds the key by the HMAC of a nonce. */
    public boolean checkServer(boolean serverOnly) throws CoreException {
        // A fresh nonce on each call means that an answer from an earlier call won't match.
        byte[] nonce = random(16);
        String mac = post(urls.checkServerUrl, ID, getUnikeyId(), "nonce", base64(nonce)).get("mac");
        // The two Base64 strings are compared, so the server must encode its MAC as base64() does;
        // a missing mac field gives null and so false.
        boolean valid = base64(hmac(pluginKey(), nonce)).equals(mac);
        // With serverOnly false, checkApp runs only when the MAC matched, because && stops at a
        // false valid.
        return serverOnly ? valid : valid && checkApp();
    }

    public boolean checkApp() throws CoreException {
        Map<String, String> answer = post(urls.checkAppUrl, ID, getUnikeyId(), "appSign", getAppSign(), "appHash", getAppHash());
        return Boolean.parseBoolean(answer.get("result"));
    }

    public String getCodeAndParm(String trade) throws CoreException {
        // The pin is empty here, so the code is the HMAC of id, time and trade alone.
        return getCodeAndParm("", trade);
    }

    public String getCodeAndParm(String pin, String trade) throws CoreException {
        Utils.paramNotNullCheck(pin);
        Utils.paramNotNullCheck(trade);
        String id = getUnikeyId();
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        // The HMAC input is the four strings joined with no separator: id "ab", time "100", trade
        // "pay=1" and pin "12" give "ab100pay=112". The hex result is 64 characters, and the pin
        // goes into the MAC only.
        String code = hex(hmac(pluginKey(), (id + time + trade + pin).getBytes(UTF_8)));
        // The result has the form "code=<hex>&id=<id>&time=<unix seconds>".
        return form("code", code, ID, id, "time", time);
    }

    public String encryptData(String data) throws CoreException {
        return encrypt(pluginKey(), data);
    }

    public String decryptData(String data) throws CoreException {
        return decrypt(pluginKey(), data);
    }

    /**
     * The session key needs a server round trip only on first use after a plugin change.
     */
    public String encryptBySessionKey(String data) throws CoreException {
        return encrypt(sessionKey(), data);
    }

    public String decryptBySessionKey(String data) throws CoreException {
        return decrypt(sessionKey(), data);
    }

    /**
     * The local key is not tied to the plugin: deletePlugin removes only the id and key, so local
     * texts stay readable.
     */
    public String localEncrypt(String data) throws CoreException {
        return encrypt(localKey(), data);
    }

    public String localDecrypt(String data) throws CoreException {
        return decrypt(localKey(), data);
    }

    public int localEncFile(String fileName, String seed, String pin) throws CoreException {
        // Overwrites the file in place with IV, ciphertext and tag, and returns the new size: a
        // 6-byte file becomes 34 bytes.
        return rewriteFile(Cipher.ENCRYPT_MODE, fileName, seed, pin);
    }

    public int localDecFile(String fileName, String seed, String pin) throws CoreException {
        // Returns the plaintext length. With a wrong seed or pin, aes throws before Files.write,
        // so the file is left as it was.
        return rewriteFile(Cipher.DECRYPT_MODE, fileName, seed, pin);
    }

    public String getAppSign() throws CoreException {
        checkInit();
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                throw new CoreException(CoreException.APP_INFO_ERROR, "the app has no signing certificate");
            }
            // Only the first signing certificate is hashed; the result is the hex SHA-256 of its
            // encoded bytes.
            return hex(sha256(signatures[0].toByteArray()));
        } catch (PackageManager.NameNotFoundException e) {
            throw new CoreException(CoreException.APP_INFO_ERROR, e.toString());
        }
    }

    public String getAppHash() throws CoreException {
        checkInit();
        try {
            // Reads the whole installed package file into memory, so any change to that file
            // changes the hash.
            return hex(sha256(Files.readAllBytes(Paths.get(context.getPackageCodePath()))));
        } catch (IOException e) {
            throw new CoreException(CoreException.APP_INFO_ERROR, e.toString());
        }
    }

    private void checkInit() throws CoreException {
        if (context == null) {
            throw new CoreException(CoreException.NOT_INIT, "init first");
        }
    }

    private byte[] pluginKey() throws CoreException {
        // This call is made only for its checks (init and a stored id); its value is unused.
        getUnikeyId();
        return Base64.getDecoder().decode(prefs.getString(KEY, null));
    }

    private byte[] sessionKey() throws CoreException {
        if (sessionKey == null) {
            // The session key is HMAC-SHA256 of the server's Base64 salt under the plugin key,
            // which gives 32 bytes and so an AES-256 key.
            String salt = post(urls.sessionKeyUrl, ID, getUnikeyId()).get("salt");
            sessionKey = hmac(pluginKey(), Base64.getDecoder().decode(salt));
        }
        return sessionKey;
    }

    private byte[] localKey() throws CoreException {
        checkInit();
        String key = prefs.getString(LOCAL_KEY, null);
        // The local key is created once as 32 random bytes. apply() writes to disk in the
        // background, but later reads in this process see the value at once.
        if (key == null) {
            key = base64(random(32));
            prefs.edit().putString(LOCAL_KEY, key).apply();
        }
        return Base64.getDecoder().decode(key);
    }

    private int rewriteFile(int mode, String fileName, String seed, String pin) throws CoreException {
        checkInit();
        Utils.paramNotNullCheck(fileName);
        Utils.paramNotNullCheck(seed);
        Utils.paramNotNullCheck(pin);
        // The key is SHA-256 of seed and pin joined with no separator, 32 bytes, so only the same
        // joined string decrypts.
        byte[] key = sha256((seed + pin).getBytes(UTF_8));
        try {
            Path path = Paths.get(fileName);
            byte[] result = aes(mode, key, Files.readAllBytes(path));
            Files.write(path, result);
            return result.length;
        } catch (IOException e) {
            // I/O failures become PARAM_ERROR with the file name, while failures inside aes keep
            // CRYPTO_ERROR.
            throw new CoreException(CoreException.PARAM_ERROR, "cannot rewrite " + fileName + ": " + e);
        }
    }

    private static String encrypt(byte[] key, String text) throws CoreException {
        Utils.paramNotNullCheck(text);
        // The output is Base64 of IV, ciphertext and 16-byte tag: "text" gives 12+4+16 = 32 bytes,
        // which is 44 Base64 characters.
        return base64(aes(Cipher.ENCRYPT_MODE, key, text.getBytes(UTF_8)));
    }

    private static String decrypt(byte[] key, String text) throws CoreException {
        Utils.paramNotNullCheck(text);
        try {
            return new String(aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(text)), UTF_8);
        } catch (IllegalArgumentException e) {
            throw new CoreException(CoreException.CRYPTO_ERROR, e.toString());
        }
    }

    /** AES/GCM: encrypting gives a random IV, then the ciphertext; decrypting takes that back. */
    private static byte[] aes(int mode, byte[] key, byte[] data) throws CoreException {
        boolean encrypt = mode == Cipher.ENCRYPT_MODE;
        // Each encryption gets a new random IV, since GCM must never reuse an IV with the same
        // key. Decryption takes the IV from the first 12 bytes, and a shorter input fails at
        // doFinal with CRYPTO_ERROR.
        byte[] iv = encrypt ? random(IV_LENGTH) : Arrays.copyOf(data, IV_LENGTH);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // With a 128-bit tag, a wrong key or any changed byte fails authentication instead of
            // giving wrong text.
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            if (!encrypt) {
                // Skips the IV and decrypts the rest, whose last 16 bytes are the tag.
                return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            }
            byte[] sealed = cipher.doFinal(data);
            // The IV is prepended, which is the layout the decrypt branch expects.
            return ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CoreException(CoreException.CRYPTO_ERROR, "wrong key or damaged text: " + e);
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) throws CoreException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CoreException(CoreException.CRYPTO_ERROR, e.toString());
        }
    }

    private static byte[] sha256(byte[] data) throws CoreException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new CoreException(CoreException.CRYPTO_ERROR, e.toString());
        }
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints a byte unsigned in two digits: -1 gives "ff" and 10 gives "0a".
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    private static String form(String... pairs) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            // Names are written as given and values are URL-encoded, so Base64 "+" and "/" travel
            // as %2B and %2F; form("id", "a b") gives "id=a+b".
            s.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], UTF_8));
        }
        return s.toString();
    }

    /** Posts the pairs, through the app's client when one is set, and parses the answer. */
    private Map<String, String> post(String url, String... pairs) throws CoreException {
        String body = form(pairs);
        // A set sotpClient always takes precedence over httpReq.
        String answer = sotpClient != null ? sotpClient.send(url, body) : httpReq.post(url, body);
        Map<String, String> fields = new HashMap<>();
        for (String pair : answer.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty name are dropped, a repeated name keeps its last
            // value, and names are not decoded; "id=ab&key=x%2By" gives id=ab and key=x+y.
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return fields;
    }

    private static String httpPost(String url, String body) throws CoreException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(UTF_8));
            }
            int status = connection.getResponseCode();
            // Only status 200 counts as success; for any other status the error stream's text goes
            // into the message.
            InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(in.readAllBytes(), UTF_8);
            if (status != 200) {
                // This exception is thrown inside the try but is not an IOException, so it passes
                // the catch below unchanged.
                throw new CoreException(CoreException.SERVER_ERROR, "server answered " + status + ": " + text);
            }
            return text;
        } catch (IOException e) {
            throw new CoreException(CoreException.SERVER_ERROR, "no answer from " + url + ": " + e);
        }
    }
}
