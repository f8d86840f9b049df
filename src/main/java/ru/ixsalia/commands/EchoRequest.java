/*
 * Checks that the SOAP service answers by sending one empty Echo call, without retries. getEcho
 * reports true when the call completes without an exception and false otherwise, and does not read
 * the reply. getEchoData defers this, so every subscription sends its own call.
 */
package ru.ixsalia.commands;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.KeepAliveHttpTransportSE;

import rx.Observable;

import timber.log.Timber;

public class EchoRequest {
    private static final String METHOD = "Echo";
    private static final String ACTION = "http://soap.booking.example#Echo";

    private boolean getEcho() {
        // Параметры запроса
        SoapObject request = new SoapObject("http://soap.booking.example/", METHOD);

        // Формирование запроса
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);

        // Отправка запроса
        HttpTransportSE transportSE = new KeepAliveHttpTransportSE("https://gateway.booking.example:13440", 10000);
        transportSE.debug = false;
        // The keep-alive transport's connection is disconnected in the finally block after both
        // success and failure.
        try {
            try {
                // Запускаем запрос

                transportSE.call(ACTION, envelope);

            } catch (Exception e) {
                Timber.e(e, "LoginRequest");
                return false;
            }
        } finally {
            try {
                // An IOException while disconnecting is only logged and does not change the
                // returned result.
                transportSE.getServiceConnection().disconnect();
            } catch (IOException e) {
                Timber.e(e, "Failed to close connection");
            }
        }
        return true;

    }

    public Observable<Boolean> getEchoData() {
        return Observable.defer(() -> {
            try {
                return Observable.just(getEcho());
            } catch (Exception e) {
                Timber.e(e, "Login request error");
                return Observable.error(e);
            }
        });
    }
}
