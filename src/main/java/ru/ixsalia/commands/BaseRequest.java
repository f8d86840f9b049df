/*
 * Contract for a request that yields its result map as an Observable.
 */
package ru.ixsalia.commands;

import java.util.HashMap;

import rx.Observable;

public interface BaseRequest {
	Observable<HashMap<String, Object>> createRequestObservable();
}
