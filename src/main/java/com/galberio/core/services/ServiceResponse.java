package com.galberio.core.services;

/**
 * All services MUST return ServiceResponse object.
 * <p/>
 * <b>ServiceResponse</b> contains:
 * <li>Raw String response from the server; (Java objects might be generated from JSON)
 * <li>Severity of the response (warning or fatal error).
 * <p/>
 *
 */
public class ServiceResponse {
    /**
     * The level checks below compare by reference, so levels must be these exact constants, not
     * equal strings built elsewhere.
     */
    public final static String SEVERE = "severe";
    public final static String FATAL = "fatal";
    public final static String OK = "ok";
    public final static String ERROR = "error";

    private String response;
    private String errorLevel;

    /**
     * The accessors are synchronized so a response filled on the worker thread is seen correctly
     * when read on another thread.
     */
    public synchronized String getResponse() {
        return response;
    }

    public synchronized void setResponse(String response) {
        this.response = response;
    }

    public synchronized String getErrorLevel() {
        return errorLevel;
    }

    public synchronized void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    /**
     * Reference comparison. It is true only when the level was set from the ERROR constant.
     */
    public synchronized boolean isError() {
        return errorLevel == ERROR;
    }

    public synchronized boolean isSuccess() {
        return errorLevel == OK;
    }

    public synchronized boolean isFatal() {
        return errorLevel == FATAL;
    }

    public synchronized boolean isSevere() {
        return errorLevel == SEVERE;
    }

    public synchronized String toString() {
        return "[ServiceResponse errorLevel = " + errorLevel + ", response = " + response + "]";
    }
}
