/*
 * A preview host holding a single SurfaceView child, onto which a Camera draws its preview.
 * setCamera caches the camera's supported sizes, points it at the surface and requests a layout.
 * onMeasure then reads the camera's current preview and picture sizes, and onLayout centres the
 * child at the preview's aspect ratio, with width and height swapped for portrait. The surface
 * callbacks attach the display, apply the sizes and start the preview, and stop it when the
 * surface goes away. Opening and releasing the camera are left to the caller.
 */
package com.talvifen.ui.customviews;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple wrapper around a Camera and a SurfaceView that renders a centered
 * preview of the Camera to the surface.
 */
public class QPICameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    private final String TAG = "Preview";

    /**
     * Replaced from the camera in setCamera; they stay empty when the camera reports no sizes or
     * no camera has been set.
     */
    public List<Size> mSupportedPreviewSizes, mSupportedPictureSizes;
    Size mPreviewSize, mPictureSize;
    private int cameraPosition = 1;
    SurfaceView mSurfaceView;
    SurfaceHolder mHolder;
    Camera mCamera;

    public QPICameraPreview(Context context) {
        super(context);
        init(context);
    }

    public QPICameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public QPICameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mSupportedPreviewSizes = new ArrayList<Size>();
        mSupportedPictureSizes = new ArrayList<Size>();
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView);
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
        // Push-buffer surfaces are what older Android versions require for a camera preview.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Passing null clears the camera but leaves the size lists and cached sizes unchanged.
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            List<Size> previewSizes = parameters.getSupportedPreviewSizes();
            List<Size> pictureSizes = parameters.getSupportedPictureSizes();
            mSupportedPreviewSizes.clear();
            if (previewSizes != null && previewSizes.size() > 0) {
                mSupportedPreviewSizes.addAll(previewSizes);
            }
            mSupportedPictureSizes.clear();
            if (pictureSizes != null && pictureSizes.size() > 0) {
                mSupportedPictureSizes.addAll(pictureSizes);
            }

            try {
                mCamera.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                Log.e(TAG, "IOException caused by setPreviewDisplay()", e);
            }
            // The layout request leads to onMeasure, which reads the sizes onLayout uses.
            requestLayout();
        }
    }

    /**
     * Starts the preview at once, without waiting for surfaceChanged; a null camera is ignored.
     */
    public void setCameraAndStartPreview(Camera camera) {
        if (camera != null) {
            setCamera(camera);
            try {
                camera.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                Log.e(TAG, "IOException caused by setPreviewDisplay()", e);
            }
            camera.startPreview();
        }
    }

    public SurfaceHolder getHolder() {
        return mHolder;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
        // A RuntimeException from the camera keeps the sizes from the previous measure; the
        // measured size itself depends only on the specs.
        if (mCamera != null) {
            try {
                mPreviewSize = mCamera.getParameters().getPreviewSize();
                mPictureSize = mCamera.getParameters().getPictureSize();
                Log.i(TAG, "onMeasure : mPreviewSize width = " + mPreviewSize.width + " , height = " + mPreviewSize.height);
                Log.i(TAG, "onMeasure : mPictureSize width = " + mPictureSize.width + " , height = " + mPictureSize.height);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Until a measure pass has run with a camera set, the child is not laid out at all.
        if (mPreviewSize != null) {
            final View child = getChildAt(0);
            final int width = r - l;
            final int height = b - t;
            // Camera sizes are landscape while the view is portrait, so the axes are swapped; a
            // 1280x720 preview becomes 720 wide by 1280 high.
            int previewWidth = mPreviewSize.height;
            int previewHeight = mPreviewSize.width;
            // Comparing cross products avoids division: in a 1080x2000 view, 2000*720 exceeds
            // 1080*1280, so the child fits the width at 1920 high, from y 40 to 1960; equal
            // products take the else branch.
            if (height * previewWidth > width * previewHeight) {
                final int scaledChildHeight = previewHeight * width / previewWidth;
                child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
            } else {
                final int scaledChildWidth = previewWidth * height / previewHeight;
                child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
            }
            Log.i(TAG, "onLayout : child layout width = " + child.getWidth() + " , height = " + child.getHeight());
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException exception) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
        }
    }

    /**
     * Clears the preview callback before stopping, but leaves the camera open for its owner to
     * release.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            // Uses the sizes read in the last onMeasure, and keeps the camera's own sizes when no
            // measure pass has run with the camera set yet.
            if (mPreviewSize != null) {
                parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            }
            if (mPictureSize != null) {
                parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
            }
            // Layout is requested before the parameters are applied, so the new sizes can be used
            // in the next layout.
            requestLayout();
            mCamera.setParameters(parameters);
            try {
                mCamera.startPreview();
            } catch (Exception e) {
                return;
            }
        }
    }
}
