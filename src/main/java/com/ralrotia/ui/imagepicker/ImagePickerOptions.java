package com.ralrotia.ui.imagepicker;

import java.io.Serializable;

/**
 * What the picker offers: how many images may be chosen, whether one or several, a camera cell
 * first in the grid, GIFs among the images, crop and preview.
 */
public class ImagePickerOptions implements Serializable {
    public int maxCount = 9;
    public boolean showCameraItem = true;
    public boolean enableCrop = false;
    public boolean multiSelect = true;
    public boolean showGif = true;
    public boolean showPreview = true;
}
