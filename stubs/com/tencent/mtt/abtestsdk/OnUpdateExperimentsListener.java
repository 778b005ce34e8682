// Stand-in for the missing parts of the mtt ABTest SDK (com.tencent.mtt.abtestsdk; the tree holds
// only ABTestApi and its request classes, and no registry serves the SDK): the answer to an experiments request.
package com.tencent.mtt.abtestsdk;

public interface OnUpdateExperimentsListener {
    void updateExperimentsSucceed();

    void updateExperimentsFailed(int errorCode, String errorMessage);
}
