package farland

import landscape.LandscapePart

/**
 * The land far away, behind the others.
 */
class FarLandLayer : LandscapePart("farLand_mc")
