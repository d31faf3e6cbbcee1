/*
 * Tests the service that loads the inline completion control model from a JSON stream in the
 * background and reports its loading state. settle polls every 5 ms until the state leaves
 * Loading. A loaded model holds a bias, per-feature weights, a threshold and a version, and gives
 * a sigmoid probability. shouldTrigger compares that probability with the threshold, unless the
 * random pass rate lets the call through anyway.
 */
package com.intellij.ml.llm.completion.trigger.model

import com.intellij.ml.inline.completion.impl.control.ControlModelLoadingState
import com.intellij.ml.inline.completion.impl.control.ControlModelLoadingState.Loaded
import com.intellij.ml.inline.completion.impl.control.ControlModelParameters
import com.intellij.ml.inline.completion.impl.control.ControlModelTag
import com.intellij.openapi.util.Version
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MLApiControlModelServiceTest {
  /**
   * Threshold 0.7, bias -1 and one weight of 2 for typing.
   */
  private val model = """{"info": {"version": "1.2", "threshold": 0.7}, "bias": -1.0, "weights": {"typing": 2.0}}"""

  private fun service(stream: () -> InputStream, randomPass: Double = 0.0) =
    MLApiControlModelService("m", stream, ControlModelTag("t"), true, { false }, randomPass, { true })

  private fun settle(service: MLApiControlModelService): ControlModelLoadingState {
    while (service.getLoadingState() == ControlModelLoadingState.Loading) Thread.sleep(5)
    return service.getLoadingState()
  }

  @Test
  fun loadsTheModelOnceInTheBackground() {
    val service = service({ model.byteInputStream() })
    val loaded = assertInstanceOf(Loaded::class.java, settle(service)).model
    assertEquals(ControlModelParameters(0.7, Version(1, 2, 0), "m", ControlModelTag("t")), loaded.parameters)
    // -1 + 2×1 = 1, and sigmoid(1) ≈ 0.731; the unknown feature "length" adds nothing.
    assertEquals(0.731, loaded.getProbability(mapOf("typing" to 1.0, "length" to 3.0)), 0.001)
    // NaN is treated as missing, leaving the bias alone: sigmoid(-1) ≈ 0.269.
    assertEquals(0.269, loaded.getProbability(mapOf("typing" to Double.NaN)), 0.001)

    val loads = AtomicInteger()
    val barrier = CyclicBarrier(8)
    val concurrent = service({ loads.incrementAndGet(); model.byteInputStream() })
    // The barrier releases eight threads at once, and the stream supplier must still run only
    // once.
    List(8) { thread { barrier.await(); concurrent.getLoadingState() } }.forEach { it.join() }
    settle(concurrent)
    assertEquals(1, loads.get())
  }

  @Test
  fun errorsAndDefaults() {
    // A non-numeric version, a truncated document and a failing stream must each end in Error.
    assertInstanceOf(ControlModelLoadingState.Error::class.java, settle(service({ model.replace("1.2", "abc").byteInputStream() })))
    assertInstanceOf(ControlModelLoadingState.Error::class.java, settle(service({ model.take(20).byteInputStream() })))
    val broken = object : InputStream() {
      override fun read(): Int = throw IOException("broken")
    }
    assertInstanceOf(ControlModelLoadingState.Error::class.java, settle(service({ broken })))
    val noThreshold = settle(service({ """{"info": {}, "bias": 0.0, "weights": {}}""".byteInputStream() })) as Loaded
    // A missing threshold defaults to 0.5 and a missing version to null.
    assertEquals(ControlModelParameters(0.5, null, "m", ControlModelTag("t")), noThreshold.model.parameters)
  }

  @Test
  fun cleanerAndDecision() {
    val features = mapOf("nan" to Double.NaN, "empty" to "", "number" to 1.0, "text" to "x")
    // NaN and empty strings become null; other values pass through unchanged.
    assertEquals(mapOf("nan" to null, "empty" to null, "number" to 1.0, "text" to "x"), NanAndEmptyStringCleaner.process(features))

    val model = (settle(service({ model.byteInputStream() })) as Loaded).model
    // With typing 1 the probability is 0.731, which reaches 0.7. With typing 0.5 the sum is 0,
    // giving 0.5, which does not.
    assertTrue(model.shouldTrigger(mapOf("typing" to 1.0)))
    assertFalse(model.shouldTrigger(mapOf("typing" to 0.5)))
    // A random pass rate of 1.0 triggers even below the threshold. this.model is needed because a
    // local val shadows the JSON field.
    assertTrue((settle(service({ this.model.byteInputStream() }, randomPass = 1.0)) as Loaded).model.shouldTrigger(mapOf("typing" to 0.5)))
  }
}
