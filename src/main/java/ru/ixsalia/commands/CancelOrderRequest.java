/*
 * Sends a CancelOrder SOAP call built from every input entry and reduces the reply to its result
 * code. The call is retried up to five times until a response body arrives, and only that first
 * body is parsed. CancelOrderData runs the work inside the inherited sessionAware wrapper and
 * emits the resulting map as a single item.
 */
package ru.ixsalia.commands;

import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class CancelOrderRequest extends SessionAwareRequest {

	private static final String METHOD = "CancelOrder";
	private static final String ACTION = "http://soap.booking.example#CancelOrder";

	public CancelOrderRequest(HashMap<String, Object> input) {
		super(input);
	}

	private HashMap<String, Object> CancelOrder() {
		HashMap<String, Object> output = new HashMap<>();
		SoapObject resultRequestSOAP = null;

		boolean rep = true;
		// Up to five attempts are made; rep turns false once a body has been received, which ends
		// the loop after the parse step. If all five attempts fail, the empty map created above is
		// returned.
		for (int i = 5; i > 0 && rep; i--) {
			// Параметры запроса
			SoapObject request = new SoapObject("http://soap.booking.example/", METHOD);

			for (java.util.Map.Entry<String, Object> entry : input.entrySet()) {
				request.addProperty(entry.getKey(), entry.getValue());
			}

			// Формирование запроса
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);

			// Отправка запроса
			HttpTransportSE transportSE = new HttpTransportSE("https://gateway.booking.example:13440", 10000);
			transportSE.debug = true;
			try {
				// Запускаем запрос
				transportSE.call(ACTION, envelope);
				Timber.d("dump Request: %s", transportSE.requestDump);
				Timber.d("dump response: %s", transportSE.responseDump);

				resultRequestSOAP = (SoapObject) envelope.bodyIn;
			} catch (Exception e) {
				Timber.e(e, "CancelOrderRequest");
			}
			if (resultRequestSOAP != null)
				rep = false;
			else
				continue;

			try {
				output = new HashMap<>();
				SoapObject ret = (SoapObject) resultRequestSOAP.getProperty("return");
				// Any exception while reading the return element or its code attribute is logged
				// and leaves output as the empty map just created.
				output.put("code", ret.getAttribute("code").toString());
			} catch (Exception e) {
				Timber.e(e, "CancelOrderRequest parse");
			}
		}
		return output;
	}

	public Observable<HashMap<String, Object>> CancelOrderData() {
		return sessionAware(new Func0<Observable<HashMap<String, Object>>>() {
			@Override
			public Observable<HashMap<String, Object>> call() {
				return Observable.just(CancelOrder());
			}
		});
	}
}
