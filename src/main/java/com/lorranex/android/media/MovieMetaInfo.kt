/*
 * Bundles nullable movie details, visible only in this file; every field except displayName must
 * be passed, even as null.
 */
package com.lorranex.android.media

private data class MovieMetaInfo(val displayName: String? = null, val posterRes: Int?, val year: String?, val genre: String?, val duration: String?, val director: String?, val cast: String?, val description: String?)
