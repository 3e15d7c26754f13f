/*
 * Names the three backend targets: local, production, or a custom one.
 */
package com.lorranex.android.ui

enum class VaskBackendEnvironmentMode { Local, Production, Custom }
