// Stand-in for the Xposed API's XSharedPreferences (the Xposed API is not served by any registry):
// reads another package's shared preferences file (Android's SharedPreferences XML) read-only.
// The file is <dir>/<prefName>.xml, where dir is the system property "xposed.prefs.dir" when a host
// sets it (the app's data lives elsewhere off a device), else /data/data/<packageName>/shared_prefs.
package de.robv.android.xposed

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class XSharedPreferences(packageName: String, prefName: String) {
    val file: File = File(
        System.getProperty(PREFS_DIR_PROPERTY) ?: "/data/data/$packageName/shared_prefs",
        "$prefName.xml",
    )
    private var values: Map<String, Any> = emptyMap()
    private var loadedModified = 0L
    private var loadedSize = 0L

    init {
        if (file.canRead()) reload()
    }

    /** True when the file was written since it was last loaded. */
    fun hasFileChanged(): Boolean = file.lastModified() != loadedModified || file.length() != loadedSize

    @Synchronized
    fun reload() {
        loadedModified = file.lastModified()
        loadedSize = file.length()
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement
        val out = HashMap<String, Any>()
        val nodes = root.childNodes
        for (i in 0 until nodes.length) {
            val e = nodes.item(i) as? Element ?: continue
            when (e.tagName) {
                "string" -> out[e.getAttribute("name")] = e.textContent
                "int" -> out[e.getAttribute("name")] = e.getAttribute("value").toInt()
            }
        }
        values = out
    }

    fun getInt(key: String, defValue: Int): Int = values[key] as? Int ?: defValue

    fun getString(key: String, defValue: String?): String? = values[key] as? String ?: defValue

    companion object {
        const val PREFS_DIR_PROPERTY = "xposed.prefs.dir"
    }
}
