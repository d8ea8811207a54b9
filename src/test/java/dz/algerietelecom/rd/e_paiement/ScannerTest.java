/*
 * Checks the barcode path into the bill form. The ticket field's end icon starts ScannerActivity,
 * the scanner decodes preview frames fed through the shadow camera and finishes with the ticket
 * number, and that result is written back into the form. frame builds the camera input itself: an
 * NV21 buffer filled with 255, with an optional Code 128 barcode painted into its luminance plane.
 * A second test starts the scanner without the camera permission and checks that the camera field
 * is set only after the permission result.
 */
package dz.algerietelecom.rd.e_paiement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import dz.algerietelecom.rd.e_paiement.Activities.MainActivity;
import dz.algerietelecom.rd.e_paiement.scanner.ScannerActivity;

/** The bill form's ticket field filled by ScannerActivity from a camera frame. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    /** A white NV21 frame of the camera's preview size, with the ticket's Code 128 barcode drawn in when given. */
    private static byte[] frame(Camera camera, String ticket) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size luminance plane followed by a half-size chroma plane, so it takes
        // width*height*3/2 bytes; for example, 640x480 gives 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Every byte is filled with 255, which makes the luminance plane white; only luminance
        // bytes are overwritten below.
        Arrays.fill(nv21, (byte) 255);
        if (ticket != null) {
            // The barcode spans the frame width minus 20 pixels on each side and is 120 rows high.
            BitMatrix bars = new Code128Writer().encode(ticket, BarcodeFormat.CODE_128, size.width - 40, 120);
            for (int y = 0; y < bars.getHeight(); y++) {
                for (int x = 0; x < bars.getWidth(); x++) {
                    if (bars.get(x, y)) {
                        // The barcode is placed 100 rows down and 20 pixels in; the index stays
                        // inside the luminance plane only while the preview is at least 220 rows
                        // high.
                        nv21[(y + 100) * size.width + x + 20] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    @Test
    public void scannedTicketFillsBillForm() throws Exception {
        Host.awaitConfig();
        Application app = RuntimeEnvironment.getApplication();
        // CAMERA is granted here, unlike in scannerAsksForCamera, so setup below proceeds without
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.img_paiefacture).performClick();
        // The bill form's fragment may not have committed yet, so the test waits for the ticket
        // field to exist.
        Host.waitFor(() -> main.findViewById(R.id.et_ticket) != null);
        TextInputLayout ticket = main.findViewById(R.id.et_ticket);
        // A click on the layout's end icon is what starts the scan.
        ticket.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("EXTRA_SCANNER", false));

        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        // The private camera field is read by reflection so its preview callback can be driven
        // through the shadow.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        // A frame with no barcode must not end the scan.
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        assertFalse(scanner.isFinishing());
        // A frame carrying the barcode must finish the scanner with RESULT_OK and the number in
        // the TICKET extra.
        shadowOf(camera).invokePreviewCallback(frame(camera, "2403150012"));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("2403150012", result.getStringExtra("TICKET"));

        // Hands the scanner's result back to MainActivity as the reply to the scan Intent.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, result);
        assertEquals("2403150012", ticket.getEditText().getText().toString());
    }

    /** Without the camera permission the scanner asks for it and opens the camera only once it is granted. */
    @Test
    public void scannerAsksForCamera() {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // No permission is granted in this test, so setup must not open a camera.
        assertNull(ReflectionHelpers.getField(scanner, "camera"));
        String[] asked = shadowOf(scanner).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        // Answering the request with a grant for the asked permissions must make the scanner open
        // the camera.
        scanner.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(ReflectionHelpers.getField(scanner, "camera"));
    }
}
