/*
 * Runs a caller-supplied HTTP call off the main thread and hands its outcome to a callback on the
 * main thread. The stored entity, null with the two-argument constructor, is passed to the
 * HttpFunctor. The HTTP result is wrapped in a Result, and any error is kept in a field that
 * onPostExecute reads.
 */
package ru.cymevo.tasks;

import android.os.AsyncTask;

import ru.cymevo.network.HttpClient;

public class HttpRequestTask<Entity> extends AsyncTask<String, Void, IResultCallback.Result> {

    private final IResultCallback resultCallback;
    private final Entity entity;
    private final HttpFunctor<Entity> httpExecutor;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs them in that order.
     */
    private Throwable exception;

    public HttpRequestTask(HttpFunctor<Entity>  httpExecutor, IResultCallback resultCallback) {
        this.resultCallback = resultCallback;
        this.entity = null;
        this.httpExecutor = httpExecutor;
    }

    public HttpRequestTask(Entity entity, HttpFunctor<Entity>  httpExecutor, IResultCallback resultCallback) {
        this.resultCallback = resultCallback;
        this.entity = entity;
        this.httpExecutor = httpExecutor;
    }

    @Override
    protected Result doInBackground(String... params) {
        try {
            Result r = new Result(httpExecutor.invoke(entity));
            // A non-zero rc records the HTTP error but still returns the Result, so the callback
            // gets both.
            if(null != r.httpResult && 0 != r.httpResult.rc) {
                exception = r.httpResult.error;
            }
            return r;
        }catch(Throwable e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(IResultCallback.Result result) {
        if(null != resultCallback) {
            if(null != result)
                resultCallback.onFinished(result, exception);
            else
                resultCallback.onFinished(result, null != exception ? exception : new RuntimeException("Unknown error"));
        }
    }

    public interface HttpFunctor<Entity> {
        HttpClient.Result invoke(Entity context);
    }

    public final static class Result extends IResultCallback.Result {

        public HttpClient.Result httpResult;

        public Result(HttpClient.Result result) {
            this.httpResult = result;
        }
    }
}
