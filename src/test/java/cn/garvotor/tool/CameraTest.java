/*
 * Robolectric tests for CameraActivity, the QR scanner opened with an add-device URL. The tests
 * reach the scanner view's camera through reflection and feed hand-built NV21 frames into its
 * preview callback. They check the page opened for a decoded code, the dark-scene hint added to
 * the tip text, the back button, and the settings dialog shown when the camera permission is
 * refused. The camera permission must be granted before setup for the camera to open; otherwise
 * the activity requests it.
 */
package cn.garvotor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zbar.ZBarView;
import cn.garvotor.android.R;
import cn.garvotor.app.Sp2pWebActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private static final int W = 320;
    private static final int H = 240;
    private static final String ADD = "https://web.camera-service.example/device/add?type=qr";

    static ActivityController<CameraActivity> scanner() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("url", ADD);
        return Robolectric.buildActivity(CameraActivity.class, intent).setup();
    }

    static Camera camera(CameraActivity activity) throws Exception {
        // camera is a protected field of QRCodeView, so it is read through reflection. The preview
        // size is then forced to W x H so that frames built by frame() match the size the callback
        // reads from getParameters. The camera must already be open when this runs.
        Field field = QRCodeView.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(activity.findViewById(R.id.zbarview));
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(W, H);
        camera.setParameters(parameters);
        return camera;
    }

    /** An NV21 preview frame of one luminance, with chroma 128. */
    static byte[] frame(int luminance) {
        // NV21 is the W*H luma plane followed by interleaved chroma at half resolution in both
        // directions, W*H/2 bytes. Here that is 320*240*3/2 = 115200 bytes.
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, 0, W * H, (byte) luminance);
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        return nv21;
    }

    @Test
    public void scannedCodeOpensTheAddPageWithItsUuid() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The activity is cycled through pause and stop before resuming, so the frame goes to
        // whatever camera the view holds after the activity returns to the foreground.
        CameraActivity activity = scanner().pause().stop().start().resume().get();
        byte[] nv21 = frame(255);
        // The 200x200 matrix is drawn as black luma onto the white frame at offset (60, 20). It
        // stays inside 320x240: x reaches 259 and y reaches 219.
        BitMatrix code = new QRCodeWriter().encode("DEV-123456", BarcodeFormat.QR_CODE, 200, 200);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                if (code.get(x, y)) {
                    nv21[(y + 20) * W + x + 60] = 0;
                }
            }
        }
        shadowOf(camera(activity)).invokePreviewCallback(nv21);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Sp2pWebActivity.class.getName(), next.getComponent().getClassName());
        // ADD already has a query, so the decoded text is appended as uuid with &.
        assertEquals(ADD + "&uuid=DEV-123456", next.getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void darkSceneAddsTheFlashHintAndLightRemovesIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity activity = scanner().get();
        ZBarView view = activity.findViewById(R.id.zbarview);
        String tip = view.getScanBoxView().getTipText();
        Camera camera = camera(activity);
        // A frame of luminance 10 averages below the scanner's dark threshold, so a hint line is
        // appended after a newline. A frame of 200 is bright and restores the original tip.
        shadowOf(camera).invokePreviewCallback(frame(10));
        assertEquals(tip + "\n环境过暗，请打开闪光灯", view.getScanBoxView().getTipText());
        shadowOf(camera).invokePreviewCallback(frame(200));
        assertEquals(tip, view.getScanBoxView().getTipText());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.backBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedCameraShowsTheSettingsDialog() {
        CameraActivity activity = scanner().get();
        // Without the camera permission, setup requests it. The test then reports a denial for
        // request code 100.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button opens this app's details page in the system settings, where the
        // camera can be allowed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the queued dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:cn.garvotor.android", settings.getDataString());
    }
}
