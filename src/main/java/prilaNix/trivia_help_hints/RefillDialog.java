/*
 * Lets the user refill MainActivity's counter in three ways: watch the rewarded video held by
 * MainActivity, buy the helper_refill item through MainActivity's billing object, or complete a
 * PollFish survey. onCreate sets each row's state from the ad's load state and the "survey" extra.
 * onResume initialises PollFish, and its callbacks then update the survey row, add the reward or
 * report ineligibility. onNewIntent takes a failed-video notice, and the static currentInstance
 * holds this activity between onStart and onStop.
 */
package prilaNix.trivia_help_hints;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pollfish.classes.SurveyInfo;
import com.pollfish.interfaces.PollfishCompletedSurveyListener;
import com.pollfish.interfaces.PollfishReceivedSurveyListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;
import com.pollfish.main.PollFish;

public class RefillDialog extends AppCompatActivity implements PollfishCompletedSurveyListener, PollfishSurveyNotAvailableListener, PollfishUserNotEligibleListener, PollfishReceivedSurveyListener {

    /**
     * Whether surveys are offered; replaced from the "survey" extra in onCreate and checked by the
     * survey callbacks, so a received survey cannot re-enable a row that opened with surveys off.
     */
    private boolean surveyOn = true;
    /**
     * Set in onStart and cleared in onStop, so getInstance returns null whenever no refill screen
     * is started.
     */
    private static RefillDialog currentInstance = null;

    /**
     * Finishes the activity; used by taps on the surrounding frame.
     */
    private void closeDialog(View view){
        finish();
    }

    public static RefillDialog getInstance(){
        return currentInstance;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_refill_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);   //to make the surrounding transparent
        // A transparent window stretched to full screen lets the outer frame cover the whole
        // display, so a tap anywhere around the dialog card can close it.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView ad_txt = findViewById(R.id.text_refill_free);
        TextView buy_txt = findViewById(R.id.text_refill_pay);
        TextView survey_txt = findViewById(R.id.text_refill_survey);
        final ImageView addDisable = findViewById(R.id.add_disable);
        ImageView addDisableSA = findViewById(R.id.add_disable_survey);
        ProgressBar survey_loader = findViewById(R.id.surveyLoad);
        survey_loader.setVisibility(View.VISIBLE);

        // A missing extra counts as surveys on; callers pass false to open with the survey row
        // disabled.
        surveyOn = getIntent().getBooleanExtra("survey", true);

        if(surveyOn){
            addDisableSA.setVisibility(View.GONE);
            survey_loader.setVisibility(View.VISIBLE);
            survey_txt.setText(getString(R.string.survey_load));
        } else {
            addDisableSA.setVisibility(View.VISIBLE);
            survey_loader.setVisibility(View.GONE);
            survey_txt.setText(getString(R.string.survey_no_found));
        }

        // The video row starts covered by the blocking overlay whenever the rewarded ad is not yet
        // loaded; tapping the overlay only shows the ad-limit toast.
        addDisable.setVisibility(MainActivity.fRewardedVideoAd.isAdLoaded()?View.GONE:View.VISIBLE);

