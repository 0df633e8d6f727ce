// Stand-in for Pollfish's PollfishReceivedSurveyListener: told on the main thread that a survey
// was found and can be shown.
package com.pollfish.interfaces;

import com.pollfish.classes.SurveyInfo;

public interface PollfishReceivedSurveyListener {
    void onPollfishSurveyReceived(SurveyInfo surveyInfo);
}
