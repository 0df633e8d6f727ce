/*
 * Runs a foreground overlay service that shows a draggable head; a tap captures the screen, and a
 * worker thread reads the capture with the vision text recognizer, picks a question block and a
 * set of answer blocks, queries a search engine with them and scores each answer by its hits.
 * Results reach the main thread through handlers bound to the main looper, which draw a blue frame
 * around the question and colored boxes with percentages over the answers, then flip the head to
 * show the remaining use count. Captures can also arrive by intent from the camera and assist
 * screens, which start the same solve. initService runs from onCreate, and again when a solve
 * intent finds no attached windows; it reads the settings and creates the windows, arrays and
 * handler that every later step uses. The question text, answer rects, answer count and current
 * engine are fields written by the solve thread and read on the main thread.
 */
package prilaNix.trivia_help_hints;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class ChatHeadService extends Service {

    /**
     * Held statically; set in initService and cleared in onDestroy. The "main" intent path makes
     * it visible without a null check, so that path relies on onCreate having already run
     * initService.
     */
    public static View mChatHeadView;
    private ImageView chatHeadImage;
    private String question;
    /**
     * Bounding boxes of the answer blocks in the order of the texts passed to findResult; index i
     * here pairs with likeliness index i + 1, since index 0 of likeliness belongs to the question.
     */
    private Rect[] ansRects;
    private Rect questRect;
    /**
     * Vertical pixel shift added to every drawn box: 0, plus the status bar height, or minus it,
     * as chosen by the rect_fix3 preference in initService.
     */
    private int rect_fix_num = 0;
    /**
     * Set by findResult when round one's page counts produced the scores; moveAnsRects then caps
     * scores at 0.8 instead of 0.65.
     */
    private boolean foundRes = false;
    /**
     * True when num_ans is 0 or cannot be parsed; answer detection then accepts three or four
     * answers instead of an exact count.
     */
    private boolean auto = false;
    /**
     * Height of the blue overlay window after layout. When it equals the real screen height,
     * overlay and screenshot share coordinates and no status bar offset is subtracted.
     */
    private int viewHeight = 0;
    /**
     * From the fix_high preference; when true the best-scoring answer is drawn green even when its
     * score is below the green band.
     */
    private boolean alwaysHighlight = false;
    /**
     * True for solve_mode2 "1": each word of an answer is counted on its own instead of the whole
     * answer phrase.
     */
    private boolean modeSplit = false;
    private WindowManager mWindowManager;
    /**
     * Real display height in pixels, including system bars, compared with viewHeight to decide the
     * drawing offset.
     */
    private int height;
    private ImageView backSide;
    private Handler uniHandler;
    private TextView back_count;
    /**
     * Time of the last error toast; solutionException shows at most one per 3000 ms.
     */
    private long toastRefT = 0;
    /**
     * Engine of the current request, true for Bing and false for Google. Round one's retry loop
     * flips it after each failed or empty page.
     */
    private boolean bing = false;
    /**
     * Regex patterns removed from the question and answers before searching; chosen per detected
     * language in answerTrivia.
     */
    private String[] fillingWordsException;
    private View mFrameBlue;
    /**
     * One full-screen overlay window per answer slot plus one extra at index initial_num_answers,
     * which marks the negation word with a red box.
     */
    private View[] mFrames;
    private boolean isSet = false;
    private Context context;
    /**
     * The box frame inside each mFrames window, same index as mFrames.
     */
    private FrameLayout[] ansBoxes;
    /**
     * The percent label inside each mFrames window; the negation slot's label is hidden.
     */
    private TextView[] probTexts;
    /**
     * Created anew in each initService; set true on destroy and when an assist solve ends without
     * an answer.
     */
    private AtomicBoolean finished;
    /**
     * Time of the last accepted capture, used for the 500 ms debounce in takeScreenshotAndSolve.
     */
    private long timeUntilNext = 0;
    /**
     * The thread of the running or last solve; one solve at a time, as it sets the question, the
     * answer count and the rects.
     */
    private Thread solveThread;
    private ValueAnimator mFlipAnimator;
    /**
     * Clamp bounds for the head position: screen width minus 60 dp and screen height minus 170 dp,
     * computed in initService.
     */
    private int maxX, maxY;
    private TextView blueText;
    private FrameLayout blueFrame;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 a notification must belong to a channel, so the channel is created first
        // under the same id the builder uses below.
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "foreground_service";
            String channelName = "Solver Overlay running";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("Notification indicating that the Quiz Helper is running");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.YELLOW);
            notificationChannel.setVibrationPattern(null);
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Tapping the notification opens the main screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String NOTIFICATION_CHANNEL_ID = "foreground_service";
        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        notBuilder.setAutoCancel(true);
        notBuilder.setDefaults(Notification.DEFAULT_ALL);
        notBuilder.setCategory(Notification.CATEGORY_SERVICE);
        notBuilder.setOngoing(false);
        notBuilder.setAutoCancel(true);
        notBuilder.setWhen(0);
        notBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        notBuilder.setContentTitle(getString(R.string.helper_running));
        notBuilder.setContentText(getString(R.string.helper_running_txt));
        notBuilder.setContentIntent(pendingIntent);
        // On API levels above Q the foreground start declares the media projection service type,
        // the type used for screen capture; older levels start without a type.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            startForeground(12322, notBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(12322, notBuilder.build());
        }
        // Runs after startForeground so the windows are created while the service is already in
        // the foreground.
        initService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks any assist flow as finished before the windows go.
        if (finished != null) {
            finished.set(true);
        }
        try {
            // A window is removed only while still attached, because removeView on a view not
            // attached to the window manager throws; any other failure is caught and printed
            // below.
            if (mChatHeadView != null && mChatHeadView.isAttachedToWindow()) {
                mWindowManager.removeView(mChatHeadView);
            }
            if (mFrameBlue != null && mFrameBlue.isAttachedToWindow()) {
                mWindowManager.removeView(mFrameBlue);
            }
            for (int i = 0; i < mFrames.length; i++) {
                if (mFrames[i] != null && mFrames[i].isAttachedToWindow()) {
                    mWindowManager.removeView(mFrames[i]);
                }
            }
            mChatHeadView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart of the sticky service after its process was killed brings no intent.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }
        // True when the overlay windows already exist and are attached, so a solve can reuse them
        // instead of creating a second set through initService.
        boolean preview = mFrameBlue != null && mFrameBlue.isAttachedToWindow() && uniHandler != null;
        // The "main" extra shows the head again; when the windows exist, a flip that spends no use
        // follows 1.2 s later.
        if (intent.getBooleanExtra("main", false)) {
            mChatHeadView.setVisibility(View.VISIBLE);
            if (preview) {
                uniHandler.postDelayed(() -> flipWithoutCounter(), 1200);
            }
            return super.onStartCommand(intent, flags, startId);

        }
        // A camera capture handed over through a static field starts a solve on its own thread;
        // fromassist keeps the head hidden during the solve and makes the end of the solve send
        // broadcasts.
        if (intent.getBooleanExtra("cam", false) && CamActivity.passingMapCam != null) {
            fromassist = true;
            if (!preview) {
                initService();
            }
            Bitmap imageB = CamActivity.passingMapCam;
            solveThread = new Thread(() -> answerTrivia(imageB));
            solveThread.start();
        }
        if (intent.getBooleanExtra("assist", false) && AssistLoggerSession.passingMapAssist != null) {
            fromassist = true;
            // When the assist screen is already active, the service reports by broadcast that work
            // is in progress and stops instead of solving.
            if (AssistActivity.isActive) {
                Intent intentBrod = new Intent();
                intentBrod.putExtra("working", true);
                intentBrod.setAction("UPDATE_WORKING");
                sendBroadcast(intentBrod);
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            // Reloads the use counter (default 12) and premium flag from preferences so the check
            // at the start of answerTrivia sees the stored values.
            SharedPreferences sharedPrefTxt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            MainActivity.counter = sharedPrefTxt.getInt("ads_num", 12);
            MainActivity.premium = sharedPrefTxt.getBoolean("demo", false);

            if (!preview) {
                initService();
            }
            Bitmap imageB = AssistLoggerSession.passingMapAssist;
            solveThread = new Thread(() -> answerTrivia(imageB));
            solveThread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Without premium, brings the main screen to the front with do=show_ad_close; with premium,
     * ends the main activity's task if one is held. Either way the service then leaves the
     * foreground and stops, and onDestroy removes the windows.
     */
    private void closeOverlay(View v) {
        if (!MainActivity.premium) {
            Intent intentBack = new Intent(getApplicationContext(), MainActivity.class);
            intentBack.setAction(Intent.ACTION_MAIN);
            intentBack.addCategory(Intent.CATEGORY_LAUNCHER);
            intentBack.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentBack.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intentBack.putExtra("do", "show_ad_close");
            getApplicationContext().startActivity(intentBack);
        } else {
            Activity mainActivity = MainActivity.mn;
            if (mainActivity != null) {
                mainActivity.finishAndRemoveTask();
            }
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * Leaves the foreground state without stopping the service, then brings the main screen
     * forward with do=show_ad.
     */
    private void openMainWithAd(View v) {
        stopForeground(true);
        Intent intentOpen = new Intent(getApplicationContext(), MainActivity.class);
        intentOpen.setAction(Intent.ACTION_MAIN);
        intentOpen.addCategory(Intent.CATEGORY_LAUNCHER);
        intentOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentOpen.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intentOpen.putExtra("do", "show_ad");
        getApplicationContext().startActivity(intentOpen);
    }

    /**
     * Reads the settings, creates and attaches every overlay window hidden, and wires the head's
     * touch, click and long-click handlers. Each run inflates and adds a new set of views and
     * replaces the finished flag and handler.
     */
    public void initService() {
        context = this;
        finished = new AtomicBoolean(false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String lang_preference = sharedPref.getString("language1", "auto");
        // "auto" or "1" means the language comes from the recognizer for each question; any other
        // value is used as the language code for the search and the word lists.
        if (lang_preference.equals("auto") || lang_preference.equals("1")) {
            langAuto = true;
        } else {
            language = lang_preference;
        }
        // A rect_fix3 value other than "0", "1" or "2" leaves rect_fix_num at its previous value,
        // 0 on the first run.
        String rectFix = sharedPref.getString("rect_fix3", "0");
        if (rectFix != null) {
            switch (rectFix) {
                case "0":
                    rect_fix_num = 0;
                    break;
                case "1":
                    rect_fix_num = getStatusBarHeight();
                    break;
                case "2":
                    rect_fix_num = -1 * getStatusBarHeight();
                    break;
            }
        }

        try {
            // Integer.valueOf throws on a non-number, which falls back to auto detection; the
            // value 0 also means auto.
            num_answers = Integer.valueOf(sharedPref.getString("num_ans", "0"));
            auto = (num_answers == 0);
        } catch (Exception e) {
            auto = true;
        }

        try {
            // "1" counts split words only, "3" counts both whole phrases and split words; any
            // other value counts whole phrases only.
            modeSplit = sharedPref.getString("solve_mode2", "3").equals("1");
            modeBoth = sharedPref.getString("solve_mode2", "3").equals("3");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // "2" selects Bing; isBing keeps the preferred engine and bing the one in use for the
            // current request.
            isBing = sharedPref.getString("search_engine", "1").equals("2");
        } catch (Exception e) {
            e.printStackTrace();
            isBing = false;
        }
        bing = isBing;
        alwaysHighlight = sharedPref.getBoolean("fix_high", false);
        // Savage mode takes the lines right below the question as the answers, so it needs a fixed
        // answer count; num_ans 0 turns it off.
        isSavageModeOn = sharedPref.getBoolean("savage_mode", false) && (num_answers != 0);
        // Arrays have initial_num_answers + 1 slots, five with the default 4: one per possible
        // answer and the last for the negation marker.
        mFrames = new View[initial_num_answers + 1];
        probTexts = new TextView[initial_num_answers + 1];
        ansBoxes = new FrameLayout[initial_num_answers + 1];
        for (int i = 0; i < mFrames.length; i++) {
            mFrames[i] = LayoutInflater.from(this).inflate(R.layout.frame, null);
        }
        mFrameBlue = LayoutInflater.from(this).inflate(R.layout.frame_quest, null);
        mChatHeadView = LayoutInflater.from(this).inflate(R.layout.layout_chat_head, null);

        // Full-screen windows that take no touch and no focus, so boxes draw over the screen while
        // touches pass through to the app below. TYPE_APPLICATION_OVERLAY is the overlay type from
        // API 26, TYPE_PHONE before.
        WindowManager.LayoutParams frameParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        frameParams.gravity = Gravity.TOP | Gravity.START;

        // The head window wraps its content and takes touches but not focus, so key input stays
        // with the app below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.TOP | Gravity.START;

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The head starts at the right edge, x = screen width minus 60 dp, the same value as maxX;
        // for example 1080 px at density 3 gives 1080 - 180 = 900. maxY of a 2220 px screen is
        // then 2220 - 510 = 1710.
        params.x = display.getWidth() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        maxX = display.getWidth() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        maxY = display.getHeight() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics());

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The answer windows are added once here and later only shown or hidden; their inner views
        // are looked up once and kept in the arrays.
        for (int i = 0; i < mFrames.length; i++) {
            mWindowManager.addView(mFrames[i], frameParams);
            probTexts[i] = mFrames[i].findViewById(R.id.prob_text);
            ansBoxes[i] = mFrames[i].findViewById(R.id.ansFrame);
            mFrames[i].setVisibility(View.INVISIBLE);
        }
        // The last slot is the negation marker: its percent label is removed from layout and its
        // box is red.
        probTexts[initial_num_answers].setVisibility(View.GONE);
        ansBoxes[initial_num_answers].setBackgroundResource(R.drawable.box_red_neg);
        mWindowManager.addView(mFrameBlue, frameParams);
        blueText = mFrameBlue.findViewById(R.id.lang_txt);
        blueText.setBackgroundResource(R.drawable.answer_blue);
        // The language label is shown only when the language is detected, and the blue box uses a
        // different drawable in that case.
        blueText.setVisibility(langAuto ? View.VISIBLE : View.INVISIBLE);
        blueFrame = mFrameBlue.findViewById(R.id.questFrame);
        blueFrame.setBackground(langAuto ? getDrawable(R.drawable.box_blue_auto) : getDrawable(R.drawable.box_blue_nauto));
        mFrameBlue.setVisibility(View.INVISIBLE);
        mWindowManager.addView(mChatHeadView, params);
        mChatHeadView.setVisibility(View.INVISIBLE);

        // Real metrics include the system bars, giving the full physical height for the offset
        // test in showQuest and moveAnsRects.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        height = displayMetrics.heightPixels;


        backSide = mChatHeadView.findViewById(R.id.caht_head_back);
        chatHeadImage = mChatHeadView.findViewById(R.id.chat_head_profile_iv);
        FrameLayout chatHeadImageFrame = mChatHeadView.findViewById(R.id.frameChathead);
        back_count = mChatHeadView.findViewById(R.id.chat_head_back_text);
        back_count.setText(String.valueOf(MainActivity.counter));
        ConstraintLayout backSideLayout = mChatHeadView.findViewById(R.id.layout_back);
        // Each frame of the 0 to 1 animation over 550 ms goes to FlipListener with the front image
        // and the back layout; startFlip plays it forward and flipBack plays it in reverse.
        mFlipAnimator = ValueAnimator.ofFloat(0, 1);
        mFlipAnimator.setDuration(550);
        mFlipAnimator.addUpdateListener(new FlipListener(chatHeadImage, backSideLayout));

        // View changes made from worker and timer threads are posted through this main-thread
        // handler.
        uniHandler = new Handler(context.getMainLooper());
        ImageView home = mChatHeadView.findViewById(R.id.home_btn);
        home.setOnClickListener(this::openMainWithAd);
        ImageView close = mChatHeadView.findViewById(R.id.close_btn);
        close.setOnClickListener(this::closeOverlay);
        close.setVisibility(View.INVISIBLE);
        home.setVisibility(View.INVISIBLE);

        // Handles dragging and tells tap from long press by hand: returning true for ACTION_DOWN
        // keeps the view's own click detection from running, so performClick and performLongClick
        // are called here.
        chatHeadImageFrame.setOnTouchListener(new View.OnTouchListener() {
            private int initialX, initialY;
            private float initialTouchX, initialTouchY;
            private Timer longPressTimer = new Timer();
            private boolean isLongClicked = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new 300 ms timer fires the long press unless lifting or a large move
                        // cancels it. It runs on the timer's thread, which is why
                        // onChatHeadLongClick posts its view changes to uniHandler.
                        longPressTimer = new Timer();
                        longPressTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                isLongClicked = true;
                                v.performLongClick();
                            }
                        }, 300);
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (longPressTimer != null) {
                            longPressTimer.cancel();
                            longPressTimer.purge();
                        }
                        // On release the stored position is clamped into 0..maxX and 0..maxY; for
                        // example x = -40 becomes 0 and x = 950 with maxX 900 becomes 900.
                        params.x = params.x > maxX ? maxX : (params.x < 0 ? 0 : params.x);
                        params.y = params.y > maxY ? maxY : (params.y < 0 ? 0 : params.y);
                        // A release within 5 px of the press on both axes counts as a tap, and
                        // fires a click only when the long press has not already fired.
                        if (Math.abs(initialTouchX - event.getRawX()) < 5 && Math.abs(initialTouchY - event.getRawY()) < 5) {
                            if (!isLongClicked) {
                                v.performClick();
                            }
                            isLongClicked = false;

                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // The head follows the finger as start position plus raw touch delta; a
                        // start x of 900 and a move of -100 px gives 800.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        // The pending long press is cancelled only once the finger has moved at
                        // least 20 px on both axes.
                        if (Math.abs(initialTouchX - event.getRawX()) >= 20 && Math.abs(initialTouchY - event.getRawY()) >= 20) {
                            if (longPressTimer != null) {
                                longPressTimer.cancel();
                                longPressTimer.purge();
                            }
                        }
                        mWindowManager.updateViewLayout(mChatHeadView, params);
                        return true;
                }
                return false;
            }
        });
        progress = mChatHeadView.findViewById(R.id.progressBar);
        progress.setVisibility(View.INVISIBLE);
        // A tap captures and solves; a long press shows or hides the close and home buttons.
        chatHeadImageFrame.setOnClickListener(this::takeScreenshotAndSolve);
        chatHeadImageFrame.setOnLongClickListener(v -> onChatHeadLongClick(close, home, v));

        try {
            // Keeps the language subtag of the device locale, such as "en" from "en-US";
            // findResult compares it with the question's language to decide whether the search
            // gets a language filter.
            Locale locale = getResources().getConfiguration().locale;
            this.locale = locale.toLanguageTag().split("-")[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startFlip() {
        // Ignored while a flip is already running.
        if (!mFlipAnimator.isRunning()) {
            mFlipAnimator.start();
        }
    }

    /**
     * Resets the front image to the default; the reverse flip is skipped when uses are exhausted,
     * meaning not premium and a counter of 0.
     */
    private void flipBack() {
        if (!mFlipAnimator.isRunning()) {
            chatHeadImage.setImageResource(getImageId(this, "ic_nerd_small"));
            if (MainActivity.premium || MainActivity.counter != 0) {
                mFlipAnimator.reverse();
            }
        }
    }

    /**
     * Looks up a drawable id by name at runtime; getIdentifier returns 0 when no such drawable
     * exists.
     */
    public static int getImageId(Context context, String imageName) {
        return context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());
    }

    /**
     * Vibrates for 50 ms and toggles the buttons on the main thread; returning false reports the
     * long click as not consumed.
     */
    private boolean onChatHeadLongClick(ImageView close, ImageView home, View view) {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(50);
        uniHandler.post(() -> toggleButtons(close, home));
        return false;
    }


    /**
     * Both buttons switch together; when they become visible, a one-task timer hides them again
     * through uniHandler after 3000 ms.
     */
    private void toggleButtons(ImageView close, ImageView home) {
        close.setVisibility(close.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        home.setVisibility(home.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        if (home.getVisibility() == View.VISIBLE) {
            Timer myTimer = new Timer();
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    uniHandler.post(() -> {
                        close.setVisibility(View.INVISIBLE);
                        home.setVisibility(View.INVISIBLE);
                    });
                    // Its only task has run, so the timer's thread ends.
                    myTimer.cancel();
                }
            }, 3000);
        }
    }

    /**
     * True when the question's language is read from the recognizer instead of the stored setting.
     */
    private boolean langAuto = false;
    /**
     * Set by moveAnsRects when any answer's adjusted score reaches 0.45; showHint then passes it
     * to flip, which spends a use only when it is true.
     */
    private boolean reduceCounter = false;
    /**
     * Language code used for the word lists and the search filter; in auto mode answerTrivia
     * replaces it for each question.
     */
    private String language = "de";
    private String locale;
    /**
     * Answer count from num_ans, overwritten by answerTrivia with the count actually found; it
     * sizes every array in findResult.
     */
    int num_answers = 0;
    /**
     * Fixed number of answer slots; index initial_num_answers is the negation marker.
     */
    int initial_num_answers = 4;
    private boolean isSavageModeOn;
    /**
     * Preferred engine; moveAnsRects switches it after every second solve that ended on the other
     * engine.
     */
    private boolean isBing = false;
    /**
     * Number of solves whose round one ended on a different engine than the preferred one.
     */
    private int failCount = 0;
    private boolean modeBoth = false;
    private ProgressBar progress;
    private boolean fromassist = false;
    /**
     * Box of the negation word in screen coordinates, set by findNeg and read by showQuest; null
     * means no negation was found.
     */
    private Rect boundingBoxNeg = null;
    private String[] negationEception;

    /**
     * Main-thread end of a solve without answers: hides the question frame, negation marker and
     * progress, and toasts either the blocked-screenshot text or the no-question text. For assist
     * solves it also broadcasts UPDATE_FINISH with preview and progress and marks the flow
     * finished.
     */
    private void showResultMessage(AtomicBoolean isForbidden) {
        mFrameBlue.setVisibility(View.INVISIBLE);
        mFrames[initial_num_answers].setVisibility(View.INVISIBLE);
        progress.setVisibility(View.INVISIBLE);
        Toast.makeText(ChatHeadService.this,
                isForbidden.get() ? getString(R.string.trivia_forbid) + "\n" + getString(R.string.app_name) + " " + getString(R.string.trivia_forbid_2) : getString(R.string.no_quest_found),
                Toast.LENGTH_LONG).show();
        if (fromassist) {
            Intent intent = new Intent();
            intent.putExtra("preview", true);
            intent.putExtra("progress", true);
            intent.setAction("UPDATE_FINISH");
            sendBroadcast(intent);
            finished.set(true);
        }
    }

    /**
     * Runs OCR, finds the question and the answers, then hands off to findResult. It blocks on OCR
     * and network, which is why every path calls it on a worker thread.
     */
    private void answerTrivia(Bitmap bitmap) {
        // Out of free uses: when the main screen and an initialized billing processor are held,
        // the expired screen opens; otherwise the app's launch intent starts with fromassist. No
        // solve runs in either case, and any exception here, such as a null launch intent, is
        // ignored.
        if (!MainActivity.premium && MainActivity.counter < 1) {
            if (MainActivity.mn != null) {
                BillingProcessor billingProcessor = MainActivity.bp;
                if (billingProcessor != null && billingProcessor.isInitialized()) {
                    Intent intentExpired = new Intent(getBaseContext(), DemoExpired.class);
                    intentExpired.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentExpired);
                    return;
                }
            }
            try {
                Intent intentOpen = getPackageManager().getLaunchIntentForPackage("prilaNix.trivia_help_hints");
                intentOpen.putExtra("fromassist", true);
                startActivity(intentOpen);
            } catch (Exception e) {
            }
            return;
        }
        if (fromassist) {
            uniHandler.post(() -> mChatHeadView.setVisibility(View.INVISIBLE));
        }
        // A new recognizer per solve, released right after detection. When it is not operational
        // only a toast is shown and the method ends without a result.
        TextRecognizer textRecognizer = new TextRecognizer.Builder(this).build();
        SparseArray<TextBlock> items = new SparseArray<>();
        List<TextAndInfo> textAndInfos = new ArrayList<>();
        int i, j, k;
        if (!textRecognizer.isOperational()) {
            uniHandler.post(() -> Toast.makeText(ChatHeadService.this, getString(R.string.fail_google_vision), Toast.LENGTH_LONG).show());
        } else {
            Frame frame = new Frame.Builder().setBitmap(bitmap).build();
            items = textRecognizer.detect(frame);
            textRecognizer.release();
            for (i = 0; i < items.size(); i++) {
                TextBlock tb = items.valueAt(i);
                // Blocks that are only an answer label, such as "A", "B)" or "3.", and blocks that
                // are a lone "o" or "O" are dropped. size is the text length, used below to pick
                // the largest block.
                if (!tb.getValue().matches("^[A-D|1-4]\\W?$") && !tb.getValue().toLowerCase().equals("o")) {
                    textAndInfos.add(new TextAndInfo(tb.getValue(), tb.getBoundingBox(), tb.getValue().length(), tb));
                }
            }

            // merge blocks that lie directly below each other into one text
            List<TextAndInfo> tempList = new ArrayList<>();
            List<Integer> toDel = new ArrayList<>();
            // Each kept block absorbs every later block whose horizontal center lies inside its
            // growing box and whose top is less than 15 dp below that box's bottom; absorbed
            // indexes go into toDel and never start a block. At density 3, 15 dp is 45 px: with a
            // bottom of 500, a block at top 530 merges and one at top 560 does not.
            for (i = 0; i < textAndInfos.size(); i++) {
                if (!toDel.contains(i)) {
                    TextAndInfo tempTInfo = new TextAndInfo(textAndInfos.get(i));
                    for (j = i + 1; j < textAndInfos.size(); j++) {
                        TextAndInfo nextText = textAndInfos.get(j);
                        Rect bb = nextText.boundingBox;
                        int idMeanX = (bb.right + bb.left) / 2;
                        Rect curBound = tempTInfo.boundingBox;
                        boolean centerInside = (curBound.left < idMeanX) && (curBound.right > idMeanX);
                        boolean sameLine = nextText.boundingBox.top < tempTInfo.boundingBox.bottom + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                        if (sameLine && centerInside) {
                            Rect newRect = new Rect(
                                    Math.min(nextText.boundingBox.left, tempTInfo.boundingBox.left),
                                    tempTInfo.boundingBox.top,
                                    Math.max(nextText.boundingBox.right, tempTInfo.boundingBox.right),
                                    nextText.boundingBox.bottom
                            );
                            // The merged box assigns a new Rect instead of changing the old one,
                            // because the copy shares its Rect with the original entry.
                            tempTInfo.text = tempTInfo.text + " " + nextText.text;
                            tempTInfo.boundingBox = newRect;
                            toDel.add(j);
                        }
                    }
                    tempList.add(tempTInfo);
                }
            }
            textAndInfos = tempList;
            // Nothing was read, as on a blank or black screen: there is no block to take as the
            // question, so the message is shown as when no answers are found below.
            if (textAndInfos.isEmpty()) {
                // Three pixels on the vertical center line, at one third, one half and two thirds
                // of the height, must all be exactly opaque black for the screenshot to count as
                // blocked.
                AtomicBoolean isForbidden = new AtomicBoolean(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 3) == Color.BLACK
                        && bitmap.getPixel(bitmap.getWidth() / 2, 2 * bitmap.getHeight() / 3) == Color.BLACK
                        && bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == Color.BLACK);
                uniHandler.post(() -> showResultMessage(isForbidden));
                return;
            }
            int mostProbId = 0;
            int biggestId = 0;
            int biggestText = 0;
            question = null;
            // Scanning from the last block to the first, the question is the longest block ending
            // in "?" or ".."; only a strictly longer block replaces it, so the later block wins
            // ties. Blocks of 12 and 20 such characters give the 20-character one.
            for (k = textAndInfos.size() - 1; k >= 0; k--) {
                if ((textAndInfos.get(k).text.endsWith("?") || textAndInfos.get(k).text.endsWith("..")) && ((question != null && textAndInfos.get(k).text.length() > question.length() || question == null))) {
                    question = textAndInfos.get(k).text;
                    mostProbId = k;
                }
                if (textAndInfos.get(k).size > biggestText) {
                    biggestText = textAndInfos.get(k).size;
                    biggestId = k;
                }
            }
            // With no block ending that way, the block with the largest size is taken, the later
            // one on ties.
            if (question == null) {
                question = textAndInfos.get(biggestId).text;
                mostProbId = biggestId;
            }
            if (langAuto) {
                // The recognizer's language code for the chosen block; "de" selects the German
                // filler and negation lists, any other code the general lists.
                language = textAndInfos.get(mostProbId).item.getLanguage();
            }
            if (language.equals("de")) {
                fillingWordsException = getResources().getStringArray(R.array.show_array_filling_de);
                negationEception = getResources().getStringArray(R.array.show_array_negation_de);
            } else {
                fillingWordsException = getResources().getStringArray(R.array.show_array_filling_all);
                negationEception = getResources().getStringArray(R.array.show_array_negation_all);
            }
            // Reset before findNeg, which sets it only on a hit; findNeg also strips the negation
            // word from the question field.
            boundingBoxNeg = null;
            boolean isNegPresent = findNeg(textAndInfos.get(mostProbId));
            questRect = textAndInfos.get(mostProbId).boundingBox;
            List<TextAndInfo> eligibleLines = new ArrayList<>();
            // Only blocks after the question in the recognizer's order can be answers.
            for (k = mostProbId + 1; k < textAndInfos.size(); k++) {
                eligibleLines.add(textAndInfos.get(k));
            }

            List<TextAndInfo> answersLine = null;
            boolean edited = false;
            if (!isSavageModeOn) {
                // In auto or four-answer mode, the first run of four consecutive candidates whose
                // left-middle points or center points lie at nearly equal distance from their
                // mean, as in two rows of two, is taken as the four answers right away.
                if (auto || num_answers == 4) {
                    int tempIdChunk = testIfRectangular(eligibleLines);
                    if (tempIdChunk != -1) {
                        num_answers = 4;
                        String[] texts = new String[num_answers];
                        ansRects = new Rect[num_answers];
                        List<TextAndInfo> rectangleChunk = eligibleLines.subList(tempIdChunk, tempIdChunk + 4);
                        for (j = 0; j < rectangleChunk.size(); j++) {
                            texts[j] = rectangleChunk.get(j).text;
                            ansRects[j] = rectangleChunk.get(j).boundingBox;
                        }
                        findResult(question, texts, ansRects, questRect, isNegPresent);
                        return;
                    }
                }
                // Otherwise the answers are the longest evenly spaced column of left-aligned
                // candidates; when its size does not fit the mode, the center-aligned columns are
                // tried. A fixed count of 3 drops a fourth found answer, for example four found
                // become the first three.
                answersLine = findAnsLine(eligibleLines, false);
                if (!auto && num_answers == 3 && answersLine != null && answersLine.size() == 4) {
                    answersLine.remove(3);
                }
                // Auto mode accepts three or four answers; a fixed count must match exactly.
                edited = answersLine != null && ((auto && (answersLine.size() == 3 || answersLine.size() == 4)) || (!auto && answersLine.size() == num_answers));
                if (!edited) {
                    answersLine = findAnsLine(eligibleLines, true);
                    edited = answersLine != null && ((auto && (answersLine.size() == 3 || answersLine.size() == 4)) || (!auto && answersLine.size() == num_answers));
                }
            } else {
                answersLine = new ArrayList<>();
                // Savage mode takes the next num_answers blocks after the question as they come;
                // fewer remaining blocks than that means no answers.
                for (k = mostProbId + 1; k <= mostProbId + num_answers && k < textAndInfos.size(); k++) {
                    answersLine.add(textAndInfos.get(k));
                }
                if (answersLine.size() != num_answers) {
                    edited = false;
                } else {
                    edited = true;
                }
            }
            if (edited) {
                // num_answers now holds the count actually found and sizes the arrays in
                // findResult.
                num_answers = answersLine.size();
                String[] texts = new String[num_answers];
                ansRects = new Rect[num_answers];
                for (j = 0; j < answersLine.size(); j++) {
                    TextAndInfo currentElem = answersLine.get(j);
                    texts[j] = currentElem.text;
                    ansRects[j] = currentElem.boundingBox;
                }
                findResult(question, texts, ansRects, questRect, isNegPresent);
            } else {
                AtomicBoolean isForbidden = new AtomicBoolean(false);
                // a black screen means the quiz app blocks screenshots
                if (
                        bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 3) == Color.BLACK
                                && bitmap.getPixel(bitmap.getWidth() / 2, 2 * bitmap.getHeight() / 3) == Color.BLACK
                                && bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == Color.BLACK
                ) {
                    isForbidden.set(true);
                }
                uniHandler.post(() -> {
                    showResultMessage(isForbidden);
                });
            }
        }

    }


    /**
     * Runs on the main thread. Broadcasts UPDATE_FINISH with progress, then registers a one-shot
     * layout listener; the visibility changes at the end request a layout, and the listener places
     * the language label, the blue box and the negation marker once sizes are known.
     */
    public void showQuest(Rect bb) {
        Intent intent = new Intent();
        intent.putExtra("progress", true);
        intent.setAction("UPDATE_FINISH");
        sendBroadcast(intent);
        final int offsetSquare = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        final ViewTreeObserver vto = mFrameBlue.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mFrameBlue.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    viewHeight = mFrameBlue.getHeight();
                    // The status bar height is looked up once and cached in
                    // MainActivity.titleBarHeight, where -1 means not yet known.
                    if (MainActivity.titleBarHeight == -1) {
                        int statusBarHeight = 0;
                        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                        if (resourceId > 0) {
                            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                        }
                        MainActivity.titleBarHeight = statusBarHeight;
                    }

                    // When the overlay spans the full real height, overlay and screenshot
                    // coordinates match; otherwise the status bar height is subtracted from OCR y
                    // values. With viewHeight 2148, height 2220 and a 72 px status bar, an OCR top
                    // of 400 is drawn at 328.
                    int offset = Math.abs(viewHeight - height) == 0 ? 0 : MainActivity.titleBarHeight;

                    blueText.setText(new Locale(language).getDisplayLanguage());
                    LinearLayout.LayoutParams langParams = new LinearLayout.LayoutParams(bb.width() + offsetSquare * 2, LinearLayout.LayoutParams.WRAP_CONTENT);
                    langParams.leftMargin = bb.left - offsetSquare;
                    // The label sits right above the question box: box top minus offset, minus 5
                    // dp of padding, minus the label's own height, plus rect_fix_num.
                    langParams.topMargin = bb.top - offset - offsetSquare - blueText.getHeight() + rect_fix_num;
                    // The box is the question rect padded by 5 dp on each side; its height gets a
                    // third padding when a negation marker is shown.
                    LinearLayout.LayoutParams questParams = new LinearLayout.LayoutParams(bb.width() + offsetSquare * 2, bb.height() + (boundingBoxNeg != null ? 3 : 2) * offsetSquare);
                    questParams.leftMargin = bb.left - offsetSquare;
                    blueFrame.setLayoutParams(questParams);

                    blueText.setLayoutParams(langParams);
                    mFrameBlue.setVisibility(View.VISIBLE);
                    TextView negText = mFrameBlue.findViewById(R.id.neg_txt);
                    if (boundingBoxNeg != null) {
                        LinearLayout.LayoutParams negTextParams = new LinearLayout.LayoutParams(bb.width() + offsetSquare * 2, LinearLayout.LayoutParams.WRAP_CONTENT);
                        negTextParams.leftMargin = bb.left - offsetSquare;
                        negTextParams.topMargin = -offsetSquare;
                        negText.setLayoutParams(negTextParams);
                        negText.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams negBoxParams = new RelativeLayout.LayoutParams(boundingBoxNeg.width() + offsetSquare, boundingBoxNeg.height() + offsetSquare);
                        negBoxParams.leftMargin = boundingBoxNeg.left - offsetSquare / 2;
                        // The marker's top reduces to the word's top minus half the 5 dp padding,
                        // minus offset, plus rect_fix_num; at density 3 a word at top 300 gives
                        // 300 + 20 - 27 = 293 before offset.
                        negBoxParams.topMargin = boundingBoxNeg.top + boundingBoxNeg.height() / 2 - (boundingBoxNeg.height() / 2 + offsetSquare / 2) - offset + rect_fix_num;
                        ansBoxes[initial_num_answers].setLayoutParams(negBoxParams);
                        mFrames[initial_num_answers].setVisibility(View.VISIBLE);
                        // The negation marker hides after 12 s.
                        uniHandler.postDelayed(() -> {
                            mFrames[initial_num_answers].setVisibility(View.INVISIBLE);
                        }, 12000);
                    } else {
                        mFrames[initial_num_answers].setVisibility(View.INVISIBLE);
                        negText.setVisibility(View.GONE);
                    }
                }
            });
        }
        mFrameBlue.setVisibility(View.INVISIBLE);
        mFrameBlue.setVisibility(View.GONE);
    }

    /**
     * Groups candidates into columns: an item joins the first column whose anchor (left edge, or
     * horizontal center when isCentered) lies within 20 dp of its own; otherwise a new column is
     * started at its anchor and the item is retried, so it joins that column. Each column's
     * getBoxes yields its evenly spaced run, and the longest run wins, the first on ties; null
     * when every run is empty.
     */
    private List<TextAndInfo> findAnsLine(List<TextAndInfo> items, boolean isCentered) {
        int edge_diff_accepted = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        List<PosAndInd> positions = new ArrayList<>();
        int j, i;
        for (i = 0; i < items.size(); i++) {
            TextAndInfo currentItem = items.get(i);
            boolean edited = false;
            for (j = 0; j < positions.size(); j++) {
                if (positions.get(j).checkMarginAndAdd(currentItem, isCentered)) {
                    edited = true;
                    break;
                }
            }
            if (!edited) {
                Rect bb = currentItem.boundingBox;
                int pointer = isCentered ? (bb.left + bb.right) / 2 : bb.left;
                positions.add(new PosAndInd(pointer, edge_diff_accepted));
                // retry the same item with the new column
                i--;
            }
        }
        List<List<TextAndInfo>> finalBoxes = new ArrayList<>();
        for (PosAndInd pAi : positions) {
            finalBoxes.add(pAi.getBoxes());
        }
        int bestId = -1;
        int currentBest = 0;
        for (i = 0; i < finalBoxes.size(); i++) {
            List<TextAndInfo> currentProposal = finalBoxes.get(i);
            if (currentProposal.size() > currentBest) {
                currentBest = currentProposal.size();
                bestId = i;
            }
        }
        if (bestId != -1) {
            return finalBoxes.get(bestId);
        }
        return null;
    }

    /**
     * Walks the question block word by word. A word containing a double quote toggles a quoted
     * state before the check, so the word with the opening quote is skipped and words in quotes
     * are not taken. The first word matching a negation entry records its box, is removed from the
     * question and ends the search.
     */
    private boolean findNeg(TextAndInfo tai) {
        boolean isNeg = false;
        boolean isExcl = false;
        outer:
        for (Text line : tai.item.getComponents()) {
            for (Text word : line.getComponents()) {
                if (word.getValue().contains("\"")) {
                    isExcl = !isExcl;
                }
                if (!isExcl) {
                    for (String filler : negationEception) {
                        // Padding the word with spaces lets an entry match the whole word or a
                        // part set off by non-word characters, such as "not," or "(not)"; entries
                        // are used as regex parts.
                        if ((" " + word.getValue().toLowerCase() + " ").matches(".*\\W+" + filler.toLowerCase() + "\\W+.*")) {
                            boundingBoxNeg = word.getBoundingBox();
                            isNeg = true;
                            // String.replace removes every occurrence of that word's exact text
                            // from the question.
                            question = question.replace(word.getValue(), "");
                            break outer;
                        }
                    }
                }

            }
        }
        return isNeg;
    }

    /**
     * Runs on the solve thread. Posts the question frame, cleans question and answers into query
     * words, then scores answers in up to two rounds: round one fetches one results page for the
     * question and counts each answer on it; without usable scores, round two searches question
     * plus each answer and uses the result counts. Scores are posted to moveAnsRects on the main
     * thread.
     */
    private void findResult(String question, String[] ansTexts, Rect[] rectsToMark, Rect questBound, boolean isNegPresent) {
        (new Handler(context.getMainLooper())).post(() -> showQuest(questBound));
        try {
            // Index 0 is the question and 1..n the answers; scores start uniform at 1/n, 0.25 each
            // for four answers, and stay so when no round gives scores.
            double[] likeliness = new double[num_answers + 1];
            Arrays.fill(likeliness, (double) 1 / num_answers);
            String[] words = new String[num_answers + 1];
            words[0] = question;
            System.arraycopy(ansTexts, 0, words, 1, ansTexts.length);
            // Two or more dots in the question, a fill-in question, turn off filler removal for
            // the answers below.
            boolean hasDotsInQuest = words[0].replaceAll("\n", " ").matches(".*\\.{2,}.*");
            int countSingleSpace = 0;
            boolean quoteException = false;
            // Counts answers with fewer than two spaces, at most two words. When one or two
            // answers are that short, answers keep their filler words unless a split mode is on,
            // and round two quotes each answer for an exact phrase. "Paris", "Rome", "New York
            // City" and "The Big Apple" give a count of 2.
            for (int k = 1; k < words.length; k++) {
                if (StringUtils.countMatches(words[k], " ") < 2) {
                    countSingleSpace++;
                }
            }
            quoteException = countSingleSpace == 1 || countSingleSpace == 2;
            for (int i = 0; i < words.length; i++) {
                words[i] = words[i].toLowerCase();
                if (i == 0) {
                    // Strips a leading label such as "a." or "12)", removes colons, joins
                    // hyphenated line breaks, turns breaks and "?" into spaces, drops runs of dots
                    // and a final dot, encodes "&" for the URL, maps "@" to "q", turns ",,", "''"
                    // and "'" into double quotes and unwraps a quoted single word, so "\"paris\""
                    // becomes "paris".
                    words[i] = " " + words[i].replaceAll("^([A-D]|[a-d]|[0-9]{1,2})\\W+", " ")
                            .replaceAll(":", "")
                            .replaceAll("-\n", "")
                            .replaceAll("\n", " ")
                            .replace("?", " ")
                            .replaceAll("\\.{2,}", "")
                            .replaceAll("\\.$", "")
                            .replaceAll("&", "%26")
                            .replaceAll("@", "q")
                            .replaceAll(",,", "\"")
                            .replaceAll("''", "\"")
                            .replaceAll("'", "\"")
                            .replaceAll("(\"([a-z]*)\")", "$2") + " ";
                    // An odd number of quotes left over removes them all, so the query carries no
                    // unbalanced phrase.
                    if (StringUtils.countMatches(words[i], "\"") % 2 != 0) {
                        words[i] = words[i].replaceAll("\"", "");
                    }
                } else {
                    // Answers lose a leading label such as "b)" or "3.", digits are split from
                    // letters ("10km" becomes "10 km"), "&" is encoded, line breaks are joined and
                    // spaces around hyphens are removed ("new - york" becomes "new-york").
                    words[i] = words[i].replaceAll("(^[a-dA-D]\\W)|(^[0-9]{1,2}[.)}_!])", "")
                            .replaceAll("([0-9])([a-z])", "$1 $2")
                            .replaceAll("&", "%26")
                            .replaceAll("-\n", "")
                            .replaceAll("\n", " ")
                            .replaceAll(" *- *", "-");
                }
                words[i] = " " + words[i] + " ";
                if ((i == 0 || !quoteException || modeSplit || modeBoth)) {
                    for (String wordToDelete : fillingWordsException) {
                        try {
                            // A filler pattern is kept when it appears inside a quoted part; a
                            // removed match becomes a space, and an invalid pattern fails only its
                            // own entry.
                            if (!words[i].matches(".*\".*" + wordToDelete + ".*\".*") && (i == 0 || !hasDotsInQuest)) {
                                words[i] = words[i].replaceAll(wordToDelete, " ");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Drops single quotes, encodes "+" for the URL, turns "50%" into "50 %", collapses
                // spaces and trims the outer spaces.
                words[i] = words[i].replaceAll("'", "").replaceAll("\\+", "%2B").replaceAll("([0-9])%", "$1 %").replaceAll(" +", " ").replaceAll("^ (.*) ", "$1");
            }

            try {
                boolean isDefaultLang;
                try {
                    // A null locale throws here and counts as a different language.
                    isDefaultLang = locale.equals(language);
                } catch (Exception e) {
                    e.printStackTrace();
                    isDefaultLang = false;
                }

                // Base URLs come from the system properties search.bing and search.google, with
                // the public engines as defaults. The interface language is German; a language
                // filter is added only when the question's language differs from the device's.
                // Spaces become "+", and runs of "+" collapse to one.
                String feed_url_bing = (System.getProperty("search.bing", "https://www.bing.com") + "/search?setLang=de" + (isDefaultLang ? "" : ("&cc_" + language)) + "&q=" + words[0].replaceAll(" ", "+")).replaceAll("\\+{1,}", "+");
                String feed_url_google = System.getProperty("search.google", "https://www.google.com") + "/search?hl=de" + (isDefaultLang ? "" : ("&lr=lang_" + language)) + "&pws=0&q=" + words[0].replaceAll(" ", "+");

                foundRes = false;
                // Each solve starts with the preferred engine. Round one's retry loop flips bing on
                // failure, so afterwards it holds the engine round one last used, which
                // moveAnsRects compares with isBing.
                bing = isBing;
                // Totals and per-answer hits are written by the round-one thread and read after
                // its join; the arrays have n + 1 slots so indexes match the answers.
                AtomicInteger count_words = new AtomicInteger(0);
                AtomicInteger count_word_splits = new AtomicInteger(0);
                int[] emptyHits = new int[num_answers + 1];
                Arrays.fill(emptyHits, 0);
                AtomicIntegerArray firstHits, splitWordHits;
                firstHits = new AtomicIntegerArray(emptyHits);
                splitWordHits = new AtomicIntegerArray(emptyHits);

                boolean finalQuoteException = quoteException;
                // Fetches one page of 25 results for the question alone, trying at most three
                // times and switching engine after each failure or empty page. Each answer is
                // counted in the lowercased page text: as a whole phrase through
                // countMatchesCostum and, in split modes, each space- or hyphen-separated part by
                // plain substring count.
                Runnable firstRound = new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                        String query1 = (feed_url_bing.replaceAll("\\+{1,}", "+")) + "&count=25";
                        String query2 = (feed_url_google.replaceAll("\\+{1,}", "+")) + "&num=25";
                        Element ele;
                        boolean hasQueryResults = false;
                        int fails = 0;
                        String text = null;
                        while (!hasQueryResults && fails < 3) {
                            String url2Conn = bing ? query1 : query2;
                            try {
                                System.out.println("LINK BING: " + url2Conn);
                                Connection connection = Jsoup.connect(url2Conn);
                                connection.userAgent(bing ? "Mozilla/5.0 AppleWebKit/537.36 (KHTML, like Gecko; compatible; bingbot/2.0; +http://www.bing.com/bingbot.htm) Chrome/80.0.345.0 Safari/537.36 Edg/80.0.345.0" : "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.130 Safari/537.36 Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)");
                                connection.referrer(bing ? "http://www.bing.com" : "http://www.google.com");
                                connection.timeout(7000); // set the timeout value to 7 seconds
                                ele = connection.get();
                                text = ele.text().toLowerCase();
                                if (ele.hasText()) {
                                    hasQueryResults = true;
                                } else {
                                    bing = !bing;
                                    fails++;
                                }
                            } catch (Exception e) {
                                fails++;
                                bing = !bing;
                            }
                        }
                        if (hasQueryResults) {
                            for (int i = 1; i <= num_answers; i++) {
                                int sum = 0;
                                int sum_split = 0;
                                try {
                                    if (!modeSplit) {
                                        sum = countMatchesCostum(text, words[i]);
                                    }
                                    if (modeSplit || modeBoth) {
                                        String[] exploded = words[i].split("( )|(-)");
                                        for (String t : exploded) {
                                            sum_split += StringUtils.countMatches(text, t);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                count_words.set(count_words.get() + sum);
                                count_word_splits.set(count_word_splits.get() + sum_split);
                                if (i < firstHits.length()) {
                                    firstHits.set(i, sum);
                                    splitWordHits.set(i, sum_split);
                                }
                            }
                        }
                    }
                };

                // Started and joined at once, so round one runs synchronously; the join also makes
                // its writes visible to this thread.
                Thread firstRoundT = new Thread(firstRound);
                firstRoundT.setPriority(Thread.MAX_PRIORITY);
                firstRoundT.start();
                firstRoundT.join();
                // Whole-phrase scores are each answer's share of all phrase hits; hits of 3, 1, 0
                // and 0 give 0.75, 0.25, 0 and 0. With a negation they are used only when at least
                // n - 1 answers have hits; otherwise the next step is tried.
                if (count_words.get() != 0) {
                    foundRes = true;
                    int negCountNull = 0;
                    if (isNegPresent) {
                        for (int e = 1; e < firstHits.length(); e++) {
                            if (firstHits.get(e) > 0) {
                                negCountNull++;
                            }
                        }
                    }
                    if (!isNegPresent || negCountNull >= num_answers - 1) {
                        for (int i = 1; i < likeliness.length; i++) {
                            likeliness[i] = ((double) firstHits.get(i) / count_words.get());
                        }
                    } else {
                        foundRes = false;
                    }
                }

                // The split-word counts are used the same way when the whole-phrase counts gave
                // nothing usable.
                if (!foundRes && count_word_splits.get() != 0) {
                    foundRes = true;
                    int negCountNull = 0;
                    if (isNegPresent) {
                        for (int e = 1; e < splitWordHits.length(); e++) {
                            if (splitWordHits.get(e) > 0) {
                                negCountNull++;
                            }
                        }
                    }
                    if (!isNegPresent || negCountNull >= num_answers - 1) {
                        for (int i = 1; i < likeliness.length; i++) {
                            likeliness[i] = ((double) splitWordHits.get(i) / count_word_splits.get());
                        }
                    } else {
                        foundRes = false;
                    }
                }

                // One thread per answer searches question plus answer with five results and up to
                // two failed tries, switching engine after each failure. Bing's count is read from
                // span.sb_count; Google's from the German page text, where "ungefähr 1.230.000
                // ergebnisse" gives 1230000.
                if (!foundRes) {
                    int[] emptySecondHits = new int[num_answers + 1];
                    Arrays.fill(emptySecondHits, 0);
                    AtomicIntegerArray secondHits = new AtomicIntegerArray(emptySecondHits);
                    AtomicIntegerArray missingHits = new AtomicIntegerArray(emptySecondHits);
                    AtomicInteger nr = new AtomicInteger(1);
                    Thread[] threads = new Thread[num_answers];
                    while (nr.get() <= num_answers) {
                        // The answer index is copied into a local so each thread keeps its own
                        // value while nr advances.
                        int k = nr.get();
                        threads[nr.get() - 1] = new Thread() {
                            @Override
                            public void run() {
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                                super.run();
                                // Each answer's thread switches engines on its own copy, starting
                                // from the engine round one ended with.
                                boolean bing = ChatHeadService.this.bing;
                                String querySNonRect = words[k];
                                if (finalQuoteException) {
                                    querySNonRect = "\"" + querySNonRect + "\"";
                                }
                                String query1 = (feed_url_bing + "+" + querySNonRect.replaceAll(" ", "+"));
                                query1 = query1.replaceAll("\\+{1,}", "+");
                                query1 = query1 + "&count=5";
                                String query2 = (feed_url_google + "+" + querySNonRect.replaceAll(" ", "+"));
                                query2 = query2.replaceAll("\\+{1,}", "+");
                                query2 = query2 + "&num=5";
                                boolean works = false;
                                int fails = 0;
                                int sum = 0;
                                Element ele = null;
                                String text = null;
                                while (!works && fails < 2) {
                                    String url2Conn = bing ? query1 : query2;
                                    try {
                                        Connection connection = Jsoup.connect(url2Conn);
                                        connection.userAgent(bing ? "Mozilla/5.0 AppleWebKit/537.36 (KHTML, like Gecko; compatible; bingbot/2.0; +http://www.bing.com/bingbot.htm) Chrome/80.0.345.0 Safari/537.36 Edg/80.0.345.0" : "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.130 Safari/537.36 Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)");
                                        connection.referrer(bing ? "http://www.bing.com" : "http://www.google.com");
                                        connection.timeout(5000); // set the timeout value to 5 seconds
                                        ele = connection.get();
                                        text = ele.text().toLowerCase();
                                        if (ele.hasText()) {
                                            works = true;
                                        } else {
                                            bing = !bing;
                                            fails++;
                                        }
                                    } catch (Exception e) {
                                        bing = !bing;
                                        fails++;
                                        works = false;
                                    }
                                    if (works) {
                                        try {
                                            boolean success = true;
                                            // The number is taken from the element's HTML with
                                            // every non-digit removed. A missing element or a
                                            // count too large for an int throws and counts as a
                                            // failed try.
                                            if (bing) {
                                                Element results = ele.select("span.sb_count").first();
                                                if (!results.text().equals("")) {
                                                    sum = Integer.parseInt(results.toString().replaceAll("[\\D]", ""));
                                                }
                                            } else {
                                                Matcher matcher = Pattern.compile("ungefähr (.{1,9}) ergebnisse").matcher(text);
                                                if (matcher.find()) {
                                                    sum = Integer.parseInt(matcher.group(1).replaceAll("[\\D]", ""));
                                                } else {
                                                    success = false;
                                                    fails++;
                                                    bing = !bing;
                                                }
                                            }
                                            works = success;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            bing = !bing;
                                            works = false;
                                            fails++;
                                        }
                                        if (k < missingHits.length()) {
                                            // Counts "es fehlt: " followed by the answer's first
                                            // word on the page, the note that the engine left that
                                            // term out of the search.
                                            int missing = countMatchesCostum(text, "es fehlt: " + words[k].replaceAll(" .*", ""));
                                            missingHits.set(k, missing);
                                        }
                                        if (k < secondHits.length()) {
                                            secondHits.set(k, sum);
                                        }
                                    }
                                }
                            }
                        };

                        threads[nr.get() - 1].setPriority(Thread.MAX_PRIORITY);
                        threads[nr.get() - 1].start();
                        nr.incrementAndGet();
                    }
                    // All answer threads finish before their counts are combined.
                    for (int l = 0; l < threads.length; l++) {
                        threads[l].join();
                    }
                    int sumSecondRound = 0;
                    // Without negation, when exactly one answer has no "es fehlt" note, it alone
                    // scores 1 and the others 0; otherwise the raw result counts are used. Notes
                    // of 0, 2, 1 and 3 give the first answer 1.
                    if (!isNegPresent) {
                        int uniqueId = -1;
                        for (int i = 1; i < missingHits.length(); i++) {
                            if (missingHits.get(i) == 0) {
                                if (uniqueId != -1) {
                                    uniqueId = -1;
                                    break;
                                } else {
                                    uniqueId = i;
                                }
                            }
                        }
                        for (int i = 1; i < secondHits.length(); i++) {
                            if (uniqueId != -1) {
                                secondHits.set(i, i == uniqueId ? 1 : 0);
                            }
                            sumSecondRound += secondHits.get(i);
                        }
                    } else {
                        // With negation, when exactly one answer has the note, that answer scores
                        // 0 and all others 1.
                        int countNonNull = 0;
                        int nonNullId = -1;
                        for (int i = 1; i < missingHits.length(); i++) {
                            if (missingHits.get(i) != 0) {
                                countNonNull++;
                                nonNullId = i;
                            }
                        }
                        for (int i = 1; i < secondHits.length(); i++) {
                            if (countNonNull == 1) {
                                secondHits.set(i, i != nonNullId ? 1 : 0);
                            }
                            sumSecondRound += secondHits.get(i);
                        }
                    }
                    // A total of 0 leaves the uniform scores unchanged.
                    if (sumSecondRound != 0) {
                        for (int i = 1; i < likeliness.length; i++) {
                            likeliness[i] = ((double) secondHits.get(i) / sumSecondRound);
                        }
                    }
                }
                // Inverts the scores as (1 - p) / (n - 1) so the least supported answer ranks
                // highest; for four answers 0.75, 0.25, 0 and 0 become 0.083, 0.25, 0.333 and
                // 0.333, still summing to 1.
                if (isNegPresent) {
                    for (int i = 1; i < likeliness.length; i++) {
                        likeliness[i] = (1 - likeliness[i]) / (num_answers - 1);
                    }
                }
                uniHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            moveAnsRects(likeliness, rectsToMark, questBound);
                        } catch (Exception e) {
                            solutionException(e);
                        }
                        // Math.random() * 10 + 1 truncates to 1..10, choosing one of the images
                        // ic_1 to ic_10.
                        int j = (int) ((Math.random() * (10)) + 1);
                        chatHeadImage.setImageResource(getImageId(getApplicationContext(), "ic_" + j));
                        progress.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (Exception e) {
                solutionException(e);
            }
        } catch (Exception e) {
            solutionException(e);
        }

    }

    /**
     * Counts matches of matchWord that follow a non-word character, using the number of characters
     * replaceAll removes divided by the word length, rounded. For " a paris b paris" that is 10/5
     * = 2. matchWord is used as a regex. A null, an empty word or any exception gives 0.
     */
    private int countMatchesCostum(String text, String matchWord) {
        try {
            if (text == null || matchWord == null) {
                return 0;
            } else {
                // The lookbehind needs a non-word character before the match, so a match at the
                // very start of the text or inside a longer word is not counted.
                int matches = text.length() - text.replaceAll("(?<=\\W)" + matchWord, "").length();
                return Ints.checkedCast(Math.round(((double) matches) / matchWord.length()));
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Plays the flip without spending a use.
     */
    private void flipWithoutCounter() {
        flip(false);
    }

    private void takeScreenshotAndSolve(View v) {
        // Clears every pending post on uniHandler, such as scheduled box hides and the hint flip,
        // then hides all overlay windows so they stay out of the capture.
        uniHandler.removeCallbacksAndMessages(null);
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(50);
        mChatHeadView.setVisibility(View.INVISIBLE);
        mFrameBlue.setVisibility(View.INVISIBLE);
        for (int i = 0; i < mFrames.length; i++) {
            mFrames[i].setVisibility(View.INVISIBLE);
        }
        try {
            ScreenshotManager.ImageListener screenshotListener = new ScreenshotManager.ImageListener() {

                @Override
                public void onImageCaptured(Bitmap bitmap) {
                    if (!fromassist) {
                        uniHandler.post(() -> mChatHeadView.setVisibility(View.VISIBLE));
                    }
                    // Captures are debounced to 500 ms and dropped while an earlier solve runs.
                    // Solving runs on its own thread because it blocks on OCR and network.
                    if (((System.currentTimeMillis() - timeUntilNext) > 500) && (bitmap != null) && (solveThread == null || !solveThread.isAlive())) {
                        timeUntilNext = System.currentTimeMillis();
                        uniHandler.post(() -> showProgress());
                        Runnable solveRunnable = () -> {
                            try {
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                                answerTrivia(bitmap);
                            } catch (Exception e) {
                                solutionException(e);
                            }
                        };
                        solveThread = new Thread(solveRunnable);
                        solveThread.setPriority(Thread.MAX_PRIORITY);
                        solveThread.start();
                    } else {
                        // A null capture hides the progress and asks the user to try again; a
                        // capture dropped by the debounce or a running solve does nothing.
                        if (bitmap == null) {
                            progress.setVisibility(View.INVISIBLE);
                            Toast.makeText(context, getString(R.string.try_again), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                private void showProgress() {
                    progress.setVisibility(View.VISIBLE);
                }
            };
            // takeScreenshot returns false when it cannot capture (no stored consent or no
            // projection); the hidden head is then shown again.
            if (!ScreenshotManager.INSTANCE.takeScreenshot(context, screenshotListener)) {
                uniHandler.post(this::restoreChatHead);
            }
        } catch (Exception e) {
            e.printStackTrace();
            uniHandler.post(this::restoreChatHead);
        }
    }

    /**
     * Shows the head again after a capture could not start, unless the solve came from assist;
     * progress is hidden either way.
     */
    private void restoreChatHead() {
        if (!fromassist) {
            mChatHeadView.setVisibility(View.VISIBLE);
        }
        progress.setVisibility(View.INVISIBLE);
    }

    private void solutionException(Exception e) {
        // Errors within 3 s of the last shown error are dropped without printing.
        if (System.currentTimeMillis() - toastRefT > 3000) {
            uniHandler.post(this::showErrorAndReset);
            e.printStackTrace();
            toastRefT = System.currentTimeMillis();
        }
    }

    /**
     * Hides every overlay window and the progress and shows a short error toast.
     */
    private void showErrorAndReset() {
        mFrameBlue.setVisibility(View.INVISIBLE);
        for (int i = 0; i < mFrames.length; i++) {
            mFrames[i].setVisibility(View.INVISIBLE);
        }
        progress.setVisibility(View.INVISIBLE);
        Toast.makeText(context, "ERROR", Toast.LENGTH_SHORT).show();
    }

    /**
     * Slides a window over four consecutive items and returns the first start whose left-middle
     * points or center points pass checkRect, as answers in two rows of two do; -1 when fewer than
     * four items remain or none pass.
     */
    private int testIfRectangular(List<TextAndInfo> items) {
        int k, startP;
        Point[] pointsLeft = new Point[4];
        Point[] pointsCenter = new Point[4];

        for (startP = 0; startP < items.size() - 3; startP++) {
            int j = 0;
            for (k = startP; k < startP + 4; k++) {
                pointsLeft[j] = new Point(items.get(k).boundingBox.left,
                        (items.get(k).boundingBox.top + items.get(k).boundingBox.bottom) / 2
                );
                pointsCenter[j] = new Point((items.get(k).boundingBox.left + items.get(k).boundingBox.right) / 2,
                        (items.get(k).boundingBox.top + items.get(k).boundingBox.bottom) / 2
                );
                j++;
            }
            if (checkRect(pointsLeft) || checkRect(pointsCenter)) {
                return startP;
            }
        }
        return -1;
    }

    /**
     * True when all four points lie at nearly the same distance from their mean, within 2 dp.
     * Points (100,100), (500,100), (100,300) and (500,300) are each 223.6 from (300,200) and pass;
     * four points in one column at y 100 to 400 give distances 150, 50, 50 and 150 and fail.
     */
    private boolean checkRect(Point[] inpPoints) {
        int xAverage = (inpPoints[0].x + inpPoints[1].x + inpPoints[2].x + inpPoints[3].x) / 4;
        int yAverage = (inpPoints[0].y + inpPoints[1].y + inpPoints[2].y + inpPoints[3].y) / 4;
        Point average = new Point(xAverage, yAverage);
        double[] dists = new double[4];
        int i;
        for (i = 0; i < 4; i++) {
            dists[i] = Math.sqrt(Math.pow(inpPoints[i].x - average.x, 2) + Math.pow(inpPoints[i].y - average.y, 2));
        }
        double meanDist = 0;
        for (i = 0; i < 4; i++) {
            meanDist += dists[i];
        }
        meanDist = meanDist / 4.0;
        int accepted_el = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        for (i = 0; i < 4; i++) {
            if (Math.abs(meanDist - dists[i]) > accepted_el) {
                return false;
            }
        }
        return true;
    }

    /**
     * Spends one use when show is true and the user is not premium, saves it and updates the back
     * counter; assist solves toast the remaining count, and premium sets the back to the pro image
     * once. new Handler() binds to the calling thread's looper, so flip must run on a looper
     * thread; the calls here come through uniHandler.
     */
    public void flip(boolean show) {
        if (!MainActivity.premium && show) {
            MainActivity.counter--;
            MainActivity.setCounter(MainActivity.counter, getApplicationContext());
            back_count.setText(String.valueOf(MainActivity.counter));
        }
        if (fromassist && !MainActivity.premium) {
            Toast.makeText(getApplicationContext(), getString(R.string.remaining_uses) + " " + MainActivity.counter, Toast.LENGTH_LONG).show();
        }
        if (MainActivity.premium && !isSet) {
            back_count.setVisibility(View.INVISIBLE);
            backSide.setImageResource(R.drawable.ic_pro);
            isSet = true;
        }
        Handler handler = new Handler();
        handler.postDelayed(this::startFlip, 100);
        handler.postDelayed(this::flipBack, 1750);
    }

    /**
     * Runs on the main thread. Round one's final engine differing from the preferred one counts as
     * a fallback: odd counts toast a failure, and every second one toasts the switch and makes the
     * other engine preferred.
     */
    private void moveAnsRects(final double[] likeliness, final Rect[] ansRects, final Rect questRect) {
        boolean usedBing = bing;
        boolean wantedBing = isBing;
        if (usedBing != wantedBing) {
            failCount++;
            if (failCount % 2 == 0) {
                Toast.makeText(this, getString(usedBing ? R.string.toast_switch_bing : R.string.toast_switch_google), Toast.LENGTH_LONG).show();
                isBing = !isBing;
            } else {
                Toast.makeText(this, getString(usedBing ? R.string.toast_fail_google : R.string.toast_fail_bing), Toast.LENGTH_SHORT).show();
            }
        }
        // Cap for a single score: 0.8 after page-count scores, 0.65 after result-count or uniform
        // scores.
        final double fixLim = foundRes ? 0.8 : 0.65;
        reduceCounter = false;
        boolean hasProb = false;
        double totalExcess = 0;

        for (final double l : likeliness) {
            if (l >= fixLim) {
                hasProb = true;
                totalExcess = l - fixLim;
            }
        }

        int greatesHeight = 0;
        int bestId = -1;
        double bestProb = 0;
        // A score at or above the cap loses the excess, which is spread over the other n - 1
        // answers, and scores at or below 0.05 rise to 0.1. With cap 0.8, scores 0.9, 0.1, 0 and 0
        // become 0.8, 0.133, 0.1 and 0.1, which normalize to 71%, 12%, 9% and 9%.
        for (int i = 1; i < likeliness.length; i++) {
            if (hasProb) {
                if (likeliness[i] >= fixLim) {
                    likeliness[i] = likeliness[i] - totalExcess;
                } else {
                    likeliness[i] = likeliness[i] + (totalExcess / (likeliness.length - 2));
                }
            }
            if (likeliness[i] <= 0.05) {
                likeliness[i] = 0.1;
            }
            // The tallest answer height is kept so every box gets the same height and lines up.
            if (ansRects[i - 1].height() > greatesHeight) {
                greatesHeight = ansRects[i - 1].height();
            }
            if (likeliness[i] > bestProb) {
                bestProb = likeliness[i];
                bestId = i;
            }
            if (likeliness[i] >= 0.45) {
                reduceCounter = true;
            }
        }
        final int greatestHeightF = greatesHeight;
        double sum = 0;

        for (int k = 1; k < likeliness.length; k++) {
            sum += likeliness[k];
        }

        for (int j = 1; j < likeliness.length; j++) {
            likeliness[j] = likeliness[j] / sum;
        }

        // With alwaysHighlight off, -1 matches no answer index, so no answer is forced green.
        final int finalBestId = alwaysHighlight ? bestId : -1;

        // Uses the same forced layout pattern as showQuest, here on the first answer window.
        ViewTreeObserver vto = mFrames[0].getViewTreeObserver();

        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mFrames[0].getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    viewHeight = mFrameBlue.getHeight();

                    if (MainActivity.titleBarHeight == -1) {
                        int statusBarHeight = 0;
                        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                        if (resourceId > 0) {
                            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                        }
                        MainActivity.titleBarHeight = statusBarHeight;
                    }

                    // Same offset rule as showQuest, tested with the blue window's height.
                    int offset = Math.abs(viewHeight - height) == 0 ? 0 : MainActivity.titleBarHeight;
                    final int offsetSquare = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

                    for (int i = 1; i < likeliness.length; i++) {
                        int j = i - 1;
                        if (likeliness[i] != -1) {
                            // Bands: 0.7 or more green, 0.35 or more yellow, below that red; the
                            // best answer is green in any band when alwaysHighlight is on.
                            if (likeliness[i] >= 0.7) {
                                ansBoxes[j].setBackgroundResource(R.drawable.box_green);
                                probTexts[j].setBackgroundResource(R.drawable.answer_green);
                            } else if (likeliness[i] >= 0.35) {
                                ansBoxes[j].setBackgroundResource(i == finalBestId ? R.drawable.box_green : R.drawable.box_yellow);
                                probTexts[j].setBackgroundResource(i == finalBestId ? R.drawable.answer_green : R.drawable.answer_yellow);
                            } else {
                                ansBoxes[j].setBackgroundResource(i == finalBestId ? R.drawable.box_green : R.drawable.box_red);
                                probTexts[j].setBackgroundResource(i == finalBestId ? R.drawable.answer_green : R.drawable.answer_red);
                            }
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ansRects[j].width() + offsetSquare * 2, greatestHeightF + offsetSquare * 2);
                            layoutParams.leftMargin = ansRects[j].left - offsetSquare;
                            // Centers the box on the answer's vertical center: top plus half
                            // height minus half the tallest height and the padding. With top 1000,
                            // height 60, tallest 80 and 15 px padding that gives 1000 + 30 - 55 =
                            // 975, before offset and rect_fix_num.
                            layoutParams.topMargin = ansRects[j].top + ansRects[j].height() / 2 - (greatestHeightF / 2 + offsetSquare) - offset + rect_fix_num;
                            ansBoxes[j].setLayoutParams(layoutParams);
                            probTexts[j].setText(Math.round(likeliness[i] * 100) + "%");
                            mFrames[j].setVisibility(View.VISIBLE);
                            // Each answer box hides after 5 s, and the hint runs at the same time.
                            uniHandler.postDelayed(() -> {
                                mFrames[j].setVisibility(View.INVISIBLE);
                            }, 5000);
                        }
                    }
                    uniHandler.postDelayed(() -> showHint(), 5000);
                }

                // Broadcasts UPDATE_FINISH with preview, hides the question frame and negation
                // marker, and flips the head, spending a use only when a score reached 0.45.
                private void showHint() {
                    Intent intent = new Intent();
                    intent.putExtra("preview", true);
                    intent.setAction("UPDATE_FINISH");
                    sendBroadcast(intent);
                    mFrameBlue.setVisibility(View.INVISIBLE);
                    flip(reduceCounter);
                    mFrames[initial_num_answers].setVisibility(View.INVISIBLE);
                }
            });
        }

        mFrames[0].setVisibility(View.INVISIBLE);
        mFrames[0].setVisibility(View.GONE);
    }

    /**
     * Reads the platform dimension status_bar_height; 0 when the resource is missing.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * One recognized block, possibly merged: its text, covering box, size and original TextBlock,
     * which gives the language and the words for findNeg. size stays the first block's text length
     * after merges.
     */
    class TextAndInfo {
        public String text;
        public Rect boundingBox;
        public int size;
        public TextBlock item;

        TextAndInfo(String text, Rect bb, int size, TextBlock orig) {
            this.text = text;
            this.boundingBox = bb;
            this.size = size;
            this.item = orig;
        }

        /**
         * The copy shares the box and TextBlock with the original entry.
         */
        TextAndInfo(TextAndInfo tAi) {
            this.text = tAi.text;
            this.boundingBox = tAi.boundingBox;
            this.size = tAi.size;
            this.item = tAi.item;

        }
    }

    /**
     * One column of candidates: pos is the anchor x and margin the tolerance. boxesInMargin holds
     * the members in order, and distances[i] is the vertical gap between the centers of boxes i
     * and i + 1.
     */
    public class PosAndInd {
        private int pos, margin;
        private List<TextAndInfo> boxesInMargin;
        private List<Integer> distances;

        PosAndInd(int pos, int margin) {
            this.pos = pos;
            this.margin = margin;
            this.boxesInMargin = new ArrayList<>();
            distances = new ArrayList<>();
        }

        /**
         * Adds the item and returns true when its anchor lies strictly within pos ± margin;
         * ArrayList.add returns true, so the adds only chain side effects. A gap is recorded from
         * the second member on.
         */
        boolean checkMarginAndAdd(TextAndInfo itemToCheck, boolean isCentered) {
            return (((this.pos + this.margin) > (isCentered ? ((itemToCheck.boundingBox.left + itemToCheck.boundingBox.right) / 2) : itemToCheck.boundingBox.left)) && (this.pos - this.margin < (isCentered ? ((itemToCheck.boundingBox.left + itemToCheck.boundingBox.right) / 2) : itemToCheck.boundingBox.left))) &&
                    (this.boxesInMargin.add(itemToCheck)) &&
                    ((this.boxesInMargin.size() > 1 ? this.distances.add(Math.abs(((itemToCheck.boundingBox.top + itemToCheck.boundingBox.bottom) / 2) - (this.boxesInMargin.get(this.boxesInMargin.size() - 2).boundingBox.top + this.boxesInMargin.get(this.boxesInMargin.size() - 2).boundingBox.bottom) / 2)) : true));
        }

        /**
         * Returns the boxes of the first run of equal gaps, within margin. With margin 60 and
         * centers 100, 300, 500, 700 and 1500 the gaps are 200, 200, 200 and 800, so the first
         * four boxes are returned and the far one is left out. Fewer than three boxes give an
         * empty list.
         */
        List<TextAndInfo> getBoxes() {
            boolean add = false;
            List<TextAndInfo> hasToAdd = new ArrayList<>();
            for (int i = 0; i < distances.size() - 1; i++) {
                int current = distances.get(i);
                int next = distances.get(i + 1);
                if ((current - margin < next) && (current + margin > next)) {
                    hasToAdd.add(boxesInMargin.get(i));
                    if (i + 2 < distances.size()) {
                        add = true;
                        continue;
                    }
                    // The last pair of gaps matched, so the two boxes after box i close the run.
                    hasToAdd.add(boxesInMargin.get(i + 1));
                    hasToAdd.add(boxesInMargin.get(i + 2));
                    return hasToAdd;
                } else if (add) {
                    // The run ended after earlier matches; boxes i and i + 1 close it.
                    hasToAdd.add(boxesInMargin.get(i));
                    hasToAdd.add(boxesInMargin.get(i + 1));
                    return hasToAdd;
                }
            }
            return hasToAdd;
        }
    }

}
