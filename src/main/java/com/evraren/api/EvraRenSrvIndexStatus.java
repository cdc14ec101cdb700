/*
 * Process-wide record of the hub server selection, lazily created as a singleton. It holds which
 * HUB_SRV was last settled, whether that attempt failed, and a separate processing flag. It starts
 * as no server and failed. initEvraRenSrvIndexStatus resets the first two but leaves the
 * processing flag as it was.
 */
package com.evraren.api;

class EvraRenSrvIndexStatus {
    private boolean mIsFailedHubSrvIdx;
    private HUB_SRV mDoneHubSrvIdx;
    private boolean mIsProcessing;

    private static EvraRenSrvIndexStatus sInstance = null;

    public static EvraRenSrvIndexStatus getInstance() {
        if (sInstance == null) {
            sInstance = new EvraRenSrvIndexStatus();
        }

        return sInstance;
    }

    private EvraRenSrvIndexStatus() {
        mDoneHubSrvIdx = null;
        // Starts as failed, so before any result is recorded, getIsFailedHubSrvIdx reports true.
        mIsFailedHubSrvIdx = true;
        mIsProcessing = false;
    }

    public void initEvraRenSrvIndexStatus() {
        mDoneHubSrvIdx = null;
        mIsFailedHubSrvIdx = true;
    }

    /**
     * Server and failure flag are written together, so a caller reads them as one result.
     */
    public void setDoneHubSrvIdx(HUB_SRV newHubSrvIdx, boolean isFailedRequest) {
        mDoneHubSrvIdx = newHubSrvIdx;
        mIsFailedHubSrvIdx = isFailedRequest;
    }

    public HUB_SRV getDoneHubSrvIdx() {
        return mDoneHubSrvIdx;
    }

    public boolean getIsFailedHubSrvIdx() {
        return mIsFailedHubSrvIdx;
    }

    public boolean getIsProcessing() {
        return mIsProcessing;
    }

    public void setIsProcessing(boolean isProcessing) {
        mIsProcessing = isProcessing;
    }
}
