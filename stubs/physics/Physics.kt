// Stand-in for the physics engine (physics): a world that keeps its bodies (position, applied
// torque), the joints between them (rest length and length factor) and the wind; it simulates
// nothing. Bodies and joints are known by ids.
package physics

object Physics {
    val engine = PhysicsEngine()
}

class PhysicsEngine {
    val world = PhysicsWorld()
}

class PhysicsWorld {
    class Body(var x: Float, var y: Float) {
        var torque = 0f
    }

    class Joint(val bodyA: Long, val bodyB: Long, val length: Float) {
        var lengthFactor = 1f
    }

    private val bodies = HashMap<Long, Body>()
    private val joints = HashMap<Long, Joint>()
    private var nextId = 1L
    var windTime = 0L
        private set
    var windX = 0f
        private set
    var windY = 0f
        private set

    fun createBody(x: Float, y: Float): Long {
        val id = nextId++
        bodies[id] = Body(x, y)
        return id
    }

    /**
     * Removes the body and the joints it is part of.
     */
    fun removeBody(id: Long) {
        bodies.remove(id)
        joints.values.removeAll { it.bodyA == id || it.bodyB == id }
    }

    fun getBody(id: Long): Body? = bodies[id]

    fun createJoint(bodyA: Long, bodyB: Long, length: Float): Long {
        val id = nextId++
        joints[id] = Joint(bodyA, bodyB, length)
        return id
    }

    fun getJoint(id: Long): Joint? = joints[id]

    /**
     * Scales the joint's rest length; an unknown (removed) joint is ignored.
     */
    fun setJointLengthFactor(id: Long, factor: Float) {
        joints[id]?.lengthFactor = factor
    }

    fun setBodyPosition(id: Long, x: Float, y: Float) {
        val body = bodies[id] ?: return
        body.x = x
        body.y = y
    }

    fun applyTorque(id: Long, torque: Float) {
        bodies[id]?.torque = torque
    }

    fun setWind(time: Long, x: Float, y: Float) {
        windTime = time
        windX = x
        windY = y
    }
}
