package example

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tests play lines as the start does and read what they print. */
@RunWith(RobolectricTestRunner::class)
abstract class SessionTest {
  private val printed = mutableListOf<String>()
  lateinit var session: Session

  @Before
  fun open() {
    session = Session { synchronized(printed) { printed += it } }
  }

  @After
  fun close() = session.finish()

  /** What the lines printed, their echo left out. */
  fun play(vararg lines: String): List<String> {
    synchronized(printed) { printed.clear() }
    lines.forEach(session::play)
    return synchronized(printed) { printed.filterNot { it.startsWith("> ") } }
  }

  /** The result a call printed. */
  fun call(line: String): String = play(line).last()

  fun assertPrinted(expected: String, lines: List<String>) =
    assertTrue("expected $expected in $lines", lines.any { it.startsWith(expected) })
}
