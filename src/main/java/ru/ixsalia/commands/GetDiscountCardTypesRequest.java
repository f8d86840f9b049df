/*
 * Calls GetDiscountCardTypes over SOAP 1.1 with the input map as properties and turns the reply
 * into a list of CardType values. GetDiscountCardTypes retries the call up to five times and reads
 * the status code from the return element. When that code is "1", it builds one CardType per child
 * of the CardTypes element from its Id, Name, CurType and TypeSys attributes.
 * GetDiscountCardTypesData defers that work through sessionAware and maps any non-"1" code to an
 * empty list.
 */
package ru.ixsalia.commands;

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

public class GetDiscountCardTypesRequest extends SessionAwareRequest {

    private static final String METHOD = "GetDiscountCardTypes";
    private static final String ACTION = "http://svc.dispatch.example#GetDiscountCardTypes";

    public GetDiscountCardTypesRequest(HashMap<String, Object> input) {
        super(input);
    }

    /**
     * The result map holds "code" and, on success, "cardTypes"; parsing has no try block, so a
     * missing element or attribute throws out of this method instead of becoming "-1".
     */
    private HashMap<String, Object> GetDiscountCardTypes() {
        HashMap<String, Object> ret = new HashMap<>();
        SoapObject response = null;
        int count = 5;
        while (count > 0){
            SoapObject request = new SoapObject("http://svc.dispatch.example/", METHOD);
            for (Map.Entry<String, Object> entry : input.entrySet()) {
                request.addProperty(entry.getKey(),entry.getValue());
            }
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://mobile.dispatch.example:13440", 10000);
            androidHttpTransport.debug = true;
            // Decremented before the call, so there are at most five attempts; a failed call
            // leaves response null, and the else branch stores code "-1" before the next pass.
            count--;
            try {
                androidHttpTransport.call(ACTION, envelope);
                response = (SoapObject) envelope.bodyIn;

            } catch (Exception e) {
                Timber.e(e, "GetDiscountCardTypes");
            }
            if (response != null) {
                {
                    ret = new HashMap<>();
                    SoapObject soapRetObj = (SoapObject) response.getProperty("return");
                    String code = soapRetObj.getAttribute("code").toString();
                    ret.put("code", code);
                    if (!"1".equals(code)) {
                        return ret;
                    }
                    SoapObject cardTypes = (SoapObject) response.getProperty("CardTypes");
                    List<CardType> cardTypesList = new ArrayList<>();
                    for (int j = 0; j < cardTypes.getPropertyCount(); j++) {
                        SoapObject cardTypeObject = (SoapObject) cardTypes.getProperty(j);
                        CardType cardType = new CardType(
                                cardTypeObject.getAttribute("Id").toString(),
                                cardTypeObject.getAttribute("Name").toString(),
                                cardTypeObject.getAttribute("CurType").toString(),
                                cardTypeObject.getAttribute("TypeSys").toString());
                        cardTypesList.add(cardType);
                    }
                    ret.put("cardTypes", cardTypesList);
                    // Ends the loop after the first received body.
                    count = 0;
                }
            } else {
                ret.put("code", "-1");// error
            }
        }

        return ret;
    }

    public Observable<List<CardType>> GetDiscountCardTypesData() {
        // Codes other than "1", including the "-1" written after five failed attempts, become an
        // empty list rather than an error.
        return sessionAware(() -> Observable.just(GetDiscountCardTypes())).map(result -> {
            if (!"1".equals(result.get("code"))) {
                return Collections.emptyList();
            }
            return (List<CardType>) result.get("cardTypes");
        });
    }

    public static class CardType {
        private final String id;
        private final String name;
        private final String curType;
        private final String typeSys;

        public CardType(String id, String name, String curType, String typeSys) {
            this.id = id;
            this.name = name;
            this.curType = curType;
            this.typeSys = typeSys;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getCurType() {
            return curType;
        }

        public String getTypeSys() {
            return typeSys;
        }

        /**
         * Only a CurType of exactly "1" counts as default; any other value, null included, gives
         * false.
         */
        public boolean isDefault() {
            return "1".equals(curType);
        }

        /**
         * TypeSys "0" means discount and "1" means bonus; any other value makes both isDiscount
         * and isBonus false.
         */
        public boolean isDiscount() {
            return "0".equals(typeSys);
        }

        public boolean isBonus() {
            return "1".equals(typeSys);
        }
    }
}
