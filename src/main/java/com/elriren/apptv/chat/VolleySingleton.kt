package com.elriren.apptv.chat

import android.content.Context

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class VolleySingleton private constructor(context: Context) {
    // Realisiere Singleton über Synchronized für sicheren Zugriff aus beliebigen Activities!
    companion object {
        @Volatile private var instance: VolleySingleton? = null

        fun getInstance(context: Context): VolleySingleton =
            instance ?: synchronized(this) {
                // Only the first caller's context is used; later contexts are ignored.
                instance ?: VolleySingleton(context).also { instance = it }
            }
    }

    // ApplicationContext, damit keine Activity festgehalten wird
    val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    // Fügt einen Request der gemeinsamen Queue hinzu
    fun addToRequestQueue(req: Request<*>) {
        requestQueue.add(req)
    }
}
