package app.qrcode2;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Utility class for QR code
 */
public abstract class QrCodeUtil
{	
	
	/*
	 * Place a logo bitmap to a source bitmap and return the result
	 */
	private static Bitmap overlayBitmap(Bitmap source, Bitmap overlay)
	{
		if (source == null)
		{
			return null;
		}
		if (overlay != null)
		{
			int nSourceWidth = source.getWidth();
			int nSourceHeight = source.getHeight();
			int nOverlayWidth = overlay.getWidth();
			int nOverlayHeight = overlay.getHeight();

			// Return null if the source dimensions are invalid
			if (nSourceWidth == 0 || nSourceHeight == 0)
			{
				return null;
			}

			// Keep the source if the overlay dimensions are invalid
			if (nOverlayWidth == 0 || nOverlayHeight == 0)
			{
				return source;
			}
			
			// Create a new bitmap from the source bitmap for the result
			float scale = 1.0F * nSourceWidth / 5.0F / nOverlayWidth;
			Bitmap result = Bitmap.createBitmap(nSourceWidth,
					nSourceHeight,
					android.graphics.Bitmap.Config.ARGB_8888);
			try
			{
				// Create the canvas for drawing
				Canvas canvas = new Canvas(result);

				// Draw the source bitmap
				canvas.drawBitmap(source, 0, 0, null);
				// Scaling about the centre keeps the overlay centred, since it is drawn centred in
				// unscaled coordinates. The scale is one fifth of the source width over the
				// overlay width: a 500 px source and a 200 px logo give 0.5, so the logo is drawn
				// 100 px wide.
				canvas.scale(scale, scale, nSourceWidth / 2, nSourceHeight / 2);

				// Draw the overlay bitmap
				canvas.drawBitmap(overlay,
						(nSourceWidth - nOverlayWidth) / 2,
						(nSourceHeight - nOverlayHeight) / 2,
						null);
				
				canvas.save();
				canvas.restore();
			} catch (Exception exception)
			{
				exception.getStackTrace();
				// Any drawing failure gives null rather than a partly drawn bitmap.
				return null;
			}

			return result;
		}

		// Return the source bitmap if there is no overlay
		return source;
	}
	
	/*
	 * Encode text to a QR code and return the bitmap
	 */
	public static Bitmap encodeQrCode(String strData,
			int nWidthPx,
			int nHeightPx,
			Bitmap logo)
	{
		// Only WriterException is caught; any other exception reaches the caller.
		try
		{
			//  Check for valid data
			if (strData == null || "".equals(strData))
			{
				// Null or empty text gives null without encoding anything.
				return null;
			}

			// Set the hint
			Map<EncodeHintType,Object> hints = new HashMap<EncodeHintType,Object>();
			hints.put(EncodeHintType.CHARACTER_SET,
					"utf-8"); // Encoding format
			// The highest error correction level lets the code still be read with its centre
			// covered by the logo.
			hints.put(EncodeHintType.ERROR_CORRECTION,
					ErrorCorrectionLevel.H); // Error level

			// Encode the data
			QRCodeWriter writer = new QRCodeWriter();
			BitMatrix matrix = writer.encode(strData,
					BarcodeFormat.QR_CODE,
					nWidthPx,
					nHeightPx,
					hints);
			
			// Convert the data to pixels
			int nWidth = nWidthPx;
			int nHeight = nHeightPx;
			// Row-major buffer: the pixel at (col, row) sits at row * nWidth + col, which matches
			// the stride given to setPixels.
			int[] nPixelArray = new int[nWidth * nHeight];
			for (int row = 0; row < nHeight; row++)
			{
				for (int col = 0; col < nWidth; col++)
				{
					// Set the pixel colours
					if (matrix.get(col, row))
					{
						// A set cell becomes opaque black and an unset cell opaque white.
						nPixelArray[row * nWidth + col] = 0xff000000;
					} else
					{
						nPixelArray[row * nWidth + col] = 0xffffffff;
					}
				}
			}

			// Convert the pixels into a bitmap
			Bitmap resultBitmap = Bitmap.createBitmap(nWidth,
					nHeight,
					Bitmap.Config.ARGB_8888);

			// Set the pixels to the bitmap
			resultBitmap.setPixels(nPixelArray, 0, nWidth,
					0, 0,
					nWidth, nHeight);
			
			// Add a logo and return the bitmap
			return overlayBitmap(resultBitmap, logo);
		} catch (WriterException exception)
		{
			// Show error if failed
			exception.printStackTrace();
		}

		// Return null if failed
		return null;
	}
	
	
}
