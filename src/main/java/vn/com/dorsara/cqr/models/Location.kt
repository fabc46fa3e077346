package vn.com.dorsara.cqr.models

import kotlinx.serialization.Serializable

@Serializable
data class Location(val path: String, val lines: Lines)
