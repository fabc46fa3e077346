package vn.com.dorsara.cqr.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Severity {
    @SerialName("blocker") Blocker,
    @SerialName("critical") Critical,
    @SerialName("major") Major,
    @SerialName("minor") Minor,
    @SerialName("info") Info
}
