/*
 * An account request to the partner/register path; it adds no fields.
 */
package com.ixderia.sgsdk.tgsdklib.request;

public class PartnerRegisterRequest extends AccountRequest {
	public PartnerRegisterRequest() {
		super("partner/register");
	}
}
