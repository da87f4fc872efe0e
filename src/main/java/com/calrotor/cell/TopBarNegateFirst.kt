/*
 * Returns the negated Int argument; Int.MIN_VALUE negates to itself.
 */
package com.calrotor.cell

private object TopBarNegateFirst : Function1<Int, Int> {
    override fun invoke(p0: Int): Int { return -p0 }
}
