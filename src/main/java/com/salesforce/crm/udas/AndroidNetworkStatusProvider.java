/*
 * Reports whether the device has a connected network by asking Android's connectivity service for
 * its active network, for use by the TCP transport.
 */
package com.salesforce.crm.udas;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.salesforce.crm.transport.TcpTransport;

public class AndroidNetworkStatusProvider implements TcpTransport.HostNetworkStatusProvider  {

	private final ConnectivityManager mgr;

	public AndroidNetworkStatusProvider(Context ctx) {
		mgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public boolean hasHostNetwork() {
		NetworkInfo ni = mgr.getActiveNetworkInfo();
		// When there is no active network, this counts as having no network.
		return ni == null || ni.getState() != NetworkInfo.State.CONNECTED ? false : true;
	}

}
