// Stand-in for the camera device, on top of Robolectric's ShadowCamera: takePicture hands the JPEG
// callback a real JPEG frame of the picture size set at that moment, and the parameters report the
// video sizes and zoom range of a camera that has them. The rest is Robolectric's.
package uni.dcloud.io.kj_camera.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class ShadowFrameCamera extends ShadowCamera {
	@RealObject
	private Camera camera;

	@Override
	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (parameters.get("video-size-values") == null) {
			parameters.set("video-size-values", "320x240,640x480,1280x720");
			parameters.set("zoom-supported", "true");
			parameters.set("max-zoom", "30");
			parameters.set("zoom", "0");
		}
		return parameters;
	}

	@Override
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		super.takePicture(shutter, raw, null);
		if (jpeg == null) {
			return;
		}
		Camera.Size size = getParameters().getPictureSize();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		try {
			// The frame is a blank image of the current picture size, where a device delivers the
			// captured scene.
			ImageIO.write(new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB), "jpg", frame);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		jpeg.onPictureTaken(frame.toByteArray(), camera);
	}
}
