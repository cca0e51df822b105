/*
 * Lazily builds one shared instance from the first caller's argument with double-checked locking,
 * then drops the creator and ignores later arguments.
 */
package com.lanbelia.player

open class SingletonConst<T, in A> (creator: (A) -> T) {
    @Volatile private var instance: T? = null
    private var creator: ((A) -> T)? = creator

    fun getInstance(arg: A): T {
        return instance ?: synchronized(this) {
            instance ?: creator!!(arg).also {
                instance = it
                creator = null
            }
        }
    }
}
