// Stand-in for the Android data-binding adapters library (androidx.databinding.adapters):
// ImageViewBindingAdapter, sets an ImageView's drawable from bindings.
package androidx.databinding.adapters;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewBindingAdapter {

    public static void setImageDrawable(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }
}
