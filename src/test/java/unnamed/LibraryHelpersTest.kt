/*
 * Checks helper types built on kotlinx coroutines, lifecycle and DataStore: a conflating state
 * flow, channel flow collection, one-at-a-time cache updates, a blocking bridge, a callback
 * runner, a lifecycle-bound block, a context element, a session fallback and small converters. The
 * suppressions and the opt-in let the test reach internal declarations such as ChannelFlow. Most
 * tests run in runBlocking on one thread, so each yield hands control over at a known point.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.io.IOException
import java.time.Instant
import java.time.ZoneOffset
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.*
import org.junit.Test

class LibraryHelpersTest {
    @Test
    fun stateFlowConflatesNotifiesAndFuses() = runBlocking {
        // The flow starts at the NULL marker, which collectors see as null.
        val flow = StateFlowImpl<String?>(StateFlowImpl.NULL)
        val seen = mutableListOf<String?>()
        val job = launch { flow.collect { seen += it } }
        yield()
        flow.value = "a"; flow.value = "b" // the collector has not run in between: only "b" reaches it
        yield()
        // Setting the value the flow already holds is not emitted again.
        flow.value = "b"
        assertFalse(flow.compareAndSet("x", "c"))
        assertTrue(flow.compareAndSet("b", null))
        yield()
        // The initial null, then b, then the null set by compareAndSet.
        assertEquals(listOf(null, "b", null), seen)
        assertEquals(1, flow.subscriptionCount.value)
        job.cancelAndJoin()
        assertEquals(0, flow.subscriptionCount.value)
        val f: Flow<String?> = flow
        // A state flow is already conflated and needs no context, so both calls return the same
        // instance. buffer(4) wraps it in a new flow whose first value is the current null.
        assertSame(f, f.conflate())
        assertSame(f, f.flowOn(Dispatchers.IO))
        assertNotSame(f, f.buffer(4))
        assertEquals(null, f.buffer(4).first())
    }

    @Test
    fun channelFlowCollectRunsProducerInOwnersContext() = runBlocking {
        val got = mutableListOf<Any?>()
        var thread = ""
        // flowOn on a flow builder yields a ChannelFlow, whose producer the helper starts.
        val owner = flow { thread = Thread.currentThread().name; emit(1); emit(2) }.flowOn(Dispatchers.IO) as ChannelFlow<Any?>
        coroutineScope { ChannelFlowCollectCoroutine({ got += it }, owner).invoke(this) }
        assertEquals(listOf<Any?>(1, 2), got)
        // Dispatchers.IO threads carry DefaultDispatcher names, so the producer ran off this
        // thread.
        assertTrue(thread, thread.startsWith("DefaultDispatcher"))
        // A producer that fails after its first emit makes the collection throw that same
        // IOException.
        val failing = flow<Any?> { emit(1); throw IOException("x") }.buffer(1) as ChannelFlow<Any?>
        val e = runCatching { coroutineScope { ChannelFlowCollectCoroutine({}, failing).invoke(this) } }.exceptionOrNull()
        assertTrue(e.toString(), e is IOException)
    }

    @Test
    fun channelCollectorRunsUpdatesOneAtATime() = runBlocking {
        val store = VersionedCache(this, 0)
        val results = List(20) { async(Dispatchers.Default) { ChannelCollector(store) { (it as Int) + 1 }.collect(this) } }.awaitAll()
        // Twenty racing updates return the distinct values 1 to 20, which holds only if each
        // update saw the previous result.
        assertEquals((1..20).toSet(), results.toSet())
        assertEquals(20, store.sink.data)
        // After twenty updates, the entry holds 20, its hash and a version of 20.
        assertEquals(CacheEntry(20, 20.hashCode(), 20), store.cacheHolder.currentState())
        val e = runCatching { ChannelCollector(store) { error("no") }.collect(this) }.exceptionOrNull()
        assertEquals("no", e?.message)
        val version = Ref.IntRef()
        // The fresh IntRef starts at 0 and comes back as 21, one past the twenty successful
        // updates. With the last argument false, the sink gets 99 while the cache holder keeps 20.
        store.cacheUpdateContinuation(store.sink, version, 99, false)
        assertEquals(21, version.element)
        assertEquals(99, store.sink.data)
        assertEquals(20, store.cacheHolder.currentState().data)
    }

    @Test
    fun blockingBridgeWaitsAgainWhenInterruptedAndRethrows() = runBlocking {
        // The thread is interrupted before the bridge starts, yet the bridge still returns the
        // block's 7. An exception from the block comes out unchanged.
        Thread.currentThread().interrupt()
        assertEquals(7, blockingBridge { delay(20); 7 })
        val e = runCatching { blockingBridge<Int> { delay(5); throw IOException("io") } }.exceptionOrNull()
        assertTrue(e.toString(), e is IOException)
    }

    @Test
    fun forEachRunnerRunsEverySnapshotCallbackAndKeepsFirstError() = runBlocking {
        val ran = mutableListOf<Int>()
        val callbacks = mutableListOf<suspend () -> Unit>()
        callbacks += { ran += 1; throw IOException("first") }
        // A callback added during the run does not run, as the runner works on a snapshot of the
        // list.
        callbacks += { ran += 2; callbacks += { ran += 9 } }
        callbacks += { ran += 3; throw IllegalStateException("second") }
        val lock = Mutex()
        // All three callbacks run. The first error is thrown with the later one attached as
        // suppressed, and the lock is released.
        val e = runCatching { suspendingForEachRunner(callbacks, lock) }.exceptionOrNull()!!
        assertEquals("first", e.message)
        assertEquals("second", e.suppressed.single().message)
        assertEquals(listOf(1, 2, 3), ran)
        assertFalse(lock.isLocked)
    }

    @Test
    fun repeatOnLifecycleRunsTheBlockWhileStarted() = runBlocking {
        lateinit var reg: LifecycleRegistry
        // createUnsafe skips the main thread check, so the runBlocking thread can move the state.
        reg = LifecycleRegistry.createUnsafe(object : LifecycleOwner { override val lifecycle get() = reg })
        reg.currentState = State.CREATED
        var runs = 0
        var active = false
        val block: suspend CoroutineScope.() -> Unit = { runs++; active = true; try { awaitCancellation() } finally { active = false } }
        val job = launch { RepeatOnLifecycleBlock(reg, State.STARTED, this, block).run() }
        yield()
        assertEquals(0, runs)
        // The block starts once the state reaches STARTED and is cancelled when the state falls
        // back to CREATED.
        reg.currentState = State.STARTED; yield()
        assertTrue(active)
        reg.currentState = State.CREATED; yield()
        assertFalse(active)
        // RESUMED is at least STARTED, so the block starts a second time.
        reg.currentState = State.RESUMED; yield()
        assertEquals(2, runs)
        reg.currentState = State.DESTROYED
        // DESTROYED ends run, so the job completes; the 2000 ms timeout fails the test rather than
        // hanging.
        withTimeout(2000) { job.join() }
        assertFalse(active)
        // On a destroyed lifecycle, run returns without starting the block.
        RepeatOnLifecycleBlock(reg, State.STARTED, this, block).run()
        assertEquals(2, runs)
    }

    @Test
    fun connectionElementTravelsInACoroutineContext() = runBlocking {
        val key = object : CoroutineContext.Key<ConnectionElement> {}
        val element = ConnectionElement(key, ConnectionWrapper("conn"))
        assertEquals("conn", withContext(element) { coroutineContext[key]?.connectionWrapper?.connection })
        // Removing its own key leaves the empty context; removing any other key leaves the element
        // unchanged.
        assertSame(EmptyCoroutineContext, element.minusKey(key))
        assertSame(element, element.minusKey(object : CoroutineContext.Key<ConnectionElement> {}))
    }

    @Test
    fun sessionFallsBackOnlyWhenFetchFailsAndAFallbackIsLeft() = runBlocking {
        val client = SessionClient(Dispatchers.Unconfined)
        // Unconfined runs the client's updates at once. The fetch always fails, and the fallback
        // makes a session whose id gains -fb.
        val engine = SessionEngine({ throw IOException() }, { Session(it.id + "-fb") }, client)
        // with no fallback left the failure reaches the caller
        assertTrue(runCatching { engine.sessionFallbackContinuation(SessionData(Session("s"), null)) }.exceptionOrNull() is IOException)
        assertNull(engine.session)
        engine.sessionFallbackContinuation(SessionData(Session("s"), "f"))
        assertEquals("s-fb", engine.session?.session?.id)
        // The fallback id is cleared, so a second failure cannot fall back again.
        assertNull(engine.session?.fallbackId)
        assertEquals("s-fb", client.current?.id)
        assertEquals("s-fb" to SessionMode.FALLBACK, engine.activeId to engine.mode)
    }

    @Test
    fun smallHelpers() {
        val i = Instant.ofEpochMilli(1_234_567)
        val o = i.atOffset(ZoneOffset.ofHours(2))
        val z = i.atZone(ZoneOffset.ofHours(-3))
        assertEquals(listOf(1_234_567L, 1234, 1_234_567, 1234, 1_234_567, 1234),
            listOf(i, i, o, o, z, z).mapIndexed { k, t -> TimeToLongConverter(k).applyAsLong(t) })
        val prefs = preferencesOf(stringPreferencesKey("a") to "1")
        // These cases fit a rule of true for ALL, and otherwise true only when some listed key is
        // missing: a is present, b is not.
        assertTrue(migrationKeysCheck(MigrationKeys.ALL, prefs))
        assertFalse(migrationKeysCheck(emptySet(), prefs))
        assertFalse(migrationKeysCheck(setOf("a"), prefs))
        assertTrue(migrationKeysCheck(setOf("a", "b"), prefs))
        assertTrue(Uptime.getUptime() > 0)
        val parent = ListState().apply { elements = ArrayList<Any>(); pending = ArrayList<Any>(); completed = ArrayList<Any>() }
        // A ListState built on a parent shares its pending list, so what the child adds shows in
        // the parent.
        ListState(parent).pending.add("p")
        assertEquals(listOf("p"), parent.pending)
        @TargetClass(String::class) class Annotated
        // The annotation is readable at run time together with its class value.
        assertEquals(String::class.java, Annotated::class.java.getAnnotation(TargetClass::class.java).value.java)
    }
}
