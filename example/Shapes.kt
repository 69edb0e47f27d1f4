package example

/**
 * A circle of a given radius.
 */
class Circle(val radius: Double) {
    /**
     * Scales the circle.
     * @param factor multiplier applied to the radius
     * @return scaled circle
     */
    fun scale(factor: Double): Circle = Circle(radius * factor)

    /** Prints the radius. */
    fun show() {
        println(radius)
    }

    var label = "circle"

    fun area(unit: String): Double = radius * radius * Math.PI
}

class Square(val side: Double) : Runnable {
    override fun run() {}
}

/**
 * Sums the numbers.
 * @param values numbers to add
 */
fun sum(values: List<Int>): Int = values.sum()
