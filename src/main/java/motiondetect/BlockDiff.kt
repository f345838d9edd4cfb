/*
 * Carries one frame comparison's changed-pixel and changed-block counts plus per-block flags and
 * difference sums.
 */
package motiondetect

/**
 * Both arrays are indexed row-major by block: block row times blocks per row plus block column.
 */
internal class BlockDiff(
    val changedPixels: Int,
    val changedBlocks: Int,
    val blockFlags: BooleanArray,
    val blockSums: IntArray,
)
