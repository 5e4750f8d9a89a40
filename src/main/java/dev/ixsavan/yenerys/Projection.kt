package dev.ixsavan.yenerys

/**
 * The projection of a point onto a centerline.
 *
 * @property offset signed perpendicular distance from the centerline to the
 * input point.
 * @property along distance along the centerline from its start to the foot of
 * the perpendicular from the input point.
 * @property total the centerline's total length.
 * @property ambiguous `true` if the projection could not be resolved
 * unambiguously.
 */
data class Projection(
    val offset: Double,
    val along: Double,
    val total: Double,
    val ambiguous: Boolean,
)
