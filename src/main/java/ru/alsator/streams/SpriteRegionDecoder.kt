/*
 * Coil decoder that decodes only one frame's rectangle out of a larger sprite sheet. The Factory
 * hands the chosen PreviewFrame to each decoder it creates. decode runs on the IO dispatcher,
 * opens a region decoder over the fetched source, checks that the frame fits and decodes just that
 * region. It recycles the region decoder even when a step throws.
 */
package ru.alsator.streams

import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable

import coil.ImageLoader
import coil.decode.DecodeResult
import coil.decode.Decoder
import coil.fetch.SourceResult
import coil.request.Options

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SpriteRegionDecoder(
  private val result: SourceResult,
  private val options: Options,
  private val frame: PreviewFrame,
) : Decoder {
  override suspend fun decode(): DecodeResult = withContext(Dispatchers.IO) {
    val decoder = BitmapRegionDecoder.newInstance(result.source.source().inputStream(), false)
      ?: throw IOException("Invalid storyboard")
    try {
      // Rect takes right and bottom edges, so a frame at x 100 with width 160 spans 100 to 260.
      val bounds = Rect(
        frame.x,
        frame.y,
        frame.x + frame.width,
        frame.y + frame.height,
      )
      // A frame reaching past the sheet's edges fails here with IllegalArgumentException.
      require(bounds.right <= decoder.width && bounds.bottom <= decoder.height)
      val bitmap = decoder.decodeRegion(bounds, BitmapFactory.Options())
        ?: throw IOException("Invalid preview tile")
      DecodeResult(drawable = BitmapDrawable(options.context.resources, bitmap), isSampled = false)
    } finally {
      decoder.recycle()
    }
  }

  class Factory(private val frame: PreviewFrame) : Decoder.Factory {
    override fun create(result: SourceResult, options: Options, imageLoader: ImageLoader): Decoder =
      SpriteRegionDecoder(result, options, frame)
  }
}
