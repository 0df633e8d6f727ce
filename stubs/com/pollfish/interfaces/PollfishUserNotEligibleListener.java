// Stand-in for Pollfish's PollfishUserNotEligibleListener: told on the main thread that the user
// was screened out of the survey, which pays nothing.
package com.pollfish.interfaces;

public interface PollfishUserNotEligibleListener {
    void onUserNotEligible();
}
