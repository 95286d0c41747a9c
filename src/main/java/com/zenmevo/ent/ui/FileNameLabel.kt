/*
 * Labels a file by its bare name, with no directory path.
 */
package com.zenmevo.ent.ui

internal object FileNameLabel : (java.io.File) -> CharSequence
{
    override fun invoke(it: java.io.File): CharSequence {
        return it.name
    }
}
