/*
 * Shows a preview of a profile avatar or banner, decoded from the draft's preview file and
 * positioned by a ProfileFraming. Attaching to a window starts a coroutine that decodes the file
 * on the IO dispatcher and then hands the bitmap to the ImageView on the main thread. Detaching
 * cancels that coroutine and recycles the bitmap. frame() rebuilds the image matrix when the
 * layout, the bitmap or the framing changes, and does nothing until a bitmap and a nonzero size
 * both exist.
 */
package ir.alrelix.mobile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import ir.alrelix.mobile.model.ProfileFraming
import ir.alrelix.mobile.model.ProfileMediaDraft
import ir.alrelix.mobile.model.ProfileMediaKind
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ProfileImagePreview(
  private val ui: DesignSystem,
  private val draft: ProfileMediaDraft,
  private val owned: () -> Boolean,
) : FrameLayout(ui.activity) {
  private val image =
    ImageView(ui.activity).apply {
      scaleType = ImageView.ScaleType.MATRIX
      importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
  private val status: TextView =
    ui.text(ui.activity.getString(R.string.profile_image_preview_loading), 13, 0xFFA3ADC4.toInt(), false).apply {
      gravity = Gravity.CENTER
    }
  private var bitmap: Bitmap? = null
  private var job: Job? = null
  private var position = ProfileFraming()

  init {
    contentDescription = "Selected ${draft.kind.title.lowercase()} preview"
    ui.surface(
      this,
      0xFF151B2C.toInt(),
      if (draft.kind == ProfileMediaKind.AVATAR) 1_000 else 8,
      0xFF263049.toInt(),
    )
    clipToOutline = true
    addView(status, LayoutParams(-1, -1))
    addView(image, LayoutParams(-1, -1))
    // The matrix depends on the ImageView's size, so it is rebuilt after every layout change.
    image.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> frame() }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    if (draft.kind == ProfileMediaKind.BANNER &&
      View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED
    ) {
      val width = View.MeasureSpec.getSize(widthMeasureSpec)
      // Banners keep a 7:3 aspect ratio.
      val height = (width / (7.0 / 3.0)).toInt().coerceAtLeast(1)
      super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    } else super.onMeasure(widthMeasureSpec, heightMeasureSpec)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    job = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
      var decoded: Bitmap? = null
      try {
        val value = withContext(Dispatchers.IO) {
          // If owned() is false, check throws and the generic catch below shows the unavailable
          // text.
          check(owned())
          val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
          BitmapFactory.decodeFile(draft.preview.path, options)
          // The first pass reads only the bounds, so an image with a side outside 1..768 is
          // rejected before any pixel memory is allocated.
          require(options.outWidth in 1..768 && options.outHeight in 1..768)
          options.inJustDecodeBounds = false
          BitmapFactory.decodeFile(draft.preview.path, options) ?: error("Preview unavailable")
        }
        decoded = value
        // If the job was cancelled during decoding, this throws and the finally block recycles the
        // bitmap that was never used.
        ensureActive()
        if (!owned() || !isAttachedToWindow) {
          return@launch
        }
        bitmap = value
        // The view owns the bitmap from here on.
        decoded = null
        image.setImageBitmap(value)
        status.visibility = View.GONE
        frame()
      } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine ends as cancelled instead of showing the error
        // text.
        throw cancelled
      } catch (_: Exception) {
        status.setText(R.string.profile_image_preview_unavailable)
      } finally {
        decoded?.recycle()
      }
    }
  }

  override fun onDetachedFromWindow() {
    job?.cancel()
    job = null
    // The drawable is cleared before recycling so the ImageView never draws a recycled bitmap.
    image.setImageDrawable(null)
    bitmap?.recycle()
    bitmap = null
    super.onDetachedFromWindow()
  }

  fun framing(value: ProfileFraming) {
    position = value
    frame()
  }

  private fun frame() {
    val source = bitmap ?: return
    if (image.width <= 0 || image.height <= 0) return
    // The scale is applied first and then translated by left and top, so those offsets are in view
    // pixels.
    val projection = position.frame(image.width.toDouble(), image.height.toDouble(), source.width.toDouble(), source.height.toDouble())
    image.imageMatrix =
      Matrix().apply {
        setScale(projection.scale.toFloat(), projection.scale.toFloat())
        postTranslate(projection.left.toFloat(), projection.top.toFloat())
      }
  }
}
