/*
 * Shrinks an image file for storage. compressImage decodes it with a sample size from
 * calculateInSampleSize and turns it upright from its EXIF orientation. saveBitmap then re-encodes
 * it at falling quality into the StorageUtils directory under the same file name. The result is
 * the new path, or the source path when decoding or writing fails, and the decoded bitmap is
 * recycled after saving.
 */
package app.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class BitmapCompressor {

    private static String buildCompressedPath(String filePath) {
        String basePath = StorageUtils.getDirPath("");
        String fileName = StorageUtils.getFileName(filePath);
        return basePath + fileName;
    }

    private static Bitmap.CompressFormat getCompressFormat(String filePath) {
        String extension = StorageUtils.getFileExtension(filePath);

        Bitmap.CompressFormat format;
        // Only a case-insensitive "png" extension keeps PNG; a missing extension or any other one,
        // such as "webp", becomes JPEG.
        if (extension == null || !extension.equalsIgnoreCase("png")) {
            format = Bitmap.CompressFormat.JPEG;
        } else {
            format = Bitmap.CompressFormat.PNG;
        }

        return format;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Images with either side under 440 pixels decode at full size. A side ratio of 5 or more
        // samples by the short side, so 4400×800 gives round(800/440) = 2. Other images fit a
        // 960×640 box turned to match, so a 3000×4000 portrait gives max(round(4000/960),
        // round(3000/640)) = max(4, 5) = 5, which the decoder may lower to a power of two.
        if (width >= 440 && height >= 440) {
            float widthToHeight = (float) width / height;
            float heightToWidth = (float) height / width;

            if (widthToHeight >= 5) {
                inSampleSize = Math.round(((float) height / 440));
            } else if (heightToWidth >= 5) {
                inSampleSize = Math.round(((float) width / 440));
            } else {
                // Choose max dimensions based on whether width >= height
                int maxHeight;
                int maxWidth;

                if (width < height) {
                    maxHeight = 960;
                    maxWidth = 640;
                } else {
                    maxHeight = 640;
                    maxWidth = 960;
                }

                if (height > maxHeight || width > maxWidth) {
                    inSampleSize = Math.round(((float) height / maxHeight));
                    int inSampleSize1 = Math.round(((float) width / maxWidth));
                    inSampleSize = Math.max(inSampleSize, inSampleSize1);
                }
            }
        }
        return inSampleSize;
    }

    private static int readExifRotation(String filePath) {
        int rotateValue = 0;

        try {
            ExifInterface exif = new ExifInterface(filePath);
            // Only the three pure rotations map to degrees; normal, undefined and mirrored
            // orientations give 0, as does a file whose EXIF cannot be read.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            if (orientation != ExifInterface.ORIENTATION_ROTATE_90) {
                if (orientation != ExifInterface.ORIENTATION_ROTATE_180) {
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        rotateValue = 270;
                    }
                } else {
                    rotateValue = 180;
                }
            } else {
                rotateValue = 90;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return rotateValue;
    }

    public static String compressImage(String filePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode reads only the dimensions into opts without allocating pixels, so the
        // sample size can be chosen before the real decode.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        opts.inSampleSize = calculateInSampleSize(opts);
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);

        Bitmap bmp;

        if (bitmap == null) {
            // An undecodable file is returned unchanged instead of failing.
            return filePath;
        } else {
            int rotate = readExifRotation(filePath);
            if (rotate > 0) {
                bmp = rotateBitmap(bitmap, rotate);
            } else {
                bmp = bitmap;
            }
            return saveBitmap(filePath, bmp);
        }
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int rotate) {
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    private static String saveBitmap(String filePath, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        String destPath = buildCompressedPath(filePath);
        File file = new File(destPath);

        try {
            int quality;
            // Any earlier file at the destination is removed first, so two sources with the same
            // file name overwrite each other's output.
            file.delete();
            File parentDir = file.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            file.createNewFile();
            OutputStream outputStream = new FileOutputStream(file);
            ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
            Bitmap.CompressFormat format = getCompressFormat(filePath);
            quality = 100;

            // Decrease quality until size is below 200KB
            do {
                tempStream.reset();
                bitmap.compress(format, quality, tempStream);
                quality -= 20;
            } while (tempStream.toByteArray().length > 200 * 1024 && quality >= 40);

            tempStream.writeTo(outputStream);

            tempStream.close();
            outputStream.close();

            return destPath;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Once past the null check the bitmap is recycled whether writing succeeds or fails,
            // so callers must not draw it after saveBitmap returns.
            bitmap.recycle();
        }
        return filePath;
    }
}
