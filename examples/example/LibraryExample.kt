/*
 * Calls each library class the way an outside caller would and prints the results. A
 * ClassDescriptorResolver works over one package fragment and a cache. A
 * CompositeMemberContributor is built from two Typing contributors. A SuspendLock is taken and
 * then woken from a coroutine. An AudioPlayer's helpers read and drive a PlaybackEngine in
 * seconds.
 */
package example

import app.selvoza.ClassDescriptorResolver
import app.selvoza.CompositeMemberContributor
import app.selvoza.MemberContributor
import app.sync.LockOwner
import app.sync.SuspendLock
import descriptorimpl.PropertyDescriptor
import descriptors.ClassDescriptor
import expo.modules.audio.AudioPlayer
import expo.modules.audio.EnginePlayer
import javacomponents.JavaResolverCache
import javamodel.ClassOrigin
import javamodel.JavaClass
import javaresolve.PackageFragment
import javaresolve.PackageFragmentProvider
import javaresolve.ResolverContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import names.FqName
import names.Name
import org.junit.Test
import playback.PlaybackEngine
import runtime.ScopeOwner

/**
 * The library classes, called as their outside callers do. Run: mvn -B -ntp test -Dtest=LibraryExample
 */
class LibraryExample {
  @Test
  fun run() {
    val inner = ClassDescriptor(Name("Entry"))
    val map = ClassDescriptor(Name("Map"), listOf(inner))
    // Binary classes are looked up in the java.util fragment, and nested ones inside their outer
    // class; source classes come only from the cache, which here holds app.Main.
    val resolver = ClassDescriptorResolver(
      PackageFragmentProvider(listOf(PackageFragment(FqName("java.util"), listOf(map)))),
      JavaResolverCache(mapOf(FqName("app.Main") to ClassDescriptor(Name("Main"))))
    )
    val mapClass = JavaClass(FqName("java.util.Map"), Name("Map"), ClassOrigin.BINARY)
    // The expected output is Map, Entry and Main, then null for app.Other, a source class that the
    // cache does not hold.
    for (javaClass in listOf(
      mapClass,
      JavaClass(FqName("java.util.Map.Entry"), Name("Entry"), ClassOrigin.BINARY, mapClass),
      JavaClass(FqName("app.Main"), Name("Main"), ClassOrigin.SOURCE),
      JavaClass(FqName("app.Other"), Name("Other"), ClassOrigin.SOURCE)
    )) {
      println("resolveClassDescriptor(${javaClass.fqName()!!.asString}, ${javaClass.origin()}) -> " +
        resolver.resolveClassDescriptor(javaClass)?.name?.identifier)
    }

    // Each Typing replaces the property's type, so folding through Int and then Long leaves type
    // Long, while collectFunctions concatenates to toInt(), toLong().
    val composite = CompositeMemberContributor(listOf(Typing("Int"), Typing("Long")))
    val property = PropertyDescriptor(Name("count"), "?")
    println("collectProperty(count: ?) through [Int, Long] -> " + composite.collectProperty(map, property, ResolverContext()))
    println("collectFunctions -> " + composite.collectFunctions(map, ResolverContext()))

    val lock = SuspendLock()
    // The second tryLock fails even with a new owner, because the slot is taken no matter who
    // asks.
    println("tryLock -> " + lock.tryLock(LockOwner()) + ", again -> " + lock.tryLock(LockOwner()))
    runBlocking {
      // UNDISPATCHED runs lock() at once up to its suspension, so isCompleted is false before
      // wakeNext and the check does not depend on scheduling.
      val waiter = launch(start = CoroutineStart.UNDISPATCHED) { lock.lock() }
      println("lock() while locked: suspended -> " + !waiter.isCompleted)
      lock.wakeNext()
      waiter.join()
      println("after wakeNext: resumed -> " + waiter.isCompleted)
    }

    // 185 000 ms reads back as 185.0 s, and seekTo 42.75 lands on 42 750 ms, which reads back as
    // 42.75.
    val engine = PlaybackEngine(durationMs = 185_000, playing = true)
    val player = EnginePlayer(engine, ScopeOwner { CoroutineScope(Dispatchers.Default) })
    AudioPlayer.Helpers.seekTo(player, 42.75)
    println("seekTo(42.75) -> position " + AudioPlayer.Helpers.getPositionSeconds(player) +
      " s of " + AudioPlayer.Helpers.getDurationSeconds(player) + " s, playing " + player.isPlaying)
    // fadeTo returns a nullable job that is null only when the player has no scope; joining it
    // waits until the volume reaches 0.3.
    runBlocking { player.fadeTo(0.3f)!!.join() }
    println("fadeTo(0.3) -> volume " + AudioPlayer.Helpers.getVolume(player))
    player.pause()
    println("pause() -> playing " + player.isPlaying)
  }

  /** Gives a property its type and adds one function named after it. */
  private class Typing(private val type: String) : MemberContributor {
    override fun collectFunctions(thisDescriptor: ClassDescriptor, context: ResolverContext) = listOf("to$type()")
    /**
     * copy replaces the type rather than adding to it, so in a chain only the last contributor's
     * type survives.
     */
    override fun collectProperty(thisDescriptor: ClassDescriptor, propertyDescriptor: PropertyDescriptor, context: ResolverContext) =
      propertyDescriptor.copy(type = type)
    /**
     * The collect-into members add nothing, leaving the caller's list as it was given.
     */
    override fun collectConstructors(thisDescriptor: ClassDescriptor, result: MutableList<*>, context: ResolverContext) {}
    override fun collectFunctionsByName(thisDescriptor: ClassDescriptor, name: Name, result: MutableCollection<*>, context: ResolverContext) {}
    override fun collectNestedClassifiers(thisDescriptor: ClassDescriptor, context: ResolverContext) = emptyList<Any>()
    override fun collectPropertiesByName(thisDescriptor: ClassDescriptor, name: Name, result: MutableCollection<*>, context: ResolverContext) {}
    override fun collectPropertiesList(thisDescriptor: ClassDescriptor, name: Name, result: MutableList<*>, context: ResolverContext) {}
    override fun collectNestedClassNames(thisDescriptor: ClassDescriptor, context: ResolverContext) = emptyList<Any>()
  }
}
