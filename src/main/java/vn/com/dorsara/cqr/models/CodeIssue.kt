/*
 * Serializable record of one reported finding, with its message, fingerprint, severity and
 * location.
 */
package vn.com.dorsara.cqr.models

import kotlinx.serialization.Serializable

@Serializable
data class CodeIssue(val description: String, val fingerprint: String, val severity: Severity, val location: Location)
