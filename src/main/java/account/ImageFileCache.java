/*
 * Keeps a local copy of a bitmap as three JPEG variants in one image directory: the original, a
 * small one and a big one. Each variant's name is the base filename plus a size suffix.
 * saveImageVariants writes only the variants whose files are missing. loadAndCache decodes a local
 * file asynchronously through the Fresco helper ImageLoader. On success, if the source file is
 * already in the image directory, it renames it to the original-variant name, then hands the
 * decoded bitmap to saveImageVariants to fill in the rest.
 */
package account;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.HashMap;

import app.util2.CommonUtils;
import app.util2.StorageUtils;
import app.util2.UrlUtils;

/**
 * 动态图片的本地缓存：保存原图、小图和大图
 */
public abstract class ImageFileCache {

	private final static HashMap cache = new HashMap();

	/**
	 * 给定filename的尺寸，返回带有尺寸信息的名称
	 * @param filename
	 * @param size 文件尺寸类型(0：小图,1:中图,2:大图,3:原图)
	 * @return
	 */
	private static String sizedName(String filename, int size) {
		// Any size outside 0 to 3 falls back to "_small", so size 5 for "photo" gives
		// "photo_small".
		String suffix = "_small";
		if (size == 0) {
			suffix = "_small";
		}
		else if (size == 2) {
			suffix = "_big";
		}
		else if (size == 3) {
			suffix = "_orig";
		}
		else if (size == 1) {
			suffix = "_middle";
		}
		return filename + suffix;
	}

	/**存储已经保存好的图片文件，避免重复存储*/
	public static boolean saveImageVariants(String filename, Bitmap realBm) {

		// This is the only false result; once past it, the method returns true even if some writes
		// were skipped.
		if (TextUtils.isEmpty(filename) || realBm == null) {
			return false;
		}
		final String SMALL = sizedName(filename, 0);
		final String BIG = sizedName(filename, 2);
		final String ORIG = sizedName(filename, 3);

		String absoluteFilename = null;

		// 原图
		absoluteFilename = getImageDir()+ORIG;
		File file = new File(absoluteFilename);

		// An existing variant file is never overwritten, so saving a different bitmap under the
		// same filename keeps the old files.
		if (!file.exists()) {
			CommonUtils.saveBitmapToPath(absoluteFilename, realBm, Bitmap.CompressFormat.JPEG);
		}
		// 小图
		int destW = realBm.getWidth();
		int destH = realBm.getHeight();
		// The ratio is taken from the original dimensions and reused below.
		float ratio = (float) destW / destH;

		absoluteFilename = getImageDir()+SMALL;
		file = new File(absoluteFilename);

		if (!file.exists()) {
			int smallSize = 320;
			// Landscape 1280x720 (ratio 1.777) becomes 320x180. Portrait 720x1280 (ratio 0.5625)
			// takes the else branch and becomes 101x180. A square image also takes the else
			// branch, so its height is capped. Images already within the cap keep their size.
			if (destH < destW) {
				if (smallSize < destW) {
					destW = smallSize;
					destH = (int) (destW / ratio);
				}
			}
			else {
				int smallHeight = 180;
				if (smallHeight < destH) {
					destH = smallHeight;
					destW = (int) (destH * ratio);
				}
			}
			Bitmap bitmap = CommonUtils.scaleBitmap(realBm, destW, destH);
			CommonUtils.saveBitmapToPath(absoluteFilename, bitmap, Bitmap.CompressFormat.JPEG);
		}

		//大图
		absoluteFilename = getImageDir()+BIG;
		file = new File(absoluteFilename);

		if (!file.exists()) {
			// The dimensions are reset because the small-variant branch may have shrunk destW and
			// destH.
			destW = realBm.getWidth();
			destH = realBm.getHeight();
			ratio = (float) destW / destH;

			// Same rule with a 640 width cap and a 360 height cap, so 1280x720 becomes 640x360.
			int bigSize = 640;
			if (destH < destW) {
				if (bigSize < destW) {
					destW = bigSize;
					destH = (int) (destW / ratio);
				}
			}
			else {
				int bigHeight = 360;
				if (bigHeight < destH) {
					destH = bigHeight;
					destW = (int) (destH * ratio);
				}
			}
			Bitmap bitmap = CommonUtils.scaleBitmap(realBm, destW, destH);
			CommonUtils.saveBitmapToPath(absoluteFilename, bitmap, Bitmap.CompressFormat.JPEG);
		}
		return true;
	}

	/**
	 * 加载文件到缓存中
	 * @param filename
	 * @param filePath
	 * @return
	 */
	public static boolean loadAndCache(final String filename, final String filePath) {
		final File srcFile = new File(filePath);
		if (TextUtils.isEmpty(filename) || !srcFile.exists()) {
			return false;
		}

		ImageLoader.loadImage(UrlUtils.toFileUrl(filePath), new SimpleImageLoadingListener() {
			@Override
			public void onSuccess(Bitmap imageBitmap) {	
				// When the source already sits in the image directory, it is moved to the "_orig"
				// name, so saveImageVariants finds the original present and writes only the
				// missing small and big files. A source elsewhere stays put, and a fresh JPEG
				// original is written.
				if (getImageDir().equals(StorageUtils.getParentDirPath(filePath))) {
					File destFile = new File(getImageDir(), sizedName(filename, 3));
					srcFile.renameTo(destFile);
				}
				saveImageVariants(filename, imageBitmap);
			}			
		});
		// True means only that loading began; the decode result is handled later in onSuccess and
		// is not reported to the caller.
		return true;
	}

	/**
	 * Filenames are appended directly to this path, which is why the requested directory ends with
	 * a slash.
	 */
	private static String getImageDir() {
		return StorageUtils.getDirPath("/examplevendor/image/");
	}
}
