/*
 * Tests, under Robolectric so that Android's Matrix, Bitmap and Image classes run, three kinds of
 * helper behaviour. GeometryUtils should turn rotations of 0, 90, 180 and 270 degrees into quarter
 * turns and reject every other angle. It should map points and rects through a Matrix, truncating
 * the results toward zero. ImageConverter should hand back the very bitmap, buffer or media image
 * an InputImage was built from, with its size in bytes.
 */
package imageutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void rotationsBecomeQuarterTurns() {
        assertArrayEquals(new int[] {0, 1, 2, 3}, new int[] {GeometryUtils.degreesToQuarterTurns(0),
                GeometryUtils.degreesToQuarterTurns(90), GeometryUtils.degreesToQuarterTurns(180),
                GeometryUtils.degreesToQuarterTurns(270)});
        // Negative angles, angles that are not a multiple of 90 and a full turn must all throw, so
        // 360 is not folded back to 0.
        for (int degrees : new int[] {-90, 45, 360}) {
            try {
                GeometryUtils.degreesToQuarterTurns(degrees);
                // fail throws an AssertionError, which the IllegalArgumentException catch does not
                // take, so an angle that is accepted ends the test.
                fail("accepted " + degrees);
            } catch (IllegalArgumentException expected) {
                assertEquals("Invalid rotation: " + degrees, expected.getMessage());
            }
        }
    }

    @Test
    public void mappedPointsAndRectsTruncateTowardZero() {
        Matrix quarter = new Matrix();
        quarter.setScale(0.25f, 0.25f);
        // At a quarter scale, 7 gives 1.75 and becomes 1, and -7 gives -1.75 and becomes -1, where
        // flooring would give -2. Likewise 3 gives 0.75 and becomes 0, and 6 gives 1.5 and becomes
        // 1.
        Point[] points = {new Point(7, -7), new Point(3, 6)};
        GeometryUtils.mapPoints(points, quarter);
        assertArrayEquals(new Point[] {new Point(1, -1), new Point(0, 1)}, points);
        // The corners scale to (-1.75, -0.75, 1.75, 2.25), and each truncates toward zero, giving
        // (-1, 0, 1, 2).
        Rect rect = new Rect(-7, -3, 7, 9);
        GeometryUtils.mapRect(rect, quarter);
        assertEquals(new Rect(-1, 0, 1, 2), rect);
    }

    /**
     * Expects the converter's wrapped result, once unwrapped, to be the same object the InputImage
     * was made from, not a copy, and its byte size to equal the given count.
     */
    private static void assertWraps(Object data, int size, InputImage image) throws Exception {
        assertSame(data, ObjectWrapper.unwrap(ImageConverter.getInstance().toInputImage(image)));
        assertEquals(size, ImageConverter.getInstance().getByteSize(image));
    }

    // InputImage builds only bitmap, NV21, YV12 and YUV_420_888 images, so the unknown-format
    // branch cannot be reached through it.
    @Test
    public void wrapsAndSizesEachKindOfImage() throws Exception {
        // InputImage logs through ML Kit, whose registrars an app's merged manifest would name.
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication(),
                Arrays.asList(new CommonComponentRegistrar(), new VisionCommonRegistrar()));
        // 4 x 2 pixels at 4 bytes each under ARGB_8888 give 32 bytes.
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        assertWraps(bitmap, 32, InputImage.fromBitmap(bitmap, 0));
        for (int format : new int[] {InputImage.IMAGE_FORMAT_NV21, InputImage.IMAGE_FORMAT_YV12}) {
            // 12 bytes is an 8-byte luma plane for 4 x 2 pixels plus 4 bytes of chroma at quarter
            // resolution, and the expected size is the buffer's capacity.
            ByteBuffer buffer = ByteBuffer.allocate(12);
            assertWraps(buffer, 12, InputImage.fromByteBuffer(buffer, 4, 2, 90, format));
        }
        Image image = new YuvImage();
        // The three planes of 8, 2 and 2 bytes add up to the expected 12.
        assertWraps(image, 12, InputImage.fromMediaImage(image, 0));
    }

    /** A 4 x 2 YUV_420_888 frame: an 8-byte luma plane and two 2-byte chroma planes. */
    private static final class YuvImage extends Image {
        private final Plane[] planes = {plane(8), plane(2), plane(2)};

        private static Plane plane(int size) {
            ByteBuffer buffer = ByteBuffer.allocate(size);
            return new Plane() {
                @Override public int getRowStride() { return 4; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
        }

        @Override public int getFormat() { return 35; }
        @Override public int getWidth() { return 4; }
        @Override public int getHeight() { return 2; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { }
    }
}
