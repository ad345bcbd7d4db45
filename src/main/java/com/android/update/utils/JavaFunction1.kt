package com.android.update.utils

/**
 * @param Arg type of the argument
 */
fun interface JavaFunction1<Arg> {
    /**
     * Takes one argument and returns nothing; a lambda can implement it.
     */
    fun invoke(arg: Arg)
}
