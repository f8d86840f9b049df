/*
 * Logs the user in through the dispatch SOAP service and, on success, returns the account fields
 * found in the reply. getLogin empties SessionAwareRequest's login-scope cache, adds system,
 * device and push-token values to the caller's input, and tries the call up to five times, closing
 * the connection after each attempt. getLoginData wraps getLogin in Observable.defer, so each
 * subscription performs a fresh login and a thrown exception becomes an error emission.
 */
package ru.ixsalia.commands;

import android.content.Intent;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import ru.ixsalia.AppSettings;
import ru.ixsalia.MyApplication;
import ru.ixsalia.activities.SplashActivity;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class LoginRequest {
    private static final String ACTION = "http://orders.dispatch.example#Login";
    private static final String METHOD = "Login";
    private final HashMap<String, Object> input;

    public LoginRequest(HashMap<String, Object> input) {
        this.input = input;
    }

    private HashMap<String, Object> getLogin() {
        // Cleared before the first attempt, so this happens whatever the login's outcome, even
        // when every attempt fails.
        SessionAwareRequest.clearLoginScopeCache();
        HashMap<String, Object> output = new HashMap<>();
        SoapObject result = null;

        int retryCount = 5;
        while(retryCount > 0) {
            SoapObject soapObject = new SoapObject("http://orders.dispatch.example/", METHOD);
            for (Map.Entry<String, Object> entry : input.entrySet()) {
                soapObject.addProperty(entry.getKey(), entry.getValue());
            }

            // These three properties are added after the caller's entries, so every request
            // carries them alongside whatever the input map holds.
            soapObject.addProperty("SysId", "YOUR_SYS_ID");
            soapObject.addProperty("AppId", AppSettings.getDeviceId(MyApplication.applicationContext));
            soapObject.addProperty("AppToken", AppSettings.getFcmToken(MyApplication.applicationContext));
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(soapObject);

            HttpTransportSE ht = new HttpTransportSE("https://api.dispatch.example:13440", 10000);
            ht.debug = true;
            String response = "";
            try {
                retryCount--;
                ht.call(ACTION, envelope);
                response = ht.responseDump;
                Timber.d("dump response: %s", ht.responseDump);
                result = (SoapObject) envelope.bodyIn;

            } catch (Exception e) {
                Timber.e(e, "LoginRequest");
            } finally {
                try {
                    // Runs after every attempt, successful or not; a failure to close is only
                    // logged and does not stop the retry loop.
                    ht.getServiceConnection().disconnect();
                } catch (IOException e) {
                    Timber.e(e, "Failed to close connection");
                }
            }

            // No reply: output is marked with des "null" and code "-1" and the call is tried
            // again; after five such attempts that map is what the caller receives.
            if (result == null) {
                output.put("des", "null");
                output.put("code", "-1");
                Timber.e("LoginRequest error: result is null: outputs %s", response);
                continue;
            }
            output = new HashMap<>();
            // A missing return element or code attribute makes this block throw out of getLogin,
            // and getLoginData turns that into an error emission.
            SoapObject _return = (SoapObject) result.getProperty("return");
            String code = _return.getAttribute("code").toString();
            if (code.equals("1")) {
                if (result.hasProperty("UserId"))
                    output.put("UserId", result.getProperty("UserId"));
                else {
                    Timber.e("LoginRequest error: no UserId: outputs %s", response);
                }
                if (result.hasProperty("CardNumber")) {
                    output.put("CardNumber", result.getProperty("CardNumber"));
                }
                if (result.hasProperty("CardTypeId")) {
                    output.put("CardTypeId", result.getProperty("CardTypeId"));
                }
                if (result.hasProperty("OrgName"))
                    output.put("OrgName", result.getProperty("OrgName"));
                if (result.hasProperty("ClientName"))
                    output.put("ClientName", result.getProperty("ClientName"));
                if (result.hasProperty("Addr"))
                    output.put("Addr", result.getProperty("Addr"));
            } else if (code.equals("2") && !Boolean.TRUE.equals(input.get("IgnorePasswordExpired"))) {
                // Code "2" wipes stored settings and restarts the process into SplashActivity
                // unless the input holds IgnorePasswordExpired as Boolean.TRUE; a String "true"
                // does not count, so the restart still happens.
                AppSettings.clearAll();
                Intent mStartActivity = new Intent(MyApplication.applicationContext, SplashActivity.class);
                ProcessPhoenix.triggerRebirth(MyApplication.applicationContext, mStartActivity);
                Timber.e("LoginRequest error: code != 1: outputs %s", response);
            } else {
                Timber.e("LoginRequest error: code != 1: outputs %s", response);
            }
            // Code and description are set on every reply, whatever the branch; on code "1" they
            // sit beside the copied account fields.
            output.put("code", code);
            output.put("description", _return.getAttribute("description"));
            retryCount = 0;
        }
        return output;
    }

    public Observable<HashMap<String, Object>> getLoginData() {
        return Observable.defer(new Func0<Observable<HashMap<String, Object>>>() {
            @Override
            public Observable<HashMap<String, Object>> call() {
                try {
                    return Observable.just(getLogin());
                } catch (Exception e) {
                    Timber.e(e, "Login request error");
                    return Observable.error(e);
                }
            }
        });
    }
}
