/*
 * Registers the application with the SOAP order service and returns a map with the reply
 * description and, when the code is "1", the Login and Password from the body. RegisterApplication
 * sends every input entry except route points and TimeOn. It retries up to five times, but only
 * while no reply body arrives. RegisterApplicationData wraps it in a deferred Observable.
 */
package ru.ixsalia.commands;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import ru.ixsalia.structures.OrderPathPoint;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class RegisterApplicationRequest {

    private static final String ACTION = "http://orderservice2.taxiapi.pro#RegisterApplication";
    private static final String METHOD = "RegisterApplication";
    private final HashMap<String, Object> input;
    private int count = 5;

    public RegisterApplicationRequest(HashMap<String, Object> input) {
        this.input = input;

    }

    private HashMap<String, Object> RegisterApplication() {
        HashMap<String, Object> result = new HashMap<>();
        SoapObject response = null;
        int count = 5;
        while (count > 0) {

            SoapObject request = new SoapObject("http://orderservice2.taxiapi.pro/", METHOD);
            for (Map.Entry<String, Object> entry : input.entrySet()) {
                // Keys containing "Point" anywhere, such as "StartPoint", are dropped, and so is
                // the exact key "TimeOn". All other entries go out as plain properties.
                if (!entry.getKey().contains("Point")
                        & !entry.getKey().equals("TimeOn"))
                    request.addProperty(entry.getKey(), entry.getValue());
            }


            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = false;
            envelope.implicitTypes = true;
            envelope.setAddAdornments(false);
            // Maps the OrderPathPoint type in the service namespace to OrderPathPoint.class for
            // serialization.
            envelope.addMapping("http://orderservice2.taxiapi.pro/", "OrderPathPoint", OrderPathPoint.class);

            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE("https://soap-gateway.example:13440", 10000);
            transport.debug = true;
            count--;
            try {

                // The response carries the new login and password, so the dumps are not logged
                transport.call(ACTION, envelope);
                response = (SoapObject) envelope.bodyIn;

            } catch (Exception e) {
                Timber.e(e, "RegisterApplicationRequest");
            }

            // Any reply body ends the loop, even one with a failing code. The result is rebuilt
            // here, so a "des" marker left by an earlier empty attempt is discarded.
            if (response != null) {
                try {
                    result = new HashMap<>();
                    SoapObject ret = (SoapObject) response.getProperty("return");
                    result.put("description", ret.getAttribute("description"));
                    // Login and Password are read from the reply body itself, not from the return
                    // object. If either is missing, the exception is logged and the map keeps only
                    // the description.
                    if (ret.getAttribute("code").toString().equals("1")) {
                        result.put("User", response.getProperty("Login").toString());
                        result.put("Password", response.getProperty("Password").toString());
                    }


                } catch (Exception e) {

                    Timber.e(e, "RegisterApplicationRequest parse");
                }

                count = 0;
            } else {
                // After five empty attempts the caller gets just des "null", with no description
                // or code key.
                result.put("des", "null");
            }

        }

        return result;
    }

    public Observable<HashMap<String, Object>> RegisterApplicationData()  {
        // defer runs the blocking registration on the subscribing thread, once for each
        // subscription.
        return Observable.defer(new Func0<Observable<HashMap<String, Object>>>() {
            @Override
            public Observable<HashMap<String, Object>> call() {
                try {
                    return Observable.just(RegisterApplication());
                } catch (Exception e) {
                    Timber.e(e, "RegisterApplicationRequest");
                    return Observable.error(e);
                }
            }
        }) ;


    }



}
