/*
 * Reports to the SOAP order service that a push message with a given id arrived, and exposes the
 * reply code as an Observable. send defers the blocking call until subscription.
 * PushMessageReceived builds a fresh envelope on each attempt from the single Message_id entry,
 * and retries up to five times while no reply body arrives.
 */
package ru.ixsalia.commands;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import rx.Observable;

import timber.log.Timber;

public class PushMessageReceivedRequest  {

    private static final String ACTION = "http://orderservice2.taxiapi.pro#PushMessageRecived";
    private static final String METHOD = "PushMessageRecived";
    private final HashMap<String,Object> input = new HashMap<>();
    private int count = 5;

    public PushMessageReceivedRequest(long Message_id)
    {
        // The key is sent verbatim as the SOAP property name, so its spelling must match the
        // service's parameter.
        input.put("Message_id",Message_id);
    }



    private String PushMessageReceived() {
        SoapObject response = null;
        int count = 5;
        // There are at most five attempts, each with a 10000 ms timeout. The counter drops before
        // the call, so an exception from the call still uses up an attempt.
        while (count > 0) {

            SoapObject request = new SoapObject("http://orderservice2.taxiapi.pro/", METHOD);

            for (Map.Entry<String, Object> entry : input.entrySet()) {
                request.addProperty(entry.getKey(), entry.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = false;
            envelope.implicitTypes = true;
            envelope.setAddAdornments(false);

            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE("https://soap-gateway.example:13440", 10000);
            transport.debug = true;
            count--;
            try {

                transport.call(ACTION, envelope);
                Timber.d("dump Request: %s", transport.requestDump);
                Timber.d("dump response: %s", transport.responseDump);
                response = (SoapObject) envelope.bodyIn;

            } catch (Exception e) {
                Timber.e(e,"PushMessageReceivedRequest");
            }

            // A reply that cannot be parsed ends the loop at once instead of retrying, and the
            // method falls through to "-1".
            if (response != null) {
                try {

                SoapObject ret = (SoapObject) response.getProperty("return");

                return ret.getAttribute("code").toString();
                }
                catch (Exception e)
                {
                    count = 0;
                    Timber.e(e,"PushMessageReceivedRequest parse");
                }


            }

        }
        // Reached when all five calls gave no body or the reply lacked return or code. The caller
        // then gets "-1" rather than an error.
        return "-1";
    }


    public Observable<String> send() {
        // defer delays the network call until subscription and runs it on the subscriber's thread.
        // The catch only sees exceptions that escape the inner method's own handlers.
        return Observable.defer(() -> {
            try {
                return Observable.just(PushMessageReceived());
            } catch (Exception e) {
                Timber.e(e, "PushMessageReceivedRequest");
                return Observable.error(e);
            }
        });



    }


}
