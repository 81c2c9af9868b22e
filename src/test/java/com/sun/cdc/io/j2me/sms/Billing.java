package com.sun.cdc.io.j2me.sms;

/** Test side only: switches the billing stand-in (Protocol) to paid and back. */
public final class Billing {
	public static void setPaid(boolean paid) {
		Protocol.paid = paid;
	}
}
