/*
 * A one-shot Future that lets a thread wait for an asynchronous billing callback. The caller
 * starts the request, the callback passes a GoogleIabResponse and optional SKU details to
 * onResult, and get returns once the single-count latch reaches zero. cancel also releases the
 * latch, so a waiter then receives a null result.
 */
package com.evraren.purchase.google;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class GoogleIabTask implements Future<GoogleIabResponse> {

    private volatile GoogleIabResponse result = null;
    private volatile boolean cancelled = false;
    private final CountDownLatch countDownLatch = new CountDownLatch(1);

    private List<com.android.billingclient.api.SkuDetails> skuDetailsList;

    public GoogleIabTask() {
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (isDone()) {
            return false;
        }

        countDownLatch.countDown();

        cancelled = true;

        return !isDone();
    }

    @Override
    public GoogleIabResponse get() throws InterruptedException,
            ExecutionException {
        countDownLatch.await();

        return result;
    }

    public List<com.android.billingclient.api.SkuDetails> getSkuDetailsList() {
        return skuDetailsList;
    }

    @Override
    public GoogleIabResponse get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {

        // The boolean from await is ignored, so on timeout this returns the current result, which
        // is null if onResult has not run.
        countDownLatch.await(timeout, unit);

        return result;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return (countDownLatch.getCount() == 0);
    }

    public void onResult(GoogleIabResponse result, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
        this.result = result;
        this.skuDetailsList = skuDetailsList;
        // Both fields are set before countDown so a thread returning from await sees them; the
        // latch gives that ordering even for the non-volatile list.
        countDownLatch.countDown();
    }
}
