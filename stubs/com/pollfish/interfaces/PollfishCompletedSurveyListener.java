// Stand-in for Pollfish's PollfishCompletedSurveyListener: told on the main thread that the user
// completed the survey, which earns its reward.
package com.pollfish.interfaces;

import com.pollfish.classes.SurveyInfo;

public interface PollfishCompletedSurveyListener {
    void onPollfishSurveyCompleted(SurveyInfo surveyInfo);
}
