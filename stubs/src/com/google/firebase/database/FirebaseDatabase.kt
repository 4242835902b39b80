// Stand-in for the Firebase Realtime Database client (no registry serves it). The database tree is
// the JSON file that the system property "firebase.database.file" names (stubs/firebase-database.json
// when unset); a listener gets the node at its path on the main thread, or onCancelled when the file
// can't be read.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class FirebaseDatabase private constructor() {
    fun getReference(path: String) = DatabaseReference(path)

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val path: String) {
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val mainThread = Handler(Looper.getMainLooper())
        try {
            val file = File(System.getProperty("firebase.database.file") ?: "stubs/firebase-database.json")
            var node: JsonElement? = JsonParser.parseString(file.readText())
            for (name in path.split('/').filter { it.isNotEmpty() }) {
                node = if (node != null && node.isJsonObject) node.asJsonObject.get(name) else null
            }
            val snapshot = DataSnapshot(path.substringAfterLast('/'), node)
            mainThread.post { listener.onDataChange(snapshot) }
        } catch (e: Exception) {
            mainThread.post { listener.onCancelled(DatabaseError(e)) }
        }
    }
}

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DataSnapshot internal constructor(val key: String?, private val value: JsonElement?) {
    val children: Iterable<DataSnapshot>
        get() = when {
            value == null -> emptyList()
            value.isJsonObject -> value.asJsonObject.entrySet().map { DataSnapshot(it.key, it.value) }
            value.isJsonArray -> value.asJsonArray.mapIndexed { i, v -> DataSnapshot(i.toString(), v) }
            else -> emptyList()
        }

    fun child(path: String) = DataSnapshot(path, children.firstOrNull { it.key == path }?.value)

    fun hasChild(path: String) = children.any { it.key == path }

    fun <T> getValue(type: GenericTypeIndicator<T>): T? =
        if (value == null || value.isJsonNull) null else Gson().fromJson(value, type.type)
}

class DatabaseError internal constructor(private val cause: Exception) {
    fun toException(): Exception = cause
}

/** Carries T through an anonymous subclass, as in object : GenericTypeIndicator<String?>() {}. */
abstract class GenericTypeIndicator<T> {
    internal val type: Type
        get() = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}
