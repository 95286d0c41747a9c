/*
 * Labels a file by its bare name, with no directory path.
 */
package com.zenmevo.ent.ui

import java.io.File

internal object FileNameLabel : (File) -> CharSequence
{
    override fun invoke(file: File): CharSequence {
        return file.name
    }
}
