package pdf417;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.encoder.Dimensions;

import org.junit.Test;

import java.util.EnumMap;
import java.util.Map;

/** A PDF417 symbol written by the project's writer is read back by its reader. */
public class PDF417RoundTripTest {

    private static BinaryBitmap toImage(BitMatrix m) {
        int[] px = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                px[y * m.getWidth() + x] = m.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(m.getWidth(), m.getHeight(), px)));
    }

    @Test
    public void writtenSymbolReadsBack() throws Exception {
        String text = "Camera 42: 192.168.1.20 / pass=abc";
        BitMatrix m = new PDF417Writer().encode(text, BarcodeFormat.PDF_417, 400, 200);
        Result r = new PDF417Reader().decode(toImage(m));
        assertEquals(text, r.getText());
        assertEquals(BarcodeFormat.PDF_417, r.getBarcodeFormat());
    }

    @Test
    public void symbolOfTheHintedDimensionsReadsBack() throws Exception {
        String text = "Camera 42: 192.168.1.20 / pass=abc";
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(2, 2, 3, 90)); // two data columns
        BitMatrix narrow = new PDF417Writer().encode(text, BarcodeFormat.PDF_417, 400, 200, hints);
        assertEquals(text, new PDF417Reader().decode(toImage(narrow)).getText());
    }

    @Test(expected = IllegalArgumentException.class)
    public void writerRefusesOtherFormats() throws Exception {
        new PDF417Writer().encode("x", BarcodeFormat.QR_CODE, 100, 100);
    }

    @Test(expected = NotFoundException.class)
    public void blankImageIsNotFound() throws Exception {
        new PDF417Reader().decode(toImage(new BitMatrix(200, 100)));
    }
}
