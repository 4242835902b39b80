// Stand-in for the Firebase Kotlin entry point (no registry serves the Firebase client): see
// com.google.firebase.database.FirebaseDatabase.
package com.google.firebase.ktx

object Firebase
