/*
 * The step to run when an asynchronous setup action ends, as requestGuestToken does on success and
 * failure alike.
 */
package com.lanmetra.util;

public interface SetupTask {
    void run();
}
