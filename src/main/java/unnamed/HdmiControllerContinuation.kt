/*
 * Forwards each value collected from hdmiController.state to onHdmiStateChanged, suspending while
 * collecting.
 */
package unnamed

suspend fun HdmiMonitor.hdmiControllerContinuation() {
    hdmiController.state.collect {
        onHdmiStateChanged(it)
    }
}
