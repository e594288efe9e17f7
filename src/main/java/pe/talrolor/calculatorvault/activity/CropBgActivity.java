/*
 * onCreate decodes the picked image at roughly screen size and gives it to CropView, together with
 * the screen's width-to-height ratio. CropView keeps the crop frame in view coordinates, and its
 * touch and pinch handlers always pass the frame through keepInside so it stays over the picture.
 * saveCrop asks getCropRect for the frame converted back to bitmap pixels and cuts that region out
 * before writing it.
 */
package pe.talrolor.calculatorvault.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;

/**
 * Crops the gallery image given as the "path" extra to the screen's shape and writes it as the
 * lock-screen background lock_bg.jpg (the file BackGroundsActivity writes and the lock screen
 * loads), then ends with RESULT_OK. The frame is dragged to move it and pinched to resize it.
 */
public class CropBgActivity extends Activity {
    Bitmap bitmap;
    CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_crop_bg);
        AppUtils.setVisibleIfNightMode(findViewById(R.id.viewNightMode));

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        String path = getIntent().getStringExtra("path");
        if (path != null)
            bitmap = AppUtils.decodeSampledBitmapFromFile(path, metrics.widthPixels, metrics.heightPixels);
        if (bitmap == null) {
            Toast.makeText(this, "Could not open this image", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The frame ratio is the screen's width over its height, for example 1080 / 1920 = 0.5625,
        // so the saved crop has the screen's shape.
        cropView = new CropView(this, bitmap, (float) metrics.widthPixels / metrics.heightPixels);
        ((FrameLayout) findViewById(R.id.flCrop)).addView(cropView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCrop();
            }
        });
    }

    void saveCrop() {
        Rect r = cropView.getCropRect();
        // getCropRect already clamps the rectangle to the bitmap and makes it at least one pixel
        // wide and high, as createBitmap needs.
        Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
        try {
            FileOutputStream out = new FileOutputStream(new File(getFilesDir() + "/lock_bg.jpg"));
            cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            setResult(RESULT_OK);
            finish();
        } catch (IOException e) {
            // If the write fails, the screen stays open with a message and no result is set.
            Toast.makeText(this, "Could not save the background", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the image fitted in the view with a frame of the given width/height ratio over it; the
     * parts outside the frame are dimmed.
     */
    public static class CropView extends View {
        final Bitmap bitmap;
        final float aspect;
        final RectF imageRect = new RectF();
        final RectF frame = new RectF();
        final Paint dimPaint = new Paint();
        final Paint framePaint = new Paint();
        final ScaleGestureDetector scaleDetector;
        float lastX, lastY;

        public CropView(Context context, Bitmap bitmap, float aspect) {
            super(context);
            this.bitmap = bitmap;
            this.aspect = aspect;
            dimPaint.setColor(0x99000000);
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // The new width is kept between one eighth of the largest fitting width and
                    // that width, and the height follows from the ratio. With a maximum of 405 and
                    // a frame 300 wide, a factor of 2 gives 405 and a factor of 0.1 gives about
                    // 50.6.
                    float max = maxFrameWidth();
                    float w = Math.max(max / 8, Math.min(max, frame.width() * detector.getScaleFactor()));
                    float cx = frame.centerX(), cy = frame.centerY();
                    // The resize keeps the old centre, so the frame can stick out of the picture
                    // until keepInside shifts it back.
                    frame.set(cx - w / 2, cy - w / aspect / 2, cx + w / 2, cy + w / aspect / 2);
                    keepInside();
                    invalidate();
                    return true;
                }
            });
        }

        float maxFrameWidth() {
            // This is the widest frame of the given ratio that fits the picture. For a 1000×500
            // picture and a ratio of 0.5625 it is min(1000, 500 × 0.5625) = 281.25.
            return Math.min(imageRect.width(), imageRect.height() * aspect);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The bitmap is fitted with one scale for both axes. A 2000×1000 bitmap in a 1000×1600
            // view gets min(0.5, 1.6) = 0.5, so it is drawn 1000×500, from y 550 to y 1050.
            float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            float bw = bitmap.getWidth() * scale, bh = bitmap.getHeight() * scale;
            imageRect.set((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2);
            // Every size change resets the frame to its largest fitting size, centred on the
            // picture, which drops any earlier move or zoom.
            float fw = maxFrameWidth(), fh = fw / aspect;
            frame.set(imageRect.centerX() - fw / 2, imageRect.centerY() - fh / 2,
                    imageRect.centerX() + fw / 2, imageRect.centerY() + fh / 2);
        }

        void keepInside() {
            float dx = 0, dy = 0;
            // The frame is never larger than the picture, so one shift on each axis is enough to
            // bring it fully inside.
            if (frame.left < imageRect.left) dx = imageRect.left - frame.left;
            else if (frame.right > imageRect.right) dx = imageRect.right - frame.right;
            if (frame.top < imageRect.top) dy = imageRect.top - frame.top;
            else if (frame.bottom > imageRect.bottom) dy = imageRect.bottom - frame.bottom;
            frame.offset(dx, dy);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, null, imageRect, null);
            // Four strips dim everything outside the frame: full-width bands above and below it,
            // then left and right pieces only between its top and bottom, so no area is darkened
            // twice.
            canvas.drawRect(0, 0, getWidth(), frame.top, dimPaint);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), dimPaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, dimPaint);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, dimPaint);
            canvas.drawRect(frame, framePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The scale detector sees every event first. A move is ignored while it is scaling or
            // while more than one finger is down, so a pinch does not also drag the frame.
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        frame.offset(event.getX() - lastX, event.getY() - lastY);
                        keepInside();
                        invalidate();
                    }
                    // The last position is updated on every move, including ignored ones, so the
                    // frame does not jump when a drag starts again.
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // go on dragging from the finger that stays
                    int stay = event.getActionIndex() == 0 ? 1 : 0;
                    // With two fingers down, the finger that stays has index 1 when index 0 is
                    // lifted, and index 0 otherwise.
                    lastX = event.getX(stay);
                    lastY = event.getY(stay);
                    break;
            }
            return true;
        }

        /**
         * The frame in the bitmap's own pixels.
         */
        public Rect getCropRect() {
            // One scale serves both axes because the picture was fitted uniformly. A bitmap 2000
            // pixels wide shown 1000 wide gives 2, so a frame edge 100 px into the picture maps to
            // column 200.
            float scale = bitmap.getWidth() / imageRect.width();
            int left = Math.max(0, Math.round((frame.left - imageRect.left) * scale));
            int top = Math.max(0, Math.round((frame.top - imageRect.top) * scale));
            int right = Math.min(bitmap.getWidth(), Math.round((frame.right - imageRect.left) * scale));
            int bottom = Math.min(bitmap.getHeight(), Math.round((frame.bottom - imageRect.top) * scale));
            // Rounding can make opposite edges meet, so each side is pushed at least one pixel
            // past its opposite edge to keep the width and height positive.
            return new Rect(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));
        }
    }
}
