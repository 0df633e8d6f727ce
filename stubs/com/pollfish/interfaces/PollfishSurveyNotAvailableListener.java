// Stand-in for Pollfish's PollfishSurveyNotAvailableListener: told on the main thread that the
// survey network has no survey for this user.
package com.pollfish.interfaces;

public interface PollfishSurveyNotAvailableListener {
    void onPollfishSurveyNotAvailable();
}
