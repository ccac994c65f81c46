/*
 * Subclass of BaseClient that holds back requests so that a synchronous one never runs alongside
 * any other. Each request is wrapped in MobileEconomyBaseRequest, which swaps in a listener that
 * calls onResponse before the caller's own listener. mExecutingQueue holds the requests already
 * passed to the base client, and mWaitQueue holds those held back, in arrival order. onResponse
 * drops the finished request and, once nothing is executing, starts waiting requests up to the
 * next synchronous one. Both lists are changed only while holding the instance lock.
 */
package com.meldelix.sdk.economy.util;

import android.content.Context;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class EconomyZNetClient extends BaseClient {

    /**
     * Requests held back until the executing ones finish, kept in the order they were added.
     */
    private List<MobileEconomyBaseRequest> mWaitQueue = new ArrayList<MobileEconomyBaseRequest>();
    /**
     * Requests already handed to the base client and not yet answered.
     */
    private List<MobileEconomyBaseRequest> mExecutingQueue = new ArrayList<MobileEconomyBaseRequest>();

    public EconomyZNetClient(Context context) {
        super(context);
    }

    /**
     * Adds a non-synchronous request to the end of the queue. See also
     * addRequestToQueue(BaseRequest, boolean).
     */
    @Override
    public void addRequestToQueue(final BaseRequest<?> request) {
        // The raw cast lets the wildcard request reach the HttpEntity overload, always as
        // non-synchronous.
        addRequestToQueue((BaseRequest) request, false);
    }

    /**
     * Adds a request to a queue of requests to be executed in the order they were added,
     * optionally synchronously. A request is executed right away when nothing is executing, or
     * when it is not synchronous, nothing is waiting and the executing requests are not
     * synchronous; otherwise it waits. Once all executing requests have returned, the waiting
     * requests are started in order up to the next synchronous one, which is executed by itself.
     *
     * @param request The {@code BaseRequest} to queue.
     * @param synchronous {@code true} if the request should be executed synchronously.
     */
    public void addRequestToQueue(BaseRequest<HttpEntity> request, boolean synchronous) {
        synchronized (this) {
            // Wrapping replaces the request's listener before the base client sees it, so every
            // completion reaches onResponse.
            MobileEconomyBaseRequest meBaseRequest =
                    new MobileEconomyBaseRequest(request, synchronous);
            boolean shouldExecute = false;
            synchronized (this) {
                // Example: if async A is executing and nothing waits, async B runs at once, but
                // sync C waits. Once C waits, a later async D also waits, because the wait queue
                // is no longer empty, which keeps arrival order.
                if (mExecutingQueue.isEmpty()
                        || !synchronous && mWaitQueue.isEmpty()
                        && !isSynchronous(mExecutingQueue.get(0))) {
                    mExecutingQueue.add(meBaseRequest);
                    shouldExecute = true;
                    EconomyLog.i("MESYNC", "executing " + meBaseRequest.toString() + "("
                            + synchronous + ")");
                } else {
                    mWaitQueue.add(meBaseRequest);
                    EconomyLog.i("MESYNC", "queuing " + meBaseRequest.toString() + "("
                            + synchronous + ")");
                }
            }
            if (shouldExecute) {
                super.addRequestToQueue(request);
            }
        }
    }

    public void onResponse(BaseRequest<?> baseRequest) {
        if (baseRequest != null) {
            ArrayList<MobileEconomyBaseRequest> executedBaseRequests =
                    new ArrayList<MobileEconomyBaseRequest>();
            synchronized (this) {
                for (MobileEconomyBaseRequest meRequest : mExecutingQueue) {
                    // Matches by equals against the wrapped request, which is the same object the
                    // listener passes back.
                    if (meRequest != null && baseRequest.equals(meRequest.mBaseRequest)) {
                        mExecutingQueue.remove(meRequest);
                        EconomyLog.i("MESYNC",
                                "finished " + meRequest.toString() + "(" + meRequest.mIsSynchronous
                                        + ")");
                        // Leaving right after the remove avoids continuing to iterate a list
                        // changed during the loop.
                        break;
                    }
                }
                // Waiting requests start only when every executing one has returned. Example: with
                // wait [A, B, C sync, D], A and B start, and C starts alone on the next empty
                // turn.
                if (mExecutingQueue.isEmpty()) {
                    for (MobileEconomyBaseRequest meRequest : mWaitQueue) {
                        boolean synchronous = isSynchronous(meRequest);
                        if (synchronous && !executedBaseRequests.isEmpty()) {
                            break;
                        } else {
                            mExecutingQueue.add(meRequest);
                            executedBaseRequests.add(meRequest);
                            EconomyLog.i("MESYNC", "queuing " + meRequest.toString() + "("
                                    + synchronous + ")");
                            if (synchronous) {
                                break;
                            }
                        }
                    }
                    // Promoted entries are removed after the loop, since the list cannot be
                    // changed while it is being iterated.
                    mWaitQueue.removeAll(executedBaseRequests);
                }
            }
            // Dispatch happens after both lists are updated and outside the lock.
            for (MobileEconomyBaseRequest meRequest : executedBaseRequests) {
                if (meRequest != null) {
                    super.addRequestToQueue(meRequest.mBaseRequest);
                }
            }
        }
    }

    private boolean isSynchronous(MobileEconomyBaseRequest mRequest) {
        return mRequest != null && mRequest.mIsSynchronous;
    }

    @Override
    public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue) {
        // Returns the queue unchanged, so dispatch order is what the queues above produce.
        return queue;
    }

    /**
     * Non-static, so its listener can call the enclosing client's onResponse.
     */
    private class MobileEconomyBaseRequest {
        BaseRequest<HttpEntity> mBaseRequest;
        boolean mIsSynchronous;

        MobileEconomyBaseRequest(final BaseRequest<HttpEntity> baseRequest,
                boolean isSynchronous) {
            mBaseRequest = baseRequest;
            final ResponseListener<HttpEntity> originalListener = mBaseRequest.getListener();
            mBaseRequest.setListener(new ResponseListener<HttpEntity>() {
                @Override
                public void onSuccess(int statusCode, Header[] responseHeaders, HttpEntity response) {
                    // onResponse runs first, so the next waiting requests are dispatched before
                    // the caller's own callback runs.
                    EconomyZNetClient.this.onResponse(baseRequest);
                    originalListener.onSuccess(statusCode, responseHeaders, response);
                }

                @Override
                public void onError(int errorCode, String errorMsg, HttpEntity errorResponse) {
                    EconomyZNetClient.this.onResponse(baseRequest);
                    originalListener.onError(errorCode, errorMsg, errorResponse);
                }
            });
            mIsSynchronous = isSynchronous;
        }
    }
}
