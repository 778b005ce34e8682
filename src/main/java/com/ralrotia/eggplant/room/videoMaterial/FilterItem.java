package com.ralrotia.eggplant.room.videoMaterial;

/**
 * A beauty filter, named by its colour lookup table file.
 */
public class FilterItem extends MaterialItem {
    public String lutFileName;
}
