/*
 * An account request to the partner/bind path; it adds no fields.
 */
package com.ixderia.sgsdk.tgsdklib.request;

public class PartnerBindRequest extends AccountRequest {
	public PartnerBindRequest() {
		super("partner/bind");
	}
}
