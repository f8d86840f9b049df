/*
 * Fetches a client's order history over SOAP and returns the reply's "code" and "description" plus
 * a "ClientHistory" list. Each order in the list is a map of fields and its parsed addresses.
 * GetClientHistory makes the blocking call with up to five attempts and logs the raw request and
 * reply dumps. If reading the history as a SoapObject throws, it reads it again as a Vector
 * through ParseUtil.vectorOrElse with a smaller field set. GetClientHistoryData defers the call
 * into an Observable via sessionAware.
 */
package ru.ixsalia.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;


import rx.Observable;

import timber.log.Timber;

public class GetClientHistoryRequest extends SessionAwareRequest {

    private final static String ACTION = "http://orders.dispatch.example#GetClientHistory";
    private final static String METHOD = "GetClientHistory";

    public GetClientHistoryRequest(HashMap<String, Object> requestData) {
        super(requestData);
    }

    /**
     * If all five attempts fail, the map is returned empty, with no "code" key.
     */
    private HashMap<String, Object> GetClientHistory(){
        HashMap<String, Object> responseMap = new HashMap<>();
        SoapObject response = null;
        int requestCounter = 5;
        // Up to five attempts; stops once a response body has been received
        while (requestCounter > 0) {
            SoapObject request = new SoapObject("http://orders.dispatch.example/", METHOD);
            for (Map.Entry<String, Object> param : input.entrySet()) {
                request.addProperty(param.getKey(), param.getValue());
            }
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE("https://api.dispatch.example:13440", 10 * 1000);
                androidHttpTransport.debug = true;

                // Counted before the call, so a call that throws still uses up an attempt.
                requestCounter--;
                try {
                    androidHttpTransport.call(ACTION, envelope);
                    // The dumps hold content only because debug was set on the transport.
                    Timber.d("dump Request: %s", androidHttpTransport.requestDump);
                    Timber.d("dump response: %s", androidHttpTransport.responseDump);
                    response = (SoapObject) envelope.bodyIn;
                } catch (Exception e) {
                    Timber.e(e, "GetClientAddressesRequest");
                }
                if (response != null) {
                    responseMap = new HashMap<>();
                    SoapObject head = (SoapObject) response.getProperty("return");
                    // description and code are stored as raw attribute objects. The success test
                    // compares the code's string form with "1".
                    responseMap.put("description", head.getAttribute("description"));
                    responseMap.put("code", head.getAttribute("code"));
                    if("1".equals(head.getAttribute("code").toString())){
                        try {

                            // ClientHistory is added only when the property exists. With code "1"
                            // and no such property, the map holds just code and description.
                            if (response.hasProperty("ClientHistory")) {
                                SoapObject clientHistory = (SoapObject) response.getProperty("ClientHistory");
                                List<Map<String, Object>> history = new ArrayList<>();

                                for (int i = 0; i < clientHistory.getPropertyCount(); i++) {
                                    SoapObject historyItem = (SoapObject) clientHistory.getProperty(i);
                                    Map<String, Object> historuItemData = new HashMap<>();
                                    // These seven attributes are read with getAttribute, which in
                                    // ksoap2 throws for a missing name. One order lacking any of
                                    // them sends the whole list to the fallback.
                                    historuItemData.put("status", historyItem.getAttribute("Status").toString());
                                    historuItemData.put("cost", historyItem.getAttribute("Cost").toString());
                                    historuItemData.put("time", historyItem.getAttribute("Time").toString());
                                    historuItemData.put("statusCode",historyItem.getAttribute("StatusCode").toString());
                                    historuItemData.put("OrderId", historyItem.getAttribute("OrderId").toString());
                                    historuItemData.put("TariffId", historyItem.getAttribute("TariffId").toString());
                                    historuItemData.put("tariffName",historyItem.getAttribute("TariffName").toString());

                                    // The Safely getters return "" for a missing attribute, so
                                    // these six keys are always put.
                                    historuItemData.put("PayMethodId",historyItem.getAttributeSafelyAsString("PayMethodId").toString());
                                    historuItemData.put("PayMethodName",historyItem.getAttributeSafelyAsString("PayMethodName").toString());

                                    historuItemData.put("OnlinePay",historyItem.getAttributeSafelyAsString("OnlinePay"));
                                    historuItemData.put("CrossMoney",historyItem.getAttributeSafelyAsString("CrossMoney"));
                                    historuItemData.put("OnlineMoney",historyItem.getAttributeSafelyAsString("OnlineMoney"));
                                    historuItemData.put("OnlineMoneyText",historyItem.getAttributeSafelyAsString("OnlineMoneyText"));

                                    // Equipments, DistributeNow, driver and number are put only
                                    // when present, so readers must treat them as optional.
                                    if(historyItem.hasAttribute("Equipments")) {
                                        historuItemData.put("Equipments", historyItem.getAttribute("Equipments"));
                                    }

                                    if(historyItem.hasAttribute("DistributeNow")){
                                        historuItemData.put("DistributeNow",historyItem.getAttribute("DistributeNow"));
                                    }

                                    if(historyItem.hasAttribute("Driver")){
                                        historuItemData.put("driver",historyItem.getAttribute("Driver"));
                                    }
                                    if(historyItem.hasAttribute("Car")){
                                        // Parentheses are stripped from the car text; for example,
                                        // "(White Sedan)" becomes "White Sedan". Without the
                                        // attribute, car is "", so the key always exists.
                                        String car = (historyItem.getAttribute("Car").toString().replace("(","").replace(")",""));
                                        historuItemData.put("car",car);
                                    } else {
                                        historuItemData.put("car","");
                                    }

                                    if(historyItem.hasAttribute("GosNumber")){
                                        String gosNumber = historyItem.getAttribute("GosNumber").toString();
                                        historuItemData.put("number",gosNumber);
                                    }
                                    // The order's addresses come from ParseUtil.parseAddressesXML
                                    // applied to the same item element.
                                    historuItemData.put("addresses",ParseUtil.parseAddressesXML(historyItem));

                                    history.add(historuItemData);
                                }
                                responseMap.put("ClientHistory",history);
                            }
                        } catch (Exception e) {
                            // Logs the error and reads ClientHistory again through
                            // ParseUtil.vectorOrElse. Its empty-Vector default means ClientHistory
                            // is always put on this path, possibly as an empty list.
                            Timber.e(e, "GetClientAddressesRequest parse");
                            // Fallback: read the list as a Vector
                            Vector<SoapObject> clientHistory = ParseUtil.vectorOrElse(response, "ClientHistory", new Vector<>());
                            List<Map<String, Object>> history = new ArrayList<>();

                            for (int i = 0; i < clientHistory.size(); i++) {
                                SoapObject historyItem = clientHistory.get(i);
                                Map<String, Object> historuItemData = new HashMap<>();
                                // The fallback copies fewer fields: no tariff, payment, online
                                // money, Equipments or DistributeNow keys, and car keeps its
                                // parentheses. A missing required attribute here throws out of the
                                // method.
                                historuItemData.put("status", historyItem.getAttribute("Status").toString());
                                historuItemData.put("cost", historyItem.getAttribute("Cost").toString());
                                historuItemData.put("time", historyItem.getAttribute("Time").toString());
                                historuItemData.put("statusCode",historyItem.getAttribute("StatusCode").toString());
                                historuItemData.put("OrderId", historyItem.getAttribute("OrderId").toString());
                                if(historyItem.hasAttribute("Driver")){
                                    historuItemData.put("driver",historyItem.getAttribute("Driver"));
                                }
                                if(historyItem.hasAttribute("Car")){
                                    historuItemData.put("car",historyItem.getAttribute("Car").toString());
                                } else {
                                    historuItemData.put("car","");
                                }

                                if(historyItem.hasAttribute("GosNumber")){
                                    historuItemData.put("number",historyItem.getAttribute("GosNumber").toString());
                                }
                                historuItemData.put("addresses",ParseUtil.parseAddressesXML(historyItem));

                                history.add(historuItemData);
                            }
                            responseMap.put("ClientHistory",history);
                        }
                    }
                    // Any received body ends the loop, so a non-"1" code or a parse failure is not
                    // retried.
                    requestCounter = 0;
                }
        }


        return responseMap;
    }

    public Observable<HashMap<String, Object>> GetClientHistoryData() {
        // The call runs inside the lambda, so it happens only when sessionAware invokes it.
        return sessionAware(() -> Observable.just(GetClientHistory()));
    }

}
