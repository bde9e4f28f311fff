/*
 * Holds one photo folder's path, display name, first image and image count; the name is derived
 * from the path whenever setDir runs.
 */
package com.cydedex.support.widget.photo;

public class PhotoFloder
{
    private String mFloderName;
    private String mFirstImage;
    private int mCounts;
    private String mDirectory;
    public String getDir()
    {
        return mDirectory;
    }

    public void setDir(String dir)
    {
        this.mDirectory = dir;

        // Example: "/sdcard/DCIM/Camera" yields "Camera"; with no slash lastIndexOf is -1 and the
        // whole path becomes the name; a null dir throws here.
        int lastIndexOf = this.mDirectory.lastIndexOf("/");
        this.mFloderName = this.mDirectory.substring(lastIndexOf + 1);
    }

    public String getFirstImage()
    {
        return mFirstImage;
    }

    public void setFirstImage(String firstImage)
    {
        this.mFirstImage = firstImage;
    }

    public String getFloderName()
    {
        return mFloderName;
    }

    public int getCount()
    {
        return mCounts;
    }

    public void setCount(int count)
    {
        this.mCounts = count;
    }

}
