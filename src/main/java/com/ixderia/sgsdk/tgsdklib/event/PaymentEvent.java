/*
 * An event whose string fields, all null until set, describe one payment for the dispatcher's
 * listeners.
 */
package com.ixderia.sgsdk.tgsdklib.event;

public class PaymentEvent extends TGEvent {
	public String paymentMethod = null;
	public String productId = null;
	public String paymentAmount = null;
	public String transactionId = null;
	public String goodsAmount = null;
	public String currency = null;
	public String quantity = null;
}
