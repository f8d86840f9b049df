/*
 * Opens a server session with a CreateSession SOAP call and stores the returned session id in
 * AppSettings. It extends no base class and takes its input map directly. The call is retried up
 * to five times until a body arrives. The reply is parsed outside any try, so parse exceptions
 * propagate to CreateSessionData, which turns them into an Observable error.
 */
package ru.ixsalia.commands;

import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import ru.ixsalia.AppSettings;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;

import timber.log.Timber;

public class CreateSessionRequest {
	private final HashMap<String, Object> input;
	private static final String METHOD="CreateSession";
	private static final String ACTION = "http://soap.booking.example#CreateSession";
	public CreateSessionRequest(HashMap<String, Object> input) {
		super();
		this.input = input;
	}
	private HashMap<String, Object> CreateSession(){
		HashMap<String, Object> output=new HashMap<>();
		SoapObject resultRequestSOAP = null;
		// Параметры запроса
		boolean rep=true;
		for (int i=5;i>0&& rep;i--){
			SoapObject request = new SoapObject("http://soap.booking.example/", METHOD);
			for (java.util.Map.Entry<String, Object> entry : input
					.entrySet()) {
				request.addProperty(entry.getKey(), entry.getValue());
			}
			//Формирование запроса
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			//Отправка запроса
			HttpTransportSE transportSE = new HttpTransportSE("https://gateway.booking.example:13440",10000);
			transportSE.debug=true;
			try {
				// Запускаем запрос
				transportSE.call(ACTION, envelope);

				resultRequestSOAP = (SoapObject) envelope.bodyIn;}
			catch (Exception e) {
				Timber.e(e, "CreateSessionRequest");
			}
			if(resultRequestSOAP!=null) rep=false;
			else continue;			

			output=new HashMap<>();
			// SessionId is optional here, while return, with its description and code attributes,
			// is required.
			if(resultRequestSOAP.hasProperty("SessionId"))
				output.put("SessionId", resultRequestSOAP.getProperty("SessionId"));
			SoapObject ret = (SoapObject) resultRequestSOAP.getProperty("return");
			output.put("description", ret.getAttribute("description"));
			output.put("code", ret.getAttribute("code"));			
		}
		return output;
	}

	/**
	 * The call is deferred, so each subscription sends a new request. doOnNext stores the session
	 * id only after a successful emission. The value passes through toString and Long.valueOf, so
	 * SessionId must be present and numeric, otherwise the stream fails.
	 */
	public Observable<HashMap<String, Object>> CreateSessionData() {

		// В .doOnNext логика сохранения сесси
		return Observable.defer(new Func0<Observable<HashMap<String, Object>>>() {
			@Override
			public Observable<HashMap<String, Object>> call() {
				try {
					return Observable.just(CreateSession());
				} catch (Exception e) {
					Timber.e(e, "CreateSessionRequest parse");
					return Observable.error(e);
				}
			}
		}).doOnNext(new Action1<HashMap<String, Object>>() {
			@Override
			public void call(HashMap<String, Object> map) {
				AppSettings.setSessionId(Long.valueOf(map.get("SessionId").toString()));
			}
		});
	}
}
