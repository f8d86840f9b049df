/*
 * Requests the tariff list from the dispatch SOAP service and returns it with the reply's status.
 * GetTariffs builds the request from the input map and tries the call up to five times. On a reply
 * it reads the code and description of the return element, and only code "1" goes on to parse the
 * Tariffs list into Tariff objects, first as a SoapObject and, after any exception, again as a
 * Vector. GetTariffsData passes the call to the base class's sessionAware wrapper, and
 * isLoginScopeCacheable answers true to that base class.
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

import ru.ixsalia.structures.Tariff;

import rx.Observable;

import timber.log.Timber;

public class GetTariffsRequest extends SessionAwareRequest {
    private static final String ACTION = "http://orders.dispatch.example#GetTariffs";
    private static final String METHOD = "GetTariffs";

    public GetTariffsRequest(HashMap<String, Object> input) {
        super(input);
    }

    private HashMap<String, Object> GetTariffs() {
        HashMap<String, Object> output = new HashMap<>();
        SoapObject result = null;

        // Decremented before each call: five calls without a reply leave the loop with output
        // holding des "null" and code "-1".
        int retryCount = 5;
        while (retryCount > 0) {
            SoapObject soapObject = new SoapObject("http://orders.dispatch.example/", METHOD);
            for (Map.Entry<String, Object> entry : input.entrySet()) {
                soapObject.addProperty(entry.getKey(), entry.getValue());
            }
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(soapObject);

            HttpTransportSE ht = new HttpTransportSE("https://api.dispatch.example:13440", 10000);
            ht.debug = true;
            retryCount--;
            try {
                ht.call(ACTION, envelope);
                // These dumps are filled because debug is set on the transport.
                Timber.d("dump Request: %s", ht.requestDump);
                Timber.d("dump response: %s", ht.responseDump);
                result = (SoapObject) envelope.bodyIn;
            } catch (Exception e) {
                Timber.e(e, "GetTariffsRequest");
            }

            // The failure map uses the key des, not description, so a caller reading description
            // gets null in this case.
            if (result == null) {
                output.put("des", "null");
                output.put("code", "-1");
                continue;
            }

            try {
                // A reply replaces the failure map from earlier attempts, so des and the -1 code
                // never reach the caller once the service answers.
                output = new HashMap<>();
                SoapObject _return = (SoapObject) result.getProperty("return");
                output.put("description", _return.getAttribute("description"));
                String code = _return.getAttribute("code").toString();
                output.put("code", code);
                // Any code other than "1" returns at once with only code and description and no
                // tariffs key; for example, code "0" yields just description and code "0".
                if (!"1".equals(code)) {
                    return output;
                }
                try {
                    SoapObject Tariffs = (SoapObject) result.getProperty("Tariffs");
                    List<Tariff> tariffs = new ArrayList<>();
                    for (int i = 0; i < Tariffs.getPropertyCount(); i++) {
                        SoapObject tariffObj = (SoapObject) Tariffs.getProperty(i);
                        Tariff tariff = new Tariff();
                        if (tariffObj.hasProperty("TaxoTariffDescr"))
                            tariff.setTaxometrDescription(tariffObj.getProperty("TaxoTariffDescr").toString());
                        if (tariffObj.hasAttribute("TaxometrTariff_ID"))
                            tariff.setTaxometrTariffId(tariffObj.getAttribute("TaxometrTariff_ID").toString());
                        if (tariffObj.hasAttribute("Name"))
                            tariff.setName(tariffObj.getAttribute("Name").toString());
                        if (tariffObj.hasAttribute("TransClassName"))
                            tariff.setTransClassName(tariffObj.getAttribute("TransClassName").toString());
                        // Semicolon-separated ids are appended in order: "1;3" adds "1" and "3";
                        // String.split drops trailing empty strings, so "1;3;" also adds two, but
                        // an empty attribute adds one empty id.
                        if (tariffObj.hasAttribute("TypePay_IDs")) {
                            String[] strings = tariffObj.getAttribute("TypePay_IDs").toString().split(";");
                            for (int c = 0; c < strings.length; c++) {
                                tariff.getTypePayIds().add(strings[c]);
                            }
                        }
                        if (tariffObj.hasAttribute("Wheelchair")) {
                            String wheelchair = tariffObj.getAttribute("Wheelchair").toString();
                            // True for "true" in any letter case (Boolean.valueOf) or for "1";
                            // values such as "0", "yes" or "" give false.
                            tariff.setWheelChair(Boolean.valueOf(wheelchair) || "1".equals(wheelchair));
                        }
                        if (tariffObj.hasAttribute("OnlyNear")) {
                            String onlyNear = tariffObj.getAttribute("OnlyNear").toString();
                            tariff.setOnlyNear(Boolean.valueOf(onlyNear) || "1".equals(onlyNear));
                        }
                        if (tariffObj.hasAttribute("Id"))
                            tariff.setId(tariffObj.getAttribute("Id").toString());
                        tariffs.add(tariff);
                    }
                    output.put("tariffs", tariffs);
                } catch (final Exception e) {
                    Timber.e(e, "GetTariffsRequest parse");

                    // Fall back to reading the list as a Vector
                    Vector<SoapObject> Tariffs = (Vector<SoapObject>) result.getProperty("Tariffs");
                    List<Tariff> tariffs = new ArrayList<>();
                    for (int i = 0; i < Tariffs.size(); i++) {
                        SoapObject tariffObj = (SoapObject) Tariffs.get(i);
                        Tariff tariff = new Tariff();
                        if (tariffObj.hasAttribute("TaxometrTariff_ID"))
                            tariff.setTaxometrTariffId(tariffObj.getAttribute("TaxometrTariff_ID").toString());
                        if (tariffObj.hasProperty("TaxoTariffDescr"))
                            tariff.setTaxometrDescription(tariffObj.getProperty("TaxoTariffDescr").toString());
                        if (tariffObj.hasAttribute("Name"))
                            tariff.setName(tariffObj.getAttribute("Name").toString());
                        if (tariffObj.hasAttribute("TransClassName"))
                            tariff.setTransClassName(tariffObj.getAttribute("TransClassName").toString());
                        if (tariffObj.hasAttribute("TypePay_IDs")) {
                            String[] strings = tariffObj.getAttribute("TypePay_IDs").toString().split(";");
                            for (int c = 0; c < strings.length; c++) {
                                tariff.getTypePayIds().add(strings[c]);
                            }
                        }
                        if (tariffObj.hasAttribute("Wheelchair")) {
                            String wheelchair = tariffObj.getAttribute("Wheelchair").toString();
                            tariff.setWheelChair(Boolean.valueOf(wheelchair) || "1".equals(wheelchair));
                        }
                        if (tariffObj.hasAttribute("OnlyNear")) {
                            String onlyNear = tariffObj.getAttribute("OnlyNear").toString();
                            tariff.setOnlyNear(Boolean.valueOf(onlyNear) || "1".equals(onlyNear));
                        }
                        if (tariffObj.hasAttribute("Id"))
                            tariff.setId(tariffObj.getAttribute("Id").toString());
                        tariffs.add(tariff);
                    }
                    output.put("tariffs", tariffs);
                }
            } catch (final Exception e) {
                // Logs parse failures such as a missing return element; output then keeps whatever
                // keys were already put.
                Timber.e(e, "GetTariffsRequest parse");
            }
            // A reply ends the loop even when parsing failed, so only missing replies are retried.
            retryCount = 0;
        }

        return output;
    }

    public Observable<HashMap<String, Object>> GetTariffsData() {
        // Keys in the result map: code and description on a reply, plus tariffs only for code "1";
        // or des and code "-1" when no reply arrived.
        return sessionAware(() -> Observable.just(GetTariffs()));
    }

    @Override
    protected boolean isLoginScopeCacheable() {
        return true;
    }
}
