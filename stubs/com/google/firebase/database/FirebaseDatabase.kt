// Stand-in for Firebase Realtime Database, which no registry here serves: only the members the app calls.
// Values are held in memory as nested maps, references are paths, and every value listener is told of
// each change.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    internal val root = mutableMapOf<String, Any?>()
    internal val listeners = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()

    fun getReference(path: String) = DatabaseReference(this, path.split('/').filter { it.isNotEmpty() })

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    fun child(path: String) = DatabaseReference(db, this.path + path.split('/').filter { it.isNotEmpty() })

    @Suppress("UNCHECKED_CAST")
    fun setValue(value: Any?) {
        var node = db.root
        for (key in path.dropLast(1)) {
            node = node[key] as? MutableMap<String, Any?> ?: mutableMapOf<String, Any?>().also { node[key] = it }
        }
        if (value == null) node.remove(path.last()) else node[path.last()] = copy(value)
        // Every listener is called here, synchronously, on any write anywhere in the database.
        // Real Firebase delivers value events asynchronously on the main thread, and only when
        // data at the listener's location changes.
        db.listeners.toList().forEach { (ref, listener) -> listener.onDataChange(ref.snapshot()) }
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.listeners += this to listener
        listener.onDataChange(snapshot())
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        db.listeners.removeAll { it.second === listener }
    }

    private fun snapshot() = DataSnapshot(path.fold<String, Any?>(db.root) { node, key -> (node as? Map<*, *>)?.get(key) })

    private fun copy(value: Any?): Any? =
        if (value is Map<*, *>) value.entries.associateTo(mutableMapOf()) { it.key.toString() to copy(it.value) } else value
}

class DataSnapshot internal constructor(val value: Any?) {
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.values?.map(::DataSnapshot) ?: emptyList()

    val childrenCount: Long
        get() = (value as? Map<*, *>)?.size?.toLong() ?: 0

    fun child(path: String) = DataSnapshot((value as? Map<*, *>)?.get(path))
}

class DatabaseError private constructor()

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}
