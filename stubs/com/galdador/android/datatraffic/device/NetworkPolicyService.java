/*
 * Stand-in for the phone's network policy service ("netpolicy"), a part of the device that the app
 * only talks to. It keeps the policies as they are set through NetworkPolicyManager and hands them
 * back; the host registers it with the service manager.
 */
package com.galdador.android.datatraffic.device;

import android.net.INetworkPolicyManager;
import android.net.NetworkPolicy;

public class NetworkPolicyService extends INetworkPolicyManager.Default {
    private NetworkPolicy[] mPolicies = new NetworkPolicy[0];

    /**
     * Anyone can set or read policies here, since no permission is checked, unlike Android's
     * service, which requires MANAGE_NETWORK_POLICY to set them.
     */
    @Override
    public synchronized void setNetworkPolicies(NetworkPolicy[] policies) {
        mPolicies = policies.clone();
    }

    @Override
    public synchronized NetworkPolicy[] getNetworkPolicies(String callingPackage) {
        return mPolicies.clone();
    }
}
