/*
 * Fetches a list of messages from a SOAP service. It returns a map with the service's
 * "description" and "code" and, on success, a "MessagesArray" list of MessageItem objects.
 * getMessagesList wraps fetchMessagesList in the inherited sessionAware. fetchMessagesList makes
 * up to five attempts and logs the raw request and response of every call that returns.
 */
package ru.ixsalia.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import ru.ixsalia.models.MessageItem;

import rx.Observable;

import timber.log.Timber;

public class GetMessagesListRequest extends SessionAwareRequest {

    private static final String ACTION = "http://orders.example#GetMessagesList";
    private static final String METHOD = "GetMessagesList";

    public GetMessagesListRequest(HashMap<String, Object> request) {
        super(request);
    }

    /**
     * If every attempt throws, the empty HashMap created here is returned with no "code" key.
     */
    private HashMap<String, Object> fetchMessagesList() {

        HashMap<String, Object> result = new HashMap<>();

        // Number of request attempts
        int count = 5;

        SoapObject soapResult = null;

        while (count > 0) {

            SoapObject request = new SoapObject("http://orders.example/", METHOD);

            for (Map.Entry<String, Object> entry: input.entrySet()) {
                request.addProperty(entry.getKey(), entry.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            envelope.setOutputSoapObject(request);

            HttpTransportSE transport = new HttpTransportSE("https://api.orders.example:13440", 10000);

            transport.debug = true;

            --count;

            try {

                transport.call(ACTION, envelope);

                // The dumps are filled because debug is true on the transport. They are logged
                // only when the call did not throw.
                Timber.d("dump Request: %s", transport.requestDump);
                Timber.d("dump response: %s", transport.responseDump);

                soapResult = (SoapObject) envelope.bodyIn;
            }
            catch (Exception e) {

                Timber.e(e, "GetMessagesList");
            }

            if (soapResult != null) {

                result = new HashMap<>();

                SoapObject ret = (SoapObject) soapResult.getProperty("return");

                result.put("description", ret.getAttribute("description"));

                String code = ret.getAttribute("code").toString();

                // Stores the raw attribute object rather than the string form compared against "1"
                // below.
                result.put("code", ret.getAttribute("code"));

                if (!"1".equals(code)) {
                    return result;
                }

                // If succesfully
                if (soapResult.hasProperty("Messages")) {

                    SoapObject messages = (SoapObject) soapResult.getProperty("Messages");

                    List<MessageItem> messagesArray = new ArrayList<>();

                    for (int i = 0; i < messages.getPropertyCount(); i++) {

                        SoapObject message = (SoapObject) messages.getProperty(i);

                        MessageItem item = new MessageItem();

                        item.setSenderName(message.getAttribute("SenderName").toString());
                        item.setSendTime(message.getAttribute("SendTime").toString());
                        item.setConfirmTime(message.getAttribute("ConfirmTime").toString());
                        item.setText(message.getAttribute("Text").toString());
                        item.setReceiverName(message.getAttribute("ReceiverName").toString());
                        // A TypeMessage that is not a decimal integer makes Integer.parseInt throw
                        // NumberFormatException, and nothing in this method catches it.
                        item.setTypeMessage(Integer.parseInt(message.getAttribute("TypeMessage").toString()));

                        messagesArray.add(item);
                    }

                    result.put("MessagesArray", messagesArray);
                }

                // Ends the loop after the first response that was handled.
                count = 0;
            }
        }

        return result;
    }

    public Observable<HashMap<String, Object>> getMessagesList() {

        // Observable.just receives the already fetched map, so the SOAP exchange runs when
        // sessionAware invokes this lambda.
        return sessionAware(() -> Observable.just(fetchMessagesList()));
    }
}
