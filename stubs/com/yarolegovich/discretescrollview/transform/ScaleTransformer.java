/* Stand-in for com.yarolegovich:discrete-scrollview (not served here): scales items by their distance from the centre. */
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public class ScaleTransformer implements DiscreteScrollItemTransformer {
    private float minScale = 0.8f;
    private float maxMinDiff = 0.2f;

    @Override
    public void transformItem(View item, float position) {
        // The pivot is always the item's centre here, while the library's builder can also set
        // other pivots.
        item.setPivotX(item.getWidth() / 2f);
        item.setPivotY(item.getHeight() / 2f);
        float scale = minScale + maxMinDiff * (1f - Math.abs(position));
        item.setScaleX(scale);
        item.setScaleY(scale);
    }

    public static class Builder {
        private final ScaleTransformer transformer = new ScaleTransformer();
        private float maxScale = 1f;

        public Builder setMinScale(float scale) {
            transformer.minScale = scale;
            return this;
        }

        public Builder setMaxScale(float scale) {
            maxScale = scale;
            return this;
        }

        public ScaleTransformer build() {
            transformer.maxMinDiff = maxScale - transformer.minScale;
            return transformer;
        }
    }
}
