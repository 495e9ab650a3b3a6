// Stand-in for the com.sdk.plus wake SDK's WakedType, which no registry serves here: how another app woke
// this one.
package com.sdk.plus;

public enum WakedType {
    /** Another app started the app's EnhService. */
    SERVICE
}
