package imageutils;

import M0.i_2;
import M0.p_2;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.mlkit.common.MlKitException;

import java.nio.ByteBuffer;

public class ImageConverter {
    private static final i_2 LOGGER = new i_2("MLKitImageUtils", "");
    /**
     * Created eagerly at class load, so getInstance always returns this same object.
     */
    private static ImageConverter instance = new ImageConverter();

    private ImageConverter() {
    }

    public static ImageConverter getInstance() {
        return instance;
    }

    // Wraps the image's backing data according to its format
    public U0.a_2 toInputImage(c2.a_2 mediaImage) throws MlKitException {
        int format = mediaImage.e();
        switch (format) {
            case -1:
                return U0.b_2.T((Bitmap) p_2.j(mediaImage.b()));
            case 17:
            case 842094169:
                return U0.b_2.T((ByteBuffer) p_2.j(mediaImage.c()));
            case 35:
                return U0.b_2.T(mediaImage.g());
            // Any other format code throws MlKitException with code 3 instead of returning null.
            default:
                format = mediaImage.e();
                throw new MlKitException("Unsupported image format: " + format, 3);
        }
    }

    public int getFormat(c2.a_2 image) {
        return image.e();
    }

    /**
     * Unlike toInputImage, an unknown format returns 0 here rather than throwing.
     */
    public int getByteSize(c2.a_2 image) {
        if (image.e() == -1) {
            return ((Bitmap) p_2.j(image.b())).getAllocationByteCount();
        } else if (image.e() == 17 || image.e() == 842094169) {
            return ((ByteBuffer) p_2.j(image.c())).limit();
        } else {
            // For example, a luma plane whose limit is 640 * 480 = 307200 gives 307200 * 3 / 2 =
            // 460800 bytes.
            if (image.e() == 35) {
                // full-size luma plane plus two quarter-size chroma planes
                return ((Image.Plane[]) p_2.j(image.h()))[0].getBuffer().limit() * 3 / 2;
            }
            return 0;
        }
    }
}
