/*
 * Holds the clip names a human plays when leaving and entering home.
 */
package village.action

class HomeAnimNames {
    val homeOutAnim: String
    val homeInAnim: String

    constructor(homeOut: String, homeIn: String) {
        homeOutAnim = homeOut
        homeInAnim = homeIn
    }

}
