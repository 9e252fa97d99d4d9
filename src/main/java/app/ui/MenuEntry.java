/*
 * Holds one menu row's icon id, label and click handler. bindIcon is a static helper that puts a
 * drawable resource id on an ImageView.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

/**
 * Menu entry whose icon resource, label and click listener are fixed at construction.
 */
public class MenuEntry {

    private final int iconRes;
    private final String label;
    private final View.OnClickListener clickListener;

    /**
     * imageRes becomes the icon id and title the label. Nothing is checked, so a null label or
     * listener is kept as given.
     */
    public MenuEntry(int imageRes, String title, View.OnClickListener clickListener) {
        this.iconRes = imageRes;
        this.label = title;
        this.clickListener = clickListener;
    }



    public int getIconRes() {
        return iconRes;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Takes a drawable resource id and sets it on the view directly.
     */
    public static void bindIcon(ImageView imageView, int icon) {
        imageView.setImageResource(icon);
    }
}
