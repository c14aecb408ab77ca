/*
 * Singleton facade over one Core instance. Most public operations follow the same path: log the
 * inputs through CoreLogUtils, call the matching Core method, log the result, and turn any caught
 * CoreException into a UnikeyException. init passes Core the context, the six service URLs and the
 * mobile number, and the other calls then run against that same Core. Before logging, PINs and
 * plaintext values are replaced by a fixed mask. getPasswordKeyboard never calls Core; it checks
 * its arguments and builds a PasswordKeyboard.
 */
package com.belrevan.unikeysdk;

import android.content.Context;

import com.belrevan.coresdk.Core;
import com.belrevan.coresdk.CoreException;
import com.belrevan.coresdk.CoreUrls;
import com.belrevan.coresdk.IHttpReq;
import com.belrevan.coresdk.ISotpClient;
import com.belrevan.coresdk.Utils;
import com.belrevan.coresdk.utils.CoreLogUtils;

import java.util.HashMap;

/**
 * You can use the methods of this class to
 * access the Unikey module.
 */
public final class UniKey {
    /**
     * Null until the first getInstance call, which creates it; resetInstance sets it back to null.
     */
    private static UniKey instance;
    private final static String TAG = "UniKey";
    /**
     * Assigned only in the constructor, so each UniKey keeps one Core for its whole life.
     */
    private Core core;

