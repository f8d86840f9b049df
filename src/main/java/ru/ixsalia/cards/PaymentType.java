/*
 * Payment methods, each mapped to a fixed string id returned by getId.
 */
package ru.ixsalia.cards;

public enum PaymentType {
	CASH("1"),
	CARD_OFFLINE("3"),
	CARD_ONLINE("4"),
	BONUS("5");

	private String id;

	PaymentType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
