/*
 * Robolectric tests of the UniKey facade against a local UniKeyServer. setUp starts the server on
 * a free port, gives the package a one-byte signing certificate and initialises a fresh UniKey
 * with the server's six URLs, and tearDown stops the server. The class itself serves as the
 * keyboard's OnInputDoneCallBack, collecting counts and the final text in events so that whole
 * sequences can be compared. Failures are expected as UnikeyException carrying CoreException
 * codes.
 */
package com.belrevan.unikeysdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.view.View;

import com.belrevan.coresdk.CoreException;
import com.belrevan.server.UniKeyServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UniKeyTest implements OnInputDoneCallBack {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<>();
    private UniKeyServer server;
    private UniKey uniKey;

    @Before
    public void setUp() throws Exception {
        server = new UniKeyServer(0);
        // The certificate is set before any check, so the sign that applyPlugin sends matches the
        // one the tests start from.
        setCertificate(1);
        uniKey = newUniKey();
        uniKey.init(context, new UnikeyUrls(server.url("apply"), server.url("delete"), server.url("exist"),
                server.url("checkServer"), server.url("checkApp"), server.url("sessionKey")), "13800000000");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static UniKey newUniKey() throws Exception {
        // Calls the private resetInstance through reflection, so that getInstance returns an
        // uninitialised object in every test.
        Method reset = UniKey.class.getDeclaredMethod("resetInstance");
        reset.setAccessible(true);
        reset.invoke(null);
        return UniKey.getInstance();
    }

    private void setCertificate(int value) {
        // Replaces the signing certificates Robolectric reports for this package with one
        // certificate whose encoding is the single byte value, so getAppSign changes with value.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {(byte) value})};
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /**
     * Counts arrive as Integer and the text as String in one list, which keeps their order across
     * both callbacks.
     */
    public void getInputEncrypted(String encrypted) {
        events.add(encrypted);
    }

    public void getCharNum(int count) {
        events.add(count);
    }

    @Test
    public void callsBeforeInitAndInitWithoutUrlsFail() throws Exception {
        UniKey fresh = newUniKey();
        assertEquals(CoreException.NOT_INIT, assertThrows(UnikeyException.class, fresh::applyPlugin).getCode());
        // init is expected to reject null urls with PARAM_ERROR.
        assertEquals(CoreException.PARAM_ERROR,
                assertThrows(UnikeyException.class, () -> fresh.init(context, null, "1")).getCode());
    }

    @Test
    public void applyThenDeletePlugin() throws Exception {
        uniKey.applyPlugin();
        assertTrue(uniKey.isPluginExist());
        // After apply, exactly one plugin exists on the server, under the id kept locally.
        assertEquals(server.keys.keySet(), Set.of(uniKey.getUnikeyId()));
        uniKey.deletePlugin();
        assertFalse(uniKey.isPluginExist());
        assertEquals(CoreException.NO_PLUGIN, assertThrows(UnikeyException.class, uniKey::getUnikeyId).getCode());
    }

    @Test
    public void checksFailForAnotherServerKeyOrAnotherCertificate() throws Exception {
        uniKey.applyPlugin();
        assertTrue(uniKey.checkApp());
        assertTrue(uniKey.checkServerWithAppCheck());
        setCertificate(2);
        // After the certificate changes, the sign sent differs from the one given at apply.
        // checkApp and checkServerWithAppCheck are expected to fail, while checkServer alone still
        // passes.
        assertFalse(uniKey.checkApp());
        assertFalse(uniKey.checkServerWithAppCheck());
        assertTrue(uniKey.checkServer());
        // Giving the server a different key for this id makes the MAC check fail.
        server.keys.put(uniKey.getUnikeyId(), Base64.getEncoder().encodeToString(new byte[32]));
        assertFalse(uniKey.checkServer());
    }

    @Test
    public void codeIsTheHmacOfIdTimeTradeAndPinAndTheLogHidesThePin() throws Exception {
        uniKey.applyPlugin();
        String id = uniKey.getUnikeyId();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(server.keys.get(id)), "HmacSHA256"));
        for (String pin : new String[] {"", "924613"}) {
            String answer = pin.isEmpty() ? uniKey.getCodeAndParm("pay=1") : uniKey.getCodeAndParm(pin, "pay=1");
            // Everything after "&time=" is taken as the time, and the expected code is rebuilt
            // from the server's key; the loop covers both overloads, the first with an empty pin.
            String time = answer.replaceAll(".*&time=", "");
            byte[] code = mac.doFinal((id + time + "pay=1" + pin).getBytes(UTF_8));
            assertEquals("code=" + HexFormat.of().formatHex(code) + "&id=" + id + "&time=" + time, answer);
        }
        String log = ShadowLog.getLogs().toString();
        // The log must show init's success and the pin only masked, never in clear.
        assertTrue(log, log.contains("UniKey.init output: success") && log.contains("pin=******"));
        assertFalse(log.contains("924613"));
    }

    @Test
    public void eachKeyDecryptsOnlyItsOwnText() throws Exception {
        uniKey.applyPlugin();
        assertEquals("text", uniKey.decryptData(uniKey.encryptData("text")));
        assertEquals("text", uniKey.decryptBySessionKey(uniKey.encryptBySessionKey("text")));
        assertEquals("text", uniKey.localDecrypt(uniKey.localEncrypt("text")));
        // Text under one key must fail GCM authentication under another.
        assertThrows(UnikeyException.class, () -> uniKey.decryptData(uniKey.encryptBySessionKey("text")));
        assertThrows(UnikeyException.class, () -> uniKey.localDecrypt(uniKey.encryptData("text")));
    }

    @Test
    public void fileDecryptsOnlyWithItsPin() throws Exception {
        // The content is six bytes, so decrypting later returns 6.
        Path file = Files.writeString(File.createTempFile("unikey", null).toPath(), "secret");
        uniKey.localEncFile(file.toString(), "seed", "1234");
        byte[] encrypted = Files.readAllBytes(file);
        assertThrows(UnikeyException.class, () -> uniKey.localDecFile(file.toString(), "seed", "4321"));
        // A failed decryption must leave the encrypted file unchanged byte for byte.
        assertArrayEquals(encrypted, Files.readAllBytes(file));
        assertEquals(6, uniKey.localDecFile(file.toString(), "seed", "1234"));
        assertEquals("secret", Files.readString(file));
    }

    @Test
    public void sotpClientCarriesTheRequests() throws Exception {
        // This client answers with its url as the id, so an id equal to the apply url shows that
        // the request went through it and not the HTTP server.
        uniKey.setSotpClient((url, body) -> "id=" + url + "&key=" + Base64.getEncoder().encodeToString(new byte[32]));
        uniKey.applyPlugin();
        assertEquals(server.url("apply"), uniKey.getUnikeyId());
    }

    @Test
    public void appSignAndHashAreSha256OfCertificateAndPackage() throws Exception {
        // The certificate set in setUp is the single byte 1.
        assertEquals(HexFormat.of().formatHex(sha256(new byte[] {1})), uniKey.getAppSign());
        byte[] hash = sha256(Files.readAllBytes(Paths.get(context.getPackageCodePath())));
        assertEquals(HexFormat.of().formatHex(hash), uniKey.getAppHash());
    }

    /**
     * Shows the keyboard in a new activity and clicks the named keys in order.
     */
    private PasswordKeyboard keyboard(int maxLength, boolean encode, String... keys) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PasswordKeyboard keyboard = uniKey.getPasswordKeyboard(activity, this, maxLength, encode, "password_keyboard");
        keyboard.show();
        for (String key : keys) {
            ((View) keyboard.getView(key)).performClick();
        }
        return keyboard;
    }

    @Test
    public void keyboardReportsCountsAndTheEncodedInput() throws Exception {
        PasswordKeyboard keyboard = keyboard(6, true, "key1", "key2", "keyDel", "key3", "keyOk");
        assertTrue(keyboard.isShow());
        String encoded = Base64.getEncoder().encodeToString(sha256("13".getBytes(UTF_8)));
        // key1, key2, keyDel and key3 report 1, 2, 1 and 2, then keyOk reports the encoded "13";
        // the expected text has "+" as %2B.
        assertEquals(List.of(1, 2, 1, 2, encoded.replace("+", "%2B")), events);
        keyboard.hide();
        assertFalse(keyboard.isShow());
    }

    @Test
    public void keyboardRules() throws Exception {
        keyboard(2, false, "key1", "key2", "key3", "keyOk");
        // With maxLength 2, key3 is ignored and reports no count.
        assertEquals(List.of(1, 2, "12"), events);
        for (int length : new int[] {21, -1}) {
            // Lengths 21 and -1 are expected to be rejected with PARAM_ERROR.
            assertEquals(CoreException.PARAM_ERROR, assertThrows(UnikeyException.class, () -> keyboard(length, true)).getCode());
        }
        assertThrows(UnikeyException.class, () -> uniKey.getPasswordKeyboard(null, this, 6, true, "password_keyboard"));
    }
}
