/*
 * Sets up a device with two cameras and grants the camera and microphone permissions. It then
 * plays the host's part so the component opens its preview, and walks the component's JS methods
 * from photo to video to camera settings. Results arrive through PrintingCallback queues, so the
 * run waits on both photo callbacks before going on, and keeps the saved path for
 * readPictureDegree at the end. CameraWXComponentTest reuses addCameras, start, surfaceView and
 * PrintingCallback as its fixtures.
 */
package uni.dcloud.io.kj_camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: under Robolectric, the Android host, it does the Weex runtime's part for
 * CameraWXComponent, then calls each JS method and prints the JSON that the component hands back.
 * Run it with {@code mvn test -Dtest=CameraExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {

	/** A JS callback that prints what it receives and keeps it for whoever waits on it. */
	public static class PrintingCallback implements JSCallback {
		private final String name;
		/**
		 * Unbounded queue filled by invokeAndKeepAlive on whatever thread the component calls from
		 * and drained by next; every result is kept, so one callback passed to several calls
		 * yields them in the order they arrive.
		 */
		private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

		public PrintingCallback(String name) {
			this.name = name;
		}

		public void invokeAndKeepAlive(Object data) {
			// Prints before queuing, so the line is out before a caller blocked in next wakes up.
			System.out.println(name + ": " + JSON.toJSONString(data));
			received.add(data);
		}

		/** The next result, waiting for it when the component hands it over on another thread. */
		public Object next() throws InterruptedException {
			// Gives null when nothing comes within 10 seconds instead of blocking forever; callers
			// that cast it and call getString then fail with a NullPointerException.
			return received.poll(10, TimeUnit.SECONDS);
		}
	}

	/** The device's cameras: a back camera (orientation 90) and a front one (270). */
	public static void addCameras() {
		// clearCameraInfo and addCameraInfo are static on ShadowCamera, so earlier entries are
		// dropped first; ids 0 and 1 then name the back and front camera.
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
	}

	/**
	 * The Weex runtime's part: creates the component on the Activity, sets its view on screen and
	 * calls the surface callbacks as Android does once the view is laid out.
	 */
	public static CameraWXComponent start(Activity activity) {
		// No parent container and empty component data; getHostView stays null until createView
		// has built the view.
		CameraWXComponent component = new CameraWXComponent(new WXSDKInstance(activity), null, new BasicComponentData());
		component.createView();
		activity.setContentView(component.getHostView());
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView(component)).getFakeSurfaceHolder();
		// Every callback registered on the fake holder gets surfaceCreated before any of them sees
		// surfaceChanged, the order a device uses.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// The 320 by 470 opaque surface is the size the preview test derives its 320 by 240
		// picture and preview sizes from.
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, 320, 470);
		return component;
	}

	public static SurfaceView surfaceView(CameraWXComponent component) {
		// Relies on the component putting its SurfaceView at index 0 of the host view.
		return (SurfaceView) component.getHostView().getChildAt(0);
	}

	@Test
	public void run() throws Exception {
		addCameras();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Granted before start because starting without CAMERA makes the component ask for it and
		// open no camera.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		CameraWXComponent component = start(activity);
		File folder = Files.createTempDirectory("kj_camera").toFile();
		System.out.println("photos and videos go to " + folder);

		HashMap<String, Object> photo = new HashMap<>();
		photo.put("savePath", folder.getPath());
		photo.put("format", "jpg");
		photo.put("quality", 90);
		PrintingCallback saved = new PrintingCallback("captureImage");
		PrintingCallback base64 = new PrintingCallback("captureImage base64");
		component.captureImage(photo, saved, base64);
		// Blocks until the saved-file callback answers; base64.next then drains the second
		// callback so neither result is left pending.
		String photoPath = ((JSONObject) saved.next()).getString("filePath");
		base64.next();

		HashMap<String, Object> video = new HashMap<>();
		video.put("savePath", folder.getPath());
		component.startVideoCapture(video, new PrintingCallback("startVideoCapture"));
		// The start status is not waited for; stop follows at once.
		component.stopVideoCapture();

		// Robolectric's camera writes each display orientation set into its camera info, so the
		// cameras are listed before the front one is opened.
		component.android_getCameras(new PrintingCallback("android_getCameras"));
		// An empty object toggles from the back camera to the front one (id 1); cameraId 0 then
		// opens the back camera again.
		component.switchCamera(new JSONObject());
		JSONObject back = new JSONObject();
		back.put("cameraId", 0);
		component.switchCamera(back);
		component.setFlash("auto");
		component.setTorch("on");
		component.setZoomFactor(2);
		component.getMaxZoomFactor(new PrintingCallback("getMaxZoomFactor"));
		component.getMinZoomFactor(new PrintingCallback("getMinZoomFactor"));
		component.getZoomFactor(new PrintingCallback("getZoomFactor"));
		component.setRotation("90");
		component.initCamera();
		component.android_getSupportedPictureSizes(new PrintingCallback("android_getSupportedPictureSizes"));
		component.android_getSupportedPreviewSizes(new PrintingCallback("android_getSupportedPreviewSizes"));
		component.android_getSupportedVideoSizes(new PrintingCallback("android_getSupportedVideoSizes"));
		// Only picture size and JPEG quality are set here; preview and video sizes and bit rate
		// stay as they were.
		HashMap<String, Object> params = new HashMap<>();
		params.put("picSizeWidth", 640);
		params.put("picSizeHeight", 480);
		params.put("jpegQuality", 80);
		component.android_setCameraParams(params);
		JSONObject path = new JSONObject();
		path.put("path", photoPath);
		System.out.println("readPictureDegree: " + component.readPictureDegree(path));
	}
}
