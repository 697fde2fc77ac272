package com.drasavik.flashshare.share;

import com.drasavik.flashshare.ipmsg.IPMAddress;

/**
 * Told when a peer has fetched this phone's app list.
 */
public interface TransferListener {
	public void onPeerFound(IPMAddress address);
}
