package com.talvezo.vioozersdk.live

import com.talvezo.vioozersdk.BalconySdk
import com.talvezo.vioozersdk.network.models.LocalUserChatPost
import com.talvezo.vioozersdk.util.log.BLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.util.UUID

/**
 * Posts the live chat's images and videos to the event's chat and loads the event's focus points
 * for the screen. Errors go to the screen's handleApiError.
 */
class LiveChatPresenter(private val view: BaseLiveChatActivity) {

    fun handleImage(imageFile: File, thumbFile: File, isFromGallery: Boolean) {
        postMedia(imageFile, thumbFile, TYPE_IMAGE, null, isFromGallery)
    }

    fun handleVideo(videoFile: File, thumbFile: File?, durationInS: Int, isFromGallery: Boolean) {
        postMedia(videoFile, thumbFile, TYPE_VIDEO, durationInS, isFromGallery)
    }

    /**
     * The post is kept in the database first. An offline event (no event ID yet) keeps it there
     * only; otherwise the file and its thumbnail are sent to the event's chat.
     */
    private fun postMedia(file: File, thumbFile: File?, type: String, durationInS: Int?, isFromGallery: Boolean) {
        val eventID = view.eventID
        val location = view.location
        view.addDisposable(BalconySdk.userSessionDataSource.getUserId()
            .map { userID ->
                LocalUserChatPost(
                    id = UUID.randomUUID().toString(),
                    timestamp = System.currentTimeMillis(),
                    offlineEventUUID = view.intentOfflineEventUUID,
                    eventID = eventID,
                    userID = userID,
                    lat = location?.latitude,
                    lon = location?.longitude,
                    altitude = location?.altitude,
                    accuracy = location?.accuracy?.toDouble(),
                    altAccuracy = location?.altitudeAccuracy?.toDouble(),
                    locationMeasuredAt = location?.measuredAt,
                    isFirstReportMessage = false,
                    filename = file.name,
                    path = file.absolutePath,
                    type = type,
                    durationInS = durationInS,
                    isFromGallery = isFromGallery,
                    thumbPath = thumbFile?.absolutePath
                ).also { BalconySdk.database.balconyDao().insertLocalUserChatPost(it) }
            }
            .filter { eventID != null }
            .flatMapSingleElement { post ->
                BalconySdk.apiService.postChatMedia(
                    eventID!!,
                    text(post.id),
                    text(post.userID),
                    text(type),
                    durationInS?.let { text(it.toString()) },
                    filePart("file", file, type),
                    thumbFile?.let { filePart("thumb", it, TYPE_IMAGE) }
                )
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ BLog.d(TAG, "posted ${it.id} to the chat of ${it.eventID}") }, view::handleApiError))
    }

    /**
     * Loads the event's focus points and hands them to the screen. lazyLoading keeps the current
     * points shown until the new ones arrive (otherwise they are cleared first); updateSilently
     * only logs a failure instead of showing it.
     */
    fun refreshEventData(lazyLoading: Boolean, updateSilently: Boolean) {
        val eventID = view.eventID ?: return
        if (!lazyLoading) view.onFocusPointsLoaded(emptyList())
        view.addDisposable(BalconySdk.apiService.getEventData(eventID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ view.onFocusPointsLoaded(it.focusPoints ?: emptyList()) }, {
                if (updateSilently) BLog.w(TAG, "event data not loaded: $it") else view.handleApiError(it)
            }))
    }

    private fun text(value: String) = RequestBody.create(MediaType.parse("text/plain"), value)

    private fun filePart(name: String, file: File, type: String) = MultipartBody.Part.createFormData(
        name, file.name, RequestBody.create(MediaType.parse(if (type == TYPE_VIDEO) "video/mp4" else "image/jpeg"), file)
    )

    companion object {
        const val TAG = "LiveChatPresenter"
        const val TYPE_IMAGE = "image"
        const val TYPE_VIDEO = "video"
    }
}
