// Stands in for the native Xray library (libXray, a gomobile build of Xray-core), which is not
// served by any repository here and can't run in this build. It does no tunnelling: every
// request is answered with the failure reply the caller checks ({"success": false, ...}), so
// VaskTunnelManager reports the tunnel as FAILED and traffic stays on the direct path.
package libXray

import org.json.JSONObject

object LibXray {
    /** Takes a JSON request ({"apiVersion", "method", "payload"}) and returns a JSON reply. */
    @JvmStatic
    fun invoke(request: String): String {
        // Input that is not JSON still gets the failure reply, naming an empty method.
        val method = runCatching { JSONObject(request).optString("method") }.getOrDefault("")
        return JSONObject()
            .put("success", false)
            .put("error", "Xray native library not available ($method)")
            .toString()
    }
}
