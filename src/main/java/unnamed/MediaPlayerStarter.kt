package unnamed

import kotlinx.coroutines.channels.BufferOverflow
import kotlin.coroutines.EmptyCoroutineContext

class MediaPlayerStarter(
    private val mediaPlayerStarterOwner: MediaPlayerStarterOwner
) {

    suspend fun run() {
        val statePublisher = (mediaPlayerStarterOwner.mediaPlayerHelper as MediaPlayerHelper).statePublisher
        val producer = MediaPlayerStateProducer(statePublisher, null)
        // Capacity -2 is Channel.BUFFERED: the default buffer, with the producer suspending when
        // it is full.
        val flow = tj(producer, EmptyCoroutineContext, -2, BufferOverflow.SUSPEND)
        val collector = MediaPlayerStateCollector(mediaPlayerStarterOwner, 3)
        // Suspends until the flow completes or the caller is cancelled.
        flow.collect(collector)
    }
}
