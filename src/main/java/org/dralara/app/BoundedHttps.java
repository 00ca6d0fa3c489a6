// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import java.net.Socket;
import org.json.JSONObject;

/** HTTPS requests bounded by a wall-clock deadline and a cancellation token. */
final class BoundedHttps {
    private BoundedHttps() {
    }

    /** POSTs body to the endpoint and returns the JSON answer. */
    static JSONObject post(NetworkConfig.Endpoint endpoint, byte[] body, long deadline,
            CancelToken token) throws Exception {
        return null;
    }

    /** POSTs body to the endpoint URL plus path and returns the JSON answer. */
    static JSONObject postPath(NetworkConfig.Endpoint endpoint, String path, byte[] body,
            long deadline, CancelToken token) throws Exception {
        return null;
    }

    static final class CancelToken {
        volatile boolean cancelled;
        volatile Socket activeSocket;

        CancelToken() {
        }

        /** Marks the token cancelled and closes the open connection. */
        void cancel() {
        }

        /** Like cancel, but closes the connection without blocking the caller. */
        void cancelAsync() {
        }
    }
}
