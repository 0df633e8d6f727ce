/*
 * Runs a camera screen where a tap anywhere on the layout takes a preview snapshot. A tap disables
 * the capture button and shows a spinner. The resulting bitmap is shown as a preview, then the
 * whole window is captured into the static passingMapCam. ChatHeadService is then started with a
 * "cam" extra. An "UPDATE_FINISH" broadcast re-enables capture and optionally hides the preview
 * and spinner; a 10-second fallback does the same for the button and spinner. The camera opens in
 * onResume and closes in onPause, and the camera is destroyed and the receiver unregistered in
 * onDestroy.
 */
package prilaNix.trivia_help_hints;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;

public class CamActivity extends AppCompatActivity {

    /**
     * Static handoff to ChatHeadService holding the window image, including the preview, from the
     * latest capture.
     */
    public static Bitmap passingMapCam;

    private CameraView cameraView;
    private Button start;
    private ImageView preview;
    private ProgressBar progress;
    private long captureStartTime;
    /**
     * Created during activity construction on the main thread, so the fallback runs on the UI
     * thread.
     */
    private final Handler updater = new Handler();

    private FinishReceiver receiver;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam);

        preview = findViewById(R.id.preview);
        progress = findViewById(R.id.progresscam);
        cameraView = findViewById(R.id.cameraView);
        cameraView.setLifecycleOwner(this);

        start = findViewById(R.id.capture);
        ImageView goBack = findViewById(R.id.cam_man);
        ConstraintLayout main = findViewById(R.id.capturee);

        // Mirrors press state onto both buttons so the whole layout looks pressed. Returning false
        // lets the click listener still receive the gesture.
        main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        start.setPressed(true);
                        goBack.setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (goBack.isPressed())
                            view.performClick();
                        start.setPressed(false);
                        goBack.setPressed(false);
                        break;
                }

                return false;
            }
        });
        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until FinishReceiver fires or the 10 s fallback below
                // runs, whichever comes first; taps on the layout meanwhile start nothing.
                if (!start.isEnabled())
                    return;
                start.setEnabled(false);
                captureStartTime = System.currentTimeMillis();
                progress.setVisibility(View.VISIBLE);

                // Takes a snapshot of the preview stream rather than a full-resolution picture;
                // the result arrives in onPictureTaken.
                cameraView.takePictureSnapshot();
                // A fallback left from a capture that finished early must not end this one.
                updater.removeCallbacksAndMessages(null);
                updater.postDelayed(() -> resetCaptureUI(), 10000L);
            }

            private void resetCaptureUI() {
                start.setEnabled(true);
                progress.setVisibility(View.INVISIBLE);
            }
        });
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(PictureResult result) {
                super.onPictureTaken(result);

                // Decoding is asynchronous; showPreview runs when the bitmap is ready.
                result.toBitmap(bitmap -> showPreview(bitmap));
            }

            private void showPreview(Bitmap bitmap) {
                preview.setImageBitmap(bitmap);
                preview.setVisibility(View.VISIBLE);

                // The window is captured only after the preview bitmap has been set visible, so
                // the image includes it.
                View rootView = getWindow().getDecorView().getRootView();
                rootView.setDrawingCacheEnabled(true);
                passingMapCam = Bitmap.createBitmap(rootView.getDrawingCache());

                // Starts the service off the UI thread; failures are caught and logged.
                new Thread(() -> startChatHeadService()).start();

                //hidePreview after x ms
                Handler handler = new Handler();
                // The preview hides after 10 s even if no finish broadcast arrives.
                handler.postDelayed(() -> hidePreview(), 10000L);

            }

            private void startChatHeadService() {
                try {
                    Intent serviceIntent = new Intent(CamActivity.this, ChatHeadService.class);
                    serviceIntent.putExtra("cam", true);
                    startService(serviceIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            private void hidePreview() {
                preview.setVisibility(View.INVISIBLE);
            }
        });

        // The receiver is registered for the activity's whole life and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("UPDATE_FINISH");
        receiver = new FinishReceiver();
        try {
            registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //bar back
        ActionBar actionBar = getSupportActionBar();
        // Throws if the theme provides no action bar, because getSupportActionBar() then returns
        // null.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Starts the service without the "cam" extra, separately from any capture.
        startService(new Intent(this, ChatHeadService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();

        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released while paused and reopened in onResume.
        cameraView.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.open();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Always re-enables capture. The "preview" and "progress" extras choose what to hide;
            // if an extra is missing, that view stays as it is.
            start.setEnabled(true);

            if (intent.getBooleanExtra("preview", false))
                preview.setVisibility(View.INVISIBLE);
            if (intent.getBooleanExtra("progress", false))
                progress.setVisibility(View.INVISIBLE);
        }
    }
}
