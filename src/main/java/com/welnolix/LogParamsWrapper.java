package com.welnolix;

public class LogParamsWrapper {
    LogParams[] Log;

    /**
     * Wraps the single params object in a one-element array; null gives an array holding null.
     */
    public LogParamsWrapper(LogParams params) {
        this.Log = new LogParams[] { params };
    }
}
