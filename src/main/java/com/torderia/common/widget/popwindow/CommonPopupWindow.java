/*
 * Popup window made through a Builder, since the constructor is private. The Builder collects the
 * layout, size, animation, outside-touch flag and a callback. create inflates the layout, applies
 * these settings and then hands the inflated view to the callback to bind its children before
 * returning the unshown window.
 */
package com.torderia.common.widget.popwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class CommonPopupWindow extends PopupWindow {

    private CommonPopupWindow(Context context) {
        super(context);
    }

    //弹窗布局加载后回调，用于绑定控件
    public interface ViewInterface {
        void getChildView(View view, int layoutResId);
    }

    public static class Builder {
        private final Context context;
        private int layoutResId;
        /**
         * Both sizes default to WRAP_CONTENT when setWidthAndHeight is not called.
         */
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        /**
         * -1 means the window keeps its default animation.
         */
        private int animationStyle = -1;
        private ViewInterface listener;
        /**
         * Defaults to true, so a touch outside the popup dismisses it unless this is turned off.
         */
        private boolean touchable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(int layoutResId) {
            this.layoutResId = layoutResId;
            return this;
        }

        public Builder setWidthAndHeight(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setAnimationStyle(int animationStyle) {
            this.animationStyle = animationStyle;
            return this;
        }

        public Builder setViewOnclickListener(ViewInterface listener) {
            this.listener = listener;
            return this;
        }

        public Builder setOutsideTouchable(boolean touchable) {
            this.touchable = touchable;
            return this;
        }

        public CommonPopupWindow create() {
            CommonPopupWindow popupWindow = new CommonPopupWindow(context);
            // setView must come first: the default id of 0 is not a layout, and inflating it
            // throws. With a null root the layout's own root size is ignored, and the size comes
            // from width and height.
            View view = LayoutInflater.from(context).inflate(layoutResId, null);
            popupWindow.setContentView(view);
            popupWindow.setWidth(width);
            popupWindow.setHeight(height);
            if (animationStyle != -1) {
                popupWindow.setAnimationStyle(animationStyle);
            }
            popupWindow.setOutsideTouchable(touchable);
            if (listener != null) {
                // The callback gets the layout id as well, so one listener can serve several
                // layouts.
                listener.getChildView(view, layoutResId);
            }
            return popupWindow;
        }
    }
}
