package es.ellarix.gymup.ui.views.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted in the view with a crop window over it. Dragging inside the window moves
 * it, dragging a corner resizes it, keeping the aspect ratio when it is fixed and never going
 * below the minimum crop size or out of the image. The window is kept in bitmap pixels, so
 * getCroppedImage returns that part of the bitmap at full resolution.
 */
public class CropImageView extends View {
    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int RESIZE = 2;

    private Bitmap bitmap;
    /**
     * The crop window, in bitmap pixels.
     */
    private final RectF crop = new RectF();
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean fixedAspectRatio;
    private int minCropWidth;
    private int minCropHeight;

    private final Matrix matrix = new Matrix();
    private float scale = 1f;
    private float offsetX;
    private float offsetY;

    private int touchMode = NONE;
    private boolean dragLeft;
    private boolean dragTop;
    private float lastX;
    private float lastY;

    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        dimPaint.setColor(Color.argb(140, 0, 0, 0));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * density);
        cornerPaint.setColor(Color.WHITE);
    }

    /**
     * Replaces the image and puts the crop window back to its starting place: the largest window
     * of the ratio, centred, when the ratio is fixed, else the image less 10% on each side.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        updateMatrix();
        resetCropWindow();
        invalidate();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
            if (fixedAspectRatio) {
                resetCropWindow();
                invalidate();
            }
        }
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        resetCropWindow();
        invalidate();
    }

    /**
     * Smallest crop, in bitmap pixels. A window already smaller is grown around its centre.
     */
    public void setCropMinSize(int minCropWidth, int minCropHeight) {
        this.minCropWidth = Math.max(0, minCropWidth);
        this.minCropHeight = Math.max(0, minCropHeight);
        if (bitmap != null) {
            float width = Math.max(crop.width(), minWidth());
            float height = Math.max(crop.height(), minHeight());
            setCropAround(crop.centerX(), crop.centerY(), width, height);
            invalidate();
        }
    }

    /**
     * The part of the image inside the crop window, or null without an image.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int left = clamp(Math.round(crop.left), 0, bitmap.getWidth() - 1);
        int top = clamp(Math.round(crop.top), 0, bitmap.getHeight() - 1);
        int width = clamp(Math.round(crop.width()), 1, bitmap.getWidth() - left);
        int height = clamp(Math.round(crop.height()), 1, bitmap.getHeight() - top);
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    /**
     * A copy of the whole current image turned clockwise by the given degrees, or null without an
     * image. The view itself keeps showing the image it has.
     */
    public Bitmap getRotatedImage(int degrees) {
        if (bitmap == null) {
            return null;
        }
        Matrix rotation = new Matrix();
        rotation.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true);
    }

    //--------------------------------------------  Crop window  ----------------------------------

    private void resetCropWindow() {
        if (bitmap == null) {
            crop.setEmpty();
            return;
        }
        float imageWidth = bitmap.getWidth();
        float imageHeight = bitmap.getHeight();
        if (fixedAspectRatio) {
            float ratio = aspectRatioX / (float) aspectRatioY;
            float width = Math.min(imageWidth, imageHeight * ratio);
            setCropAround(imageWidth / 2f, imageHeight / 2f, width, width / ratio);
        } else {
            setCropAround(imageWidth / 2f, imageHeight / 2f, imageWidth * 0.8f, imageHeight * 0.8f);
        }
    }

    /**
     * The minimum width, raised so that the minimum height fits the fixed ratio, and never wider
     * than the image allows.
     */
    private float minWidth() {
        float width = minCropWidth;
        if (fixedAspectRatio) {
            float ratio = aspectRatioX / (float) aspectRatioY;
            width = Math.max(width, minCropHeight * ratio);
            width = Math.min(width, Math.min(bitmap.getWidth(), bitmap.getHeight() * ratio));
        }
        return Math.min(width, bitmap.getWidth());
    }

    private float minHeight() {
        if (fixedAspectRatio) {
            return minWidth() * aspectRatioY / (float) aspectRatioX;
        }
        return Math.min(minCropHeight, bitmap.getHeight());
    }

    /**
     * Places a window of the given size around a centre, moved back inside the image if needed.
     */
    private void setCropAround(float centerX, float centerY, float width, float height) {
        width = Math.min(width, bitmap.getWidth());
        height = Math.min(height, bitmap.getHeight());
        float left = Math.max(0, Math.min(centerX - width / 2f, bitmap.getWidth() - width));
        float top = Math.max(0, Math.min(centerY - height / 2f, bitmap.getHeight() - height));
        crop.set(left, top, left + width, top + height);
    }

    private void moveBy(float dx, float dy) {
        dx = Math.max(-crop.left, Math.min(dx, bitmap.getWidth() - crop.right));
        dy = Math.max(-crop.top, Math.min(dy, bitmap.getHeight() - crop.bottom));
        crop.offset(dx, dy);
    }

    /**
     * Moves the dragged corner to (x, y) in bitmap pixels; the opposite corner stays.
     */
    private void resizeTo(float x, float y) {
        float anchorX = dragLeft ? crop.right : crop.left;
        float anchorY = dragTop ? crop.bottom : crop.top;
        float maxWidth = dragLeft ? anchorX : bitmap.getWidth() - anchorX;
        float maxHeight = dragTop ? anchorY : bitmap.getHeight() - anchorY;
        float width = dragLeft ? anchorX - x : x - anchorX;
        float height = dragTop ? anchorY - y : y - anchorY;

        if (fixedAspectRatio) {
            float ratio = aspectRatioX / (float) aspectRatioY;
            width = Math.max(width, height * ratio);
            width = Math.max(width, minWidth());
            width = Math.min(width, Math.min(maxWidth, maxHeight * ratio));
            height = width / ratio;
        } else {
            width = Math.min(Math.max(width, minWidth()), maxWidth);
            height = Math.min(Math.max(height, minHeight()), maxHeight);
        }

        float left = dragLeft ? anchorX - width : anchorX;
        float top = dragTop ? anchorY - height : anchorY;
        crop.set(left, top, left + width, top + height);
    }

    //--------------------------------------------  View  -----------------------------------------

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    /**
     * Fits the image in the view, centred, keeping its proportions.
     */
    private void updateMatrix() {
        matrix.reset();
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        offsetX = (getWidth() - bitmap.getWidth() * scale) / 2f;
        offsetY = (getHeight() - bitmap.getHeight() * scale) / 2f;
        matrix.postScale(scale, scale);
        matrix.postTranslate(offsetX, offsetY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || crop.isEmpty()) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, null);

        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF window = new RectF(crop);
        matrix.mapRect(image);
        matrix.mapRect(window);
        // The image outside the window is dimmed.
        canvas.drawRect(image.left, image.top, image.right, window.top, dimPaint);
        canvas.drawRect(image.left, window.bottom, image.right, image.bottom, dimPaint);
        canvas.drawRect(image.left, window.top, window.left, window.bottom, dimPaint);
        canvas.drawRect(window.right, window.top, image.right, window.bottom, dimPaint);
        canvas.drawRect(window, borderPaint);
        float corner = handleRadius / 4f;
        canvas.drawCircle(window.left, window.top, corner, cornerPaint);
        canvas.drawCircle(window.right, window.top, corner, cornerPaint);
        canvas.drawCircle(window.left, window.bottom, corner, cornerPaint);
        canvas.drawCircle(window.right, window.bottom, corner, cornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || crop.isEmpty() || !isEnabled()) {
            return false;
        }
        float x = (event.getX() - offsetX) / scale;
        float y = (event.getY() - offsetY) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = NONE;
                float reach = handleRadius / scale;
                boolean nearLeft = Math.abs(x - crop.left) <= reach;
                boolean nearRight = Math.abs(x - crop.right) <= reach;
                boolean nearTop = Math.abs(y - crop.top) <= reach;
                boolean nearBottom = Math.abs(y - crop.bottom) <= reach;
                if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
                    touchMode = RESIZE;
                    dragLeft = nearLeft && (!nearRight || Math.abs(x - crop.left) < Math.abs(x - crop.right));
                    dragTop = nearTop && (!nearBottom || Math.abs(y - crop.top) < Math.abs(y - crop.bottom));
                } else if (crop.contains(x, y)) {
                    touchMode = MOVE;
                }
                lastX = x;
                lastY = y;
                if (touchMode != NONE && getParent() != null) {
                    // Keeps a scrolling parent from taking the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return touchMode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == MOVE) {
                    moveBy(x - lastX, y - lastY);
                } else if (touchMode == RESIZE) {
                    resizeTo(x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return touchMode != NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = touchMode != NONE;
                touchMode = NONE;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return handled;
            default:
                return touchMode != NONE;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }
}
