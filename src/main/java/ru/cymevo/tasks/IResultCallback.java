package ru.cymevo.tasks;

/**
 * Contract for reporting a task's result, possibly null, together with its error.
 */
public interface IResultCallback {

    public static class Result {

    }

    public void onFinished(Result result, Throwable error);
}
