/*
 * Asks the backend's GetObjectGeoCoord SOAP operation for coordinates, sending every input entry
 * as a flat request property. It returns a map with the reply code and, when the code is "1", a
 * LatLng under "LatLng". A fresh request and transport are built on each of up to five attempts.
 * Only an exception while calling or reading the body leads to another attempt, because any reply
 * ends the loop. The public method hands this blocking work to sessionAware as a deferred
 * supplier.
 */
package ru.ixsalia.commands;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import rx.Observable;

import timber.log.Timber;

public class GetObjectGeoCoordRequest extends SessionAwareRequest {
    private final static String METHOD = "GetObjectGeoCoord";
    private final static String ACTION = "http://orders.backend.example#GetObjectGeoCoord";

    public GetObjectGeoCoordRequest(HashMap<String, Object> input) {
        super(input);
    }

    private HashMap<String, Object> getGeoCoordByObject() {
        HashMap<String, Object> data = new HashMap<>();
        SoapObject resSoap = null;

        // retry the call up to five times
        int maxTryCount = 5;
        // count drops before each call, so the body runs at most five times; if every call throws,
        // the returned map is empty.
        int count = maxTryCount;
        while (count > 0) {
            SoapObject soapRequest = new SoapObject("http://orders.backend.example/", METHOD);

            for (Map.Entry<String, Object> entry : input.entrySet()) {
                soapRequest.addProperty(entry.getKey(), entry.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(soapRequest);

            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://api.backend.example:13440", 10000);
            androidHttpTransport.debug = true;
            count--;

            try {
                androidHttpTransport.call(ACTION, envelope);
                resSoap = (SoapObject) envelope.bodyIn;
            } catch (Exception e) {
                Timber.e(e, "GetHomeObjectsRequest");
            }
            if (resSoap != null) {
                SoapObject resObj = (SoapObject) resSoap.getProperty("return");
                String code = resObj.getAttribute("code").toString();
                data.put("code", code);

                if ("1".equals(code)) {
                    try {
                        double lat = Double.parseDouble(resSoap.getProperty("Lat").toString());
                        double lng = Double.parseDouble(resSoap.getProperty("Lon").toString());
                        data.put("LatLng", new LatLng(lat, lng));
                        // Setting count to zero ends the loop with both code and LatLng stored; a
                        // Lat or Lon that is missing or not a number leaves only the code in the
                        // map.
                        count = 0;
                    } catch (Exception ignored) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        return data;
    }

    public Observable<HashMap<String, Object>> GetObjectGeoCoord() {
        return sessionAware(() -> Observable.just(getGeoCoordByObject()));
    }

}
