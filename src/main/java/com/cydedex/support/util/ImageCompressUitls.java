/*
 * Shrinks and reorients photos before they are stored. Both public methods decode only the image
 * bounds first, pick a subsampling factor from outWidth and outHeight, decode the pixels at that
 * reduced size and rotate them by the EXIF orientation angle. compressImgFile then re-encodes at
 * falling quality into a fixed output directory and returns the new path, while copyAndRotatePic
 * writes one JPEG at quality 90 to a path the caller chooses.
 */
package com.cydedex.support.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageCompressUitls
{
    /**
     * Returns the compressed copy's path, or fileName itself when decoding fails or
     * compressQuality throws while writing. compressQuality recycles the bitmap, so that call must
     * be the last use of it.
     */
    public static String compressImgFile(String fileName)
    {
        String fullName = fileName;
        //解析图片宽高
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, opts);
        //保证不出现OOM
        opts.inSampleSize = calculateInSampleSize(opts);
        //开始压缩图片
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(fileName, opts);
        if (bitmap != null)
        {
            //判断角度
            int degree = readPictureDegree(fileName);
            //旋转图片
            if(degree > 0) bitmap = rotateBitmap(bitmap, degree);
            //压缩质量，并保存到指定路径
            fullName = compressQuality(fileName, bitmap);
        }
        return fullName;
    }

    /**
     * Returns true only when the JPEG was written and the stream closed without an exception; a
     * failed decode or write gives false, and a write error may leave a partial file at
     * toFileName.
     */
    public static boolean copyAndRotatePic(String toFileName, String fileName){
        boolean ret = false;
        //解析图片宽高
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, opts);
        //保证不出现OOM
        opts.inSampleSize = calculateInSampleSize(opts);
        //开始压缩图片
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(fileName, opts);
        if (bitmap != null){
            //判断角度
            int degree = readPictureDegree(fileName);
            //旋转图片
            if(degree > 0) bitmap = rotateBitmap(bitmap, degree);
            try
            {
                FileOutputStream out = new FileOutputStream(toFileName);
                try
                {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }finally
                {
                    out.close();
                }
                ret = true;
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * 计算压缩比
     * @param options
     * @return
     */
    private static int calculateInSampleSize(BitmapFactory.Options options)
    {
        // Targets describe a portrait image, 640 wide by 960 high, and are swapped below for
        // landscape or square input. A side under 440, including the -1 a failed bounds decode
        // reports, means no subsampling.
        int desiredWidth = 640;
        int desiredHeight = 960;
        int minSize = 440;//最小宽高尺寸
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;
        if (height < minSize || width < minSize) return inSampleSize;
        // Strips with one side at least five times the other are scaled by the short side against
        // 440 only: an image 600 wide by 4000 high gives round(600/440) = 1.
        float ratio = (float)width / height;
        //很窄的长图按短边计算压缩比
        if (ratio >= 5) inSampleSize = Math.round((float)height / minSize);
        else if ((float)height / width >= 5) inSampleSize = Math.round((float)width / minSize);
        else
        {
            //普通图片，按最大宽度窄的比例分辨率
            int tmp = desiredHeight;
            if (width >= height)
            {
                desiredHeight = desiredWidth;
                desiredWidth = tmp;
            }
            // Takes the larger rounded ratio so both sides come near their target. An image 4000
            // wide by 3000 high gets targets 960 by 640, round(3000/640) = 5 and round(4000/960) =
            // 4, so 5 is returned, which BitmapFactory rounds down to the power of two 4.
            if(height > desiredHeight || width > desiredWidth)
            {
                final int halfHeight = Math.round((float)height / (float)desiredHeight);
                final int halfWidth = Math.round((float)width / (float)desiredWidth);

                inSampleSize = halfHeight < halfWidth ? halfWidth : halfHeight;
            }
        }
        return inSampleSize;
    }

    /**
     * 读取图片属性：旋转的角度
     * @param filePath
     * @return
     */
    private static int readPictureDegree(String filePath)
    {
        // Only the three pure rotations map to an angle; mirrored, normal or missing tags and an
        // IOException leave 0, meaning no rotation.
        int degree  = 0;
        try
        {
            ExifInterface exifInterface = new ExifInterface(filePath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch(orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            }
        }catch (IOException e)
        {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 旋转图片
     * @param bitmap
     * @param rotate 旋转角度
     * @return Bitmap
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int rotate){
        if(bitmap == null)  return null;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix  mtx = new Matrix();
        mtx.postRotate(rotate);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * 质量压缩方法
     * @param bitmap
     */
    private static String compressQuality(String file, Bitmap bitmap)
    {
        // Returns the output path on success, the source path if creating or writing the file
        // throws, and null for a null bitmap; the finally block recycles the bitmap, so callers
        // hand it over.
        String fullName = null;
        if (bitmap == null) return fullName;
        fullName = getCompressFilePath(file);
        File nFile = new File(fullName);
        try
        {
            nFile.delete();
            nFile.createNewFile();
            FileOutputStream fOut = new FileOutputStream(nFile);
            try
            {
                //压缩好的文件再判断, 避免直接压缩PNG大图巨慢的现象
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int options = 100;
                Bitmap.CompressFormat format = getCompressFormat(file);
                // Quality goes 100, 80, 60, 40 and stops once the encoding is at most 100 KiB;
                // after the pass at 40 options is 20, so at most four passes run and the last
                // result is written even if still larger.
                do
                {
                    baos.reset();
                    bitmap.compress(format, options, baos);
                    options -= 20;
                }while((baos.toByteArray().length) > 100 * 1024 && options >= 40);

                //写压缩文件
                baos.writeTo(fOut);
                baos.close();
            }finally
            {
                fOut.close();
            }
        } catch (Exception e)
        {
            fullName = file;
            e.printStackTrace();
        }finally
        {
            bitmap.recycle();
        }
        return fullName;
    }

    private static String getCompressFilePath(String file)
    {
        // Sources with the same FileUtils.getBaseName value share one output file, and each
        // compression replaces the previous copy.
        String path = FileUtils.getPath("/evdavel/image/");
        String fileName = FileUtils.getBaseName(file);
        return path + fileName;
    }

    private static Bitmap.CompressFormat getCompressFormat(String file)
    {
        //压缩算法支持JPEG/PNG格式
        String ext = FileUtils.getExtensionName(file);
        if (ext != null && ext.equalsIgnoreCase("png")) return Bitmap.CompressFormat.PNG;
        else return Bitmap.CompressFormat.JPEG;
    }
}
