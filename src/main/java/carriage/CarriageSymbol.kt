/*
 * A street-life symbol for a baby carriage. Its color and label are random. When added to the
 * stage, its sprite and shadow get separate random rotations, and its size comes from its measured
 * content times its scale. Its hit rectangle is widened so that, once scaled, each side is at
 * least 30 UI-scaled units. It advances only on ticks where cycle is 0.
 */
package carriage

import geom.Vector2
import ui.UiScale
import text.IndexedNames
import util.RandomUtil
import app.color.ColorPalettes
import app.sound.HonkSounds
import kotlin.math.PI
import kotlin.random.Random
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.DisplayUtil
import street.StreetLife
import symbol.SymbolBase

/**
 * Street life symbol of a baby carriage.
 */
class CarriageSymbol(streetLife: StreetLife) : SymbolBase(streetLife, "CarriageSymbol", 0.35f) {
    private var tapCount = 0

    init {
        this.drawHeight = 85f
        this.shadowOffsetFactor = 11.975f
        baseColor = RandomUtil.pick(ColorPalettes.BASE_COLORS)
        honkIds = HonkSounds.INSTANCE.getHonkIds()
    }

    override fun doDispose() {
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The random fraction of 360 degrees is turned into radians. For example, 0.5 gives 180
        // degrees, which is π. The shadow draws its own angle, so it need not match the sprite.
        checkNotNull(sprite).setRotation((Random.nextFloat() * 360 * PI / 180.0).toFloat())
        checkNotNull(shadow).setRotation((Random.nextFloat() * 360 * PI / 180.0).toFloat())

        val uiScale = UiScale.factor()
        val minSize: Int = (30 * UiScale.factor()).toInt()
        val viewSize = Vector2()
        DisplayUtil.measureSize(content, viewSize)
        // Width and height take the unscaled content size before the minimum below is applied, so
        // only the hit rectangle is enlarged.
        this.setWidth(viewSize.data[0] * getScale())
        this.setHeight(viewSize.data[1] * getScale())
        // The minimum is divided by the scale because the hit rectangle is in unscaled content
        // space. With uiScale 1 and scale 0.5, 30 becomes 60.
        viewSize.data[0] = Math.max(viewSize.data[0], ((30 * uiScale).toInt() / getScale()))
        viewSize.data[1] = Math.max(viewSize.data[1], (minSize / getScale()))
        // The rectangle is centered on x and reaches upward from the origin, so the origin sits at
        // its bottom center.
        setHitRect(Rectangle(-viewSize.data[0] / 2, -viewSize.data[1], viewSize.data[0], viewSize.data[1]))
    }

    override fun doTap(e: InteractionEvent) {
        super.doTap(e)
        tapCount++
    }

    override fun onInit() {
    }

    override fun tick(t: Long) {
        super.tick(t)
        if (cycle == 0) {
            advance(t)
        }
    }

    override fun addLabel() {
        // The random number is formatted by IndexedNames and appended to "baby-" for the label,
        // drawn at 0.7 size.
        val n = RandomUtil.randomInt(1, 10)
        setText("baby-" + IndexedNames.format(n), 0.7f)
    }
}
