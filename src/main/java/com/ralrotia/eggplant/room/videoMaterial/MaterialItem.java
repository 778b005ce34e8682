package com.ralrotia.eggplant.room.videoMaterial;

/**
 * One cell of the material panel: its id, label, icon and whether it is picked.
 */
public class MaterialItem {
    public long id;
    public String name;
    public int iconRes;
    public boolean selected;
}
