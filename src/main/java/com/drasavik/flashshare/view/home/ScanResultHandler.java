/*
 * Takes the result of a Wi-Fi scan started by ApSearchTask and turns it into page.hostList. The
 * results are filtered through SsidGenerator.filterOwnNetworks and the hotspot already joined is
 * dropped. hostList is replaced only when the new names differ in count, or in content or order.
 */
package com.drasavik.flashshare.view.home;

import android.net.wifi.ScanResult;

import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.wifi.AsyncOperation;
import com.drasavik.flashshare.wifi.ResultCallback;
import com.drasavik.flashshare.wifi.SsidGenerator;

import java.util.ArrayList;
import java.util.List;

final class ScanResultHandler implements ResultCallback {

	final ApSearchTask owner;

	ScanResultHandler(ApSearchTask owner) {
		this.owner = owner;
	}

	@Override
	public final void onResult(AsyncOperation.OperationResult result, Object value) {
		// This is cleared first, even when the result is null, so the next tick may start another
		// scan.
		owner.page.apConnecting = false;
		List apNames = new ArrayList();

		ArrayList apList = (ArrayList) value;
		if (apList != null) {
			apList = (ArrayList) SsidGenerator.filterOwnNetworks(apList);
			for (int i = 0; i < apList.size(); i++) {
				// The hotspot already joined, held in connectedApName, is left out.
				if (!((ScanResult) apList.get(i)).SSID.equals(owner.page.connectedApName)) {
					apNames.add(((ScanResult) apList.get(i)).SSID);
					Logger.log((new StringBuilder()).append("ap\u7684\u540D\u5B57\u662F")
							.append(((ScanResult) apList.get(i)).SSID).toString());
				}
			}

			// Old [A, B] and new [A, C] have the same size but a different toString, so hostList
			// is replaced. A new [A, B] keeps the current list object.
			if (apNames.size() != owner.page.hostList.size()) {
				owner.page.hostList = apNames;
			} else if (!owner.page.hostList.toString().equals(apNames.toString())) {
				Logger.logArgs("searchAP", new Object[] { "\u5217\u8868\u5185\u5BB9\u53D8\u4E86" });
				owner.page.hostList = apNames;
			}
		} else {
			// A null result leaves hostList unchanged.
			owner.page.errorMsg = "scanAp == null";
		}
	}
}
