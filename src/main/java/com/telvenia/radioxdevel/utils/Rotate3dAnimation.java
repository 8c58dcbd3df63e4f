/*
 * Android calls initialize with the view's size before the first frame, which fixes the pivot and
 * creates the Camera that applyTransformation needs; each frame then turns the camera about Y and
 * writes the result, re-centred, into the frame's matrix.
 */
package com.telvenia.radioxdevel.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view once around its vertical axis through its centre (0 to 360 degrees, in perspective)
 * in one second.
 */
public class Rotate3dAnimation extends Animation {
    private static final long DURATION_MS = 1000;

    private Camera camera;
    private float centerX;
    private float centerY;

    public Rotate3dAnimation() {
        setDuration(DURATION_MS);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        camera.save();
        // At interpolatedTime 0.25 the angle is 90 degrees, so the view is seen edge-on.
        camera.rotateY(360f * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the centre to the origin first and back afterwards makes it the pivot; without
        // this the view would turn about its left edge.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
