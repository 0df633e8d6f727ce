// Stand-in for Pollfish's SurveyInfo: the survey the stand-in survey network found, with the
// reward it pays on completion.
package com.pollfish.classes;

public class SurveyInfo {
    private final int rewardValue;

    public SurveyInfo(int rewardValue) {
        this.rewardValue = rewardValue;
    }

    public int getRewardValue() {
        return rewardValue;
    }
}
