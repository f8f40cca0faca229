/*
 * Custom View that draws one bitmap through a transform matrix and lets the user drag it,
 * pinch-zoom it between minScale and maxScale, and double-tap through three zoom levels.
 * setImageBitmap and onSizeChanged compute the starting transform: either scaled to fit the view
 * or shown 1:1 and centred, depending on defaultScale. Touch handling edits imageMatrix relative
 * to savedMatrix, the snapshot taken when a gesture starts, and the scale and offset fields mirror
 * the matrix's scale and translation entries. When a gesture or zoom animation ends,
 * checkConstraints pulls the image back into bounds through snapRunnable. While any animation
 * runs, the animating flag makes touch input be ignored.
 */
package com.ralveren.watchdroidassistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public class WDIVCZ extends View {

    private String logTag = "WDIVCZ";
    private DebugLogStore debugLog;

    /**
     * Kept so the double-tap handler can show toasts.
     */
    Context appContext;

    int viewWidth, viewHeight;
    Paint paint;

    private Bitmap photoBitmap = null; //null y no new Bitmap() para poder controlar con null si la imagen fue cargada o no
    Matrix imageMatrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    /**
     * 0 fits the bitmap to the view on load, and any other value shows it unscaled (scale 1) and
     * centred. A change only takes effect on the next setImageBitmap or onSizeChanged.
     */
    private int defaultScale;
    /**
     * minScale is the lower limit for pinch zoom and snap-back: the fit scale in fit mode, and 1
     * otherwise.
     */
    float scale, minScale;
    float offsetX, offsetY;
    /**
     * Destination offsets that snapRunnable animates toward; set by checkConstraints.
     */
    float targetX, targetY;
    PointF lastTouch = new PointF();

    /**
     * 0 means idle, 1 dragging with one finger, and 2 pinch-zooming with two.
     */
    int touchMode = 0;
    /**
     * True while zoomRunnable or snapRunnable is moving the image; touch events and new double
     * taps are dropped until it clears.
     */
    boolean animating = false;

    /**
     * Finger distance when the pinch began; each move scales by the ratio of the current distance
     * to this one.
     */
    float pinchStartDistance = 1.0f;
    PointF pinchCenter = new PointF();

    private GestureDetector gestureDetector;

    /**
     * Created on the thread that builds the view, so both runnables run on that thread's looper
     * together with the touch handlers.
     */
    private Handler handler = new Handler();
    float maxScale = 8;

    /**
     * scaleStep is the per-frame factor of the zoom animation, targetScale is its end value, and
     * pivotX/pivotY is the double-tap point the zoom is centred on.
     */
    float scaleStep, scaleRatio;
    float targetScale;
    float pivotX, pivotY;

    /**
     * Static, so the position in the 0, 1, 2 double-tap cycle is shared by every instance of this
     * view; setImageBitmap resets it to 0.
     */
    private static int zoomStep = 0;

    public WDIVCZ(Context context, AttributeSet attrs) {
        super(context, attrs);

        try{
            debugLog = new DebugLogStore(context);
        }catch (Exception e){
            showToast(context, "Error al crear debug." + e);
        }

        try{
            initPaints();
            gestureDetector = new GestureDetector(context, new GestureListener());
            defaultScale = 0;
            appContext = context;
            showToast(context, context.getString(R.string.txt_imagen_preview));
        }catch (Exception e){
            debugLog.logError(logTag, "WDIVCZ", e);
        }

    }

    private void initPaints(){
        try {
            paint = new Paint();
        } catch (Exception e){
            debugLog.logError(logTag, "initPaints", e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try{
            // Nothing is drawn until a bitmap has been set.
            if (photoBitmap != null && canvas != null) {
                canvas.drawBitmap(photoBitmap, imageMatrix, paint);
            }
        } catch (Exception e) {
            debugLog.logError(logTag, "onDraw", e);
        }
    }

    /**
     * Refits the current bitmap to the new view size with the same rules as setImageBitmap. This
     * matters when the bitmap was set before layout, while the view's width and height were still
     * 0.
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        try{

            super.onSizeChanged(w, h, ow, oh);

            viewWidth = w;
            viewHeight = h;

            if (photoBitmap != null) {

                int biOriginalHeight = photoBitmap.getHeight();
                int biOriginalWidth = photoBitmap.getWidth();

                imageMatrix.reset();

                // Fit mode. A bitmap wider than the view is scaled to the view width and centred
                // vertically: 2000x1000 in a 1000x1500 view gives scale 0.5 and offsetY (1500 -
                // 500) / 2 = 500. Otherwise the bitmap is scaled to the view height and centred
                // horizontally: 500x1000 in the same view gives scale 1.5 and offsetX (1000 - 750)
                // / 2 = 125.
                if (defaultScale == 0) {

                    if (biOriginalWidth > viewWidth) {

                        scale = (float) viewWidth / (float) biOriginalWidth;
                        offsetX = 0;
                        // The scaled height is cut to an int and the halving is integer division,
                        // so offsets are whole pixels.
                        offsetY = (viewHeight - (int) (biOriginalHeight * scale)) / 2;
                        imageMatrix.setScale(scale, scale);
                        imageMatrix.postTranslate(offsetX, offsetY);

                    } else {

                        scale = (float) viewHeight / (float) biOriginalHeight;
                        offsetX = (viewWidth - (int) (biOriginalWidth * scale)) / 2;
                        offsetY = 0;
                        imageMatrix.setScale(scale, scale);
                        imageMatrix.postTranslate(offsetX, offsetY);

                    }

                    // The fit scale becomes the floor that pinch zoom and checkConstraints will
                    // not go below.
                    minScale = scale;

                } else {

                    // 1:1 mode only translates, centring the bitmap on the axis where it is
                    // smaller than the view. Here a bitmap taller than the view gets a negative
                    // offsetY, which centres it vertically.
                    if (biOriginalWidth > viewWidth) {

                        offsetX = 0;
                        offsetY = (viewHeight - biOriginalHeight) / 2;
                        imageMatrix.postTranslate(offsetX, offsetY);

                    } else {

                        offsetX = (viewWidth - biOriginalWidth) / 2;
                        offsetY = 0;
                        imageMatrix.postTranslate(offsetX, offsetY);

                    }

                    scale = 1;
                    minScale = 1;

                }

                invalidate();

            }

        } catch (Exception e) {
            debugLog.logError(logTag,"onSizeChanged", e);
        }

    }

    public Bitmap getPhotoBitmap(){
        return photoBitmap;
    }
    public int getDefaultScale(){
        return defaultScale;
    }
    public void setDefaultScale(int paraDefaultScale){
        this.defaultScale = paraDefaultScale;
    }

    /**
     * Installs a new bitmap and computes its starting transform. A null argument changes nothing
     * except resetting the double-tap cycle. The view size comes from getWidth and getHeight,
     * which are 0 before layout; in that case onSizeChanged recomputes the fit once the real size
     * is known.
     */
    public void setImageBitmap(Bitmap paraOriginalImage) {

        try{

            zoomStep = 0;

            if (paraOriginalImage != null) {

                photoBitmap = paraOriginalImage;

                viewWidth = getWidth();
                viewHeight = getHeight();

                int biOriginalHeight = photoBitmap.getHeight();
                int biOriginalWidth = photoBitmap.getWidth();

                imageMatrix.reset();

                if (defaultScale == 0) {

                    if (biOriginalWidth > viewWidth) {

                        scale = (float) viewWidth / (float) biOriginalWidth;
                        offsetX = 0;
                        offsetY = (viewHeight - (int) (biOriginalHeight * scale)) / 2;
                        imageMatrix.setScale(scale, scale);
                        imageMatrix.postTranslate(offsetX, offsetY);

                    } else {

                        scale = (float) viewHeight / (float) biOriginalHeight;
                        offsetX = (viewWidth - (int) (biOriginalWidth * scale)) / 2;
                        offsetY = 0;
                        imageMatrix.setScale(scale, scale);
                        imageMatrix.postTranslate(offsetX, offsetY);

                    }

                    minScale = scale;

                } else {

                    if (biOriginalWidth > viewWidth) {

                        offsetX = 0;
                        // In 1:1 mode, a bitmap taller than the view starts with its top edge at
                        // the top of the view instead of being centred.
                        if (biOriginalHeight > viewHeight){
                            offsetY = 0;
                        } else {
                            offsetY = (viewHeight - biOriginalHeight) / 2;
                        }
                        imageMatrix.postTranslate(0, offsetY);

                    } else {

                        offsetX = (viewWidth - biOriginalWidth)  / 2;
                        if (biOriginalHeight > viewHeight){
                            offsetY = 0;
                        } else {
                            offsetY = (viewHeight - biOriginalHeight) / 2;
                        }

                        imageMatrix.postTranslate(offsetX, offsetY);
                    }

                    scale = 1;
                    minScale = 1;

                }

                invalidate();

            }

        }catch (Exception e){
            debugLog.logError(logTag,"setImageBitmap", e);
        }

    }

    /**
     * Always reports the event as consumed. The gesture detector sees each event first and takes
     * it only when onDoubleTap returns true. Otherwise, unless an animation is running, the action
     * drives the drag and pinch state machine below, and the view is redrawn afterwards.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        try{

            //Allow the gesture detector to set the drawing state
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }

            if (animating){
                //Durante animaciones, ignorar eventos táctiles.
                return true;
            }

            // Matrix values: index 0 is the x scale, 2 the x translation and 5 the y translation.
            // The x scale is also used as the y scale, since every scale step applies the same
            // factor to both axes.
            float[] mat = new float[9];

            //Allow the image to be dragged/pinch zoomed when single touched or double touched
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // Down "first finger down" - initialize the drag
                case MotionEvent.ACTION_DOWN:
                    if (!animating) {
                        savedMatrix.set(imageMatrix);
                        lastTouch.set(event.getX(), event.getY());
                        touchMode = 1;
                    }
                    break;
                // Pointer Down - Second finger down - initialize the pinch zoom
                case MotionEvent.ACTION_POINTER_DOWN:
                    pinchStartDistance = pinchDistance(event);
                    // A pinch that starts with the fingers under 10 px apart is ignored, which
                    // keeps the later distance ratio from dividing by a tiny value.
                    if (pinchStartDistance > 10f) {
                        savedMatrix.set(imageMatrix);
                        midPoint(pinchCenter, event);
                        touchMode = 2;
                    }
                    break;
                // Pointer Up - One finger up again
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any finger ends both drag and pinch. A finger left on the screen
                    // does not drag again until a new first-finger down event.
                    touchMode = 0;
                    imageMatrix.getValues(mat);
                    offsetX = mat[2];
                    offsetY = mat[5];
                    scale = mat[0];
                    if (!animating) {
                        // After the gesture, the image is pulled back within bounds by an animated
                        // snap.
                        checkConstraints();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 1 && !animating) {
                        // Each move applies the total offset from the down point to the snapshot
                        // instead of adding per-event deltas, so rounding does not build up.
                        imageMatrix.set(savedMatrix);
                        float dx = event.getX() - lastTouch.x;
                        float dy = event.getY() - lastTouch.y;
                        imageMatrix.postTranslate(dx, dy);
                        imageMatrix.getValues(mat);
                        offsetX = mat[2];
                        offsetY = mat[5];
                        scale = mat[0];
                    } else if (touchMode == 2 && !animating) {
                        float newDistance = pinchDistance(event);
                        if (newDistance > 10f) {

                            imageMatrix.set(savedMatrix);

                            // Scale factors are also applied to the snapshot. For example, with
                            // snapshot scale 2 and start distance 100, a distance of 300 px gives
                            // factor 3 and scale 6. At 500 px the factor 5 would give 10, so it is
                            // cut to 8 / 2 = 4 and the scale stops at maxScale.
                            float scaleDiff = newDistance / pinchStartDistance;

                            imageMatrix.getValues(mat);

                            scale = mat[0];

                            if (scale * scaleDiff <= minScale) {
                                imageMatrix.postScale(minScale / scale, minScale / scale, pinchCenter.x, pinchCenter.y);
                            } else if (scale * scaleDiff >= maxScale) {
                                imageMatrix.postScale(maxScale / scale, maxScale / scale, pinchCenter.x, pinchCenter.y);
                            } else {
                                imageMatrix.postScale(scaleDiff, scaleDiff, pinchCenter.x, pinchCenter.y);
                            }

                            imageMatrix.getValues(mat);
                            offsetX = mat[2];
                            offsetY = mat[5];
                            scale = mat[0];

                        }
                    }
                    break;
                default:
                    break;
            }

            invalidate();

            return true;

        } catch (Exception e){
            debugLog.logError(logTag,"onTouchEvent", e);
        }

        return true;

    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning false leaves the down event to onTouchEvent, so drag and pinch still start.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        /**
         * Cycles the zoom target on each double tap. Step 0 goes to maxScale / 4 (2 with maxScale
         * 8), step 1 to maxScale, and step 2 back to minScale, after which the cycle starts over.
         * The zoom is centred on the tapped point and animated by zoomRunnable; any pending run is
         * removed before posting a new one.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {

            try{

                if (animating){
                    //Si está animando, ignorar eventos táctiles.
                    return true;
                }

                scaleStep = 1.0f;
                animating = true;
                pivotX = event.getX();
                pivotY = event.getY();

                switch (zoomStep){
                    case 0:

                        targetScale = maxScale / 4;
                        zoomStep++;

                        try {
                            if (appContext != null) {
                                showToast(appContext, appContext.getString(R.string.txt_zoom,"1:2"));
                            }
                        } catch (Exception e){
                        }

                        break;
                    case 1:
                        targetScale = maxScale;
                        zoomStep++;

                        try{
                            if (appContext != null) {
                                showToast(appContext, appContext.getString(R.string.txt_zoom,"1:1"));
                            }
                        } catch (Exception e){
                        }

                        break;

                    case 2:
                        targetScale = minScale;
                        zoomStep = 0;
                        break;

                }

                scaleRatio = targetScale / scale;

                handler.removeCallbacks(zoomRunnable);
                handler.post(zoomRunnable);

            } catch (Exception e){
                debugLog.logError(logTag,"setImageBitmap", e);
            }

            return true;

        }

    }

    /**
     * A failing toast is swallowed here, so it never reaches the caller.
     */
    private void showToast(Context context, String text){
        try{
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            toast.show();
        }catch(Exception e){
        }
    }

    /**
     * Uses pointers 0 and 1 only; it is called just on a second-finger down event, when at least
     * two fingers are on the screen.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * One frame of the zoom animation: moves scale toward targetScale around the tap point and
     * posts itself again every 15 ms. Zooming in covers 20% of the remaining ratio per frame, so
     * scale 1 with target 2 goes 1.2, 1.36, 1.49 and so on. Zooming out covers 50% of the
     * remaining shrink. Within 5% of the target, or when a step would overshoot, the last frame
     * scales exactly to targetScale and clears animating.
     */
    private Runnable zoomRunnable = new Runnable() {
        public void run() {

            try{

                float currentRatio = targetScale / scale;

                if (Math.abs(currentRatio - 1.0f) > 0.05) {

                    animating = true;

                    if (targetScale > scale) {
                        scaleStep = 1.0f + (currentRatio - 1.0f) * 0.2f;
                        scale = scale * scaleStep;
                        if (scale > targetScale) {
                            scale = scale / scaleStep;
                            scaleStep = 1.0f;
                        }
                    } else {
                        scaleStep = 1.0f - (1.0f - currentRatio) * 0.5f;
                        scale = scale * scaleStep;
                        if (scale < targetScale) {
                            scale = scale / scaleStep;
                            scaleStep = 1.0f;
                        }
                    }

                    // scaleStep is reset to 1 only on overshoot, so here it also serves as the
                    // signal to finish.
                    if (scaleStep != 1){
                        imageMatrix.postScale(scaleStep, scaleStep, pivotX, pivotY);
                        // Intermediate frames return here, so checkConstraints only runs after the
                        // final frame.
                        handler.postDelayed(zoomRunnable, 15);
                        invalidate();
                        return;
                    } else {
                        animating = false;
                        scaleStep = 1.0f;
                        imageMatrix.postScale(targetScale / scale, targetScale / scale, pivotX, pivotY);
                        scale = targetScale;
                        handler.removeCallbacks(zoomRunnable);
                        invalidate();
                    }
                } else {
                    animating = false;
                    scaleStep = 1.0f;
                    imageMatrix.postScale(targetScale / scale, targetScale / scale, pivotX, pivotY);
                    scale = targetScale;
                    handler.removeCallbacks(zoomRunnable);
                    invalidate();
                }

                checkConstraints();

            }catch (Exception e){
            }

        }
    };

    /**
     * One frame of the snap animation: reads the current offsets from the matrix and moves 30% of
     * the remaining distance toward targetX/targetY every 25 ms. From offsetX -100 to 0 it moves
     * by 30, then 21, then about 15. Once both axes are within 5 px, it makes the last move exact
     * and clears animating.
     */
    private Runnable snapRunnable = new Runnable() {
        public void run() {

            try{

                float[] mat = new float[9];
                float dx, dy;

                if ((Math.abs(targetX-offsetX) < 5) && (Math.abs(targetY-offsetY) < 5)) {
                    animating = false;
                    handler.removeCallbacks(snapRunnable);
                    imageMatrix.getValues(mat);
                    scale = mat[0];
                    offsetX = mat[2];
                    offsetY = mat[5];
                    dx = targetX - offsetX;
                    dy = targetY - offsetY;
                    imageMatrix.postTranslate(dx, dy);
                } else {
                    animating = true;
                    imageMatrix.getValues(mat);
                    scale = mat[0];
                    offsetX = mat[2];
                    offsetY = mat[5];
                    dx = (targetX - offsetX) * 0.3f;
                    dy = (targetY - offsetY) * 0.3f;
                    imageMatrix.postTranslate(dx, dy);
                    handler.postDelayed(this, 25);
                }

                invalidate();

            } catch (Exception e){
            }

        }
    };

    /**
     * Enforces the bounds after a gesture or zoom. A scale below minScale is first restored around
     * the view centre. Then each axis gets a target: a bitmap smaller than the view is centred,
     * and a larger one is moved only when one of its edges has come inside the view. An axis that
     * needs nothing keeps its offset. If either axis got a target, snapRunnable starts after 100
     * ms, and animating is set at once so touches are dropped in the meantime.
     */
    private void checkConstraints(){

        try{

            if (photoBitmap == null){
                return;
            }

            float[] mat = new float[9];

            boolean xDone = false;
            boolean yDone = false;

            imageMatrix.getValues(mat);
            scale = mat[0];

            if (scale < minScale){

                float mScaleRatio = minScale / scale;
                int dvcCenterX = viewWidth / 2;
                int dvcCenterY = viewHeight / 2;

                imageMatrix.postScale(mScaleRatio, mScaleRatio, dvcCenterX, dvcCenterY);
                invalidate();

            }

            imageMatrix.getValues(mat);
            scale = mat[0];
            offsetX = mat[2];
            offsetY = mat[5];

            int scaledBitmapWidth = ((int) (photoBitmap.getWidth() * scale));
            int scaledBitmapHeight = ((int) (photoBitmap.getHeight() * scale));

            int spareWidth = viewWidth - scaledBitmapWidth;
            int spareHeight = viewHeight - scaledBitmapHeight;

            // Example with a 1000 px view and a 1500 px scaled width, so spareWidth is -500:
            // offsetX 100 snaps to 0, offsetX -600 snaps to -500, and offsetX -200 is left alone.
            if (spareWidth < 0) {
                if (offsetX > 0) {
                    targetX = 0;
                    xDone = true;
                } else if (offsetX < spareWidth) {
                    targetX = spareWidth;
                    xDone = true;
                }
            } else {
                // A bitmap that fits on this axis is always re-centred, so a snap is scheduled
                // even when it is already centred; snapRunnable then ends on its first frame.
                targetX = spareWidth / 2;
                xDone = true;
            }

            if (spareHeight < 0) {
                if (offsetY > 0) {
                    targetY = 0;
                    yDone = true;
                } else if (offsetY < spareHeight) {
                    targetY = spareHeight;
                    yDone = true;
                }
            } else {
                targetY = spareHeight / 2;
                yDone = true;
            }

            if (xDone || yDone) {
                if (!yDone) {
                    targetY = offsetY;
                }
                if (!xDone) {
                    targetX = offsetX;
                }
                animating = true;
                handler.removeCallbacks(snapRunnable);
                handler.postDelayed(snapRunnable, 100);
            }

        } catch (Exception e){
            debugLog.logError(logTag,"checkImageConstraints", e);
        }

    }

    /** Determine the space between the first two fingers */
    private float pinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }


}
