/*
 * Shows a rounded tile for one picked media item: a type icon (image, video or music) sits centred
 * beneath a full-size ImageView, so the icon stays visible until a preview bitmap is drawn over
 * it. Once the view is attached, a coroutine decodes media.preview on the IO dispatcher. The
 * bitmap is kept only if owned() still holds and the view is still attached; otherwise it is
 * recycled. Detaching cancels the load and recycles any bitmap the view holds.
 */
package ir.alrelix.mobile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import ir.alrelix.mobile.model.PreparedPostMedia
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PostMediaThumbnail(
  ui: DesignSystem,
  private val media: PreparedPostMedia,
  private val owned: () -> Boolean
) : FrameLayout(ui.activity) {
  /**
   * Decorative only; the frame's contentDescription speaks for the tile.
   */
  private val image = ImageView(ui.activity).apply {
    scaleType = ImageView.ScaleType.CENTER_CROP
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
  }
  private var job: Job? = null
  private var bitmap: Bitmap? = null

  init {
    ui.surface(this, 0xFF151B2C.toInt(), 6, 0xFF263049.toInt())
    clipToOutline = true
    contentDescription = when {
      media.type == "image" -> "Selected photo preview"
      media.type == "video" && media.preview != null -> "Selected video preview"
      media.type == "video" -> "Selected video"
      else -> "Selected audio"
    }
    addView(
      ui.icon(
        if (media.type == "image") "image" else if (media.type == "video") "video" else "music",
        24,
        0xFF7FA8FF.toInt()
      ),
      LayoutParams(ui.dp(24f), ui.dp(24f), Gravity.CENTER)
    )
    addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Without a preview file the tile keeps just the icon.
    val preview = media.preview ?: return
    job = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
      var createdBitmap: Bitmap? = null
      try {
        createdBitmap = withContext(Dispatchers.IO) {
          check(owned())
          val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
          BitmapFactory.decodeFile(preview.path, bounds)
          // Size check from the bounds pass: a 600x400 preview fails here, the catch clears the
          // image and the icon stays; a failed bounds decode leaves non-positive sizes and fails
          // too.
          require(bounds.outWidth in 1..512 && bounds.outHeight in 1..512)
          bounds.inJustDecodeBounds = false
          BitmapFactory.decodeFile(preview.path, bounds)
        }
        ensureActive()
        val thumbnail = createdBitmap
        if (owned() && isAttachedToWindow) {
          bitmap = thumbnail
          // The view owns the bitmap from here on; it is recycled on detach.
          createdBitmap = null
          image.setImageBitmap(bitmap)
        }
      } catch (cancellation: CancellationException) {
        throw cancellation
      } catch (_: Exception) {
        image.setImageDrawable(null)
      } finally {
        // Frees a bitmap that was decoded but not handed to the view.
        createdBitmap?.recycle()
      }
    }
  }

  override fun onDetachedFromWindow() {
    job?.cancel()
    job = null
    image.setImageDrawable(null)
    bitmap?.recycle()
    bitmap = null
    super.onDetachedFromWindow()
  }
}
