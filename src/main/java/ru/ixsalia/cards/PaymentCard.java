/*
 * Common view of a payment card: a string id and a display label.
 */
package ru.ixsalia.cards;

public interface PaymentCard {
	String getId();

	String getCardLabel();
}
