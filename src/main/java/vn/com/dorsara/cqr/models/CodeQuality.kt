package vn.com.dorsara.cqr.models

import kotlinx.serialization.Serializable

/**
 * The whole report: the count of each severity, the git user's email and the findings.
 */
@Serializable
data class CodeQuality(
    val blockerCount: Int,
    val criticalCount: Int,
    val majorCount: Int,
    val minorCount: Int,
    val infoCount: Int,
    val user: String,
    val issues: List<CodeIssue>
)
