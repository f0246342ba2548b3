/*
 * Produces one frame for a screenshot request. It picks a render category from the request's
 * rendering mode, the bridge interface and the server sensitivity preference, then collects render
 * items for every root when view capture is enabled or non-native drawing needs them. Items are
 * kept per root under the root's hashCode, and two steps read the same map: building the view
 * descriptions and the canvas-based drawing. The bitmap comes from native rendering, canvas
 * drawing, a blank provider or bridge wireframe data. The capture time is recorded, and the bitmap
 * is rotated when needed before it is returned with the optional view render data.
 */
package screenshot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.view.SurfaceView
import android.view.TextureView
import android.webkit.WebView
import android.widget.Button
import android.widget.CalendarView
import android.widget.DatePicker
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.VideoView

import com.smartlook.sdk.smartlook.core.bridge.model.WireframeData
import com.smartlook.sdk.smartlook.util.logging.annotation.LogAspect
import com.smartlook.sdk.smartlook.util.logging.annotation.LogSeverity

import kotlinx.coroutines.runBlocking

import bounds.RectWrapper
import diagnostics.FrameTimings
import diagnostics.WireframeLogger
import diagnostics.format
import display.DisplaySizes
import draw.prepareCanvas
import frame.FrameResult
import frame.Size
import frame.ViewRoot
import geometry.toRectF
import handlers.RenderModes
import naming.ViewNaming
import render.ItemBounds
import render.ItemRect
import render.RenderItem
import render.RenderItemEntry
import render.ViewItem
import render.ViewRenderData
import render.ViewRootRender
import request.ScreenshotRequest
import views.drawableLayers
import views.isAdView
import views.isChip
import views.isChipGroup
import views.isFloatingActionButton
import views.isMapView
import views.typeDescription

/**
 * Callable that builds one FrameResult for the given roots; flags is passed only to native
 * rendering.
 */
