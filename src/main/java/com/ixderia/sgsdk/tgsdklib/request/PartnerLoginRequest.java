/*
 * An account request to the partner/login path; it adds no fields.
 */
package com.ixderia.sgsdk.tgsdklib.request;

public class PartnerLoginRequest extends AccountRequest {
	public PartnerLoginRequest() {
		super("partner/login");
	}
}
