/*
 * Declares a single callback that receives IPMComEvent objects, as a standard EventListener.
 */
package com.drasavik.flashshare.listeners;

import com.drasavik.flashshare.ipmsg.IPMComEvent;

import java.util.EventListener;

public interface IpMessageListener extends EventListener {
	public void receive(IPMComEvent evt);
}
