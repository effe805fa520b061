/*
 * An account request to the platform/login path; it adds no fields.
 */
package com.ixderia.sgsdk.tgsdklib.request;

public class PlatformLoginRequest extends AccountRequest {
	public PlatformLoginRequest() {
		super("platform/login");
	}
}
