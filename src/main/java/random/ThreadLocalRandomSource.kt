/*
 * Supplies e with the calling thread's ThreadLocalRandom, fetched anew on every call.
 */
package random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : nl.a_2() {
    override fun e(): Random = ThreadLocalRandom.current()
}
