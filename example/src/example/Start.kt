// The start: `sh example/start FILE` plays FILE's lines in the app under Robolectric.
package example

import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val session = Session()
    File(System.getProperty("calls")).forEachLine { session.play(it) }
    session.finish()
  }
}

fun main(args: Array<String>) {
  System.setProperty("calls", args[0])
  val result = JUnitCore().run(Start::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  System.exit(if (result.wasSuccessful()) 0 else 1)
}
