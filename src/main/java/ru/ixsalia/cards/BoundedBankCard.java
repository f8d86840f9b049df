/*
 * A bank card bound by a binding id, which serves as its PaymentCard id and is the only field used
 * for equality and hashing.
 */
package ru.ixsalia.cards;

public class BoundedBankCard implements PaymentCard {
	private final String bindingId;
	private final String maskedPan;
	private final String expiryDate;

	public BoundedBankCard(String bindingId, String maskedPan, String expiryDate) {
		this.bindingId = bindingId;
		this.maskedPan = maskedPan;
		this.expiryDate = expiryDate;
	}

	@Override
	public String getId() {
		return bindingId;
	}

	public String getBindingId() {
		return bindingId;
	}

	public String getMaskedPan() {
		return maskedPan;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	@Override
	public String getCardLabel() {
		// Masks of up to four characters are shown whole; longer ones keep only the last four,
		// e.g. a 16-character mask ending in 1234 becomes "**** 1234".
		if (maskedPan.length() < 5) {
			return maskedPan;
		}

		return String.format("**** %s", maskedPan.substring(maskedPan.length() - 4));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		BoundedBankCard card = (BoundedBankCard) o;
		// Only bindingId is compared, so cards with a different PAN or expiry but the same binding
		// are equal.
		return bindingId != null ? bindingId.equals(card.bindingId) : card.bindingId == null;
	}

	@Override
	public int hashCode() {
		return bindingId != null ? bindingId.hashCode() : 0;
	}
}
