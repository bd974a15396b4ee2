package unnamed

/**
 * Requests layout update.
 */
fun LayoutTarget.layoutRequestContinuation() {
    requestLayout()
}
