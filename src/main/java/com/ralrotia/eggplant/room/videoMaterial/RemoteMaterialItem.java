package com.ralrotia.eggplant.room.videoMaterial;

/**
 * A background material fetched from url; localPath is its unpacked folder once downloaded.
 */
public class RemoteMaterialItem extends MaterialItem {
    public String url;
    public String localPath;
}
