package com.ixderia.sgsdk.tgsdklib.event;

// What the EventDispatcher hands to its listeners.
public abstract class TGEvent {
}
