/* Stand-in for the push service's InstanceIdResult. */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
