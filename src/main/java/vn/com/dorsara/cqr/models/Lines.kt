package vn.com.dorsara.cqr.models

import kotlinx.serialization.Serializable

@Serializable
data class Lines(val begin: Int, val end: Int)
