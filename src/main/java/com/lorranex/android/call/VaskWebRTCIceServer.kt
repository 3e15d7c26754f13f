/*
 * One ICE server entry: URLs with optional username, credential, region and host.
 */
package com.lorranex.android.call

data class VaskWebRTCIceServer(
  val urls: List<String>,
  val username: String? = null,
  val credential: String? = null,
  val region: String? = null,
  val host: String? = null,
)
