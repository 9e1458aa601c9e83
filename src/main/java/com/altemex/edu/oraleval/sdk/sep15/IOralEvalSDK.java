package com.altemex.edu.oraleval.sdk.sep15;

/**
 * One evaluation session, made by OralEvalSDKFactory.start. stop() ends the recording and has it
 * scored (result in ICallback.onStop); cancel() drops it (ICallback.onCancel).
 */
public interface IOralEvalSDK {

    /**
     * In Session only a running session becomes stopped; after cancel() this does nothing.
     */
    void stop();

    /**
     * Wins over stop(), even while scoring runs; a result that arrives later is dropped and
     * onCancel is sent.
     */
    void cancel();

    /** Why a session ended with a result. */
    enum EndReason {
        /** stop() was called. */
        USER_ACTION
    }

    /** Offline-engine error; the online path reports NO_ERROR. */
    enum OfflineSDKError {
        NO_ERROR
    }

    /** All callbacks come on the session's worker thread. */
    interface ICallback {
        /**
         * audioId counts up from 1 across all sessions in the process.
         */
        void onStart(IOralEvalSDK sdk, int audioId);

        void onCancel();

        void onError(IOralEvalSDK sdk, SDKError error, OfflineSDKError ofError);

        void onStop(IOralEvalSDK sdk, String resultJson, boolean offline, String url, EndReason reason);

        void onVolume(IOralEvalSDK sdk, int volume);

        void onAudioData(IOralEvalSDK sdk, byte[] data, int offset, int len);

        void onOpusData(IOralEvalSDK sdk, byte[] data, int offset, int len);

        void onStartOralEval();

        void onAsyncResult(IOralEvalSDK sdk, String url);
    }
}
