/*
 * Receives document, ebook and archive files, each as a Shareable list.
 */
package com.calvetec.shareme.listeners

import com.calvetec.shareme.model.Shareable

interface GetFileTypesListener {
    fun getDocuments(documentFiles: ArrayList<Shareable>)
    fun getEbooks(ebookFiles: ArrayList<Shareable>)
    fun getArchives(archiveFiles: ArrayList<Shareable>)
}
