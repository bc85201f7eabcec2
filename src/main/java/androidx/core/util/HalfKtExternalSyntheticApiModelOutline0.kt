/*
 * Gathers stateless static helpers around platform APIs: casts to OutcomeReceiver and
 * GnssMeasurementsEvent.Callback, constructors for PrecomputedText and ContentInfo builders and
 * for WindowInsetsAnimation, and forwarding of events to a GnssMeasurementsEvent.Callback. No
 * state is shared, so calls may come in any order, and JvmStatic lets Java call them as static
 * methods.
 */
package androidx.core.util

import android.content.ClipData
import android.location.GnssMeasurementsEvent
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.ContentInfo
import android.view.WindowInsetsAnimation
import android.view.animation.Interpolator

/**
 * Most helpers share the name m, so the overload is picked by argument types alone, e.g. m(paint)
 * versus m(contentInfo).
 */
object HalfKtExternalSyntheticApiModelOutline0 {
  @JvmStatic
  public fun castToOutcomeReceiver(value: Any): OutcomeReceiver<*, *> {
    // Throws ClassCastException when value is not an OutcomeReceiver. Its type arguments are
    // unchecked, so only the raw type is verified.
    return value as OutcomeReceiver<*, *>
  }

  @JvmStatic
  public fun m(paint: TextPaint): PrecomputedText.Params.Builder {
    return PrecomputedText.Params.Builder(paint)
  }

  @JvmStatic
  public fun m(clip: ClipData, source: Int): ContentInfo.Builder {
    return ContentInfo.Builder(clip, source)
  }

  @JvmStatic
  public fun m(contentInfo: ContentInfo): ContentInfo.Builder {
    return ContentInfo.Builder(contentInfo)
  }

  @JvmStatic
  public fun m(typeMask: Int, interpolator: Interpolator, durationMillis: Long): WindowInsetsAnimation {
    return WindowInsetsAnimation(typeMask, interpolator, durationMillis)
  }

  /**
   * Returns the Class of the callback type itself, not of any implementation.
   */
  @JvmStatic
  public fun m(): Class<*> {
    return GnssMeasurementsEvent.Callback::class.java
  }

  @JvmStatic
  public fun noOp() {
    // This space intentionally left blank
  }

  /**
   * Passes status through unchanged, with no checking here.
   */
  @JvmStatic
  public fun m(callback: GnssMeasurementsEvent.Callback, status: Int) {
    callback.onStatusChanged(status)
  }

  @JvmStatic
  public fun m(callback: GnssMeasurementsEvent.Callback, event: GnssMeasurementsEvent) {
    callback.onGnssMeasurementsReceived(event)
  }

  @JvmStatic
  public fun m(value: Any): GnssMeasurementsEvent.Callback {
    // Throws ClassCastException when value is not a GnssMeasurementsEvent.Callback.
    return value as GnssMeasurementsEvent.Callback
  }
}
