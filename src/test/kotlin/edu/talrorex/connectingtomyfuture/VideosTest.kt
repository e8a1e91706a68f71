/*
 * Tests the video list, the VideoPlayer activity and VideoDownloadController's downloads against
 * StandInServer. Before each test a fixed 50,000-byte file is put in the server's video folder as
 * soft_skills.mp4, and a listener records each finished-download report and counts progress calls.
 * Tests then check those records, the saved file and the size kept in preferences. Downloads run
 * as AsyncTasks and are waited for with finishSerialAsyncTasks. Player tests build VideoPlayer
 * with a videoFileTag extra and call the VideoView's prepared and error listeners by hand, because
 * Robolectric's VideoView loads nothing.
 */
package edu.talrorex.connectingtomyfuture

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import edu.talrorex.connectingtomyfuture.misc.AssetDownloadStatus
import edu.talrorex.connectingtomyfuture.model_controllers.VideoDownloadController
import edu.talrorex.connectingtomyfuture.view_controllers.videos.VideoPlayer
import edu.talrorex.connectingtomyfuture.view_controllers.videos.VideoScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.InputStream
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class VideosTest {
    /**
     * Seeded, so every run writes the same 50,000 bytes; the saved file is compared with this
     * array byte for byte, and its size drives the percentage checks.
     */
    private val video = Random(7).nextBytes(50_000)
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test and fills
     * in arrival order.
     */
    private val reports = mutableListOf<Pair<AssetDownloadStatus, String?>>()
    private var progressReports = 0

    @Before
    fun videoOnTheServer() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        StandInServer.start()
        // The server answers /videos/ from this folder, so these bytes are the body a soft_skills
        // download receives.
        File(StandInServer.videoFolder, "soft_skills.mp4").writeBytes(video)
        VideoDownloadController.setListener(object : VideoDownloadController.VideoDownLoadInterface {
            // Only status and message are kept; the position is ignored.
            override fun downloadFinishedWithCode(status: AssetDownloadStatus, position: Int, errorMessage: String?) {
                reports.add(status to errorMessage)
            }
            override fun progressUpdateFor(position: Int) {
                progressReports++
            }
        })
    }

    /**
     * The permission is granted first, because without it downloadVideo reports
     * ALREADY_EXISTS_OR_PERMISSION_NOT_GRANTED and fetches nothing (see
     * downloadVideoWithoutThePermissionDownloadsNothing).
     */
    private fun download(tag: String) {
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        VideoDownloadController.downloadVideo(false, app, tag, 3)
        finishSerialAsyncTasks()
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so checks see it as on
     * screen.
     */
    private fun player(tag: String?): ActivityController<VideoPlayer> =
        Robolectric.buildActivity(VideoPlayer::class.java, Intent(app, VideoPlayer::class.java).putExtra("videoFileTag", tag)).setup()

    private val VideoPlayer.video get() = findViewById<VideoView>(R.id.videoPlayerVideoView)
    private val VideoPlayer.shadowVideo: ShadowVideoView get() = shadowOf(video)
    /**
     * Reads the VideoView's private list of pending subtitle tracks, which must hold exactly one
     * entry or single() throws; the stream is null when the player found no subtitle file.
     */
    private val VideoPlayer.subtitle get() = ReflectionHelpers.getField<List<android.util.Pair<InputStream?, *>>>(video, "mPendingSubtitleTracks").single().first

    /** What a device's VideoView does once its media player has loaded the video: Robolectric's opens none. */
    private fun VideoPlayer.prepared() {
        // A real MediaPlayer can only prepare on a source ShadowMediaPlayer knows, so the view's
        // URI is registered as 60,000 ms long with no preparation delay before the prepared
        // listener is called.
        val uri = Uri.parse(shadowVideo.videoURIString)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(60_000, 0))
        shadowVideo.onPreparedListener.onPrepared(MediaPlayer().apply { setDataSource(app, uri); prepare() })
    }

    @Test
    fun videoScreenListsTheTitlesInCapitalsAndOpensThePlayer() {
        val screen = Robolectric.buildActivity(VideoScreen::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.videoListView)

        val titles = rowTexts(list)
        // rowTexts applies each row's transformation method, so titles are compared in capitals,
        // as on screen.
        assertEquals(22, titles.size)
        assertEquals("THE SERVANTS HEART", titles.first())
        // The third row (index 2) is expected to carry the soft_skills tag.
        rows(list)[2].performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(VideoPlayer::class.java.name, intent.component!!.className)
        assertEquals("soft_skills", intent.getStringExtra("videoFileTag"))
    }

    @Test
    fun playerStreamsAVideoThatIsNotDownloaded() {
        val screen = player("soft_skills").get()

        // No copy has been downloaded, so the view points at the file on the server.
        assertEquals("https://school.example/videos/soft_skills.mp4", screen.shadowVideo.videoURIString)
        assertNull(screen.subtitle)
        assertEquals(View.VISIBLE, screen.findViewById<ProgressBar>(R.id.videoPlayerProgressBar).visibility)
        screen.prepared()
        assertEquals(View.INVISIBLE, screen.findViewById<ProgressBar>(R.id.videoPlayerProgressBar).visibility)
        assertEquals(ShadowVideoView.START, screen.shadowVideo.currentVideoState)
    }

    @Test
    fun playerPlaysTheDownloadedVideoWithTheSubtitlesBesideIt() {
        download("soft_skills")
        val file = VideoDownloadController.getVideoFile(app, "soft_skills")
        // The subtitles are looked for beside the video, with .vtt in place of .mp4.
        File(file.path.removeSuffix(".mp4") + ".vtt").writeText("WEBVTT\n\n00:00.000 --> 00:01.000\nHello\n")

        val screen = player("soft_skills").get()

        assertEquals(Uri.fromFile(file).toString(), screen.shadowVideo.videoURIString)
        assertNotNull(screen.subtitle)
    }

    @Test
    fun pauseKeepsThePosition() {
        val controller = player("soft_skills")
        controller.get().prepared()
        controller.get().video.seekTo(5_000)

        // Preparing again after resume runs the player's prepared listener once more; the 5,000 ms
        // position, inside the 60,000 ms media, must survive, and the state must be PAUSE rather
        // than START.
        controller.pause().resume()
        controller.get().prepared()

        assertEquals(5_000, controller.get().video.currentPosition)
        assertEquals(ShadowVideoView.PAUSE, controller.get().shadowVideo.currentVideoState)
    }

    @Test
    fun playbackErrorDeletesTheCopyAndClosesAfterTheAlert() {
        download("soft_skills")
        val screen = player("soft_skills").get()

        screen.shadowVideo.onErrorListener.onError(MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)

        // The downloaded copy is deleted on the error, before the user answers the alert.
        assertFalse(VideoDownloadController.getVideoFile(app, "soft_skills").exists())
        val alert = alertTitled(text(R.string.uh_oh))!!
        assertEquals(text(R.string.error_playing_video), alert.message())
        // The activity stays open until the alert's negative button is pressed.
        assertFalse(screen.isFinishing)
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun playerWithoutATagShowsAToastAndCloses() {
        val screen = player(null).get()

        assertEquals("there was a problem sending videoTAG to video player", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun downloadVideoFetchesTheVideoStoresItsSizeAndReportsProgress() {
        download("soft_skills")

        // Exactly one report, with the success text as its message.
        assertEquals(listOf(AssetDownloadStatus.DOWNLOADED to text(R.string.success)), reports)
        assertTrue(progressReports > 0)
        val file = VideoDownloadController.getVideoFile(app, "soft_skills")
        // The copy goes to the app's external files folder as video_ followed by the tag and .mp4.
        assertEquals(File(app.getExternalFilesDir(null), "video_soft_skills.mp4"), file)
        assertTrue(video.contentEquals(file.readBytes()))
        // The expected size, 50,000, is stored under the video_file_size string followed by the
        // tag; completeness and percentage are measured against it.
        assertEquals(video.size.toLong(), prefs().getLong(text(R.string.video_file_size) + "soft_skills", 0))
        assertTrue(VideoDownloadController.isVideoDownloadComplete(app, "soft_skills"))
        assertEquals(100, VideoDownloadController.getDownloadPercentage(file.length(), app, "soft_skills"))
        // The task is no longer registered once the download has finished.
        assertFalse(VideoDownloadController.hasTaskBeenInitialized("soft_skills"))

        // Cutting the copy to 12,500 of 50,000 bytes makes it incomplete, and the percentage for
        // that length is 12,500 × 100 / 50,000 = 25.
        file.writeBytes(video.copyOf(video.size / 4))
        assertFalse(VideoDownloadController.isVideoDownloadComplete(app, "soft_skills"))
        assertEquals(25, VideoDownloadController.getDownloadPercentage(file.length(), app, "soft_skills"))
    }

    @Test
    fun videoSentWithoutALengthIsSavedWholeAndComplete() {
        // The server then sends the file in chunks without a Content-Length, so the app cannot
        // learn the size from the response, yet the whole file must still be saved and count as
        // complete.
        withStandInSetting("stand-in.no-length", "true") { download("soft_skills") }

        assertEquals(listOf(AssetDownloadStatus.DOWNLOADED to text(R.string.success)), reports)
        assertTrue(video.contentEquals(VideoDownloadController.getVideoFile(app, "soft_skills").readBytes()))
        assertTrue(VideoDownloadController.isVideoDownloadComplete(app, "soft_skills"))
    }

    @Test
    fun downloadingASavedVideoAgainReportsThatItExists() {
        download("soft_skills")
        download("soft_skills")

        // The second call reports that the file exists instead of fetching it, giving two reports
        // in all.
        assertEquals(AssetDownloadStatus.ALREADY_EXISTS_OR_PERMISSION_NOT_GRANTED to text(R.string.file_already_exists), reports.last())
        assertEquals(2, reports.size)
    }

    @Test
    fun downloadVideoWithoutThePermissionDownloadsNothing() {
        // No permission is granted here, so only the explanation message may come back.
        VideoDownloadController.downloadVideo(false, app, "soft_skills", 3)
        finishSerialAsyncTasks()

        assertEquals(listOf(AssetDownloadStatus.ALREADY_EXISTS_OR_PERMISSION_NOT_GRANTED to text(R.string.explanation_for_request_permission_VIDEOS)), reports)
        assertFalse(VideoDownloadController.getVideoFile(app, "soft_skills").exists())
    }

    @Test
    fun videoTheServerLacksReportsAnError() {
        // The server answers 404, and the error message must name the missing file.
        download("not_on_the_server")

        assertEquals(AssetDownloadStatus.ERROR, reports.single().first)
        assertTrue(reports.single().second!!.contains("not_on_the_server.mp4"))
        assertFalse(VideoDownloadController.isVideoDownloadComplete(app, "not_on_the_server"))
    }

    @Test
    fun cancellingStopsTheDownload() {
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        VideoDownloadController.downloadVideo(false, app, "soft_skills", 3)
        // Nothing has been waited for yet, so the task is still registered under its tag.
        assertTrue(VideoDownloadController.hasTaskBeenInitialized("soft_skills"))

        VideoDownloadController.cancelAsyncTask("soft_skills")
        finishSerialAsyncTasks()

        // After the cancel and draining the executor, the tag is no longer registered and no
        // finished report was made.
        assertFalse(VideoDownloadController.hasTaskBeenInitialized("soft_skills"))
        assertTrue(reports.isEmpty())
    }
}
