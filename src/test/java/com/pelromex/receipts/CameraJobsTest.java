/*
 * Robolectric tests of the receipt camera, reached the way a user would: from Home's add button or
 * by editing a saved receipt. The helpers stand in for the device. startPreview hands the preview
 * its surface and waits for the preview thread to ask for a frame, and takePart taps the preview
 * and delivers a blank NV21 frame as the shot. qrFrame draws a QR code into such a frame. Results
 * are checked in the screens in front, the content provider, files on disk and the backend's own
 * answers, so each test needs setUp's backend, signed-in user and back camera.
 */
package com.pelromex.receipts;

import static com.pelromex.receipts.ReceiptsJobsTest.contextAction;
import static com.pelromex.receipts.ReceiptsJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.ui.CameraActivity;
import com.pelromex.receipts.ui.CameraActivity2;
import com.pelromex.receipts.ui.EditReceiptActivity;
import com.pelromex.receipts.ui.HomeActivity;
import com.pelromex.receipts.ui.QuickViewActivity;
import com.pelromex.receipts.ui.ReceiptImageActivity;
import com.pelromex.receipts.ui.ReceiptsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * Issue 7: the camera (CameraActivity2) as EditReceiptActivity opens it on a device with a back
 * camera, through Robolectric's camera shadows: the test hands the preview its surface and feeds
 * it frames.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    /**
     * This is the Application the activities run in, so its content resolver and package manager
     * are theirs too.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceHost host;

    @Before
    public void setUp() {
        host = new DeviceHost();
        host.startBackend();
        host.signedInUser("camera@example.com", "secret1");
        // Camera info is cleared first so that only camera 0, facing back, is present. The camera
        // feature is on, but flash and autofocus stay off unless a test turns them on.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @Test
    public void partsAreTakenRetakenAndAddedThenSavedAsOneImage() throws Exception {
        // First the preview is checked. Then one part is taken, retaken, and parts two to nine are
        // added, so nine parts in all before the tenth add is refused.
        CameraActivity2 cam = openCameraForNewReceipt();
        Camera camera = startPreview(cam);
        assertEquals(app.getString(R.string.tap_scan_anywhere), text(cam, R.id.overlay_message));
        takePart(cam, camera);
        assertTrue(cam.findViewById(R.id.button_bar_save).isShown());
        assertTrue(cam.findViewById(R.id.preview_frozen).isShown());
        // After a shot the frozen preview replaces the live one, and the save bar appears.
        assertFalse(cam.findViewById(R.id.preview).isShown());
        click(cam, R.id.retake);
        assertTrue(cam.findViewById(R.id.preview).isShown());
        // Retaking the only part leaves nothing to overlay.
        assertFalse("nothing to overlay after a retake", cam.findViewById(R.id.previous_part).isShown());
        takePart(cam, camera);
        for (int part = 2; part <= 9; part++) {
            click(cam, R.id.add_part);
            ImageView previous = cam.findViewById(R.id.previous_part);
            assertTrue(previous.isShown());
            // From the second part on, previous_part shows an image of the last part's bottom, for
            // lining up the next shot.
            assertNotNull("the previous part's bottom strip", previous.getDrawable());
            takePart(cam, camera);
        }
        click(cam, R.id.add_part);
        // The tenth add_part is refused with a toast, and no further part is taken.
        assertEquals(app.getString(R.string.maximum_parts_reached), ShadowToast.getTextOfLatestToast());
        click(cam, R.id.finish);

        EditReceiptActivity edit = host.front(EditReceiptActivity.class);
        assertTrue(edit.findViewById(R.id.top_banner_when_has_image).isShown());
        String preview = shadowOf((WebView) edit.findViewById(R.id.image_receipt)).getLastLoadedUrl();
        // The form's WebView loads a file URI, and that file must exist on disk.
        assertTrue(preview, new File(Uri.parse(preview).getPath()).isFile());
        click(edit, R.id.save);

        host.front(ReceiptsActivity.class);
        // Saving uploads the receipt. The server's first receipt has has_img 1, and its image,
        // fetched as base64, decodes to the combined picture.
        JSONObject onServer = api("GET", "/api/receipts/", null).getJSONArray("receipts").getJSONObject(0);
        assertEquals(1, onServer.getInt("has_img"));
        String rid = onServer.getString("rid");
        byte[] image = Base64.decode(api("GET", "/api/receipts/" + rid + "/imgs/", null)
                .getString("image"), Base64.DEFAULT);
        Bitmap combined = BitmapFactory.decodeByteArray(image, 0, image.length);
        // Nine parts of 100 rows; each after the first drops the overlap, previous_part's 60dp.
        assertEquals(900 - 8 * 60, combined.getHeight());
        try (Cursor c = receipt(rid)) {
            // The local row is marked as having an image too.
            assertEquals(1, c.getInt(c.getColumnIndex("has_image")));
        }
    }

    @Test
    public void retakeAfterAFailedShotKeepsThePartsTaken() throws Exception {
        // The CameraActivity here is started directly, not through the form.
        CameraActivity cam = (CameraActivity) host.start(new Intent(app, CameraActivity.class));
        takePart(cam, camera(cam));
        click(cam, R.id.add_part);
        // The next shot's image can't be decoded, as a device's decoder answers a bad image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        takePart(cam, camera(cam));
        assertEquals(app.getString(R.string.problem_creating_image), ShadowToast.getTextOfLatestToast());
        // The save bar stays, so the user can retake instead of losing the session.
        assertTrue(cam.findViewById(R.id.button_bar_save).isShown());
        click(cam, R.id.retake);
        // previous_part showing after the retake shows that the first, good part was kept.
        assertTrue("the first part is still there", cam.findViewById(R.id.previous_part).isShown());
    }

    @Test
    public void previewComesBackAfterAPhotoTakenWithoutScreenGrab() throws Exception {
        CameraActivity2 cam = openCameraForNewReceipt();
        Camera camera = startPreview(cam);
        // A device whose preview is too small to grab takes the photo with the camera itself.
        ReflectionHelpers.setField(((FrameLayout) cam.findViewById(R.id.preview)).getChildAt(0), "mUseScreenGrab", false);
        cam.findViewById(R.id.preview).performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        host.settle();
        assertTrue(cam.findViewById(R.id.button_bar_save).isShown());
        click(cam, R.id.retake);
        // Retake must bring the live preview back on this path as well.
        assertTrue(cam.findViewById(R.id.preview).isShown());
    }

    @Test
    public void cameraIsAskedOnlyForAFlashModeItHas() throws Exception {
        // Robolectric's camera has a flash without a torch mode.
        Camera.Parameters p = camera(host.start(new Intent(app, CameraActivity.class))).getParameters();
        // The flash mode the activity set must be one of those the camera reports as supported;
        // the message shows the mode if not.
        assertTrue(p.getFlashMode(), p.getSupportedFlashModes().contains(p.getFlashMode()));
    }

    @Test
    public void reEditingAReceiptKeepsItsPhotosAndSavesAgain() throws Exception {
        saveNewReceiptWithAPhoto();
        // Two rounds: the second edit must still find the photo file that the first save kept.
        for (int round = 0; round < 2; round++) {
            contextAction(host, host.front(ReceiptsActivity.class), 0, R.string.edit);
            // The camera opens by itself; the user goes back to the form without a new photo.
            host.front(CameraActivity2.class);
            host.back();
            EditReceiptActivity edit = host.front(EditReceiptActivity.class);
            assertTrue(edit.findViewById(R.id.top_banner_when_has_image).isShown());
            // The path is read before saving, so the check after the save is about the file the
            // form showed.
            String part = Uri.parse(shadowOf((WebView) edit.findViewById(R.id.image_receipt)).getLastLoadedUrl()).getPath();
            click(edit, R.id.save);
            assertTrue("the stored part is kept", new File(part).isFile());
            host.front(ReceiptsActivity.class);
        }
    }

    @Test
    public void newPhotoOfAnEditedReceiptIsShownAndItSavesAgain() throws Exception {
        saveNewReceiptWithAPhoto();
        // Edited with a new photo of two parts.
        contextAction(host, host.front(ReceiptsActivity.class), 0, R.string.edit);
        CameraActivity2 cam = host.front(CameraActivity2.class);
        Camera camera = startPreview(cam);
        takePart(cam, camera);
        click(cam, R.id.add_part);
        takePart(cam, camera);
        click(cam, R.id.finish);
        // This first edit saves a new photo of two parts.
        click(host.front(EditReceiptActivity.class), R.id.save);
        // Edited again, keeping the photo: only the total changes.
        contextAction(host, host.front(ReceiptsActivity.class), 0, R.string.edit);
        host.front(CameraActivity2.class);
        host.back();
        EditReceiptActivity edit = host.front(EditReceiptActivity.class);
        ((TextView) edit.findViewById(R.id.total_in_table)).setText("9.99");
        click(edit, R.id.save);

        ReceiptsActivity list = host.front(ReceiptsActivity.class);
        View row = ReceiptsJobsTest.rows(list).get(0);
        // The list row shows the new total, formatted as dollars.
        assertEquals("$9.99", ((TextView) row.findViewById(R.id.textTotal)).getText().toString());
        list.getListView().performItemClick(row, 0, list.getListView().getItemIdAtPosition(0));
        host.settle();
        click(host.front(QuickViewActivity.class), R.id.view_receipt_image);
        String image = host.front(ReceiptImageActivity.class).getIntent().getStringExtra("image_path");
        // Worked: two parts of 100 rows with one 60-row overlap give 100 + 100 − 60 = 140 rows,
        // which shows the viewer got the new photo and not the one-part original.
        assertEquals("the new photo", 100 + 100 - 60, BitmapFactory.decodeFile(image).getHeight());
    }

    @Test
    public void editFormComesBackFromTheCameraMoreThanOnce() throws Exception {
        saveNewReceiptWithAPhoto();
        contextAction(host, host.front(ReceiptsActivity.class), 0, R.string.edit);
        // The camera opens by itself; back on the form, the user picks a store among the
        // suggestions and opens the camera again.
        host.front(CameraActivity2.class);
        host.back();
        EditReceiptActivity edit = host.front(EditReceiptActivity.class);
        AutoCompleteTextView store = edit.findViewById(R.id.store_name_in_table);
        // A touch on the field comes before the text is set, and the test then waits for exactly
        // one store suggestion for "fresh" before opening the camera a second time.
        store.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        store.setText("fresh");
        waitFor("store suggestions", () -> store.getAdapter().getCount() == 1);
        click(edit, R.id.add_photo);
        host.front(CameraActivity2.class);
        host.back();
        // The form must come back in front after the second camera visit as well.
        host.front(EditReceiptActivity.class);
    }

    @Test
    public void viewReceiptImageShowsThePartsCombined() throws Exception {
        CameraActivity2 cam = openCameraForNewReceipt();
        takePart(cam, startPreview(cam));
        click(cam, R.id.finish);
        EditReceiptActivity edit = host.front(EditReceiptActivity.class);
        // The click is not followed by settle, because the viewer only starts once the other
        // thread has finished.
        edit.findViewById(R.id.view_receipt_image).performClick();
        // The parts are combined on a thread of the screen's own before the viewer opens.
        waitFor("the image viewer", () -> shadowOf(app).peekNextStartedActivity() != null);
        host.settle();
        Activity viewer = host.front(ReceiptImageActivity.class);
        WebView web = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        // A single part of 100 rows comes out 100 rows high.
        assertEquals(100, BitmapFactory.decodeFile(Uri.parse(url).getPath()).getHeight());
    }

    @Test
    public void importedPhotoBecomesAPart() throws Exception {
        CameraActivity2 cam = openCameraForNewReceipt();
        startPreview(cam);
        click(cam, R.id.import_photos);
        // The import opens a chooser; the last intent sent outside the app wraps the real pick
        // intent in EXTRA_INTENT.
        Intent chooser = host.outsideIntents.get(host.outsideIntents.size() - 1);
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A 400 × 600 PNG in the cache directory plays the picked photo and is returned as the
        // chooser's result.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(cam).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        host.settle();

        EditReceiptActivity edit = host.front(EditReceiptActivity.class);
        assertTrue(edit.findViewById(R.id.top_banner_when_has_image).isShown());
        String part = Uri.parse(shadowOf((WebView) edit.findViewById(R.id.image_receipt)).getLastLoadedUrl()).getPath();
        // Worked: 600 / 2 = 300 rows, so the imported photo was decoded at half size.
        assertEquals("decoded at half size", 300, BitmapFactory.decodeFile(part).getHeight());
    }

    @Test
    public void torchAndFocusShowOnlyWhenTheCameraHasThem() throws Exception {
        CameraActivity2 cam = openCameraForNewReceipt();
        startPreview(cam);
        // Without the flash and autofocus features, both controls are GONE, not just invisible.
        assertEquals(View.GONE, cam.findViewById(R.id.toggle_light).getVisibility());
        assertEquals(View.GONE, cam.findViewById(R.id.auto_focus).getVisibility());
        host.back();

        // The features are turned on only after leaving this camera, so the next camera opened
        // from the form sees them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        click(host.front(EditReceiptActivity.class), R.id.add_photo);
        cam = host.front(CameraActivity2.class);
        Camera camera = startPreview(cam);
        assertTrue(cam.findViewById(R.id.toggle_light).isShown());
        assertTrue(cam.findViewById(R.id.auto_focus).isShown());
        click(cam, R.id.toggle_light);
        // The light toggles between torch and off. Autofocus is only requested by the auto_focus
        // click, not before it.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        click(cam, R.id.toggle_light);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        click(cam, R.id.auto_focus);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void receiptQrCodeStoresAProxReceiptAndOpensIt() throws Exception {
        // The store's till put the receipt's picture on the server; the code on the paper
        // receipt names it.
        api("PUT", "/api/receipts/qr-77/", new JSONObject().put("img", Base64.encodeToString(
                new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Base64.DEFAULT)));
        CameraActivity2 cam = openCameraForNewReceipt();
        Camera camera = startPreview(cam);
        shadowOf(camera).invokePreviewCallback(qrFrame(
                "http://www.receiptvendor.example/r?rid=qr-77&t=12.40&currency=USD&sid=101"));
        // The scan is handled off the main thread, so the test waits for the provider row before
        // settling.
        waitFor("the QR receipt", () -> count() == 1);
        host.settle();

        QuickViewActivity quickView = host.front(QuickViewActivity.class);
        // Quick view opens with the scan type and the provider URI of the new row, built as
        // RECEIPTS_URI plus its _id.
        assertEquals("qrcode", quickView.getIntent().getStringExtra("com.pelromex.receipts.ScanType"));
        try (Cursor c = receipt("qr-77")) {
            assertEquals("prox", c.getString(c.getColumnIndex("source")));
            // The code's sid and t parameters become the store id and total, and the receipt is
            // stored with source prox both locally and on the server.
            assertEquals(101, c.getInt(c.getColumnIndex("store_id")));
            assertEquals(ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPTS_URI,
                    c.getLong(c.getColumnIndex("_id"))), quickView.getIntent().getData());
        }
        JSONObject onServer = api("GET", "/api/receipts/qr-77/", null);
        assertEquals("12.40", onServer.getString("t"));
        assertEquals("prox", onServer.getString("source"));
        assertEquals(101, onServer.getInt("sid"));
    }

    @Test
    public void qrCodeOfAnotherHostIsIgnoredAndScanningGoesOn() throws Exception {
        CameraActivity2 cam = openCameraForNewReceipt();
        Camera camera = startPreview(cam);
        // The count of frame buffers the camera was given before the frame is the baseline; a
        // larger count afterwards means scanning asked for the next frame.
        int buffers = shadowOf(camera).getAddedCallbackBuffers().size();
        shadowOf(camera).invokePreviewCallback(qrFrame(
                "http://shop.example.com/r?rid=qr-78&t=12.40&currency=USD&sid=101"));
        waitFor("the next frame asked for", () -> shadowOf(camera).getAddedCallbackBuffers().size() > buffers);
        host.settle();
        // Nothing is stored locally or on the server, and the camera stays in front.
        assertEquals(0, count());
        assertEquals(0, api("GET", "/api/receipts/", null).getJSONArray("receipts").length());
        host.front(CameraActivity2.class);
    }

    // ---------------------------------------------------------------- helpers

    /** Home's add button opens the form, which opens the camera by itself. */
    private CameraActivity2 openCameraForNewReceipt() {
        host.launch();
        // The form opens the camera on its own, so the camera is expected in front right after one
        // click.
        click(host.front(HomeActivity.class), R.id.left_button);
        return host.front(CameraActivity2.class);
    }

    /** Home's add button, a photo of one part, then Save: the receipts list is in front. */
    private void saveNewReceiptWithAPhoto() throws Exception {
        CameraActivity2 cam = openCameraForNewReceipt();
        takePart(cam, startPreview(cam));
        click(cam, R.id.finish);
        // Ends with the receipts list in front, with one receipt holding a one-part photo.
        click(host.front(EditReceiptActivity.class), R.id.save);
    }

    /**
     * Gives the preview its surface, as a device does once the screen shows, and waits until the
     * preview thread has handed the camera a buffer for the next frame.
     */
    private static Camera startPreview(CameraActivity2 cam) throws Exception {
        SurfaceView surface = (SurfaceView) ((FrameLayout) cam.findViewById(R.id.preview)).getChildAt(0);
        // The preview view only builds mPreviewHandler on its own thread, so surfaceCreated is not
        // called until that handler exists. Then every registered callback gets it, as a device
        // would deliver it.
        waitFor("the preview thread", () -> ReflectionHelpers.getField(surface, "mPreviewHandler") != null);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(surface, "mCamera");
        // A buffer added for preview callbacks shows that the preview is running and ready for a
        // frame.
        waitFor("a frame buffer", () -> !shadowOf(camera).getAddedCallbackBuffers().isEmpty());
        return camera;
    }

    /** Taps the preview; the shot is the next preview frame. */
    private void takePart(Activity cam, Camera camera) {
        cam.findViewById(R.id.preview).performClick();
        // The main looper's clock moves on 100 ms, so work the tap posted with a delay up to that
        // runs before the frame arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Worked: 640 × 480 × 3 / 2 = 460800 bytes, the NV21 size of a 640 × 480 frame. All its
        // bytes are zero.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        host.settle();
    }

    private static Camera camera(Activity cam) {
        // Reads the camera out of the preview view's mCamera field by reflection.
        return ReflectionHelpers.getField(((FrameLayout) cam.findViewById(R.id.preview)).getChildAt(0), "mCamera");
    }

    /** An NV21 preview frame of 640x480 showing the QR code of the text on white. */
    private static byte[] qrFrame(String text) throws Exception {
        // The 400 × 400 code is centred in the frame: x from (640 − 400) / 2 = 120 and y from (480
        // − 400) / 2 = 40.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Filling with 128 leaves the chroma bytes after the first 640 × 480 neutral; the loop
        // below then sets only the luma plane, 0 for dark modules and 255 for the white ground.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                boolean dark = x >= 120 && x < 520 && y >= 40 && y < 440 && code.get(x - 120, y - 40);
                frame[y * 640 + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    private void click(Activity activity, int id) {
        // Unlike the account tests' click, this does not assert that the click was handled.
        activity.findViewById(id).performClick();
        host.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int count() {
        // Counts every row of the receipts table and closes the cursor before returning.
        try (Cursor c = app.getContentResolver().query(ReceiptsProviderDefs.RECEIPTS_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    private Cursor receipt(String rid) {
        // The caller owns and closes the returned cursor, which is already moved to the first row
        // with that rid; the test fails if there is none.
        Cursor c = app.getContentResolver().query(ReceiptsProviderDefs.RECEIPTS_URI, null, "rid=?",
                new String[] {rid}, null);
        assertTrue("receipt " + rid + " is stored", c.moveToFirst());
        return c;
    }

    private JSONObject api(String method, String path, JSONObject body) {
        // Adds the user id and token the app has saved, so the backend answers for the same
        // account the app uses.
        return host.call(method, path + "?user=" + Utility.SharedPrefs.getUserId(app) + "&token="
                + Utility.SharedPrefs.getToken(app), body);
    }
}
