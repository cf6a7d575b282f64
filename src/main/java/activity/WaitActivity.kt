package activity

import animation.transition.DelayTask

/**
 * A short wait where the script stands (for a partner still on its way): the script thinks again
 * after it.
 */
class WaitActivity : DelayTask(100L)
