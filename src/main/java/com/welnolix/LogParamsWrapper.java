package com.welnolix;

public class LogParamsWrapper {
    LogParams[] Log;

    /**
     * Wraps the single params object in a one-element array; null gives an array holding null.
     */
    public LogParamsWrapper(LogParams params) {
        LogParams[] logParams = new LogParams[1];
        logParams[0] = params;
        this.Log = logParams;
    }
}
