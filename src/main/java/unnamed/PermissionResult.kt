package unnamed

/** The answer to a permission request. */
data class PermissionResult(val requestCode: Int, val granted: Boolean)
