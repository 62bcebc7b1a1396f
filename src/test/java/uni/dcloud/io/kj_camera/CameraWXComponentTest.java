/*
 * Checks CameraWXComponent against Robolectric's camera and recorder, each test building a fresh
 * Activity after addCameras and starting the component through CameraExample.start with or without
 * granted permissions. The private fields mCamera, mMediaRecorder and mVideoJsCallback are read by
 * reflection, so renaming them in the component breaks these tests. Results handed back on other
 * threads are awaited through PrintingCallback.next. Nested shadows make opening the camera,
 * stopping the recorder or preparing it fail, for the tests that need those paths.
 */
package uni.dcloud.io.kj_camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import uni.dcloud.io.kj_camera.stubs.ShadowFrameCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraWXComponentTest {
	/**
	 * A new folder per test receives photos and videos through savePath and is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;

	/** A camera that another app holds: opening it fails, as on a device. */
	@Implements(Camera.class)
	public static class ShadowHeldCamera extends ShadowFrameCamera {
		/**
		 * Extends ShadowFrameCamera so everything but opening still works; the test expects the
		 * component to absorb the exception and leave mCamera null.
		 */
		@Implementation
		protected static Camera open(int cameraId) {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	/** A recorder stopped before any frame: stop fails, as on a device. */
	@Implements(MediaRecorder.class)
	public static class ShadowFramelessRecorder extends ShadowMediaRecorder {
		/**
		 * The test expects the recorder released even though stop throws.
		 */
		@Implementation
		protected void stop() {
			throw new RuntimeException("stop failed");
		}
	}

	/** A recorder that cannot take the settings asked for: prepare fails, as on a device. */
	@Implements(MediaRecorder.class)
	public static class ShadowUnpreparedRecorder extends ShadowMediaRecorder {
		/**
		 * The test expects this message handed to JS as the error and mMediaRecorder set back to
		 * null.
		 */
		@Implementation
		protected void prepare() {
			throw new IllegalStateException("prepare failed");
		}
	}

	/**
	 * Cameras and Activity are rebuilt for every test, so no camera, permission or view carries
	 * over.
	 */
	@Before
	public void setUp() {
		CameraExample.addCameras();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Grants before start, since a start without them makes the component ask instead of opening
	 * the camera.
	 */
	private CameraWXComponent startGranted(String... permissions) {
		shadowOf(activity.getApplication()).grantPermissions(permissions);
		return CameraExample.start(activity);
	}

	/**
	 * Null here is how the tests tell that no camera is open.
	 */
	private static Camera camera(CameraWXComponent component) {
		return ReflectionHelpers.getField(component, "mCamera");
	}

	private static ShadowMediaRecorder recorder(CameraWXComponent component) {
		return shadowOf((MediaRecorder) ReflectionHelpers.getField(component, "mMediaRecorder"));
	}

	/**
	 * The tests expect request code 100 and a single permission in each request.
	 */
	private void assertRequested(String permission) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(100, request.requestCode);
		assertArrayEquals(new String[] {permission}, request.requestedPermissions);
	}

	private HashMap<String, Object> savePath() {
		HashMap<String, Object> options = new HashMap<>();
		options.put("savePath", folder.getRoot().getPath());
		return options;
	}

	@Test
	public void previewWithoutPermissionAsksForItAndOpensNoCamera() {
		CameraWXComponent component = CameraExample.start(activity);

		// With no permission the host view shows a plain yellow background.
		assertEquals(Color.YELLOW, ((ColorDrawable) component.getHostView().getBackground()).getColor());
		assertRequested(Manifest.permission.CAMERA);
		assertNull(camera(component));
	}

	@Test
	public void previewOpensTheCameraWithFourThreeSizesForTheScreen() {
		// From the 320 by 470 surface the test expects 4:3 picture and preview sizes of 320 by
		// 240, display orientation 90 taken from the back camera's info, JPEG at quality 100,
		// flash off, rotation 90 and auto focus already requested.
		Camera camera = camera(startGranted(Manifest.permission.CAMERA));

		ShadowCamera shadow = shadowOf(camera);
		assertTrue(shadow.isPreviewing());
		assertTrue(shadow.hasRequestedAutoFocus());
		assertEquals(90, shadow.getDisplayOrientation());
		Camera.Parameters parameters = camera.getParameters();
		assertEquals(ImageFormat.JPEG, parameters.getPictureFormat());
		assertEquals(100, parameters.getInt("jpeg-quality"));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
		assertEquals(90, parameters.getInt("rotation"));
		assertEquals(320, parameters.getPictureSize().width);
		assertEquals(240, parameters.getPictureSize().height);
		assertEquals(320, parameters.getPreviewSize().width);
		assertEquals(240, parameters.getPreviewSize().height);
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
	}

	@Test
	@Config(shadows = ShadowHeldCamera.class)
	public void previewOfACameraHeldElsewhereOpensNone() {
		assertNull(camera(startGranted(Manifest.permission.CAMERA)));
	}

	@Test
	public void permissionResultOpensTheCameraOnlyWhenGranted() {
		CameraWXComponent component = CameraExample.start(activity);
		String[] permissions = {Manifest.permission.CAMERA};

		// A denial leaves the camera closed; the permission is also granted on the application
		// before the granted result, as a device would report it.
		component.onRequestPermissionsResult(100, permissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(camera(component));

		shadowOf(activity.getApplication()).grantPermissions(permissions);
		component.onRequestPermissionsResult(100, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(shadowOf(camera(component)).isPreviewing());
	}

	@Test
	public void tapOnThePreviewRefocuses() {
		// A tap with no camera open must not throw; on the second component the pending focus is
		// cancelled, so the assertion passes only if the tap requests focus again.
		CameraExample.surfaceView(CameraExample.start(activity)).performClick();
		CameraWXComponent component = startGranted(Manifest.permission.CAMERA);
		camera(component).cancelAutoFocus();

		CameraExample.surfaceView(component).performClick();

		assertTrue(shadowOf(camera(component)).hasRequestedAutoFocus());
	}

	@Test
	public void captureImageSavesAnUprightPhotoAndHandsItsBase64() throws Exception {
		CameraWXComponent component = startGranted(Manifest.permission.CAMERA);
		HashMap<String, Object> options = savePath();
		// png is asked for once; the second capture gives no format yet still saves a .png, so the
		// chosen format persists between calls.
		options.put("format", "png");
		CameraExample.PrintingCallback saved = new CameraExample.PrintingCallback("saved");
		CameraExample.PrintingCallback base64 = new CameraExample.PrintingCallback("base64");

		component.captureImage(options, saved, base64);

		// Both the base64 image and the saved file are 240 by 320: the 320 by 240 frame turned
		// upright by the 90-degree rotation.
		byte[] jpeg = Base64.decode(((JSONObject) base64.next()).getString("base64"), Base64.DEFAULT);
		assertEquals(240, ImageIO.read(new java.io.ByteArrayInputStream(jpeg)).getWidth());
		JSONObject result = (JSONObject) saved.next();
		// On success error is an empty string, not absent.
		assertEquals("", result.getString("error"));
		String path = result.getString("filePath");
		// Names are 17 digits plus the extension, directly inside savePath.
		assertTrue(path.matches(folder.getRoot().getPath() + "/\\d{17}\\.png"));
		BufferedImage photo = ImageIO.read(new File(path));
		assertEquals(240, photo.getWidth());
		assertEquals(320, photo.getHeight());

		// A null base64 callback is allowed and only the saved callback answers.
		component.captureImage(savePath(), saved, null);
		assertTrue(((JSONObject) saved.next()).getString("filePath").endsWith(".png"));
	}

	@Test
	public void captureImageWithoutPermissionReportsAndAsks() throws Exception {
		CameraWXComponent component = CameraExample.start(activity);
		CameraExample.PrintingCallback saved = new CameraExample.PrintingCallback("saved");

		component.captureImage(savePath(), saved, null);

		// The saved callback gets the missing-permission message, and the component asks for
		// CAMERA with code 100.
		assertEquals("没有 Manifest.permission.CAMERA 权限", ((JSONObject) saved.next()).getString("error"));
		assertRequested(Manifest.permission.CAMERA);
	}

	@Test
	public void videoStartsThenEndsWithItsPath() throws Exception {
		CameraWXComponent component = startGranted(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		CameraExample.PrintingCallback status = new CameraExample.PrintingCallback("video");

		// One callback gets status start now and later status end with the output path, a 17-digit
		// .mp4 name in savePath, with audio from the microphone.
		component.startVideoCapture(savePath(), status);

		assertEquals("start", ((JSONObject) status.next()).getString("status"));
		String path = recorder(component).getOutputPath();
		assertTrue(path.matches(folder.getRoot().getPath() + "/\\d{17}\\.mp4"));
		assertEquals(MediaRecorder.AudioSource.MIC, recorder(component).getAudioSource());
		component.stopVideoCapture();
		JSONObject end = (JSONObject) status.next();
		assertEquals("end", end.getString("status"));
		assertEquals(path, end.getString("filePath"));
	}

	@Test
	@Config(shadows = ShadowFramelessRecorder.class)
	public void videoStoppedBeforeAnyFrameReleasesTheRecorder() throws Exception {
		CameraWXComponent component = startGranted(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		component.startVideoCapture(savePath(), new CameraExample.PrintingCallback("video"));
		ShadowMediaRecorder recorder = recorder(component);

		// ShadowFramelessRecorder makes stop throw; the component must still release the recorder.
		component.stopVideoCapture();

		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
	}

	@Test
	@Config(shadows = ShadowUnpreparedRecorder.class)
	public void videoThatFailsToPrepareReportsAndReleasesTheRecorder() throws Exception {
		CameraWXComponent component = startGranted(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		CameraExample.PrintingCallback status = new CameraExample.PrintingCallback("video");

		component.startVideoCapture(savePath(), status);

		assertEquals("prepare failed", ((JSONObject) status.next()).getString("error"));
		assertNull(ReflectionHelpers.getField(component, "mMediaRecorder"));
	}

	@Test
	public void videoWithoutAudioPermissionReportsAndAsksUnlessAudioIsLeftOut() throws Exception {
		// Only CAMERA is granted: recording with audio reports RECORD_AUDIO missing, asks for it
		// and keeps no video callback, while isAddAudio false records without it.
		CameraWXComponent component = startGranted(Manifest.permission.CAMERA);
		CameraExample.PrintingCallback status = new CameraExample.PrintingCallback("video");

		component.startVideoCapture(savePath(), status);
		assertEquals("没有 Manifest.permission.RECORD_AUDIO 权限", ((JSONObject) status.next()).getString("error"));
		assertRequested(Manifest.permission.RECORD_AUDIO);
		assertNull(ReflectionHelpers.getField(component, "mVideoJsCallback"));

		HashMap<String, Object> silent = savePath();
		silent.put("isAddAudio", false);
		CameraExample.PrintingCallback silentStatus = new CameraExample.PrintingCallback("silent video");
		component.startVideoCapture(silent, silentStatus);
		assertEquals("start", ((JSONObject) silentStatus.next()).getString("status"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(component).getState());
	}

	@Test
	public void recorderEventsEndTheVideo() throws Exception {
		CameraWXComponent component = startGranted(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		CameraExample.PrintingCallback status = new CameraExample.PrintingCallback("video");

		component.startVideoCapture(savePath(), status);
		status.next();
		String path = recorder(component).getOutputPath();
		// Reaching the maximum duration ends the recording and hands the path through the status
		// callback.
		component.onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertEquals(path, ((JSONObject) status.next()).getString("filePath"));

		component.startVideoCapture(savePath(), status);
		status.next();
		// An unknown recorder error also ends the recording, with status end and an error text.
		component.onError(null, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		JSONObject end = (JSONObject) status.next();
		assertEquals("录像错误", end.getString("error"));
		assertEquals("end", end.getString("status"));
		// Stopping after the error must not throw, and the same callback still serves later
		// results such as the minimum zoom.
		component.stopVideoCapture();
		component.getMinZoomFactor(status);
		assertTrue(((JSONObject) status.next()).containsKey("value"));
	}

	@Test
	public void switchCameraByIdOrToggle() {
		CameraWXComponent component = startGranted(Manifest.permission.CAMERA);

		// Each empty object toggles between ids 0 and 1 starting from the back camera; an explicit
		// cameraId opens that camera, and the preview runs again after each switch.
		component.switchCamera(new JSONObject());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		component.switchCamera(new JSONObject());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		JSONObject front = new JSONObject();
		front.put("cameraId", 1);
		component.switchCamera(front);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera(component)).isPreviewing());
	}

	@Test
	public void flashAndTorchModesReachTheCamera() {
		CameraWXComponent component = startGranted(Manifest.permission.CAMERA);

		component.setFlash("on");
		assertEquals(Camera.Parameters.FLASH_MODE_ON, camera(component).getParameters().getFlashMode());
		// After strobe the test still expects FLASH_MODE_ON, the mode set just before.
		component.setFlash("strobe");
		assertEquals(Camera.Parameters.FLASH_MODE_ON, camera(component).getParameters().getFlashMode());
		// Torch replaces the flash mode on the same parameter.
		component.setTorch("on");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(component).getParameters().getFlashMode());
	}

	@Test
	public void zoomIsSetAndReadBack() throws Exception {
		CameraWXComponent component = startGranted(Manifest.permission.CAMERA);
		CameraExample.PrintingCallback zoom = new CameraExample.PrintingCallback("zoom");

		// 2.7 reads back as 2, the fraction dropped.
		component.setZoomFactor(2.7f);
		component.getZoomFactor(zoom);
		component.getMaxZoomFactor(zoom);
		component.getMinZoomFactor(zoom);

		// The three results come back on one callback in call order: current, then maximum as the
		// camera's max zoom, then minimum 1.
		assertEquals(2, ((JSONObject) zoom.next()).getIntValue("value"));
		assertEquals(camera(component).getParameters().getMaxZoom(), ((JSONObject) zoom.next()).getIntValue("value"));
		assertEquals(1, ((JSONObject) zoom.next()).getIntValue("value"));
	}

	@Test
	public void setRotationOverridesTheComputedRotation() {
		CameraWXComponent component = startGranted(Manifest.permission.CAMERA);

		// The string value replaces the rotation of 90 computed at start.
		component.setRotation("180");

		assertEquals(180, camera(component).getParameters().getInt("rotation"));
	}

	@Test
	public void supportedSizesAreTheCameras() throws Exception {
		CameraWXComponent component = startGranted(Manifest.permission.CAMERA);
		Camera.Parameters parameters = camera(component).getParameters();
		CameraExample.PrintingCallback sizes = new CameraExample.PrintingCallback("sizes");

		component.android_getSupportedPictureSizes(sizes);
		component.android_getSupportedPreviewSizes(sizes);
		component.android_getSupportedVideoSizes(sizes);

		// The lists are handed over equal to what the camera's parameters report.
		assertEquals(parameters.getSupportedPictureSizes(), sizes.next());
		assertEquals(parameters.getSupportedPreviewSizes(), sizes.next());
		assertEquals(parameters.getSupportedVideoSizes(), sizes.next());
	}

	@Test
	public void cameraParamsFromJsReachTheCameraThePhotoAndTheVideo() throws Exception {
		CameraWXComponent component = startGranted(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		HashMap<String, Object> params = new HashMap<>();
		params.put("picSizeWidth", 640);
		params.put("picSizeHeight", 480);
		params.put("preSizeWidth", 640);
		params.put("preSizeHeight", 480);
		params.put("videoSizeWidth", 1280);
		params.put("videoSizeHeight", 720);
		params.put("videoEncodingBitRate", 2000000);
		params.put("jpegQuality", 80);

		// One call sets picture, preview and video sizes, bit rate and JPEG quality; the next
		// photo is the 640 by 480 picture turned upright to 480 by 640, and the next recorder gets
		// 1280 by 720 at 2000000.
		component.android_setCameraParams(params);

		Camera.Parameters parameters = camera(component).getParameters();
		assertEquals(480, parameters.getPreviewSize().height);
		assertEquals(80, parameters.getInt("jpeg-quality"));
		CameraExample.PrintingCallback saved = new CameraExample.PrintingCallback("saved");
		component.captureImage(savePath(), saved, null);
		BufferedImage photo = ImageIO.read(new File(((JSONObject) saved.next()).getString("filePath")));
		assertEquals(480, photo.getWidth());
		assertEquals(640, photo.getHeight());
		component.startVideoCapture(savePath(), new CameraExample.PrintingCallback("video"));
		assertEquals(1280, recorder(component).getVideoWidth());
		assertEquals(720, recorder(component).getVideoHeight());
		assertEquals(2000000, recorder(component).getVideoEncodingBitRate());
	}

	@Test
	public void camerasAreListedWithFacingAndOrientation() throws Exception {
		CameraWXComponent component = startGranted(Manifest.permission.CAMERA);
		CameraExample.PrintingCallback cameras = new CameraExample.PrintingCallback("cameras");

		component.android_getCameras(cameras);

		// Entries follow camera id order, each with cameraId, facing as back or front, and the
		// orientation from its camera info.
		List<Object> list = ((JSONObject) cameras.next()).getJSONArray("cameras");
		assertEquals(2, list.size());
		JSONObject front = (JSONObject) list.get(1);
		assertEquals(1, front.getIntValue("cameraId"));
		assertEquals("front", front.getString("facing"));
		assertEquals(270, front.getIntValue("orientation"));
		assertEquals("back", ((JSONObject) list.get(0)).getString("facing"));
	}

	@Test
	public void pictureDegreeComesFromExifOrIsZero() throws Exception {
		CameraWXComponent component = startGranted(Manifest.permission.CAMERA);
		File photo = folder.newFile("photo.jpg");
		// A 4 by 3 JPEG is tagged ROTATE_90, which readPictureDegree reports as 90; a path to no
		// file gives 0 rather than an error.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		JSONObject options = new JSONObject();

		options.put("path", photo.getPath());
		assertEquals(90f, component.readPictureDegree(options), 0f);
		options.put("path", new File(folder.getRoot(), "missing.jpg").getPath());
		assertEquals(0f, component.readPictureDegree(options), 0f);
	}

	@Test
	public void surfaceGoneReleasesTheCamera() {
		CameraWXComponent component = startGranted(Manifest.permission.CAMERA);
		Camera camera = camera(component);

		// Losing the surface stops the preview, releases the camera and clears mCamera.
		component.surfaceDestroyed(CameraExample.surfaceView(component).getHolder());

		assertTrue(shadowOf(camera).isReleased());
		assertFalse(shadowOf(camera).isPreviewing());
		assertNull(camera(component));
	}
}
