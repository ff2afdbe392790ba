/*
 * Shared timing values for checking and reporting the monitoring duration, in milliseconds.
 */
package unnamed

object Constants {
    /** How often the remaining monitoring time is checked, in ms. */
    const val DEFAULT_CHECK_TIME = 60_000L

    /** How often monitoring time is reported, in ms. */
    const val DEFAULT_REPORT_TIME = 60_000L
}
