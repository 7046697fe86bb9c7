/*
 * Holds a shared payload listener; assigning a non-null listener at once calls handOn on any
 * registered receive callback.
 */
package com.calvetec.shareme.util

import com.calvetec.shareme.listeners.FilePayloadListener

class FilePayLoadSingleton {
    companion object {
        var filePayLoadListener: FilePayloadListener? = null
            set(value) { field = value; if (value != null) receiveFilePayloadCallback?.handOn() }
        var receiveFilePayloadCallback: ReceiveFilePayloadCallback? = null
    }
}
