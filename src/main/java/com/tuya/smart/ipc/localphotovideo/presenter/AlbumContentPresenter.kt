/*
 * Forwards delete requests for a media item's file to the photo and video model, which is built
 * from the given context and the handler inherited from BasePresenter.
 */
package com.tuya.smart.ipc.localphotovideo.presenter

import android.content.Context

import com.tuya.smart.android.mvp.presenter.BasePresenter
import com.tuya.smart.ipc.localphotovideo.bean.MediaBean
import com.tuya.smart.ipc.localphotovideo.model.PhotoAndVideoModel
import com.tuya.smart.ipc.localphotovideo.view.IAlbumContentView

class AlbumContentPresenter(
    context: Context,
    private val mView: IAlbumContentView
) : BasePresenter() {

    private val mModel: PhotoAndVideoModel = PhotoAndVideoModel(context, mHandler)

    fun deleteFile(mediaBean: MediaBean?) {
        mediaBean?.run {
            // A null item or a null path ends the call with nothing sent to the model; inside this
            // block `this` is the path string, so the callback gets the path, then this presenter,
            // then the item.
            path?.run {
                mModel.deleteFile(this, DeleteFileCallback(this, this@AlbumContentPresenter, mediaBean))
            }
        }

    }

    companion object {
        const val TAG = "AlbumContentPresenter"
    }
}
