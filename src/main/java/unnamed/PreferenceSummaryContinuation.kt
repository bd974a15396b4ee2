/*
 * Sets the given text as the preference's summary.
 */
package unnamed

import androidx.preference.Preference

suspend fun preferenceSummaryContinuation(preference: Preference, summary: String) {
    preference.summary = summary
}
