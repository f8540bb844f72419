package com.welnolix;

public final class Manifest {
    /**
     * The nesting mirrors the platform layout, so references read Manifest.permission.C2D_MESSAGE.
     */
    public static final class permission {
        /**
         * Permission required to receive GCM messages
         */
        public static final String C2D_MESSAGE="com.liverpoolfcfancal.permission.C2D_MESSAGE";
    }
}
