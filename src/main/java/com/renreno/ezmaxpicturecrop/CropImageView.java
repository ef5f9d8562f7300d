package com.renreno.ezmaxpicturecrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap with a crop rectangle over it. Dragging an edge or a corner of the rectangle
 * resizes it, dragging inside it moves it. crop() cuts the bitmap to the rectangle; the cut part is
 * then shown (so it can be cropped again) and returned by getCropBitmap(). reset() goes back to the
 * bitmap given to initialize() with the rectangle around all of it.
 *
 * Like the picture editor's image, the bitmap is fitted into the view and centred; the view takes
 * all the space its parent offers, so it lies exactly over that image.
 */
public class CropImageView extends View {

    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    private Bitmap mOriginal;
    private Bitmap mBitmap;
    private Bitmap mCropBitmap;
    /** The crop rectangle in bitmap pixels. */
    private final RectF mCrop = new RectF();
    /** Where the bitmap is drawn, in view pixels. */
    private final RectF mShown = new RectF();
    private float mScale = 1f;

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mShadePaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mGrab;

    private int mDrag;
    private float mDownX, mDownY;
    private final RectF mDownCrop = new RectF();

    public CropImageView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mGrab = 24 * density;
        mShadePaint.setColor(0x99000000);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * density);
        mHandlePaint.setColor(Color.WHITE);
    }

    public void initialize(Bitmap bitmap) {
        mOriginal = bitmap;
        show(bitmap);
    }

    public void crop() {
        Rect r = new Rect();
        mCrop.round(r);
        Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
        show(cropped);
        mCropBitmap = cropped;
    }

    public Bitmap getCropBitmap() {
        return mCropBitmap;
    }

    public Bitmap reset() {
        show(mOriginal);
        return mOriginal;
    }

    private void show(Bitmap bitmap) {
        mBitmap = bitmap;
        mCropBitmap = null;
        mCrop.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    private void updateShown() {
        int bw = mBitmap.getWidth();
        int bh = mBitmap.getHeight();
        mScale = Math.min((float) getWidth() / bw, (float) getHeight() / bh);
        float left = (getWidth() - bw * mScale) / 2;
        float top = (getHeight() - bh * mScale) / 2;
        mShown.set(left, top, left + bw * mScale, top + bh * mScale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        updateShown();
        canvas.drawBitmap(mBitmap, null, mShown, mBitmapPaint);

        float l = mShown.left + mCrop.left * mScale;
        float t = mShown.top + mCrop.top * mScale;
        float r = mShown.left + mCrop.right * mScale;
        float b = mShown.top + mCrop.bottom * mScale;
        // Shade what will be cut away.
        canvas.drawRect(mShown.left, mShown.top, mShown.right, t, mShadePaint);
        canvas.drawRect(mShown.left, b, mShown.right, mShown.bottom, mShadePaint);
        canvas.drawRect(mShown.left, t, l, b, mShadePaint);
        canvas.drawRect(r, t, mShown.right, b, mShadePaint);
        canvas.drawRect(l, t, r, b, mFramePaint);
        float h = mGrab / 4;
        canvas.drawRect(l - h, t - h, l + h, t + h, mHandlePaint);
        canvas.drawRect(r - h, t - h, r + h, t + h, mHandlePaint);
        canvas.drawRect(l - h, b - h, l + h, b + h, mHandlePaint);
        canvas.drawRect(r - h, b - h, r + h, b + h, mHandlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return false;
        }
        updateShown();
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDrag = grabbed(x, y);
                mDownX = x;
                mDownY = y;
                mDownCrop.set(mCrop);
                return mDrag != 0;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mDrag != 0) {
                    drag((x - mDownX) / mScale, (y - mDownY) / mScale);
                    invalidate();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mDrag = 0;
                }
                return true;
            default:
                return true;
        }
    }

    /** Which edges (or MOVE, or nothing) a touch at view point (x, y) takes hold of. */
    private int grabbed(float x, float y) {
        float l = mShown.left + mCrop.left * mScale;
        float t = mShown.top + mCrop.top * mScale;
        float r = mShown.left + mCrop.right * mScale;
        float b = mShown.top + mCrop.bottom * mScale;
        boolean withinY = y > t - mGrab && y < b + mGrab;
        boolean withinX = x > l - mGrab && x < r + mGrab;
        int edges = 0;
        if (withinY && Math.abs(x - l) < mGrab) {
            edges |= LEFT;
        } else if (withinY && Math.abs(x - r) < mGrab) {
            edges |= RIGHT;
        }
        if (withinX && Math.abs(y - t) < mGrab) {
            edges |= TOP;
        } else if (withinX && Math.abs(y - b) < mGrab) {
            edges |= BOTTOM;
        }
        if (edges == 0 && x > l && x < r && y > t && y < b) {
            edges = MOVE;
        }
        return edges;
    }

    /** Applies a drag of (dx, dy) bitmap pixels, counted from the touch-down, to the rectangle. */
    private void drag(float dx, float dy) {
        float bw = mBitmap.getWidth();
        float bh = mBitmap.getHeight();
        // The rectangle never gets smaller than the handles can hold (or than the bitmap).
        float minW = Math.min(bw, 2 * mGrab / mScale);
        float minH = Math.min(bh, 2 * mGrab / mScale);
        if (mDrag == MOVE) {
            float ox = Math.max(-mDownCrop.left, Math.min(dx, bw - mDownCrop.right));
            float oy = Math.max(-mDownCrop.top, Math.min(dy, bh - mDownCrop.bottom));
            mCrop.set(mDownCrop);
            mCrop.offset(ox, oy);
            return;
        }
        if ((mDrag & LEFT) != 0) {
            mCrop.left = Math.max(0, Math.min(mDownCrop.left + dx, mCrop.right - minW));
        }
        if ((mDrag & RIGHT) != 0) {
            mCrop.right = Math.min(bw, Math.max(mDownCrop.right + dx, mCrop.left + minW));
        }
        if ((mDrag & TOP) != 0) {
            mCrop.top = Math.max(0, Math.min(mDownCrop.top + dy, mCrop.bottom - minH));
        }
        if ((mDrag & BOTTOM) != 0) {
            mCrop.bottom = Math.min(bh, Math.max(mDownCrop.bottom + dy, mCrop.top + minH));
        }
    }
}
