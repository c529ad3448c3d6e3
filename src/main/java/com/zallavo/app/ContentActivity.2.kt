package com.zallavo.app

import java.text.Normalizer
import java.util.Locale

// Sort key without diacritics, lower-cased.
fun String.alphabeticalKey(): String = Normalizer.normalize(trim(), Normalizer.Form.NFD)
    .replace("\\p{M}+".toRegex(), "")
    .lowercase(Locale("es", "GT"))
