package com.t4f.tgs.sdkfileserver.profile;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * How ClipImageActivity crops and compresses: shape type, the most bytes (size), the width, the
 * quality and the format. It travels in the crop screen's intent.
 */
public class ProfileTailorConfig implements Serializable {
    private String type;
    private long size;
    private int width;
    private int quality;
    private Bitmap.CompressFormat compressFormat;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public Bitmap.CompressFormat getCompressFormat() {
        return compressFormat;
    }

    public void setCompressFormat(Bitmap.CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
    }
}
