package model;

import android.graphics.drawable.Drawable;

/**
 * The label and icon shown for a package.
 */
public class AppInfo {
    private String name;
    private Drawable icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
