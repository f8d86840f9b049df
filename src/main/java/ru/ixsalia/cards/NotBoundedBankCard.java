/*
 * Placeholder card for paying without a bound card; every instance returns the same fixed id and
 * label.
 */
package ru.ixsalia.cards;

public class NotBoundedBankCard implements PaymentCard {

	public static final String NOT_BOUNDED_ID = "not_bounded";

	@Override
	public String getId() {
		return NOT_BOUNDED_ID;
	}

	@Override
	public String getCardLabel() {
		return "с не привязанной карты";
	}
}
