package com.welnolix;

public class Debug {

    public static final String TAG = "__WELNOLIX__";

    /**
     * The body is empty, so nothing is logged, yet callers still build their argument strings.
     */
    public static void print(Object...arguments)
    {
    }
}
