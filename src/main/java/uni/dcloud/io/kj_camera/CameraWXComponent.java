/*
 * Shows a live camera preview inside a Weex component and exposes photo, video, flash, zoom and
 * size controls to JavaScript. The host view's SurfaceView drives the camera's life: surface
 * creation and change open it through initCamera_isUnlock, and destruction releases it. Almost
 * every reconfiguring call, such as switching cameras, setting rotation or sizes, or starting a
 * recording, releases and reopens the camera, which re-reads the shared fields mOpenId,
 * mFlashMode, jpegQuality, initRotation and the size fields. Recording needs the camera unlocked
 * after the preview starts. stopVideoCapture, onInfo and onError all stop through
 * mediaRecorderStop, send the "end" report through mVideoJsCallback, and then clear it.
 */
package uni.dcloud.io.kj_camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the surface holder callback so the preview surface's lifetime opens and releases the
 * camera, and the recorder listeners so that limit and error events end a recording.
 */
public class CameraWXComponent extends WXComponent<LinearLayout> implements SurfaceHolder.Callback,
		MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
	   
    /**
     * Null until the first successful open and again after freeCameraResource. The three
     * android_getSupported* methods and refocus's later calls use it without a try.
     */
    private Camera mCamera = null; 
	private SurfaceHolder mSurfaceHolder;
	private MediaRecorder mMediaRecorder = null;
	/**
	 * Index passed to Camera.open and Camera.getCameraInfo. switchCamera either sets it from
	 * cameraId or toggles it between 0 and 1.
	 */
	private int mOpenId = 0;
	/**
	 * Kept across reopens because initCamera_isUnlock applies it to each newly opened camera.
	 * setFlash and setTorch both write it.
	 */
	private String mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
	/**
	 * Zoom index last passed to setZoomFactor.
	 */
	private int mZoomFactor = 1;
	/**
	 * Read by initCamera_isUnlock. Null means the display orientation is computed by
	 * getCameraDisplayOrientation; otherwise its text is parsed as degrees.
	 */
	private String mDisplayOrientation = null;

	private JSCallback mJsCallback = null;
	/**
	 * Set when a recording starts and cleared together with mVideoJsCallback after the single
	 * "end" report. A later stop therefore finds both null and reports nothing.
	 */
	private String videoFilePath = null;
	private JSCallback mVideoJsCallback = null;
	private Context mContext;

	/**
	 * Requested picture and preview sizes from android_setCameraParams. Zero in either field lets
	 * setCameraParams pick that dimension itself.
	 */
	private int picSizeWidth = 0;
	private int picSizeHeight = 0;
	private int preSizeWidth = 0;
	private int preSizeHeight = 0;
	/**
	 * Sizes actually written to the parameters on the last open, each being either the requested
	 * value or the one chosen automatically.
	 */
	private int oldPicSizeWidth = 0;
	private int oldPicSizeHeight = 0;
	private int oldPreSizeWidth = 0;
	private int oldPreSizeHeight = 0;
	/**
	 * Zero leaves the MediaRecorder default for size and bit rate.
	 */
	private int videoSizeWidth = 0;
	private int videoSizeHeight = 0;
	private int videoEncodingBitRate = 0;
	/**
	 * Sent as the raw "jpeg-quality" parameter on each open; photos are decoded and re-encoded
	 * later, so it only affects the camera's own JPEG.
	 */
	private int jpegQuality = 100;

	private HashMap initDic = null;
	/**
	 * When not null, overrides getRotation with its value parsed as an integer.
	 */
	private String initRotation = null;

	public CameraWXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
		super(instance, parent, basicComponentData);
	}
	/**
	 * The camera is not opened here. It opens once the SurfaceView reports its surface. Request
	 * code 100 is the code onRequestPermissionsResult checks for.
	 */
	@Override
	protected LinearLayout initComponentHostView(@NonNull Context context) { 

		mContext = context;
	    LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Color.YELLOW);
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    SurfaceView surfaceView = new SurfaceView(context);
	    surfaceView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Registering this component as the holder callback ties camera open and release to the
		// surface lifecycle.
		surfaceView.getHolder().addCallback(this);
		surfaceView.getHolder().setKeepScreenOn(true); 

	    // 动态权限
	    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			// The context is cast to Activity, so the component must be hosted in one.
			ActivityCompat.requestPermissions(((Activity)context), new String[]{Manifest.permission.CAMERA}, 100);
		}   
 
	    layout.addView(surfaceView);

		surfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the preview starts a focus pass.
				refocus();
			}
		});

	    return layout;
	}
	 
	 
	@Override
	public void onActivityResume() {
		super.onActivityResume(); 
	}

	@Override
	public void onActivityStop() { 
		super.onActivityStop();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{  
		// Code 100 is shared by the camera and audio requests, so granting audio also reaches
		// initCamera and reopens the camera. Only the first grant result is checked.
		if(requestCode == 100 && grantResults.length > 0)
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				initCamera();
			}
		}
	    super.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}


	/**
	 * Returns 17 digits running from the year to the milliseconds. Two calls within the same
	 * millisecond yield the same name, so the later file overwrites the earlier one.
	 */
	private String getFileName(){
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		return dateFormat.format(date);
	}

    /**
     * Creates savePath's directories if needed and writes the bitmap as PNG only when format is
     * exactly "png", otherwise as JPEG; Android ignores quality for PNG. Returns the compress
     * result, or false on a file or I/O exception.
     */
    private boolean saveBitmap(Bitmap bitmap, String savePath,String newName,String format,int quality) {
		boolean isSavePicSuccess = false;
        try {
            File file = new File(savePath);
            if (!file.exists()) {
                file.mkdirs();
            }

            File fileName = new File(savePath, newName);
            FileOutputStream fos = new FileOutputStream(fileName);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
			if("png".equals(format))
			{
				isSavePicSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
			}
			else
			{
				isSavePicSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
			}

            bos.flush();
            bos.close();
			return isSavePicSuccess;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		return isSavePicSuccess;
    }

    /**
     * Makes the photo portrait when the display is at rotation 0 and landscape otherwise. Only a
     * bitmap of the wrong shape is turned. If memory runs out, the unrotated bitmap is returned.
     */
    public Bitmap rotateBitmap(Bitmap bitmap ) {

		Bitmap returnBm = bitmap;
		int rotation = getDisplayRotation((Activity)mContext);

		// Example: a 4000x3000 back-camera JPEG with the display at 0 is rotated 90 degrees to
		// 3000x4000. A front-camera JPEG is rotated 270 degrees to counter the sensor's mounting.
		if(rotation == 0)
		{
			if(returnBm.getWidth() > returnBm.getHeight())
			{
				// 创建操作图片用的矩阵对象
				Matrix matrix = new Matrix();
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(mOpenId, cameraInfo);
				if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
					matrix.postRotate(270);  
				}
				else
				{
					matrix.postRotate(90);  
				}

				// 执行图片的旋转动作
				try
				{
					// 创建并返回旋转后的位图对象
					returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
				catch(OutOfMemoryError e)
				{
					
				}
			}
		}
		else
		{
			// At any other display rotation, a portrait bitmap is turned 90 degrees regardless of
			// which camera took it.
			if(returnBm.getWidth() < returnBm.getHeight())
			{
				// 创建操作图片用的矩阵对象
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				// 执行图片的旋转动作
				try
				{
					// 创建并返回旋转后的位图对象
					returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
				catch(OutOfMemoryError e)
				{
					
				}
			}
		}
		return returnBm;
	}
	 

    /**
     * Always encodes as JPEG at quality 100, whatever format captureImage saves. Base64.DEFAULT
     * inserts a line break every 76 output characters. A null bitmap gives null.
     */
    public String bitmapToBase64(Bitmap bitmap) { 
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @JSMethod
    public float readPictureDegree(JSONObject options) {
        int degree  = 0;
        try { 
            String path = (String)options.get("path");
            ExifInterface exifInterface = new ExifInterface(path);

            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return degree;
    }

	@JSMethod
	public void captureImage(final HashMap options,final JSCallback jsCallback,final JSCallback jsBase64Callback) {
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
		{
			try
			{
				// A missing savePath reaches saveBitmap as null. The resulting exception is caught
				// around the save and reported as a save error.
				final String finalSavePath = (String) options.get("savePath");
				String formatName = "png";
				try {
					// A missing key or a value of the wrong type keeps the default.
					if (options.containsKey("format"))
					{
						formatName = (String) options.get("format");
					}
				} catch (Exception e) {
				}
				int qualityValue = 100;
				try {
					// A missing key fails when the null is unboxed, and a value that is not a
					// boxed Integer fails the cast. Either way the value stays 100.
					qualityValue = (int) options.get("quality");
				} catch (Exception e) {
				}


				final String newFormat = formatName;
				final int newQuality = qualityValue;

				// Only the JPEG callback is registered; the shutter and raw callbacks are null.
				mCamera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(final byte[] data, final Camera camera) {
						// Decoding, rotating, encoding and saving run off the callback thread. The
						// preview restart below does not wait for them.
						new Thread(new Runnable() {
							public void run() {
								Bitmap bitmap = null;
								try
								{
									// If decoding fails, bitmap is null. The base64 step then
									// reports its error, and the save fails inside the caught
									// block.
									bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
									bitmap = rotateBitmap(bitmap);
								} catch (Exception e) {
									e.printStackTrace();
								}

								// When both callbacks are given, base64 is reported first and the
								// file second, each from the same decoded bitmap.
								if (jsBase64Callback != null) {
									String base64String = bitmapToBase64(bitmap);
									if (base64String != null) {
										JSONObject returnData = new JSONObject();
										returnData.put("base64", base64String);
										returnData.put("error", "");
										jsBase64Callback.invokeAndKeepAlive(returnData);
									} else {
										JSONObject returnData = new JSONObject();
										returnData.put("base64", base64String);
										returnData.put("error", "获取base64错误");
										jsBase64Callback.invokeAndKeepAlive(returnData);
									}
								}

								if (jsCallback != null) {
									boolean success = false;
									String fileNewName = "";
									try {
										fileNewName = getFileName() + "." + newFormat;
										success = saveBitmap(bitmap, finalSavePath, fileNewName, newFormat, newQuality);
									} catch (Exception e) {
										e.printStackTrace();
									}
									JSONObject returnData = new JSONObject();
									if (success) {
										returnData.put("filePath", finalSavePath + "/" + fileNewName);
										returnData.put("error", "");
									} else {
										returnData.put("filePath", "");
										returnData.put("error", "保存图片错误");
									}
									jsCallback.invokeAndKeepAlive(returnData);
								}

								// Recycled only after both outputs are produced, so neither
								// callback receives the bitmap itself.
								if (bitmap != null) {
									bitmap.recycle();
								}
							}
						}).start();
						// takePicture leaves the preview stopped, so it is restarted for the next
						// shot.
						camera.stopPreview();
						camera.startPreview();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				if (jsCallback != null) {
					JSONObject returnData = new JSONObject();
					returnData.put("filePath", "");
					returnData.put("error", e.getMessage());
					jsCallback.invokeAndKeepAlive(returnData);
				}
			}
		}
		else
		{
			if (jsCallback != null) {
					JSONObject returnData = new JSONObject();
					returnData.put("filePath", "");
					returnData.put("error", "没有 Manifest.permission.CAMERA 权限");
					jsCallback.invokeAndKeepAlive(returnData);
			}
			// The error is reported before the permission request. A later grant reopens the
			// camera but does not retry the capture.
			ActivityCompat.requestPermissions(((Activity)mContext), new String[]{Manifest.permission.CAMERA}, 100);
		}
		 
	}


	@JSMethod
	public void startVideoCapture(final HashMap options,final JSCallback jsCallback) { 
		stopVideoCapture();

		boolean isAddAudio = true;
		if (options.containsKey("isAddAudio"))
		{
			isAddAudio = (boolean) options.get("isAddAudio");
		}


		int videoEncoder = MediaRecorder.VideoEncoder.DEFAULT;
		if (options.containsKey("videoEncoder"))
		{
			videoEncoder = (int) options.get("videoEncoder");
		}
		int audioEncoder = MediaRecorder.AudioEncoder.DEFAULT;
		if (options.containsKey("audioEncoder"))
		{
			audioEncoder = (int) options.get("audioEncoder");
		}

		// 动态权限

		if(isAddAudio)
		{
			// jsCallback is required here, since it is invoked without a check.
			if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			{
				JSONObject returnData = new JSONObject();
				returnData.put("filePath", "");
				returnData.put("error", "没有 Manifest.permission.RECORD_AUDIO 权限");
				returnData.put("status", "");
				jsCallback.invokeAndKeepAlive(returnData);
				ActivityCompat.requestPermissions(((Activity)mContext), new String[]{Manifest.permission.RECORD_AUDIO}, 100);
				return;
			}
		}

		// Stored before setup so that onInfo and onError can report to it. The catch below clears
		// it again on failure.
		mVideoJsCallback = jsCallback;
		try
		{   

			String savePath = (String) options.get("savePath");
			// Example: savePath "/a" gives "/a/" followed by the 17-digit timestamp and ".mp4".
			videoFilePath = savePath + "/" + getFileName() + ".mp4"; 

			// 目标路径目录
			File fileDir = new File(savePath);
			// 目录不存在的话就去创建
			if (!fileDir.exists())
			{
				fileDir.mkdirs();
			}

			// Reopens the camera, starts the preview, and leaves the camera unlocked.
			initCamera_isUnlock(true);

		    mCamera.lock();
			// Locking and then unlocking again leaves the camera unlocked, which
			// MediaRecorder.setCamera needs.
			mCamera.unlock();
			 

			// The calls keep the order MediaRecorder requires: camera and sources, then output
			// format, then encoders and size, then output file, prepare and start.
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.reset();
			mMediaRecorder.setCamera(mCamera); 
			mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			if (isAddAudio) {
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			}
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mMediaRecorder.setVideoEncoder(videoEncoder);
			if (isAddAudio) {
				mMediaRecorder.setAudioEncoder(audioEncoder);
			}

			// The size is applied only when both dimensions are set, and it must be a size the
			// encoder accepts, or prepare or start fails into the catch.
			if(videoSizeWidth !=0 && videoSizeHeight!=0)
			{
				mMediaRecorder.setVideoSize(videoSizeWidth, videoSizeHeight);
			}
			if(videoEncodingBitRate != 0)
			{
				mMediaRecorder.setVideoEncodingBitRate(videoEncodingBitRate);
			}

			// Writes the same rotation used for photos into the MP4 so that players show it
			// upright.
			mMediaRecorder.setOrientationHint(getRotation());
			mMediaRecorder.setOutputFile(videoFilePath);
			mMediaRecorder.setOnInfoListener(this);
			mMediaRecorder.setOnErrorListener(this);
			mMediaRecorder.prepare();
			mMediaRecorder.start();

			JSONObject returnData = new JSONObject();
			returnData.put("filePath", "");
			returnData.put("error", "");
			returnData.put("status", "start");
			jsCallback.invokeAndKeepAlive(returnData);
		} catch (Exception e) {
			e.printStackTrace();
			// A recorder that failed to prepare or start is released and the camera taken back;
			// the callback and path are cleared so that a later stop reports no "end".
			if (mMediaRecorder != null)
			{
				mMediaRecorder.release();
				mMediaRecorder = null;
				// Locking takes the camera back from the recorder so freeCameraResource or the
				// next open can use it.
				mCamera.lock();
			}
			mVideoJsCallback = null;
			videoFilePath = null;
			JSONObject returnData = new JSONObject();
			returnData.put("filePath", "");
			returnData.put("error", e.getMessage());
			returnData.put("status", "");
			jsCallback.invokeAndKeepAlive(returnData);
		}

	}

	/**
	 * Any info event, such as a reached size or duration limit, ends the recording and is reported
	 * as a success with the file path, or as an error when the recorder fails to stop.
	 */
	public void onInfo(MediaRecorder mr, int what, int extra)
	{
		Log.e("info", ""+what);
		stopVideoCapture();
	}

	public void onError(MediaRecorder mr, int what, int extra)
	{
		Log.e("info", ""+what);
		// When the recorder is already gone this does nothing and returns true.
		mediaRecorderStop();
		if (mVideoJsCallback!=null) {
			JSONObject returnData = new JSONObject();
			returnData.put("filePath", "");
			returnData.put("error", "录像错误");
			returnData.put("status", "end");
			mVideoJsCallback.invokeAndKeepAlive(returnData);
		}

		mVideoJsCallback = null;
		videoFilePath = null;
	}
	 

	@JSMethod
	public void stopVideoCapture() { 
		if (mediaRecorderStop())
		{
			videoNoErrorJsCallback();
		}
		else
		{
			onError(null, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		}
	}

	private boolean mediaRecorderStop()
	{
		try
		{
			// The null check makes repeated stops a no-op. A stop that fails, e.g. before any
			// frame, gives false, and the recorder is released either way.
			if (mMediaRecorder != null)
			{
				try
				{
					mMediaRecorder.stop();  // stop the recording
				}
				finally
				{
					mMediaRecorder.release();  // release the MediaRecorder object
					mMediaRecorder = null;
				}
			}

		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private void videoNoErrorJsCallback()
	{ 
		if (mVideoJsCallback!=null) {
			JSONObject returnData = new JSONObject();
			returnData.put("filePath", videoFilePath);
			returnData.put("error", "");
			returnData.put("status", "end");
			mVideoJsCallback.invokeAndKeepAlive(returnData);
		}

		mVideoJsCallback = null;
		videoFilePath = null;
	}

	@JSMethod
	public void switchCamera(JSONObject options){

		try
		{
			if (options.containsKey("cameraId"))
			{ 
			 	mOpenId = options.getIntValue("cameraId");

				initCamera_isUnlock(false);
				return;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}


		if(mOpenId == 0)
		{
			mOpenId = 1;
		}
		else
		{
			mOpenId = 0;
		}
		initCamera_isUnlock(false);
	}

	@JSMethod
	public void setFlash(String flashMode) { 

		if(flashMode.equals("auto"))
		{
			mFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
		}
		else if(flashMode.equals("on"))
		{
			mFlashMode = Camera.Parameters.FLASH_MODE_ON;
		} 
		else if(flashMode.equals("off"))
		{
			mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
		} 
	 
		else if(flashMode.equals("torch"))
		{
			mFlashMode = Camera.Parameters.FLASH_MODE_TORCH;
		}

		try
		{
			Camera.Parameters params = mCamera.getParameters();
			params.setFlashMode(mFlashMode);
			mCamera.setParameters(params);
			
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@JSMethod
	public void setTorch(String mode) {
		if(mode.equals("auto"))
		{
			mFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
		}
		else if(mode.equals("on"))
		{
			mFlashMode = Camera.Parameters.FLASH_MODE_TORCH;
		}
		else if(mode.equals("off"))
		{
			mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
		}

		try
		{
			Camera.Parameters params = mCamera.getParameters();
			params.setFlashMode(mFlashMode);
			mCamera.setParameters(params);

		}catch (Exception e){
			e.printStackTrace();
		}

	}

	@JSMethod
	public void getMaxZoomFactor(JSCallback jsCallback) {
		int maxZoomFactor = 1;
		try
		{
			maxZoomFactor = mCamera.getParameters().getMaxZoom();
		}catch (Exception e){
			e.printStackTrace();
		}
		JSONObject returnData = new JSONObject();
		returnData.put("value", maxZoomFactor);
		
		jsCallback.invokeAndKeepAlive(returnData);
	}

	@JSMethod
	public void getMinZoomFactor(JSCallback jsCallback) {
		int minZoomFactor = 1; 

		JSONObject returnData = new JSONObject();
		returnData.put("value", minZoomFactor);

		jsCallback.invokeAndKeepAlive(returnData);
	}
 
	@JSMethod
	public void getZoomFactor(JSCallback jsCallback) {
		int zoomFactor = 0;
		try
		{
			zoomFactor = mCamera.getParameters().getZoom();
		}catch (Exception e){
			e.printStackTrace();
		}
		JSONObject returnData = new JSONObject();
		returnData.put("value", zoomFactor);

		jsCallback.invokeAndKeepAlive(returnData);
	}
	
	@JSMethod
	public void setZoomFactor(float value) { 

		// Truncates to an index, e.g. 2.7 becomes 2. An index the camera rejects fails in
		// setParameters and is logged.
		mZoomFactor = (int)value;
		try
		{
			Camera.Parameters params = mCamera.getParameters();
			params.setZoom(mZoomFactor);
			mCamera.setParameters(params); 
			
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	 
	@JSMethod
	public void initCamera()
	{   
		initCamera_isUnlock(false);
    }

	@JSMethod
	public void setRotation(String rot)
	{
		try {
			initRotation = rot;
		} catch (Exception e) {
			e.printStackTrace();
		}
		initCamera_isUnlock(false);
	}

	@JSMethod
	public void android_getSupportedPictureSizes(JSCallback jsCallback)
	{

		List<Camera.Size> sizes = mCamera.getParameters().getSupportedPictureSizes();
		jsCallback.invokeAndKeepAlive(sizes);
	}

	@JSMethod
	public void android_getSupportedVideoSizes(JSCallback jsCallback)
	{

		// Android returns null here when video shares the preview sizes.
		List<Camera.Size> sizes = mCamera.getParameters().getSupportedVideoSizes();
		jsCallback.invokeAndKeepAlive(sizes);
	}
	@JSMethod
	public void android_getSupportedPreviewSizes(JSCallback jsCallback)
	{
		List<Camera.Size> sizes = mCamera.getParameters().getSupportedPreviewSizes();
		jsCallback.invokeAndKeepAlive(sizes);
	}

	@JSMethod
	public void android_setCameraParams(HashMap params)
	{

		try {
				picSizeWidth = (int) params.get("picSizeWidth");
			}catch (Exception e)
		{
			
		}	

		try {
			picSizeHeight = (int) params.get("picSizeHeight");
		}catch (Exception e)
		{
			
		}	

		try {
			preSizeWidth = (int) params.get("preSizeWidth");
		}catch (Exception e)
		{
			
		}	

		try {
			preSizeHeight = (int) params.get("preSizeHeight");
		}catch (Exception e)
		{
			
		}	
		try {
			videoSizeWidth = (int) params.get("videoSizeWidth");
		}catch (Exception e)
		{
			
		}	
		try {
			videoSizeHeight = (int) params.get("videoSizeHeight");
		}catch (Exception e)
		{
			
		}	
		try {
			videoEncodingBitRate = (int) params.get("videoEncodingBitRate");
		}catch (Exception e)
		{
			
		}	
		try {
			jpegQuality = (int) params.get("jpegQuality");
		}catch (Exception e)
		{
			
		} 
		initCamera();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder){
		mSurfaceHolder = surfaceHolder;
		initCamera_isUnlock(false); 
	}

	 
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height){
		mSurfaceHolder = surfaceHolder;
		initCamera_isUnlock(false);
	}
 
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder){ 
		 // Releases without relocking. A recording that is still running is not stopped here.
		 freeCameraResource(false);
	}
	
	private void initCamera_isUnlock(boolean isUnlock)
	{
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{ 
			ActivityCompat.requestPermissions(((Activity)mContext), new String[]{Manifest.permission.CAMERA}, 100);
			return;
		} 

		try
		{	
			if (mCamera != null)
			{
				freeCameraResource(isUnlock);
			}

			// Opening a camera index that does not exist, or one held elsewhere, throws and is
			// logged. mCamera then remains null.
			mCamera = Camera.open(mOpenId);
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setPictureFormat(ImageFormat.JPEG);
			parameters.set("jpeg-quality", jpegQuality);
			parameters.setFlashMode(mFlashMode);
			// Sets the rotation the camera writes into JPEG output, computed by getRotation.
			parameters.setRotation(getRotation()); 

			mCamera.setParameters(parameters);
			 

			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			int screenWidth=dm.widthPixels;
			int screenHeight=dm.heightPixels;

			try
			{
				// Guarded separately, so an unsupported size or focus combination still lets the
				// preview start with the earlier parameters.
				setCameraParams(mCamera,screenWidth,screenHeight);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(mDisplayOrientation == null)
			{
				mCamera.setDisplayOrientation(getCameraDisplayOrientation());
			}
			else
			{
				mCamera.setDisplayOrientation(Integer.parseInt(mDisplayOrientation));
			}
			 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	    // Runs even when opening failed. With mCamera null it throws and is logged.
	    try { 	
	    	 mCamera.setPreviewDisplay(mSurfaceHolder); 
	    	 mCamera.startPreview();
	   
	    	 Camera.Parameters p = mCamera.getParameters(); 
	    	 // Continuous-picture mode focuses by itself. Any other mode gets one focus pass with
	    	 // no callback.
	    	 if(!p.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
	    		 mCamera.autoFocus(null);
	    	 } 

			 if(isUnlock)
			 {
				 // Unlocking comes last, after the preview is running, so the recorder receives a
				 // live camera.
				 mCamera.unlock();
			 }
		} catch (Exception e) { 
	    	e.printStackTrace();
		}

	}
	 
	/**
	 * When the recorder had the camera unlocked, it is locked again before release. Failures are
	 * logged and can leave mCamera non-null.
	 */
	private void freeCameraResource(boolean isUnlock) {
		try {  
			if (mCamera != null) {
				 
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				if(isUnlock) {

					mCamera.lock();
				}
				mCamera.release();
				mCamera = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rotation in degrees for Parameters.setRotation and setOrientationHint. Back camera: (sensor
	 * - display + 360) % 360, e.g. a sensor of 90 with the display at 0 gives 90. Front camera:
	 * fixed table, display 0 gives 270, 90 gives 0, 180 gives 90 and 270 gives 180. A failure
	 * gives 0.
	 */
	public int getRotation()
	{
		if(initRotation != null)
		{
			return Integer.parseInt(initRotation);
		}
		
		try
		{
			Activity activity = (Activity)mContext;
			int rotation = getDisplayRotation(activity);
			if (rotation != -1) {
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(mOpenId, cameraInfo);

				if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
					if(rotation==0)
					{
						return 270;
					}
					else if(rotation==90)
					{
						return 0;
					}
					else if(rotation==180)
					{
						return 90;
					}
					else if(rotation ==270)
					{
						return 180;
					}
				} else { 
					return (cameraInfo.orientation - rotation + 360) % 360;
				}
			}
		    
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	    return 0;
	}

	// 返回屏幕旋转角度（0、90、180、270）
	public int getDisplayRotation(Activity activity) {
		// Maps the Surface rotation constants to degrees. Any other value gives 0, so the result
		// is always one of the four angles.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
			case Surface.ROTATION_0:
				return 0;
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
		}
		return 0;
	}
	 
    /**
     * Degrees for setDisplayOrientation. Front example: sensor 270 with the display at 0 gives
     * (360 - 270 % 360) % 360 = 90, which counters the mirroring. Back example: sensor 90 with the
     * display at 90 gives (90 - 90 + 360) % 360 = 0.
     */
    public int getCameraDisplayOrientation() {
        
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	    Camera.getCameraInfo(mOpenId, cameraInfo);
	    
        int rotation = getDisplayRotation((Activity)mContext);

        if(cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            return (360 - (cameraInfo.orientation + rotation) % 360) % 360;
        }
        else
        {
            return (cameraInfo.orientation - rotation +360)%360;
        }
    }
	 
	@JSMethod
	public void android_getCameras(JSCallback jsCallback) {
			int numCameras = Camera.getNumberOfCameras(); 
			JSONObject returnData = new JSONObject();
			JSONArray JSON_cameras = new JSONArray();
			Camera.CameraInfo info = new Camera.CameraInfo(); 
			for (int i = 0; i < numCameras; i++) { 
				JSONObject JSON_camera = new JSONObject();
			    JSON_camera.put("cameraId", i);
			    Camera.getCameraInfo(i, info);
				if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					
			    	JSON_camera.put("facing", "back");
				}
				else
				{
					JSON_camera.put("facing", "front");
				}
				JSON_camera.put("orientation", info.orientation);
				JSON_cameras.add(JSON_camera);

			}
			returnData.put("cameras",JSON_cameras);
			if(jsCallback!=null){
				jsCallback.invokeAndKeepAlive(returnData);
			}
	}
 
	/**
	 * Picks picture and preview sizes matching the screen and a continuous focus mode. A non-zero
	 * requested width or height overrides only that dimension, so setting just picSizeWidth mixes
	 * it with the chosen height.
	 */
	private void setCameraParams(Camera camera, int width, int height)  
	{
		Camera.Parameters parameters = camera.getParameters(); 

		List<Camera.Size> pictureSizeList = parameters.getSupportedPictureSizes();
		// Example: a portrait 1080x1920 screen gives 1.777…, which a landscape 1920x1080 size
		// matches. A landscape screen gives 0.5625, which no landscape size matches, so the 4:3
		// fallback is used.
		float screenProp = (float) height / width;
		Camera.Size pictureSize = getProperSize(pictureSizeList, screenProp);
		if (pictureSize == null) {
			pictureSize = parameters.getPictureSize();
		}
		if(picSizeWidth == 0)
		{
			oldPicSizeWidth = pictureSize.width;
		}
		else
		{
			oldPicSizeWidth = picSizeWidth;
		}
		if(picSizeHeight == 0)
		{
			oldPicSizeHeight = pictureSize.height;
		}
		else
		{
			oldPicSizeHeight = picSizeHeight;
		}

		parameters.setPictureSize(oldPicSizeWidth, oldPicSizeHeight);

		List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes(); 
		Camera.Size previewSize = getProperSize(previewSizeList, screenProp);
		if (previewSize == null) {
			previewSize = parameters.getPreviewSize();
		}
		if(preSizeWidth == 0)
		{
			oldPreSizeWidth = previewSize.width;
		}
		else
		{
			oldPreSizeWidth = preSizeWidth;
		}
		if(preSizeHeight == 0)
		{
			oldPreSizeHeight = previewSize.height;
		}
		else
		{
			oldPreSizeHeight = preSizeHeight;
		}

		parameters.setPreviewSize(oldPreSizeWidth, oldPreSizeHeight);


		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		} else {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		// An unsupported combination makes this throw. The caller catches it, and none of these
		// values are applied.
		camera.setParameters(parameters);
	} 
 
	/**
	 * Cancels any focus pass in progress, selects the best supported focus mode, and starts a new
	 * pass with no callback.
	 */
	protected void refocus() {
		// Tapping the preview refocuses. With no camera open there is nothing to focus.
		if (mCamera == null)
		{
			return;
		}
		mCamera.cancelAutoFocus();
		  
		Camera.Parameters params = mCamera.getParameters();
		List<String> focusModes = params.getSupportedFocusModes();
		if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		mCamera.setParameters(params);
		mCamera.autoFocus(null);
	}
	
	/**
	 * 查找宽高比与屏幕完全相同的尺寸，找不到时返回 4:3 的尺寸，都没有则返回 null
	 *
	 * @param sizeList        需要对比的尺寸列表
	 * @param screenRatio     屏幕宽高比
	 *
	 * @return 匹配的尺寸，或 null
	 */

	private Camera.Size getProperSize(List<Camera.Size> sizeList, float screenRatio)
	{
		Camera.Size properSize = null;
		for (Camera.Size s : sizeList)
		{ 
			// Camera sizes are listed landscape (width > height), while screenRatio is height /
			// width of the screen. A landscape size therefore matches a portrait screen, e.g.
			// 1920x1080 against a 1080x1920 screen gives 1.777… on both sides. Only an exact float
			// match counts.
			if ((float) s.width / s.height - screenRatio == 0)
			{
				properSize = s;
				break;
			}
		}

		// Second pass: 1.33333336f is the float nearest 4/3. float division of any exact 4:3 size,
		// such as 640x480 or 1440x1080, rounds to that same value and matches.
		if (properSize == null)
		{ 
			for (Camera.Size s : sizeList) { 
				if ((float)s.width/s.height==1.33333336f)
				{
					properSize = s;
					break;
				}
			}
		}
		return properSize;
	}


}
