package com.ralrotia.ui.imagepicker.bean;

import java.util.ArrayList;

/**
 * A folder of gallery images; two folders are the same when their paths are equal.
 */
public class ImageFolder {
    public String name;
    public String path;
    public ImageItem cover;
    public ArrayList<ImageItem> images;

    @Override
    public boolean equals(Object o) {
        return o instanceof ImageFolder && path != null && path.equals(((ImageFolder) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
