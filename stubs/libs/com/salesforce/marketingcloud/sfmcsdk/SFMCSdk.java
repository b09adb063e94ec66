// Stand-in for the Salesforce Marketing Cloud SDK (SFMCSdk API): a push service whose servers can't be reached here; its state is kept in memory.
package com.salesforce.marketingcloud.sfmcsdk;

import com.salesforce.marketingcloud.messages.push.PushMessageManager;
import com.salesforce.marketingcloud.sfmcsdk.components.identity.Identity;
import com.salesforce.marketingcloud.sfmcsdk.modules.ModuleIdentity;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener;

/**
 * The one SDK instance of the process. requestSdk hands it over at once (the real SDK waits until
 * it is configured); mp hands over its push module.
 */
public class SFMCSdk {
    private static final SFMCSdk INSTANCE = new SFMCSdk();

    private final Identity identity = new Identity();
    private final PushMessageManager pushMessageManager = new PushMessageManager();
    private final ModuleIdentity moduleIdentity = new ModuleIdentity(identity);
    private final PushModuleInterface pushModule = new PushModuleInterface() {
        @Override public PushMessageManager getPushMessageManager() { return pushMessageManager; }
        @Override public ModuleIdentity getModuleIdentity() { return moduleIdentity; }
    };

    private SFMCSdk() {}

    public static void requestSdk(SFMCSdkReadyListener listener) {
        listener.ready(INSTANCE);
    }

    public void mp(PushModuleReadyListener listener) {
        // Calls back at once on the calling thread; the real SDK calls back once its push module
        // has initialized.
        listener.ready(pushModule);
    }

    public Identity getIdentity() {
        return identity;
    }
}
