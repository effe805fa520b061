/*
 * An event with no fields; listeners tell it apart by class.
 */
package com.ixderia.sgsdk.tgsdklib.event;

public class InitFailedEvent extends TGEvent {
}
