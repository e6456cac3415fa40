package com.sellelix.aijian.util;

/**
 * Progress of RetrofitHelper.download; every callback arrives on the main thread.
 */
public interface DownloadListener {
    void onStart();

    /** Percent 0..100; not called when the server sends no length. */
    void onProgress(int progress);

    void onFinish(String path);

    void onFail(String errorInfo);
}
