package prilaNix.trivia_help_hints;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Toast;

import java.nio.ByteBuffer;

/* Singleton, which manages screenshots. In order to use one has to invoke 'onActivityResult' with the according values. To eventually request permission make use of 'requestScreenshotPermission'. To effectively take a screenshot use 'takeScreenshot' with an appropriate context and listener. If the user has not yet granted permission to take a screenshot, 'takeScreenshot' will return 'false' */
public class ScreenshotManager {
    // Singleton
    private ScreenshotManager() {
    }
    /**
     * Single shared instance, so the stored consent and the retry counter are shared by all
     * callers.
     */
    public final static ScreenshotManager INSTANCE = new ScreenshotManager();
    // Listener to take screenshots
    public interface ImageListener {
        void onImageCaptured(Bitmap bitmap);
    }
    // Fields
    private int attCounter = 0;
    /**
     * Set false at the start of each capture and true when a frame arrives; the one-second timeout
     * reads it to decide whether to stop the projection.
     */
    private boolean imageAvailable = false;
    private Intent mIntent;
    private void stopIfImageMissing(MediaProjection mediaProjection) {
        if (!imageAvailable) {
            mediaProjection.stop();
        }
    }
    // Needs to be executed onActivityResult of calling fragment
    public void onActivityResult(int result, Intent data) {
        if (result == Activity.RESULT_OK && data != null) {
            // The consent result is kept and reused for every later capture; a denial or missing
            // data clears it, so takeScreenshot returns false.
            mIntent = data;
        } else {
            mIntent = null;
        }
    }
    // Shows permission request
    public void requestScreenshotPermission(Activity calledBy, int callback) {
        MediaProjectionManager projectionManager = (MediaProjectionManager) calledBy.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The result reaches the caller's onActivityResult with this request code and must be
        // forwarded to onActivityResult here.
        calledBy.startActivityForResult(projectionManager.createScreenCaptureIntent(), callback);
    }
    // Potentially recursive image capturing, retries until a valid image arrives or 10 empty captures occurred, then passes null to the listener
    public boolean takeScreenshot(Context context, ImageListener listener) {
        // Returns false without calling the listener when no consent is stored or no projection
        // can be created.
        if (mIntent == null) {
            return false;
        }
        MediaProjectionManager mgr = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Each call builds a new projection from the stored consent.
        MediaProjection mediaProjection = mgr.getMediaProjection(Activity.RESULT_OK, mIntent);
        if (mediaProjection == null) {
            return false;
        }
        // get width and height
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        int dens = metrics.densityDpi;
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // The reader holds one image at a time, so acquireLatestImage returns that image.
        final ImageReader imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
        // The virtual display matches the real screen size and density, so each image pixel maps
        // to one screen pixel.
        final VirtualDisplay virtualDisplay = mediaProjection.createVirtualDisplay("screencap", width, height,
                dens,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                imageReader.getSurface(), null, null);

        // Stop the projection if no image arrived within a second
        imageAvailable = false;
        // Handler() binds to the caller's looper, so takeScreenshot must run on a looper thread
        // such as the main thread.
        Handler handlr = new Handler();
        handlr.postDelayed(() -> stopIfImageMissing(mediaProjection), 1000);

        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                imageAvailable = true;
                // The projection stops on the first frame; its onStop callback then releases the
                // display and detaches this listener.
                mediaProjection.stop();
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        Image image = null;
                        Bitmap bitmap = null;
                        try {
                            image = imageReader.acquireLatestImage();
                            if (image != null) {
                                Image.Plane[] planes = image.getPlanes();
                                ByteBuffer buffer = planes[0].getBuffer();
                                int pixelStride = planes[0].getPixelStride();
                                int rowStride = planes[0].getRowStride();
                                // Rows can be wider than width times pixel size. E.g. width 1080,
                                // pixelStride 4 and rowStride 4352 give rowPadding 32, so the
                                // bitmap is 1088 pixels wide.
                                int rowPadding = rowStride - pixelStride * width;

                                // create bitmap
                                bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height
                                        //subtraction of notification bar
                                        - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, context.getResources().getDisplayMetrics()),
                                        Bitmap.Config.ARGB_8888);
                                // The bitmap is 35 dp shorter than the image (105 px at density
                                // 3.0), so only the top rows of the buffer are copied.
                                bitmap.copyPixelsFromBuffer(buffer);

                                // Checking for empty bitmaps, due to a 'faulty' acquireLatestImage method
                                if (bitmap.sameAs(Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig()))) {
                                    // Allow up to 10 empty captures before giving up
                                    if (attCounter == 0) {
                                        // The toast appears only on the first empty capture in a
                                        // series. This worker thread has no looper, so it is shown
                                        // from the main thread.
                                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, context.getString(R.string.reading_user), Toast.LENGTH_LONG).show());
                                    }
                                    // An empty capture is reported as null, and onPostExecute
                                    // retries while fewer than 10 have occurred.
                                    attCounter++;
                                    return null;
                                } else {
                                    attCounter = 0;
                                    return bitmap;
                                }

                            }
                        } catch (Exception e) {
                            if (bitmap != null) {
                                if (!bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            }
                            e.printStackTrace();
                        } finally {
                            // The pixels are copied, so the image and the reader of this capture
                            // are released on every way out.
                            if (image != null) {
                                image.close();
                            }
                            imageReader.close();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        // A null result starts a fresh capture until attCounter reaches 10; after
                        // that the listener receives null and the next request starts counting anew.
                        if (result == null && attCounter < 10) {
                            try {
                                takeScreenshot(context, listener);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            attCounter = 0;
                            listener.onImageCaptured(result);
                        }
                    }
                }.execute();
            }
        }, null);

        // Runs when the projection stops, whether a frame arrived or the one-second timeout fired.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                super.onStop();
                // Release the virtual display
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                }
                // Clean up and unregister callbacks
                imageReader.setOnImageAvailableListener(null, null);
                mediaProjection.unregisterCallback(this);
            }
        }, null);
        return true;
    }
}
