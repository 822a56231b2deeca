package nearby.apps.hot.popular.com.hotappsnearby.screenshots

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.graphics.drawable.toBitmap
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import kotlin.math.abs

import nearby.apps.hot.popular.com.hotappsnearby.R
import nearby.apps.hot.popular.com.hotappsnearby.activities.AppDetailActivity
import nearby.apps.hot.popular.com.hotappsnearby.fragments.AppDetailsFragment

/**
 * Adapter for the screenshot strip; tapping a loaded screenshot zooms it into the activity's
 * zoomed_image_container, and a fling on the zoomed image steps to the neighbouring screenshot.
 */
class ScreenshotAdapter(private val screenshots: ArrayList<String>, private val fragment: AppDetailsFragment)
    : RecyclerView.Adapter<ScreenshotAdapter.ScreenshotViewHolder>()
{
    inner class ScreenshotViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view)
    {
        private val screenshotView : ImageView = view.findViewById(R.id.screenshot)

        fun getScreenshotView() : ImageView { return screenshotView }
    }

    // Hold a reference to the current animator, so that it can be canceled mid-way.
    private var currentAnimator: Animator? = null

    // The system "short" animation time duration, in milliseconds. This
    // duration is ideal for subtle animations or animations that occur
    // very frequently.
    private val shortAnimationDuration : Long by lazy {
        fragment.resources.getInteger(android.R.integer.config_shortAnimTime).toLong() }

    private var startBounds: Rect? = null
    private var thumbnailView: android.view.View? = null
    private var startScale: Float? = null

    /**
     * Keyed by adapter position and filled only once a load succeeds, so its size counts loaded
     * screenshots, not items; a fling only opens a neighbour that has an entry here.
     */
    private val bitmapCache = HashMap<Int, Bitmap>()

    override fun getItemViewType(position: Int): Int
    {
        // Every item uses the same layout, so a single view type is enough.
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScreenshotViewHolder
    {
        val screenshotView = LayoutInflater.from(parent.context).inflate(R.layout.screenshot, parent, false)
        return ScreenshotViewHolder(screenshotView)
    }

    override fun onBindViewHolder(holder: ScreenshotViewHolder, position: Int)
    {
        // A recycled holder keeps no listener from the item it showed before
        holder.getScreenshotView().setOnClickListener(null)
        // Each URL is prefixed with "http:" and its "h310-rw" marker is swapped for "h1200-rw"
        // before loading, so a string without that marker loads unchanged.
        Glide.with(holder.itemView).load("http:" + screenshots[position].replace("h310-rw", "h1200-rw"))
            .transition(DrawableTransitionOptions.withCrossFade())
            .listener(object : RequestListener<Drawable?>
            {
                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?,
                                             dataSource: DataSource?, isFirstResource: Boolean): Boolean
                {
                    // The click listener is attached only after a successful load, so a
                    // screenshot that failed or is still loading cannot be zoomed, and zooming
                    // never finds an empty cache entry for a tapped item.
                    bitmapCache[holder.adapterPosition] = resource!!.toBitmap()
                    holder.getScreenshotView().setOnClickListener {
                        zoomIntoScreenshot(holder.adapterPosition, it)

                    }
                    // Returning false lets Glide still deliver the drawable to the ImageView
                    // with the cross-fade.
                    return false
                }

                override fun onLoadFailed(e: GlideException?, model: Any?,
                                          target: Target<Drawable?>?, isFirstResource: Boolean): Boolean
                {
                    // Returning false leaves failure handling to Glide; no click listener is
                    // set, so the item stays unzoomable.
                    return false
                }
            })
            .into(holder.getScreenshotView())
    }

    override fun getItemCount() : Int
    {
        return screenshots.size
    }

    /**
     * Zooms the cached bitmap for position from the thumbnail's on-screen bounds up to the
     * container's bounds. If the thumbnail is null and no laid-out view is found, startBounds
     * stays empty and the zoom starts from an empty rectangle.
     */
    fun zoomIntoScreenshot(position: Int, thumbnail : android.view.View?)
    {
        // If no thumbnail is passed in, look it up in the RecyclerView
        // (via findViewHolderForAdapterPosition). It may still be null if the item is not laid out.

        val zoomThumbnail: android.view.View? = thumbnail ?: fragment.requireView()
            .findViewById<RecyclerView>(R.id.screenshots_recycler_view)
            .findViewHolderForAdapterPosition(position)?.itemView?.findViewById(R.id.screenshot)

        // Cancelling first stops a running zoom or zoom-out from fighting the new animation over
        // the same view properties.
        currentAnimator?.cancel()

        // Load the high-resolution "zoomed-in" image.
        val zoomedImageContainer = (fragment.activity as AppDetailActivity)
            .findViewById<FrameLayout>(R.id.zoomed_image_container)

        val expandedImageView : ImageView? = zoomedImageContainer.findViewById(R.id.expanded_image)
        if (expandedImageView != null)
        {
            expandedImageView.setImageBitmap(bitmapCache[position])

            // Calculate the starting and ending bounds for the zoomed-in image.
            val startBounds = Rect()
            val finalBounds = Rect()
            val globalOffset = Point()

            zoomThumbnail?.getGlobalVisibleRect(startBounds)
            zoomedImageContainer.getGlobalVisibleRect(finalBounds, globalOffset)
            // Both rectangles are shifted into the container's coordinate space, because View.X
            // and View.Y are relative to the parent, not the screen.
            startBounds.offset(-globalOffset.x, -globalOffset.y)
            finalBounds.offset(-globalOffset.x, -globalOffset.y)

            val startScale: Float

            // Adjust the start bounds to be the same aspect ratio as the final
            // bounds using the "center crop" technique. 

            // This prevents undesirable stretching during the animation. Also calculate the start scaling factor (the end
            // scaling factor is always 1.0).
            if (finalBounds.width().toFloat() / finalBounds.height() > startBounds.width().toFloat() / startBounds.height())
            {
                // Extend start bounds horizontally
                startScale = startBounds.height().toFloat() / finalBounds.height()
                // Example: a 100x200 thumbnail into a 1000x1000 container gives startScale 0.2,
                // startWidth 200, deltaWidth 50, so the start bounds grow to 200x200, matching the
                // container's shape.
                val startWidth: Float = startScale * finalBounds.width()
                val deltaWidth: Float = (startWidth - startBounds.width().toFloat()) / 2
                startBounds.left -= deltaWidth.toInt()
                startBounds.right += deltaWidth.toInt()
            }
            else
            {
                // Extend start bounds vertically
                startScale = startBounds.width().toFloat() / finalBounds.width()
                val startHeight: Float = startScale * finalBounds.height()
                val deltaHeight: Float = (startHeight - startBounds.height().toFloat()) / 2f
                startBounds.top -= deltaHeight.toInt()
                startBounds.bottom += deltaHeight.toInt()
            }

            // Hide the thumbnail and show the zoomed-in view. When the animation
            // begins, it will position the zoomed-in view in the place of the
            // thumbnail.
            zoomThumbnail?.alpha = 0f
            expandedImageView.visibility = android.view.View.VISIBLE

            // Set the pivot point for SCALE_X and SCALE_Y transformations
            // to the top-left corner of the zoomed-in view (the default
            // is the center of the view).
            expandedImageView.pivotX = 0f
            expandedImageView.pivotY = 0f

            // Construct and run the parallel animation of the four translation and
            // scale properties (X, Y, SCALE_X, and SCALE_Y).
            currentAnimator = AnimatorSet().apply()
            {
                play(ObjectAnimator.ofFloat(expandedImageView, android.view.View.X,
                    startBounds.left.toFloat(), finalBounds.left.toFloat()))
                    .with(ObjectAnimator.ofFloat(expandedImageView, android.view.View.Y,
                        startBounds.top.toFloat(), finalBounds.top.toFloat()))
                    .with(ObjectAnimator.ofFloat(expandedImageView, android.view.View.SCALE_X,
                        startScale, 1f))
                    .with(ObjectAnimator.ofFloat(expandedImageView, android.view.View.SCALE_Y,
                        startScale, 1f))
                // Both durations come from the system short animation time, read lazily from the
                // fragment's resources on first use.
                duration = shortAnimationDuration
                interpolator = DecelerateInterpolator()
                addListener(object : AnimatorListenerAdapter()
                {
                    override fun onAnimationEnd(animation: Animator)
                    {
                        // Clearing the field on end or cancel means a later cancel() call never
                        // targets a finished animator.
                        currentAnimator = null
                    }

                    override fun onAnimationCancel(animation: Animator)
                    {
                        currentAnimator = null
                    }
                })
                start()
            }

            // The listener captures this zoom's bounds, scale and position so the zoom-out returns
            // to the thumbnail that was opened.
            val gestureDetector = GestureDetector(fragment.activity, GestureListener(expandedImageView, zoomThumbnail, startBounds, startScale, position))
            expandedImageView.setOnTouchListener(ScreenshotTouchListener(gestureDetector))

            // Kept so the latest zoom's geometry is still available after this call returns.
            this.startBounds = startBounds
            this.thumbnailView = zoomThumbnail
            this.startScale = startScale
        }
    }


    /**
     * Reverses the zoom from the current property values to the thumbnail geometry; the thumbnail
     * is restored and the expanded image hidden on end and also on cancel, so an interrupted
     * zoom-out never leaves the thumbnail invisible.
     */
    fun animateBackToThumbnail(expandedImageView: ImageView, thumbnailView: android.view.View?,
                               startBounds: Rect, startScale: Float)
    {
        currentAnimator?.cancel()

        // Animate the four positioning/sizing properties in parallel,
        // back to their original values.
        currentAnimator = AnimatorSet().apply()
        {
            // Single-value ofFloat animates from each property's current value, so this also works
            // starting from a zoom that was cut off mid-way.
            play(ObjectAnimator.ofFloat(expandedImageView, android.view.View.X, startBounds.left.toFloat()))
                .with(ObjectAnimator.ofFloat(expandedImageView, android.view.View.Y,startBounds.top.toFloat()))
                .with(ObjectAnimator.ofFloat(expandedImageView, android.view.View.SCALE_X, startScale))
                .with(ObjectAnimator.ofFloat(expandedImageView, android.view.View.SCALE_Y, startScale))
            duration = shortAnimationDuration
            interpolator = DecelerateInterpolator()
            addListener(object : AnimatorListenerAdapter()
            {
                override fun onAnimationEnd(animation: Animator)
                {
                    thumbnailView?.alpha = 1f
                    expandedImageView.visibility = android.view.View.GONE
                    currentAnimator = null
                }

                override fun onAnimationCancel(animation: Animator)
                {
                    thumbnailView?.alpha = 1f
                    expandedImageView.visibility = android.view.View.GONE
                    currentAnimator = null
                }
            })
            start()
        }
    }

    private inner class GestureListener(private val expandedImageView : ImageView,
                                        private val thumbnailView: android.view.View?,
                                        private val startBounds: Rect, private val startScale : Float,
                                        private val position: Int)
        : GestureDetector.SimpleOnGestureListener()
    {

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean
        {
            // Receive a fling gesture by animating the zoomed-in screenshot back down, then select the appropriate screenshot
            // in the recycler view and start scrolling towards that position. This should be done seamlessly.

            animateBackToThumbnail(expandedImageView, thumbnailView, startBounds, startScale)

            val recyclerView = fragment.requireView().findViewById<RecyclerView>(R.id.screenshots_recycler_view)

            // A fling needs over 100 px of horizontal travel and over 100 px/s horizontal speed;
            // shorter or slower swipes only zoom out.
            if (e1.x - e2.x > 100 && abs(velocityX) > 100) // Right to left
            {
                val nextScreenshotPosition = position + 1
                if (bitmapCache.containsKey(nextScreenshotPosition))
                {
                    val nextScreenshot = recyclerView.findViewHolderForAdapterPosition(
                        nextScreenshotPosition)?.itemView?.findViewById<ImageView>(R.id.screenshot)

                    // Set before any scroll so the fragment can finish opening the chosen
                    // screenshot once it is laid out.
                    fragment.pendingScroll = true
                    fragment.selectedScreenshot = nextScreenshotPosition

                    if (nextScreenshot == null)
                    {
                        recyclerView.layoutManager?.run()
                        {
                            if ((nextScreenshotPosition+1) <= itemCount-1)
                            {
                                // When the target is not laid out, scrolling aims one item further
                                // so the target ends up fully on screen, falling back to the
                                // target itself at the end of the list.
                                smoothScrollToPosition(recyclerView, null, nextScreenshotPosition+1)
                            }
                            else smoothScrollToPosition(recyclerView, null, nextScreenshotPosition)
                        }
                    }
                    else zoomIntoScreenshot(nextScreenshotPosition, nextScreenshot)
                }
            }
            else if (e2.x - e1.x > 100 && abs(velocityX) > 100) // left to right
            {
                val previousScreenshotPosition = position - 1
                if (bitmapCache.containsKey(previousScreenshotPosition))
                {
                    val previousScreenshot = recyclerView.findViewHolderForAdapterPosition(
                        previousScreenshotPosition)?.itemView?.findViewById<ImageView>(R.id.screenshot)

                    fragment.pendingScroll = true
                    fragment.selectedScreenshot = previousScreenshotPosition

                    if (previousScreenshot == null)
                    {
                        recyclerView.layoutManager?.run()
                        {
                            if ((previousScreenshotPosition-1) >= 0)
                            {
                                // Same as the forward case: aim one item earlier when possible so
                                // the previous screenshot is brought fully into view.
                                smoothScrollToPosition(recyclerView, null, previousScreenshotPosition-1)
                            }
                            else smoothScrollToPosition(recyclerView, null, previousScreenshotPosition)
                        }
                    }
                    else zoomIntoScreenshot(previousScreenshotPosition, previousScreenshot)
                }
            }


            // The fling is consumed even when no neighbour exists; the image has still zoomed out.
            return true
        }

        override fun onSingleTapUp(e: MotionEvent?): Boolean
        {
            // Click the zoomed-in view to zoom back out, restoring the thumbnail.
            // It could also be dragged left to right or right to left, which will automatically scroll the
            // screenshot recyclerview to the next screenshot.
            animateBackToThumbnail(expandedImageView, thumbnailView, startBounds, startScale)

            return true
        }
    }
}
