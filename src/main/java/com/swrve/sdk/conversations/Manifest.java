/*
 * Exposes the cloud-to-device messaging permission name as a compile-time string constant.
 */
package com.swrve.sdk.conversations;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.pelleria.StarTrekTimelines.permission.C2D_MESSAGE";
    }
}
