/*
 * Returns the application's shared instance each time it is invoked.
 */
package com.calrotor.cell

object UraganApplicationProvider: () -> UraganApplication {
    override fun invoke(): UraganApplication = UraganApplication.instance
}
