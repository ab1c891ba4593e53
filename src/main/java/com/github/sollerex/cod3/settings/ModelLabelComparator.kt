/*
 * Orders model catalog entries by label, ignoring letter case, so "alpha" comes before "Beta".
 */
package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.koog.KoogModelCatalog
import kotlin.comparisons.compareValues

private class ModelLabelComparator : Comparator<KoogModelCatalog.Entry> {
    override fun compare(a: KoogModelCatalog.Entry, b: KoogModelCatalog.Entry): Int =
        compareValues(a.label.lowercase(), b.label.lowercase())
}
