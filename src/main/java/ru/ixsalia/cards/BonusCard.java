/*
 * Immutable bonus-card value implementing PaymentCard; its id comes from the card number and its
 * label from the type name, alongside a type id and a balance.
 */
package ru.ixsalia.cards;

import java.math.BigDecimal;

public class BonusCard implements PaymentCard {
	private final String cardNumber;
	private final long typeId;
	private final String typeName;
	private final BigDecimal balance;

	public BonusCard(String cardNumber, long typeId, String typeName, BigDecimal balance) {
		super();
		this.cardNumber = cardNumber;
		this.typeId = typeId;
		this.typeName = typeName;
		this.balance = balance;
	}

	@Override
	public String getId() {
		// String.valueOf turns a null card number into the text "null" rather than returning null.
		return String.valueOf(cardNumber);
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public long getTypeId() {
		return typeId;
	}

	@Override
	public String getCardLabel() {
		return typeName;
	}

	public String getTypeName() {
		return typeName;
	}

	public BigDecimal getBalance() {
		return balance;
	}
}