        addDisable.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(RefillDialog.this,getString(R.string.add_limit),Toast.LENGTH_LONG).show();
            }
        });

        // The price is appended only when billing returns listing details for helper_refill, e.g.
        // text "Buy" and price text "0.99" give "Buy 0.99"; otherwise the row keeps its plain
        // text.
        if(MainActivity.bp.getPurchaseListingDetails("helper_refill") != null)
            buy_txt.setText(buy_txt.getText() + " " + MainActivity.bp.getPurchaseListingDetails("helper_refill").priceText);

        ad_txt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The load state is checked again at tap time, since it can change after onCreate;
                // an ad that is still missing now raises the blocking overlay.
                if(MainActivity.fRewardedVideoAd.isAdLoaded())
                    MainActivity.fRewardedVideoAd.show();
                else
                    addDisable.setVisibility(View.VISIBLE);
            }
        });

        buy_txt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The purchase is handed to MainActivity through the "do" extra with value
                // "buy_refill"; this activity is not finished.
                Intent buyIntent = new Intent(getApplicationContext(), MainActivity.class);
                buyIntent.putExtra("do", "buy_refill");
                startActivity(buyIntent);

            }
        });

        survey_txt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the survey panel; the reward arrives later through
                // onPollfishSurveyCompleted.
                PollFish.show();
            }
        });

        FrameLayout outside = findViewById(R.id.frame_refill);
        // A tap on the full-screen frame around the card closes the screen.
        outside.setOnClickListener(view -> closeDialog(view));

        ConstraintLayout inside = findViewById(R.id.refill_dialog_screen);
        inside.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Empty body so clicks inside the dialog don't reach the outside frame
            }
        });

    }

    /**
     * Reacts to a failed-video notice: an intent with "video_fail" true shows the overlay that
     * blocks the video row, and any other intent leaves the screen unchanged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        boolean ad_fail = false;


        // A failure while reading the extra is printed and treated as no failure.
        try{
            ad_fail = intent.getBooleanExtra("video_fail", false);
        } catch(Exception e){
            e.printStackTrace();
        }

        if(ad_fail){
            final ImageView addDisable = findViewById(R.id.add_disable);
            addDisable.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void onPollfishSurveyCompleted(SurveyInfo surveyInfo) {


        // Adds the survey's reward value to MainActivity's counter through setCounter, passing
        // this activity as context; e.g. counter 3 and reward 5 store 8.
        MainActivity.setCounter(MainActivity.counter + surveyInfo.getRewardValue(), this);

        Toast.makeText(RefillDialog.this, getString(R.string.survey_refill_succ), Toast.LENGTH_LONG).show();

        AlertDialog.Builder refillSuccDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);

        refillSuccDialog.setIcon(R.drawable.ic_sentiment_satisfied_black_24dp);
        refillSuccDialog.setTitle("Belohnung freigeschaltet!");
        // The message places the reward value between the survey_p1 and survey_p2 strings.
        refillSuccDialog.setMessage(getString(R.string.survey_p1) + surveyInfo.getRewardValue() + getString(R.string.survey_p2))
                .setCancelable(true);
        refillSuccDialog.setPositiveButton(getString(R.string.refill_succ_close), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

        AlertDialog success = refillSuccDialog.create();
        success.show();
        // The tint is applied to the dialog's window after show().
        success.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#6080c1")));
    }


    /**
     * With no survey on offer the row switches to its disabled state: overlay shown, loader
     * hidden, not-found text.
     */
    @Override
    public void onPollfishSurveyNotAvailable() {
        TextView survey_txt = findViewById(R.id.text_refill_survey);
        ImageView addDisableSA = findViewById(R.id.add_disable_survey);
        ProgressBar survey_loader = findViewById(R.id.surveyLoad);

        addDisableSA.setVisibility(View.VISIBLE);
        survey_loader.setVisibility(View.GONE);
        survey_txt.setText(getString(R.string.survey_no_found));
    }

    // called when the survey is ready to be shown
    @Override
    public void onPollfishSurveyReceived(SurveyInfo surveyInfo) {

        // A received survey enables the row only when surveys are on; with them off the row keeps
        // its disabled state.
        if(surveyOn){
            TextView survey_txt = findViewById(R.id.text_refill_survey);
            ImageView addDisableSA = findViewById(R.id.add_disable_survey);
            ProgressBar survey_loader = findViewById(R.id.surveyLoad);

            survey_loader.setVisibility(View.GONE);
            addDisableSA.setVisibility(View.GONE);
            survey_txt.setText(getString(R.string.survey_open_panel));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // PollFish is initialised on every resume with reward, release and offer-wall modes, and
        // the survey events handled in this class follow this setup.
        PollFish.ParamsBuilder paramsBuilder = new PollFish.ParamsBuilder("YOUR_POLLFISH_API_KEY")
                .rewardMode(true)
                .releaseMode(true)
                .offerWallMode(true);
        paramsBuilder.build();

        PollFish.initWith(this, paramsBuilder);

    }


    @Override
    protected void onStart() {
        super.onStart();
        currentInstance = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        currentInstance = null;
    }

    @Override
    public void onUserNotEligible() {

        // Tells the user they are not eligible; the Ok button only dismisses the alert.
        AlertDialog.Builder notEli = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        notEli.setIcon(android.R.drawable.ic_dialog_alert);
        notEli.setTitle(getString(R.string.survey_not_eli_title));
        notEli.setMessage(getString(R.string.survey_no_eli_text))
                .setCancelable(true);
        notEli.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog notEliDialog = notEli.create();
        notEliDialog.show();
        notEliDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#6080c1")));


        TextView survey_txt = findViewById(R.id.text_refill_survey);
        ImageView addDisableSA = findViewById(R.id.add_disable_survey);
        ProgressBar survey_loader = findViewById(R.id.surveyLoad);

        // After a not-eligible result the survey row returns to loading, unless surveys are off,
        // and Pollfish is initialised again to look for another survey.
        if (surveyOn) {
            addDisableSA.setVisibility(View.GONE);
            survey_loader.setVisibility(View.VISIBLE);
            survey_txt.setText(getString(R.string.survey_load));
        }

        PollFish.ParamsBuilder paramsBuilder = new PollFish.ParamsBuilder("YOUR_POLLFISH_API_KEY")
                .rewardMode(true)
                .releaseMode(true)
                .offerWallMode(true);
        paramsBuilder.build();

        PollFish.initWith(this, paramsBuilder);
    }
}
