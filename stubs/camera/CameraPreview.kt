// Stand-in for the camera library's preview (a device): a SurfaceView that paints the picture
// its caller sets, scaled to the view.
package camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.SurfaceView

class CameraPreview(context: Context) : SurfaceView(context) {
  init {
    setWillNotDraw(false)
  }

  @Volatile var picture: Bitmap? = null
    set(value) {
      field = value
      invalidate()
    }

  override fun onDraw(canvas: Canvas) {
    picture?.let { canvas.drawBitmap(it, null, Rect(0, 0, width, height), null) }
  }
}
