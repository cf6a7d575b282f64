package behavior

/**
 * The cats' fight's name for the short wait of a side whose partner is still on its way.
 */
typealias WaitScript = activity.WaitActivity
