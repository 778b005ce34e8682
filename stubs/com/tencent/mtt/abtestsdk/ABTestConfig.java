// Stand-in for the missing parts of the mtt ABTest SDK (com.tencent.mtt.abtestsdk; the tree holds
// only ABTestApi and its request classes, and no registry serves the SDK): the SDK's settings.
package com.tencent.mtt.abtestsdk;

public class ABTestConfig {
    private String guid;
    private String env;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }
}
