package com.drabero.com.dataobjects;

public enum TransType {
	/**
	 * getValue() returns these codes, not ordinal(). They match here only because they run 0 to 15
	 * in declaration order.
	 */
	TT_NOT_SPECIFIED(0),
	TT_SALE(1),
	TT_VALIDATION_OUTWARD(2),
	TT_UNDO_PREVIOUS_NO_REF(3),
	TT_STR_LOAD(4),
	TT_STR_AUTOLOAD(5),
	TT_VALIDATION_RETURN_JOURNEY(6),
	TT_STR_DEBIT(7),
	TT_EXCHANGE(8),
	TT_REDEEM_LOYALTY_POINTS(9),
	TT_UNDO_PREVIOUS_REF(10),
	TT_CHECK_IN(11),
	TT_CHECK_OUT(12),
	TT_ACTIVATE_STORED_TICKET(13),
	TT_RECORD_OF_MULTIPLE_LEG_JOURNEY(14),
	TT_CTA_PAYMENT_RECEIVED(15);
	;

	private int mVal;
	private TransType(int val){
		this.mVal=val;
	}

	public int getValue(){
		return mVal;
	}
}
