// Stand-in for the Salesforce Marketing Cloud SDK (SFMCSdk API): a push service whose servers can't be reached here; its state is kept in memory.
package com.salesforce.marketingcloud.sfmcsdk.modules.push;

import com.salesforce.marketingcloud.messages.push.PushMessageManager;
import com.salesforce.marketingcloud.sfmcsdk.modules.ModuleIdentity;

/**
 * The push module: its message manager and the identity it reports under.
 */
public interface PushModuleInterface {
    PushMessageManager getPushMessageManager();

    ModuleIdentity getModuleIdentity();
}
