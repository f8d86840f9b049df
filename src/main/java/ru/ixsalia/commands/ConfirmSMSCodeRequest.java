/*
 * Sends a ConfirmSMSCode SOAP call and turns the reply into a map of credentials, card type and
 * result code, plus an account list when several accounts come back. The call is retried up to
 * five times until a response body arrives. That body is then parsed once by ConfirmSMSCode, which
 * hands the ClientPasswords element to parseMultipleAccounts. ConfirmSMSCodeData wraps the work in
 * the inherited sessionAware call and emits the map as a single item.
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

import ru.ixsalia.structures.OrderPathPoint;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class ConfirmSMSCodeRequest extends SessionAwareRequest {

	private static final String METHOD = "ConfirmSMSCode";
	private static final String ACTION = "http://soap.booking.example#ConfirmSMSCode";

	public ConfirmSMSCodeRequest(HashMap<String, Object> input) {
		super(input);
	}

	private HashMap<String, Object> ConfirmSMSCode() {
		HashMap<String, Object> output = new HashMap<>();
		SoapObject resultRequestSOAP = null;

		boolean rep = true;
		for (int i = 5; i > 0 && rep; i--) {
			// Параметры запроса
			SoapObject request = new SoapObject("http://soap.booking.example/", METHOD);

			for (java.util.Map.Entry<String, Object> entry : input.entrySet()) {
				// Keys containing Point and the TimeOn key are left out of this request; every
				// other input entry is sent as a plain property.
				if (entry.getKey().toString().contains("Point") == false && entry.getKey().toString().equals("TimeOn") == false)
					request.addProperty(entry.getKey(), entry.getValue());

			}

			// Формирование запроса
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Uses non-.NET encoding with no xsi:type attributes and no id/root adornments, and
			// registers OrderPathPoint under the service namespace.
			envelope.dotNet = false;
			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);
			envelope.addMapping("http://soap.booking.example/", "OrderPathPoint", OrderPathPoint.class);
			envelope.setOutputSoapObject(request);

			// Отправка запроса
			HttpTransportSE transportSE = new HttpTransportSE("https://gateway.booking.example:13440", 10000);
			transportSE.debug = true;
			try {
				// Запускаем запрос
				transportSE.call(ACTION, envelope);

				resultRequestSOAP = (SoapObject) envelope.bodyIn;

			} catch (Exception e) {
				Timber.e(e, "ConfirmSMSCodeRequest");
			}
			if (resultRequestSOAP != null)
				rep = false;
			else {
				// Marks a failed attempt. A later successful attempt replaces output with a fresh
				// map, so des survives only when all five attempts fail; for example, one failure
				// followed by a success yields no des entry.
				output.put("des", "null");
				continue;
			}

			try {
				// Login, Password and CardType are read with getProperty, which throws when one is
				// missing. The catch then keeps whatever was put so far. For example, if
				// parseMultipleAccounts throws, output holds User, Password and CardTypeId but no
				// description or code.
				output = new HashMap<>();
				SoapObject ret = (SoapObject) resultRequestSOAP.getProperty("return");
				String login = resultRequestSOAP.getProperty("Login").toString();
				String password = resultRequestSOAP.getProperty("Password").toString();
				String cardType = resultRequestSOAP.getProperty("CardType").toString();
				if (login != null)
					output.put("User", login.toString());

				if (password != null)
					output.put("Password", password.toString());

				if (cardType != null)
					output.put("CardTypeId", cardType.toString());

				// The Accounts entry is stored only for two or more accounts; zero or one account
				// leaves it out.
				List<Map<String, Object>> parseResult = parseMultipleAccounts(resultRequestSOAP);

				if (parseResult.size() > 1) {
					output.put("Accounts", parseResult);
				}

				output.put("description", ret.getAttribute("description"));
				output.put("code", ret.getAttribute("code"));
			} catch (Exception e) {
				Timber.e(e, "ConfirmSMSCodeRequest parse");
			}

		}
		return output;
	}

	/**
	 * Reads each child of ClientPasswords, in server order, into a map with Login, Password, Name,
	 * OrgName and CardType; without that element it returns an immutable empty list. Name and
	 * OrgName become null when absent. Login, Password and CardType are required, and CardType
	 * must parse as a long, or the NumberFormatException reaches the caller's catch.
	 */
	private List<Map<String, Object>> parseMultipleAccounts(SoapObject resultRequestSOAP) {
		if (resultRequestSOAP.hasProperty("ClientPasswords")) {
			List<Map<String, Object>> accounts = new ArrayList<>();
			SoapObject clientPasswords = (SoapObject) resultRequestSOAP.getProperty("ClientPasswords");
			for (int i = 0; i < clientPasswords.getPropertyCount(); i++) {
				SoapObject soapObject = (SoapObject) clientPasswords.getProperty(i);
				String login = soapObject.getAttribute("Login").toString();
				String password = soapObject.getAttribute("Password").toString();
				String name = soapObject.hasAttribute("Name") ? soapObject.getAttribute("Name").toString() : null;
				String orgName = soapObject.hasAttribute("OrgName") ? soapObject.getAttribute("OrgName").toString() : null;
				long cardType = Long.parseLong(soapObject.getAttribute("CardType").toString());
				Map<String, Object> map = new HashMap<>();
				map.put("Login", login);
				map.put("Password", password);
				map.put("Name", name);
				map.put("OrgName", orgName);
				map.put("CardType", cardType);
				accounts.add(map);
			}

			return accounts;
		}

		return Collections.emptyList();
	}

	public Observable<HashMap<String, Object>> ConfirmSMSCodeData() {
		return sessionAware(new Func0<Observable<HashMap<String, Object>>>() {
			@Override
			public Observable<HashMap<String, Object>> call() {
				return Observable.just(ConfirmSMSCode());
			}
		});
	}
}
