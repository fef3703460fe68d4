package com.talvifen.sign;

import android.view.MotionEvent;

/**
 * Told when a stroke on a {@link SketchPadView} begins and ends.
 */
public interface SketchPadListener {

	void onStrokeStart(SketchPadView sketchPad, MotionEvent event);

	void onStrokeEnd(SketchPadView sketchPad, MotionEvent event);
}