    private UniKey() {
        this.core = new Core();
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two
     * instances, each with its own Core.
     */
    public static synchronized UniKey getInstance() {
        if (instance == null) {
            instance = new UniKey();
        }
        return instance;
    }

    /**
     * Passed straight to Core, with no logging and no exception conversion.
     */
    public final void setSotpClient(ISotpClient iSotpClient) {
        this.core.setSotpClient(iSotpClient);
    }

    public final void init(Context context, UnikeyUrls unikeyUrls, String mobile) throws UnikeyException {
        HashMap<String, Object> input = new HashMap<>();
        input.put("context", context);
        input.put("UniKeyUrls", unikeyUrls);
        input.put("mobile", mobile);
        // The inputs are logged before any check, so a failed call still leaves them in the log.
        CoreLogUtils.logInfoInput(getMethodTag(), input);
        try {
            // Runs before the URL fields below are read. A CoreException from this check or from
            // core.init goes to handleCoreException, which logs it and throws a UnikeyException.
            Utils.paramNotNullCheck(unikeyUrls);
            // The six URL fields go to CoreUrls in the order of its constructor parameters.
            CoreUrls coreUrls = new CoreUrls(unikeyUrls.applyUrl, unikeyUrls.deleteUrl, unikeyUrls.existUrl,
                    unikeyUrls.checkServerUrl, unikeyUrls.checkAppUrl, unikeyUrls.sessionKeyUrl);
            this.core.init(context, coreUrls, mobile);
            logSuccess();
        } catch (CoreException e) {
            handleCoreException(e);
        }
    }

    public final void applyPlugin() throws UnikeyException {
        CoreLogUtils.logInfoInput(getMethodTag(), null);
        try {
            this.core.applyPlugin();
            logSuccess();
        } catch (CoreException e) {
            handleCoreException(e);
        }
    }

    public final void deletePlugin() throws UnikeyException {
        CoreLogUtils.logInfoInput(getMethodTag(), null);
        try {
            this.core.deletePlugin();
            logSuccess();
        } catch (CoreException e) {
            handleCoreException(e);
        }
    }

    public final boolean checkServer() throws UnikeyException {
        CoreLogUtils.logInfoInput(getMethodTag(), null);
        try {
            // checkServer passes true and checkServerWithAppCheck passes false to the same Core
            // method; each returns the boolean Core reports.
            boolean b = this.core.checkServer(true);
            CoreLogUtils.logInfoOutput(getMethodTag(), String.valueOf(b));
            return b;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(getMethodTag(), e);
            throw new UnikeyException(e);
        }
    }

    public final boolean checkServerWithAppCheck() throws UnikeyException {
        CoreLogUtils.logInfoInput(getMethodTag(), null);
        try {
            boolean b = this.core.checkServer(false);
            CoreLogUtils.logInfoOutput(getMethodTag(), String.valueOf(b));
            return b;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(getMethodTag(), e);
            throw new UnikeyException(e);
        }
    }

    public final boolean checkApp() throws UnikeyException {
        CoreLogUtils.logInfoInput(getMethodTag(), null);
        try {
            boolean b = this.core.checkApp();
            CoreLogUtils.logInfoOutput(getMethodTag(), String.valueOf(b));
            return b;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(getMethodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * Trade-only variant; the overload below also takes a PIN and forwards both values to Core.
     */
    public final String getCodeAndParm(String trade) throws UnikeyException {
        HashMap<String, Object> input = new HashMap<>();
        input.put("trade", trade);
        CoreLogUtils.logInfoInput(getMethodTag(), input);
        try {
            String s = this.core.getCodeAndParm(trade);
            CoreLogUtils.logInfoOutput(getMethodTag(), s);
            return s;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(getMethodTag(), e);
            throw new UnikeyException(e);
        }
    }

    public final String getCodeAndParm(String pin, String trade) throws UnikeyException {
        HashMap<String, Object> input = new HashMap<>();
        // the PIN itself is never written to the log
        input.put("pin", pin == null ? null : "******");
        input.put("trade", trade);
        CoreLogUtils.logInfoInput(getMethodTag(), input);
        try {
            String s = this.core.getCodeAndParm(pin, trade);
            CoreLogUtils.logInfoOutput(getMethodTag(), s);
            return s;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(getMethodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * The plaintext input is masked in the log, but the encrypted result is logged as returned.
     */
    public final String encryptBySessionKey(String data) throws UnikeyException {
        HashMap<String, Object> input = new HashMap<>();
        input.put("data", mask(data));
        CoreLogUtils.logInfoInput(getMethodTag(), input);
        try {
            String s = this.core.encryptBySessionKey(data);
            CoreLogUtils.logInfoOutput(getMethodTag(), s);
            return s;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(getMethodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * Both the encrypted input and the decrypted result are masked in the log.
     */
    public final String decryptBySessionKey(String data) throws UnikeyException {
        HashMap<String, Object> input = new HashMap<>();
        input.put("data", mask(data));
        CoreLogUtils.logInfoInput(getMethodTag(), input);
        try {
            String s = this.core.decryptBySessionKey(data);
            CoreLogUtils.logInfoOutput(getMethodTag(), mask(s));
            return s;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(getMethodTag(), e);
            throw new UnikeyException(e);
        }
    }

    public final String encryptData(String data) throws UnikeyException {
        HashMap<String, Object> input = new HashMap<>();
        input.put("data", mask(data));
        CoreLogUtils.logInfoInput(getMethodTag(), input);
        try {
            String s = this.core.encryptData(data);
            CoreLogUtils.logInfoOutput(getMethodTag(), s);
            return s;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(getMethodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * The encrypted input is logged as given, and only the plaintext result is masked.
     */
    public final String decryptData(String data) throws UnikeyException {
        HashMap<String, Object> input = new HashMap<>();
        input.put("data", data);
        CoreLogUtils.logInfoInput(getMethodTag(), input);
        try {
            String s = this.core.decryptData(data);
            CoreLogUtils.logInfoOutput(getMethodTag(), mask(s));
            return s;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(getMethodTag(), e);
            throw new UnikeyException(e);
        }
    }

    public final PasswordKeyboard getPasswordKeyboard(Context context, OnInputDoneCallBack onInputDoneCallBack, int maxLength, boolean isEncode, String layoutName) throws UnikeyException {
        HashMap<String, Object> input = new HashMap<>();
        input.put("context", context);
        input.put("onInputDoneCallBack", onInputDoneCallBack);
        input.put("maxLength", maxLength);
        input.put("isEncode", isEncode);
        input.put("layoutName", layoutName);
        CoreLogUtils.logInfoInput(getMethodTag(), input);
        try {
            // A null context or callback makes handleCoreException log and throw, so the range
            // check below runs only when both are present.
            Utils.paramNotNullCheck(context);
            Utils.paramNotNullCheck(onInputDoneCallBack);
        } catch (CoreException e) {
            handleCoreException(e);
        }
        // Values from 0 through 20 inclusive pass. For example, 20 is accepted, while 21 and -1
        // are rejected with PARAM_ERROR before any keyboard is built.
        if (maxLength > 20 || maxLength < 0) {
            UnikeyException e = new UnikeyException(CoreException.PARAM_ERROR,
                    "passwordKeyboard's maxLength must be not more than 20 and should be more than 0");
            CoreLogUtils.logErrorOutput(getMethodTag(), e);
            throw e;
        }
        PasswordKeyboard p = new PasswordKeyboard(context, onInputDoneCallBack, maxLength, isEncode, layoutName);
        // PasswordKeyboard defines no toString of its own, so this logs Object's default
        // class-name-and-hash form.
        CoreLogUtils.logInfoOutput(getMethodTag(), p.toString());
        return p;
    }

    public final String getUnikeyId() throws UnikeyException {
        CoreLogUtils.logInfoInput(getMethodTag(), null);
        try {
            String s = this.core.getUnikeyId();
            CoreLogUtils.logInfoOutput(getMethodTag(), s);
            return s;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(getMethodTag(), e);
            throw new UnikeyException(e);
        }
    }

    public final String getAppSign() throws UnikeyException {
        CoreLogUtils.logInfoInput(getMethodTag(), null);
        try {
            String s = this.core.getAppSign();
            CoreLogUtils.logInfoOutput(getMethodTag(), s);
            return s;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(getMethodTag(), e);
            throw new UnikeyException(e);
        }
    }

    public final String getAppHash() throws UnikeyException {
        CoreLogUtils.logInfoInput(getMethodTag(), null);
        try {
            String s = this.core.getAppHash();
            CoreLogUtils.logInfoOutput(getMethodTag(), s);
            return s;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(getMethodTag(), e);
            throw new UnikeyException(e);
        }
    }

    public final boolean isPluginExist() throws UnikeyException {
        CoreLogUtils.logInfoInput(getMethodTag(), null);
        try {
            boolean b = this.core.isPluginExist();
            CoreLogUtils.logInfoOutput(getMethodTag(), String.valueOf(b));
            return b;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(getMethodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * Same logging pattern as encryptData: the input is masked and the result is logged as
     * returned.
     */
    public final String localEncrypt(String data) throws UnikeyException {
        HashMap<String, Object> input = new HashMap<>();
        input.put("data", mask(data));
        CoreLogUtils.logInfoInput(getMethodTag(), input);
        try {
            String res = this.core.localEncrypt(data);
            CoreLogUtils.logInfoOutput(getMethodTag(), res);
            return res;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(getMethodTag(), e);
            throw new UnikeyException(e);
        }
    }

    /**
     * Same pattern as decryptData: the input is logged as given and the decrypted result is
     * masked.
     */
    public final String localDecrypt(String data) throws UnikeyException {
        HashMap<String, Object> input = new HashMap<>();
        input.put("data", data);
        CoreLogUtils.logInfoInput(getMethodTag(), input);
        try {
            String res = this.core.localDecrypt(data);
            CoreLogUtils.logInfoOutput(getMethodTag(), mask(res));
            return res;
        } catch (CoreException e) {
            CoreLogUtils.logErrorOutput(getMethodTag(), e);
            throw new UnikeyException(e);
        }
    }

    private void setHttpProxy(IHttpReq proxy) {
        // Hands the IHttpReq to Core's setHttpConnectProxy with no logging.
        this.core.setHttpConnectProxy(proxy);
    }

    /**
     * After this, the next getInstance builds a new UniKey with its own new Core. Callers that
     * still hold the old instance keep using the old Core.
     */
    private static void resetInstance() {
        instance = null;
    }

    private String getMethodTag() {
        // Passes this object's runtime class and depth 2 to CoreLogUtils. Each public method calls
        // this directly to get its log tag.
        return CoreLogUtils.getClassMethodName(getClass(), 2);
    }

    private static String mask(String value) {
        // Null stays null, so the log still shows a missing value. Any other string, such as
        // "1234" or a long token, becomes the same six asterisks, which hides both its content and
        // its length.
        return value == null ? null : "******";
    }

    private void handleCoreException(CoreException e) throws UnikeyException {
        // Always throws after logging, so the code after a call to this method in the same block
        // never runs. getPasswordKeyboard relies on that for its null checks.
        CoreLogUtils.logErrorOutput(CoreLogUtils.getClassMethodName(getClass(), 2), e);
        throw new UnikeyException(e);
    }

    private void logSuccess() {
        // Records the literal "success" for void operations such as init, applyPlugin and
        // deletePlugin, which have no result to log.
        CoreLogUtils.logInfoOutput(CoreLogUtils.getClassMethodName(getClass(), 2), "success");
    }

    /**
     * The pin is left out of the logged input, while fileName and seed are logged as given. The
     * int from Core is returned without an output log, and a CoreException is rethrown as
     * UnikeyException without an error log.
     */
    public final int localEncFile(String fileName, String seed, String pin) throws CoreException {
        HashMap<String, Object> input = new HashMap<>();
        input.put("fileName", fileName);
        input.put("seed", seed);
        CoreLogUtils.logInfoInput(getMethodTag(), input);
        try {
            return this.core.localEncFile(fileName, seed, pin);
        } catch (CoreException e) {
            throw new UnikeyException(e);
        }
    }

    /**
     * Mirrors localEncFile: only fileName and seed are logged, and a CoreException is rethrown as
     * UnikeyException.
     */
    public final int localDecFile(String fileName, String seed, String pin) throws CoreException {
        HashMap<String, Object> input = new HashMap<>();
        input.put("fileName", fileName);
        input.put("seed", seed);
        CoreLogUtils.logInfoInput(getMethodTag(), input);
        try {
            return this.core.localDecFile(fileName, seed, pin);
        } catch (CoreException e) {
            throw new UnikeyException(e);
        }
    }
}