class CaptureFrame(
    val handler: ScreenshotHandler,
    val request: ScreenshotRequest,
    val roots: List<ViewRoot>,
    val flags: BooleanArray,
) : () -> FrameResult {

    /**
     * Works in this order: choose the category, collect the render items, build the view
     * descriptions, draw the bitmap, record timing, then rotate; the collection step must come
     * before non-native drawing, which reads its map.
     */
    override fun invoke(): FrameResult {
        // View capture is enabled whenever the request's capture() is non-null, whatever the
        // rendering mode is.
        val isCaptureEnabled = handler.request.capture() != null

        val renderingMode = handler.request.renderingMode()
        val isServerSensitive = handler.request.preferences.getBoolean("SERVER_IS_SENSITIVE", false)

        // Branch order decides ties: "wireframe" becomes BRIDGE_WIREFRAME only when a bridge
        // interface exists and otherwise falls through to NON_NATIVE. A sensitive server forces
        // NO_RENDERING even for "native", so "native" with SERVER_IS_SENSITIVE true renders
        // nothing. An unknown mode throws before any work is done.
        val screenshotHandlerCategory = when {
            renderingMode == "wireframe"
                    && handler.bridgeInterfaceHandler.bridgeInterface != null -> ScreenshotHandler.RenderCategory.BRIDGE_WIREFRAME
            renderingMode == "no_rendering"
                    || isServerSensitive -> ScreenshotHandler.RenderCategory.NO_RENDERING
            renderingMode == "native" -> ScreenshotHandler.RenderCategory.NATIVE
            renderingMode == "blueprint"
                    || renderingMode == "icon_blueprint"
                    || renderingMode == "wireframe"
                    || renderingMode == "simplified_wireframe" -> ScreenshotHandler.RenderCategory.NON_NATIVE
            else -> throw Exception("Cannot obtain screenshot handler category for \"$renderingMode\" rendering mode")
        }

        // Read again here so the text-rectangle branch below can tell "simplified_wireframe" from
        // the other modes.
        val activeRenderingMode = handler.request.renderingMode()
        // Display dimensions are truncated to whole pixels; the native, canvas and blank bitmaps
        // all use this size.
        val screenshotDisplaySize = Size(
            DisplaySizes.width(request).toInt(),
            DisplaySizes.height(request).toInt()
        )
        // Taken before collection, so the recorded duration includes item collection as well as
        // drawing.
        val captureStartedTimestamp = System.currentTimeMillis()

        var simplifiedRenderingItems: Map<Int, List<RenderItemEntry>>? = null
        var renderData: ViewRenderData? = null

        // Collection is skipped only when capture is disabled and the category is NATIVE,
        // NO_RENDERING or BRIDGE_WIREFRAME.
        if (isCaptureEnabled || screenshotHandlerCategory == ScreenshotHandler.RenderCategory.NON_NATIVE) {
            val collector = handler.renderingDataCollector

            // Render items of every root, keyed by the root's hash code
            val itemsForRoots = LinkedHashMap<Int, List<RenderItemEntry>>()
            for (root in roots) {
                val renderItems = ArrayList<RenderItem>()
                // Fills renderItems for this root's view tree; their order is kept in the entries,
                // and the hidden-parent filter below relies on that order.
                collector.walker.collect(renderItems, root.view, null, null, true, 0, null, null, false)

                val entries = renderItems.toList().map { renderItem ->
                    val rects = ArrayList<ItemRect>()

                    // Each color area takes the bounds of the drawable layer it came from, and
                    // this happens before its rectangle is computed.
                    val areas = renderItem.view.drawableLayers().map { layer ->
                        val layerAreas = collector.colorAreas(layer.drawable)
                        layerAreas.forEach { it.bounds = layer.bounds }
                        layerAreas
                    }.flatten()

                    // Each area gives at most two rectangles, the full one with the fourth
                    // ItemRect argument false and, for clipped views, the visible part with it
                    // true. An area whose areaRect is null adds nothing.
                    rects.addAll(areas.map { area ->
                        val areaRects = ArrayList<ItemRect>()
                        collector.areaRect(renderItem.view, area, renderItem.visibleRect, renderItem.rect)?.let {
                            areaRects.add(ItemRect(area.color, it.toRectF(), false, false))
                        }
                        // Clipped views additionally get the part that is actually visible
                        if (renderItem.rect != renderItem.visibleRect) {
                            collector.areaRect(
                                renderItem.view,
                                area,
                                renderItem.visibleRect,
                                renderItem.visibleRect
                            )?.let {
                                areaRects.add(ItemRect(area.color, it.toRectF(), false, true))
                            }
                        }
                        areaRects
                    }.flatten())

                    val view = renderItem.view
                    // Text rectangles are added only for TextViews with non-empty text, and they
                    // are appended after the drawable areas.
                    if (view is TextView && view.text.isNotEmpty()) {
                        // The simplified wireframe mode paints the whole view rectangle in the
                        // current text color instead of asking the collector for text items.
                        if (activeRenderingMode == "simplified_wireframe") {
                            val textRects = ArrayList<ItemRect>()
                            textRects.add(ItemRect(view.currentTextColor, RectF(renderItem.rect), true, false))
                            if (renderItem.rect != renderItem.visibleRect) {
                                textRects.add(
                                    ItemRect(view.currentTextColor, RectF(renderItem.visibleRect), true, true)
                                )
                            }
                            rects.addAll(textRects.toList())
                        } else {
                            val textRects = ArrayList<ItemRect>()
                            // The third argument marks the visible-part pass, the same way the
                            // fourth ItemRect argument does above.
                            textRects.addAll(collector.textItems(view, renderItem.rect, false))
                            if (renderItem.rect != renderItem.visibleRect) {
                                textRects.addAll(collector.textItems(view, renderItem.visibleRect, true))
                            }
                            rects.addAll(textRects.toList())
                        }
                    }

                    RenderItemEntry(renderItem, rects)
                }

                // Later lookups, for capture and for drawing, use the same root.hashCode() key.
                itemsForRoots[root.hashCode()] = entries
            }

            val itemsMap = itemsForRoots.toMap()
            simplifiedRenderingItems = itemsMap

            // View descriptions are built only when capture is enabled; non-native drawing uses
            // the entries directly.
            if (isCaptureEnabled) {
                val viewRootRenders = ArrayList<ViewRootRender>()
                for (root in roots) {
                    // A root with no entry in the map yields null and is skipped at the check
                    // below.
                    val viewItems = itemsMap[root.hashCode()]?.map { entry ->
                        val item = entry.item
                        val name = ViewNaming.nameOf(item.view, false)
                        val view = item.view
                        // Branch order matters for subclasses: Switch before Button, VideoView
                        // before SurfaceView, chip and floating action button before ImageButton
                        // (a chip is a Button, a floating action button an ImageButton),
                        // ImageButton before ImageView, and Button before TextView. The other
                        // extension checks are reached only by views that match none of the
                        // platform types above.
                        val kind = when {
                            view is Switch -> "switch"
                            view is DatePicker -> "date_picker"
                            view is TimePicker -> "time_picker"
                            // RatingBar is a ProgressBar, so it has to be checked first
                            view is RatingBar -> "rating_bar"
                            view is ProgressBar && view.isIndeterminate -> "indeterminate_progress_bar"
                            view is ProgressBar && !view.isIndeterminate -> "determinate_progress_bar"
                            view is VideoView -> "video_view"
                            view is TextureView -> "texture_view"
                            view is SurfaceView -> "surface_view"
                            view is CalendarView -> "calendar_view"
                            view.isChip() -> "chip"
                            view.isFloatingActionButton() -> "floating_action_button"
                            view is ImageButton -> "image_button"
                            view is ImageView -> "image_view"
                            view is Button -> "button"
                            view is TextView -> "text_view"
                            view is Spinner -> "spinner"
                            view is WebView -> "web_view"
                            view.isAdView() -> "ad_view"
                            view.isMapView() -> "map_view"
                            view.isChipGroup() -> "chip_group"
                            else -> "other"
                        }
                        // The runtime class's simple name is recorded next to the kind chosen
                        // above.
                        val simpleName = item.view.javaClass.simpleName
                        val typeDescription = item.view.typeDescription()
                        val alpha = item.view.alpha
                        val rect = item.rect
                        // Null marks an unclipped view, where the visible rectangle equals the
                        // full one.
                        val visibleRect = if (item.rect == item.visibleRect) null else RectWrapper(item.visibleRect)
                        val itemBounds = entry.rects.map { itemRect ->
                            val color = String.format("#%08X", itemRect.color.toLong() and 0xffffffffL)
                            val bounds = itemRect.rect
                            // Float bounds are truncated toward zero into an integer Rect, so 10.7
                            // becomes 10.
                            ItemBounds(
                                color,
                                Rect(
                                    bounds.left.toInt(),
                                    bounds.top.toInt(),
                                    bounds.right.toInt(),
                                    bounds.bottom.toInt()
                                )
                            )
                        }
                        ViewItem(
                            name,
                            item.id,
                            item.label,
                            item.isSensitive,
                            kind,
                            simpleName,
                            typeDescription,
                            alpha,
                            item.depth,
                            rect.left,
                            rect.top,
                            rect.width(),
                            item.rect.height(),
                            visibleRect,
                            itemBounds
                        )
                    }

                    if (viewItems != null) {
                        // Root alpha is a string; if it does not parse as a float it becomes 0.0f,
                        // which means fully transparent.
                        val rootAlpha = root.alpha.toFloatOrNull() ?: 0.0f
                        val rootRect = root.rect
                        viewRootRenders.add(
                            ViewRootRender(
                                rootAlpha,
                                rootRect.left,
                                rootRect.top,
                                rootRect.width(),
                                root.rect.height(),
                                viewItems
                            )
                        )
                    }
                }
                // Stays null unless capture is enabled, and it reaches FrameResult as null in that
                // case.
                renderData = ViewRenderData(viewRootRenders)
            }
        }

        val screenshotBitmap: Bitmap = when (screenshotHandlerCategory) {
            ScreenshotHandler.RenderCategory.NATIVE -> {
                handler.renderNative(roots, flags, screenshotDisplaySize)
            }
            ScreenshotHandler.RenderCategory.NON_NATIVE -> {
                // Non-null here because the NON_NATIVE category always enters the collection block
                // above.
                val itemsForRoots = simplifiedRenderingItems!!
                // One bitmap and canvas are shared by all roots, so each later root draws over the
                // earlier ones.
                val bitmap = Bitmap.createBitmap(
                    screenshotDisplaySize.width, screenshotDisplaySize.height, Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)

                val renderMode = handler.request.renderingMode()
                // Both wireframe modes use the same handler; they differ only in the text
                // rectangles collected earlier.
                val canvasHandler: ScreenshotHandlerCanvasBased = when (renderMode) {
                    "blueprint" -> RenderModes.blueprintHandler
                    "icon_blueprint" -> RenderModes.iconBlueprintHandler
                    "simplified_wireframe",
                    "wireframe" -> RenderModes.wireframeHandler
                    else -> throw Exception("Cannot obtain non native handler for \"$renderMode\" rendering mode")
                }

                // Only the first root receives true in the index == 0 argument of renderViewRoot.
                roots.forEachIndexed { index, root ->
                    prepareCanvas(root, canvas)
                    val entries = itemsForRoots[root.hashCode()]
                    if (entries != null) {
                        val viewFilter = canvasHandler.viewFilter()
                        val removedEntries = ArrayList<RenderItemEntry>()
                        // Ids of views whose descendants are not rendered
                        val hiddenParentIds = ArrayList<String>()
                        // Parents must come before their descendants in entries. Example: A hides
                        // its children, B's parent is A and C's parent is B, so B is removed and
                        // its id is added, and then C is removed too. A view that is only isHidden
                        // is removed itself, but its id is not added, so its children still
                        // render.
                        for (entry in entries) {
                            val item = entry.item
                            if (hiddenParentIds.any { it == item.parentId }) {
                                removedEntries.add(entry)
                                hiddenParentIds.add(item.id)
                            } else if (viewFilter.isHidden(item.view)) {
                                removedEntries.add(entry)
                            } else if (viewFilter.hidesChildren(item.view)) {
                                hiddenParentIds.add(item.id)
                            }
                        }
                        // Removal works on a copy, so the entries map is unchanged for other uses.
                        val currentRootViewItems = entries.toMutableList()
                        currentRootViewItems.removeAll(removedEntries)
                        canvasHandler.renderViewRoot(bitmap, canvas, index == 0, currentRootViewItems)
                    }
                }
                bitmap
            }
            ScreenshotHandler.RenderCategory.NO_RENDERING -> {
                // A blank bitmap of the display size stands in for the screenshot, for example
                // when the server marks the session sensitive.
                handler.blankBitmapProvider.provide(screenshotDisplaySize)
            }
            ScreenshotHandler.RenderCategory.BRIDGE_WIREFRAME -> {
                val aspect = LogAspect.BRIDGE_WIREFRAME
                val severity = LogSeverity.DEBUG
                // The message is logged only when checkLevel returns its first enum constant for
                // this aspect and severity.
                if (WireframeLogger.checkLevel(aspect, false, severity).ordinal == 0) {
                    WireframeLogger.log(
                        aspect, severity, "ScreenshotHandler",
                        "captureBridgeWireframe() called with: displaySize = " +
                                screenshotDisplaySize.format() + ", [logAspect: " + aspect + "]"
                    )
                }

                val bridgeInterfaceHandler = handler.bridgeInterfaceHandler
                if (WireframeLogger.checkLevel(aspect, false, severity).ordinal == 0) {
                    WireframeLogger.log(
                        aspect, severity, "BridgeInterfaceHandler",
                        "obtainWireframeDataBlocking() called, [logAspect: $aspect]"
                    )
                }
                // runBlocking holds the calling thread until the bridge returns wireframe data or
                // null.
                val wireframe: WireframeData? = runBlocking { bridgeInterfaceHandler.obtainWireframeData() }
                if (wireframe == null) {
                    val infoSeverity = LogSeverity.INFO
                    if (WireframeLogger.checkLevel(aspect, false, infoSeverity).ordinal == 0) {
                        WireframeLogger.log(
                            aspect, infoSeverity, "BridgeInterfaceHandler",
                            "obtainWireframeDataBlocking() returning null wireframe data, [logAspect: $aspect]"
                        )
                    }
                }

                val wireframeBitmap = if (wireframe != null) {
                    // Bitmap sized to the wireframe data
                    val bitmap = Bitmap.createBitmap(
                        wireframe.width.toInt(),
                        wireframe.height.toInt(),
                        Bitmap.Config.ARGB_8888
                    )
                    val painter = handler.wireframePainter
                    val canvas = Canvas(bitmap)
                    for (item in wireframe.items) {
                        val color = item.color
                        // Items without a color are not drawn; Color.parseColor throws
                        // IllegalArgumentException for a string it cannot parse.
                        if (color != null) {
                            // Each coordinate is truncated separately before being summed, so left
                            // 10.6 and width 5.6 give left 10 and right 15.
                            val rect = Rect(
                                item.left.toInt(),
                                item.top.toInt(),
                                item.left.toInt() + item.width.toInt(),
                                item.top.toInt() + item.height.toInt()
                            )
                            // A single paint from the painter is reused, and its color is
                            // overwritten for each item.
                            val paint = painter.paint
                            paint.color = Color.parseColor(color)
                            canvas.drawRect(rect, paint)
                        }
                    }
                    bitmap
                } else {
                    null
                }

                // Falls back to a blank bitmap of the display size when no wireframe data came
                // back.
                wireframeBitmap ?: handler.blankBitmapProvider.provide(screenshotDisplaySize)
            }
        }

        // Durations are stored only for the NATIVE and NON_NATIVE categories; blank and bridge
        // frames are not timed.
        val captureDuration = System.currentTimeMillis() - captureStartedTimestamp
        when (screenshotHandlerCategory) {
            ScreenshotHandler.RenderCategory.NATIVE -> FrameTimings.nativeDurations.add(captureDuration)
            ScreenshotHandler.RenderCategory.NON_NATIVE -> FrameTimings.nonNativeDurations.add(captureDuration)
            else -> {
            }
        }

        // Rotate the frame back when the display is in landscape
        var frame = screenshotBitmap
        val rotation = request.rotation
        // For 90 or 270 degrees createBitmap returns a new bitmap with swapped dimensions, so
        // 1080x1920 becomes 1920x1080; other rotation values leave the bitmap as it is.
        if (rotation == 90 || rotation == 270) {
            val matrix = Matrix()
            matrix.postRotate(rotation.toFloat())
            frame = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, matrix, true)
        }

        // Carries the possibly rotated bitmap, plus render data only when capture was enabled.
        return FrameResult(frame, renderData)
    }
}
