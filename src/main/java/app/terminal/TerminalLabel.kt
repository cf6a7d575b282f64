/*
 * A landscape part that shows the model's info text in a scaled text field, placed near the top of
 * the terminal. onInit builds the field and adds it to the container, then lays it out.
 * onInfoDelta repeats the layout when a delta is initial or carries text. updateLayout does
 * nothing until the part is ready.
 */
package app.terminal

import app.info.LandscapeInfoDelta
import app.landscape.LandscapeItem
import app.text.TextField
import app.text.TextFieldFactory

class TerminalLabel : LandscapeItem() {
    private lateinit var txt: TextField

    override fun onInit() {
        val fontInfo = checkNotNull(landscape. fontInfo)
        val field = TextFieldFactory.create(fontInfo)
        txt = field
        field. name = "label_mc"
        // Scales the font to 18 units at the landscape scale. Example: scale 1 with font size 12
        // gives 1.5.
        val labelScale = 18 * scale / fontInfo.size
        field. setAlign(2)
        field.scaleX = labelScale
        field.scaleY = labelScale
        container.addChild(field)
        updateLayout()
    }

    override fun onInfoDelta(delta: LandscapeInfoDelta) {
        // A non-initial delta without text skips the layout; a forced one still runs afterLayout.
        if (! delta.initial && delta.info?.text == null) {
            if (delta.forced) {
                afterLayout()
            }
            return
        }
        updateLayout()
    }

    private fun updateLayout() {
        if (! ready) return
        txt.text = landscape.model.info.text
        // Centres the field horizontally on 403 × scale and puts its bottom edge at 70 × scale.
        txt.x = 403f * scale - txt.width * txt.scaleX / 2f
        txt.y = 70f * scale - txt.height * txt.scaleY
        afterLayout()
    }

    private fun afterLayout() {
    }

    override fun doDispose() {
    }
}
