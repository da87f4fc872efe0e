/*
 * Function object returning its Int argument negated, so 5 becomes -5.
 */
package com.calrotor.cell

private object TopBarNegateSecond : Function1<Int, Int> {
    override fun invoke(p0: Int): Int {
        return -p0
    }
}
