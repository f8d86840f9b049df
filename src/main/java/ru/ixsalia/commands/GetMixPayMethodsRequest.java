/*
 * Fetches the mixed payment methods for a tariff from a SOAP service. It emits them as a list of
 * MixPayMethod values, or as an empty list when the call did not end with code "1". The request
 * turns on the inherited login-scope caching and varies the cache key by TariffId and UseMixPays.
 * GetMixPayMethods makes up to five attempts and fills a map with "code" and, on success,
 * "mixPay". GetMixPayMethodsData then unwraps that map.
 */
package ru.ixsalia.commands;

import com.annimon.stream.Objects;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import rx.Observable;

import timber.log.Timber;

public class GetMixPayMethodsRequest extends SessionAwareRequest {

    private static final String ACTION = "http://orders.example#GetPayMethodsTariff";
    private static final String METHOD = "GetPayMethodsTariff";

    public GetMixPayMethodsRequest(HashMap<String, Object> request) {
        super(request);
    }

    @Override
    protected String getLoginScopeCacheKey() {
        // Appends both input values to the base key by string concatenation, and an absent value
        // adds the text "null". Example: base key K, TariffId 7 and UseMixPays true give "K7true".
        return super.getLoginScopeCacheKey() + input.get("TariffId") + input.get("UseMixPays");
    }

    @Override
    protected boolean isLoginScopeCacheable() {
        return true;
    }

    /**
     * Immutable, Serializable record of one MixPays item from the response. Equality and hash use
     * only id, so two items with the same Id are equal even when their other fields differ.
     */
    public static class MixPayMethod implements Serializable {
        private final String id;
        private final String name;
        private final String payId1;
        private final String payId2;
        private final String name1;
        private final String name2;
        private final int typePay;
        private final BigDecimal initialMix;
        private final boolean fixed;

        public MixPayMethod(String id, String name, String payId1, String payId2,
                                          String name1, String name2, int typePay,
                                          BigDecimal initialMix, boolean fixed) {
            this.id = id;
            this.name = name;
            this.payId1 = payId1;
            this.payId2 = payId2;
            this.name1 = name1;
            this.name2 = name2;
            this.typePay = typePay;
            this.initialMix = initialMix;
            this.fixed = fixed;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPayId1() {
            return payId1;
        }

        public String getPayId2() {
            return payId2;
        }

        public String getName1() {
            return name1;
        }

        public String getName2() {
            return name2;
        }

        public int getTypePay() {
            return typePay;
        }

        public BigDecimal getInitialMix() {
            return initialMix;
        }

        public boolean isFixed() {
            return fixed;
        }

        /**
         * True only when typePay, parsed from ValueTypePay, is 1.
         */
        public boolean isPercent() {
            return this.typePay == 1;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MixPayMethod that = (MixPayMethod) o;
            return Objects.equals(id, that.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }
    }

    /**
     * Unlike the other requests shown, an attempt with no response writes code "-1". So after five
     * failed attempts the map holds "code" = "-1" rather than being empty.
     */
    private HashMap<String, Object> GetMixPayMethods() {

        HashMap<String, Object> result = new HashMap<>();

        // Number of request attempts
        int count = 5;

        SoapObject soapResult = null;

        while (count > 0) {

            SoapObject request = new SoapObject("http://orders.example/", METHOD);

            for (Map.Entry<String, Object> entry : input.entrySet()) {
                request.addProperty(entry.getKey(), entry.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            envelope.setOutputSoapObject(request);

            HttpTransportSE transport = new HttpTransportSE("https://api.orders.example:13440", 10000);

            transport.debug = true;

            --count;

            try {

                transport.call(ACTION, envelope);

                soapResult = (SoapObject) envelope.bodyIn;
            } catch (Exception e) {

                Timber.e(e, "GetMixPayMethodsRequest");
            }

            if (soapResult != null) {

                // A fresh map per response drops any "-1" left by earlier failed attempts.
                result = new HashMap<>();

                SoapObject responseHeader = (SoapObject) soapResult.getProperty("return");

                String code = responseHeader.getAttribute("code").toString();

                result.put("code", code);

                if (!"1".equals(code)) {
                    return result;
                }

                // Successful
                SoapObject mixPays = (SoapObject) soapResult.getProperty("MixPays");

                List<MixPayMethod> mixPayList = new ArrayList<>();
                for (int i = 0; i < mixPays.getPropertyCount(); i++) {
                    SoapObject mixPay = (SoapObject) mixPays.getProperty(i);

                    String id = mixPay.getAttribute("Id").toString();
                    String name = mixPay.getAttribute("Name").toString();
                    String payId1 = mixPay.getAttribute("Pay_ID1").toString();
                    String payId2 = mixPay.getAttribute("Pay_ID2").toString();
                    String name1 = mixPay.getAttribute("Name1").toString();
                    String name2 = mixPay.getAttribute("Name2").toString();
                    // Example: ValueTypePay "1", ValuePay "12.50" and ValuePayFixed "0" give
                    // typePay 1 (isPercent true), initialMix 12.50 with scale 2, and fixed false.
                    int typePay = Integer.valueOf(mixPay.getAttribute("ValueTypePay").toString());
                    BigDecimal initialMix = new BigDecimal(mixPay.getAttribute("ValuePay").toString());
                    // Integer.valueOf returns an Integer, which is unboxed for the comparison with
                    // 1.
                    boolean fixed = Integer.valueOf(mixPay.getAttribute("ValuePayFixed").toString()) == 1;

                    mixPayList.add(new MixPayMethod(id, name, payId1, payId2, name1, name2, typePay, initialMix, fixed));
                }

                result.put("mixPay", mixPayList);

                // Ends the loop once the list is built.
                count = 0;

            } else {
                result.put("code", "-1");
            }
        }

        return result;
    }

    public Observable<List<MixPayMethod>> GetMixPayMethodsData() {

        return sessionAware(() -> Observable.just(GetMixPayMethods()))
                .map(result -> {
                    String code = (String)result.get("code");
                    // Any code but "1", including the "-1" written for failed attempts, maps to an
                    // empty immutable list.
                    if (!"1".equals(code)) {
                        return Collections.emptyList();
                    }

                    // The unchecked cast holds because "mixPay" is set to an ArrayList of
                    // MixPayMethod on the same path that keeps code "1".
                    return (List<MixPayMethod>)result.get("mixPay");
                });

    }
}
