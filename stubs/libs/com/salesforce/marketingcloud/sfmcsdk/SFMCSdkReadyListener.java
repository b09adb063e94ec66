// Stand-in for the Salesforce Marketing Cloud SDK (SFMCSdk API): a push service whose servers can't be reached here; its state is kept in memory.
package com.salesforce.marketingcloud.sfmcsdk;

public interface SFMCSdkReadyListener {
    void ready(SFMCSdk sdk);
}
