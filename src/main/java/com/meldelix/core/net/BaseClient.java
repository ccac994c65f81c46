package com.meldelix.core.net;

import android.content.Context;

import com.meldelix.core.net.request.BaseRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Queues requests and hands them to ConnectionManager. An immediate request (one with a listener)
 * is dispatched at once and alone; the others wait for flush() or update().
 * Each dispatch passes through preQueueDispatch, which returns the requests to send.
 */
public abstract class BaseClient implements Observer {
    private final List<BaseRequest<?>> mQueue = new ArrayList<BaseRequest<?>>();

    public BaseClient(Context context) {
        ConnectionManager.INSTANCE.init(context);
    }

    public void addRequestToQueue(BaseRequest<?> request) {
        ConnectionManager.INSTANCE.storeRequest(request);
        if (request.isImmediate()) {
            dispatch(new ArrayList<BaseRequest<?>>(Collections.singletonList(request)));
        } else {
            synchronized (mQueue) {
                mQueue.add(request);
            }
        }
    }

    public abstract List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue);

    /** Sends the waiting requests, through update(), where a client may hold them back. */
    public void flush() {
        update(null, null);
    }

    @Override
    public void update(Observable observable, Object data) {
        List<BaseRequest<?>> queue;
        synchronized (mQueue) {
            queue = new ArrayList<BaseRequest<?>>(mQueue);
            mQueue.clear();
        }
        dispatch(queue);
    }

    private void dispatch(List<BaseRequest<?>> queue) {
        List<BaseRequest<?>> toSend = preQueueDispatch(queue);
        if (toSend != null) {
            for (BaseRequest<?> request : toSend) {
                ConnectionManager.INSTANCE.execute(request);
            }
        }
    }
}
