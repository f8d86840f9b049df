/*
 * Loads the payment methods the service offers and exposes them as a list of PayMethod values.
 * GetPayMethodsData runs the blocking GetPayMethods through the base class's sessionAware, then
 * maps the intermediate map to a list. GetPayMethods sends the input map, retries up to five times
 * until a body arrives and stores the service code. When the code is "1", it also stores the
 * methods under "pay". PayMethod pairs a method id and name with an optional option id and name,
 * and compares on the ids alone.
 */
package ru.ixsalia.commands;

import android.text.TextUtils;

import com.annimon.stream.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import rx.Observable;

import timber.log.Timber;

public class GetPayMethodsRequest extends SessionAwareRequest {

    private static final String METHOD = "GetPayMethods";
    private static final String ACTION = "http://soap.dispatch.example#GetPayMethods";

    public GetPayMethodsRequest(HashMap<String, Object> input) {
        super(input);
    }

    private HashMap<String, Object> GetPayMethods() {
        HashMap<String, Object> map = new HashMap<>();
        // Stays null while calls throw, so the loop repeats the call up to five times.
        SoapObject response = null;
        // заталкиваем запрос 5 раз, если не проходит.
        for (int r = 5; r > 0; r--) {
            SoapObject request = new SoapObject("http://soap.dispatch.example/", METHOD);
            for (HashMap.Entry<String, Object> elem : input.entrySet()) {
                request.addProperty(elem.getKey(), elem.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://api.dispatch.example:13440", 10000);
            androidHttpTransport.debug = true;
            try {
                androidHttpTransport.call(ACTION, envelope);
                response = (SoapObject) envelope.bodyIn;

            } catch (Exception e) {
                Timber.e(e, "GetPayMethodsRequest");
            }

            if (response != null) {
                // A fresh map replaces the one holding "-1" from earlier failed attempts.
                map = new HashMap<>();
                SoapObject operation = (SoapObject) response.getProperty("return");
                String code = operation.getAttribute("code").toString();
                map.put("code", code);
                // Unlike the other requests here, no "description" is stored; only the code is
                // returned on a service error.
                if (!"1".equals(code)) {
                    return map;
                }
                try {
                    // Each child of PayMethods carries Id and Name attributes and becomes a
                    // PayMethod without option fields.
                    SoapObject pays = (SoapObject) response.getProperty("PayMethods");
                    List<PayMethod> payMethods = new ArrayList<>();
                    for (int i = 0; i < pays.getPropertyCount(); i++) {
                        SoapObject payObject = (SoapObject) pays.getProperty(i);
                        payMethods.add(new PayMethod(payObject.getAttribute("Id").toString(),
                                payObject.getAttribute("Name").toString()));
                    }
                    map.put("pay", payMethods);
                } catch (Exception e) {
                    Timber.e(e, "GetPayMethodsRequest parse");
                    // When PayMethods is not a SoapObject it is read as a Vector of the same items.
                    Vector<Object> pays = (Vector<Object>) response.getProperty("PayMethods");
                    List<PayMethod> payList = new ArrayList<>();
                    for (int i = 0; i < pays.size(); i++) {
                        SoapObject payObject = (SoapObject) pays.get(i);
                        payList.add(new PayMethod(payObject.getAttribute("Id").toString(), payObject.getAttribute("Name").toString()));
                    }
                    map.put("pay", payList);
                }

                // Ends the loop after the first body, because r-- then leaves -1.
                r = 0;
            } else {
                // Marks the failed attempt; after five failures the map holds only code "-1".
                map.put("code", "-1");
            }
        }
        return map;
    }

    public Observable<List<PayMethod>> GetPayMethodsData() {
        return sessionAware(() -> Observable.just(GetPayMethods()))
                .map(map -> {
                    // Every code but "1", including the "-1" left by five failed attempts, gives
                    // an empty list. With code "1", both parse paths either store "pay" or throw,
                    // so the cast below gets a list.
                    if (!"1".equals(map.get("code"))) {
                        return Collections.<PayMethod>emptyList();
                    }
                    return (List<PayMethod>) map.get("pay");
                });
    }

    /**
     * Overrides the base-class hook to return true for this request.
     */
    @Override
    protected boolean isLoginScopeCacheable() {
        return true;
    }

    /**
     * One payment choice. The two-argument constructor, used when parsing the server list, leaves
     * optionId and optionName null.
     */
    public static class PayMethod implements Serializable {
        private final String id;
        private final String name;
        private final String optionId;
        private final String optionName;

        public PayMethod(String id, String name) {
            this.id = id;
            this.name = name;
            this.optionId = null;
            this.optionName = null;
        }

        public PayMethod(String id, String name, String optionId, String optionName) {
            this.id = id;
            this.name = name;
            this.optionId = optionId;
            this.optionName = optionName;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getOptionId() {
            return optionId;
        }

        public String getOptionName() {
            return optionName;
        }

        /**
         * With name "Card", an empty or null optionName gives "Card". optionId "not_bounded" with
         * optionName "Cash" gives "Card Cash". Any other optionId with optionName "*1234" gives
         * "Card с карты *1234".
         */
        public String getFullName() {
            if (TextUtils.isEmpty(optionName)) {
                return name;
            }
            if ("not_bounded".equals(optionId)) {
                return String.format("%s %s", name, optionName);
            }
            return String.format("%s с карты %s", name, optionName);
        }

        @Override
        public String toString() {
            return getFullName();
        }

        /**
         * Equality uses id and optionId only, so entries that differ just in their display names
         * are equal. hashCode below hashes the same two fields so the two methods stay consistent
         * for hashed collections.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PayMethod payMethod = (PayMethod) o;
            return Objects.equals(id, payMethod.id) &&
                    Objects.equals(optionId, payMethod.optionId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, optionId);
        }
    }
}
