/*
 * An account request to the platform/register path; it adds no fields.
 */
package com.ixderia.sgsdk.tgsdklib.request;

public class PlatformRegisterRequest extends AccountRequest {
	public PlatformRegisterRequest() {
		super("platform/register");
	}
}
