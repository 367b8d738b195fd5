// Stand-in for the IVS player's ViewUtil, which ivs-player 1.16.0 no longer ships: a small working
// replacement written for this project.
package com.amazonaws.ivs.player;

import android.graphics.Matrix;
import android.view.TextureView;

public final class ViewUtil {
    private ViewUtil() {
    }

    /**
     * Scales the video to fit inside the view with its aspect ratio kept, centred. A TextureView
     * stretches its content to its own size, so the matrix undoes the stretch on one axis.
     */
    public static void setTransform(TextureView view, int videoWidth, int videoHeight) {
        float viewWidth = view.getWidth();
        float viewHeight = view.getHeight();
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }
        float scale = Math.min(viewWidth / videoWidth, viewHeight / videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight,
                viewWidth / 2f, viewHeight / 2f);
        view.setTransform(matrix);
    }
}
