// Stand-in for the Salesforce Marketing Cloud SDK (SFMCSdk API): a push service whose servers can't be reached here; its state is kept in memory.
package com.salesforce.marketingcloud.sfmcsdk.components.identity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The contact the SDK reports as: profile id (the contact key) and profile attributes, kept in
 * memory and readable back.
 */
public class Identity {
    private volatile String profileId;
    private final Map<String, String> profileAttributes = Collections.synchronizedMap(new HashMap<>());

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileAttribute(String key, String value) {
        profileAttributes.put(key, value);
    }

    public Map<String, String> getProfileAttributes() {
        return profileAttributes;
    }
}
