// Stand-in for the Salesforce Marketing Cloud SDK (SFMCSdk API): a push service whose servers can't be reached here; its state is kept in memory.
package com.salesforce.marketingcloud.sfmcsdk.modules;

import com.salesforce.marketingcloud.sfmcsdk.components.identity.Identity;

/**
 * A module's view of the SDK identity: the profile id last set there, null until then.
 */
public class ModuleIdentity {
    private final Identity identity;

    public ModuleIdentity(Identity identity) {
        this.identity = identity;
    }

    public String getProfileId() {
        return identity.getProfileId();
    }
}
