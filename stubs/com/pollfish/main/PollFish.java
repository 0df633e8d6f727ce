// Stand-in for Pollfish: a survey network on this machine. initWith looks for a survey for the
// activity and tells it (if it implements the listener) onPollfishSurveyReceived, or
// onPollfishSurveyNotAvailable when the network has none. show() lets the user take the found
// survey, using it up: onPollfishSurveyCompleted with its reward, or onUserNotEligible when the
// network screens the user out. Callbacks are posted on the main thread.
// System properties: "pollfish.reward" is the reward a survey pays (default 5); "pollfish.survey"
// set to "none" means the network has no survey, "not_eligible" that the user is screened out.
package com.pollfish.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pollfish.classes.SurveyInfo;
import com.pollfish.interfaces.PollfishCompletedSurveyListener;
import com.pollfish.interfaces.PollfishReceivedSurveyListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;

public class PollFish {
    private static Activity activity;
    private static SurveyInfo survey;

    /**
     * The params are ignored in this stub, whereas Pollfish configures its survey from the
     * builder's API key and modes.
     */
    public static void initWith(Activity activity, ParamsBuilder paramsBuilder) {
        PollFish.activity = activity;
        if ("none".equals(System.getProperty("pollfish.survey"))) {
            survey = null;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (activity instanceof PollfishSurveyNotAvailableListener)
                    ((PollfishSurveyNotAvailableListener) activity).onPollfishSurveyNotAvailable();
            });
        } else {
            SurveyInfo found = new SurveyInfo(Integer.getInteger("pollfish.reward", 5));
            survey = found;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (activity instanceof PollfishReceivedSurveyListener)
                    ((PollfishReceivedSurveyListener) activity).onPollfishSurveyReceived(found);
            });
        }
    }

    public static void show() {
        SurveyInfo taken = survey;
        Activity target = activity;
        if (taken == null)
            return;
        survey = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if ("not_eligible".equals(System.getProperty("pollfish.survey"))) {
                if (target instanceof PollfishUserNotEligibleListener)
                    ((PollfishUserNotEligibleListener) target).onUserNotEligible();
            } else if (target instanceof PollfishCompletedSurveyListener) {
                ((PollfishCompletedSurveyListener) target).onPollfishSurveyCompleted(taken);
            }
        });
    }

    public static class ParamsBuilder {
        private final String apiKey;
        private boolean rewardMode;
        private boolean releaseMode;
        private boolean offerWallMode;

        public ParamsBuilder(String apiKey) {
            this.apiKey = apiKey;
        }

        public ParamsBuilder rewardMode(boolean rewardMode) {
            this.rewardMode = rewardMode;
            return this;
        }

        public ParamsBuilder releaseMode(boolean releaseMode) {
            this.releaseMode = releaseMode;
            return this;
        }

        public ParamsBuilder offerWallMode(boolean offerWallMode) {
            this.offerWallMode = offerWallMode;
            return this;
        }

        public ParamsBuilder build() {
            return this;
        }
    }
}
