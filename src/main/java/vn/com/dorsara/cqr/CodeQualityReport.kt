/*
 * Detekt output report that converts every finding into a JSON code-quality document, uploads it
 * to a server and returns the same JSON. render turns each finding into a CodeIssue with an MD5
 * fingerprint and a mapped severity, tallies issues per severity, adds the local git user email,
 * and serializes the result. It then hands the text to sendReportToServer. Failures in the git
 * lookup and in the upload are caught, so render still returns the report.
 */
package vn.com.dorsara.cqr

import io.github.detekt.psi.toUnifiedString
import io.gitlab.arturbosch.detekt.api.Detektion
import io.gitlab.arturbosch.detekt.api.OutputReport
import io.gitlab.arturbosch.detekt.api.SeverityLevel
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import vn.com.dorsara.cqr.models.CodeIssue
import vn.com.dorsara.cqr.models.CodeQuality
import vn.com.dorsara.cqr.models.Lines
import vn.com.dorsara.cqr.models.Location
import vn.com.dorsara.cqr.models.Severity

class CodeQualityReport : OutputReport() {
    
    /**
     * File extension detekt uses for this report's output file.
     */
    override val ending = "json"
    
    private val json = Json

    private companion object {
        const val DEFAULT_API_URL = "https://reports.example/api/phpcs-reports"
        /**
         * Environment variable whose value, when set, replaces the default upload URL; it is read
         * on every send.
         */
        const val CQR_API_ENV = "CQR_API"
    }

    private val okhttpClient = OkHttpClient.Builder().build()

    override fun render(detektion: Detektion): String {

        val issues = mutableListOf<CodeIssue>()

        var blockerCount = 0
        var criticalCount = 0
        var majorCount = 0
        var minorCount = 0
        var infoCount = 0

        // Findings are grouped by rule set; the key is ignored and all groups are flattened into
        // one issue list.
        detektion.findings.forEach { (_, findings) ->
            findings.forEach { finding ->


                val digest = MessageDigest.getInstance("MD5").digest(
                    (finding.id + "|" + finding.location.filePath.relativePath + '|' + finding.startPosition)
                        .encodeToByteArray()
                )

                // Uses the relative path when there is one and otherwise the absolute path, so
                // every issue has a file location.
                val location = Location(
                    path = (finding.location.filePath.relativePath
                        ?: finding.location.filePath.absolutePath
                    ).toUnifiedString(),
                    lines = Lines(
                        begin = finding.location.source.line,
                        end = finding.location.endSource.line
                    )
                )

                // The fingerprint hashes rule id, relative path and start position, so the same
                // finding at the same place gets the same value across runs; a null relative path
                // enters the hash as the text "null".
                issues.add(
                    CodeIssue(
                        description = "${finding.id}: ${finding.messageOrDescription()}",
                        fingerprint = bytesToHex(digest),
                        severity = mapToSeverity(finding.severity),
                        location = location
                    )
                )

            }
        }

        // Counts are taken in a second pass; Blocker and Critical stay 0 because mapToSeverity
        // never returns them.
        issues.forEach { issue ->
            when (issue.severity) {
                Severity.Blocker -> blockerCount += 1
                Severity.Critical -> criticalCount += 1
                Severity.Major -> majorCount += 1
                Severity.Minor -> minorCount += 1
                Severity.Info -> infoCount += 1
            }
        }

        // Takes the first output line of `git config user.email`; no git, no configured email or
        // any exception gives an empty string.
        val user: String = try {
            val proc = Runtime.getRuntime().exec("git config user.email")
            val email = proc.inputStream.bufferedReader().use { it.readLine() }
            // Waits for git to exit after its output is read; the exit code is not checked.
            proc.waitFor()
            email ?: ""
        } catch (e: Exception) {
            ""
        }

        val codeQuality = CodeQuality(
            blockerCount = blockerCount,
            criticalCount = criticalCount,
            majorCount = majorCount,
            minorCount = minorCount,
            infoCount = infoCount,
            user = user,
            issues = issues
        )

        // This exact string is both uploaded and returned as the file content.
        val report = json.encodeToString(CodeQuality.serializer(), codeQuality)

        // send to server
        sendReportToServer(report)

        return report
    }

    /**
     * Blocking POST of the report; every exception is printed and swallowed, so an upload failure
     * never fails render.
     */
    private fun sendReportToServer(json: String) {
        try {
            // Lack of permission to read the environment falls back to the default URL.
            val apiURL: String = try {
                System.getenv(CQR_API_ENV) ?: DEFAULT_API_URL
            } catch (e: SecurityException) {
                println("Don't have permission to read environment variable '$CQR_API_ENV', use default value")
                DEFAULT_API_URL
            }

            val requestBody = json.toRequestBody("application/json".toMediaType())
            val request: Request = Request.Builder()
                .url(apiURL).post(requestBody).build()

            // Synchronous call: render waits here for the server's response.
            val response = okhttpClient.newCall(request).execute()
            println("=========================== BEGIN REPORT ===========================")
            // Only status 200 counts as success; any other code, including other 2xx codes, is
            // printed as a failure.
            if (response.code == 200) {
                println("Send report to $apiURL")
            } else {
                println("Cannot send to $apiURL -- error code ${response.code}")
            }
            response.close()
            println("=========================== END REPORT ===========================")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun mapToSeverity(level: SeverityLevel): Severity {
        return when (level) {
            SeverityLevel.ERROR -> Severity.Major
            SeverityLevel.WARNING -> Severity.Minor
            SeverityLevel.INFO -> Severity.Info
        }
    }

    /**
     * Lowercase hex encoding; the 0xff mask turns a negative byte such as -1 into "ff", and single
     * digits are zero-padded, so 0x0a becomes "0a" and a 16-byte MD5 gives 32 characters.
     */
    private fun bytesToHex(hash: ByteArray): String {
        val hexString = StringBuilder(2 * hash.size)
        for (byte in hash) {
            val hex = Integer.toHexString(0xff and byte.toInt())
            if (hex.length == 1) {
                hexString.append('0')
            }
            hexString.append(hex)
        }
        return hexString.toString()
    }
}
