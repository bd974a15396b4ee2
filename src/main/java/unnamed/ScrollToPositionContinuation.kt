package unnamed

/**
 * Moves the current target of the container to the given position, if there is a target.
 *
 * @param left Left coordinate of the position.
 * @param top Top coordinate of the position.
 */
fun ScrollContainer.scrollToPositionContinuation(left: Int, top: Int) {
    val target = layoutTarget()
    // Does nothing without a target; a target that is not a PageView throws ClassCastException.
    if (target != null) {
        (target as PageView).setPosition(left, top)
    }
}
