package yo.lib.mp.model.landscape

/**
 * What the app knows about one landscape: its id and name, and its trial state.
 */
class LandscapeInfo(val id: String, val name: String) {
    /**
     * Days of trial the landscape gives; none unless set.
     */
    var trialDaysCounter = 0

    private var rewardedTrial = false

    fun setRewardedTrial(value: Boolean) {
        rewardedTrial = value
    }
}
