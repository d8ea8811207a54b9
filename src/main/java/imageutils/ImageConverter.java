package imageutils;

import com.google.android.gms.common.internal.GmsLogger;
import com.google.android.gms.common.internal.Preconditions;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.mlkit.common.MlKitException;

import java.nio.ByteBuffer;

public class ImageConverter {
    private static final GmsLogger LOGGER = new GmsLogger("MLKitImageUtils", "");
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
    public com.google.android.gms.dynamic.IObjectWrapper toInputImage(com.google.mlkit.vision.common.InputImage mediaImage) throws MlKitException {
        int format = mediaImage.getFormat();
        switch (format) {
            case -1:
                return com.google.android.gms.dynamic.ObjectWrapper.wrap((Bitmap) Preconditions.checkNotNull(mediaImage.getBitmapInternal()));
            case 17:
            case 842094169:
                return com.google.android.gms.dynamic.ObjectWrapper.wrap((ByteBuffer) Preconditions.checkNotNull(mediaImage.getByteBuffer()));
            case 35:
                return com.google.android.gms.dynamic.ObjectWrapper.wrap(mediaImage.getMediaImage());
            // Any other format code throws MlKitException with code 3 instead of returning null.
            default:
                format = mediaImage.getFormat();
                throw new MlKitException("Unsupported image format: " + format, 3);
        }
    }

    public int getFormat(com.google.mlkit.vision.common.InputImage image) {
        return image.getFormat();
    }

    /**
     * Unlike toInputImage, an unknown format returns 0 here rather than throwing.
     */
    public int getByteSize(com.google.mlkit.vision.common.InputImage image) {
        if (image.getFormat() == -1) {
            return ((Bitmap) Preconditions.checkNotNull(image.getBitmapInternal())).getAllocationByteCount();
        } else if (image.getFormat() == 17 || image.getFormat() == 842094169) {
            return ((ByteBuffer) Preconditions.checkNotNull(image.getByteBuffer())).limit();
        } else {
            // For example, a luma plane whose limit is 640 * 480 = 307200 gives 307200 * 3 / 2 =
            // 460800 bytes.
            if (image.getFormat() == 35) {
                // full-size luma plane plus two quarter-size chroma planes
                return ((Image.Plane[]) Preconditions.checkNotNull(image.getPlanes()))[0].getBuffer().limit() * 3 / 2;
            }
            return 0;
        }
    }
}
