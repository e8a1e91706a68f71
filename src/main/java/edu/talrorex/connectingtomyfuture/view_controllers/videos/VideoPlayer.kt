/*
 * Plays one video named by the videoFileTag extra, from a completed local download when there is
 * one and otherwise from a URL built from a string resource. showVideo picks the source and
 * attaches a .vtt subtitle file found beside it. onPrepared hides the spinner and then either
 * starts playback or, when onPause saved a position, seeks there and stays paused. On a playback
 * error the local copy is deleted and an alert closes the screen.
 */
package edu.talrorex.connectingtomyfuture.view_controllers.videos

import android.media.MediaFormat
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import edu.talrorex.connectingtomyfuture.R
import edu.talrorex.connectingtomyfuture.misc.setOrientation
import edu.talrorex.connectingtomyfuture.misc.showDismissAlertWithCallback
import edu.talrorex.connectingtomyfuture.model_controllers.VideoDownloadController

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Locale

class VideoPlayer : AppCompatActivity(), MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
{
	// Null when the extra is missing; showVideo and onError then return early.
	private var _videoFileTag:String? = null
	// Playback position in milliseconds, kept in memory from onPause; zero means playback starts
	// at once on prepare.
	private var _position:Int = 0

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_video_player)
		setOrientation(false)

		val extras = intent.extras
		if (extras != null) {
			_videoFileTag = extras.getString("videoFileTag")
		}

		if (_videoFileTag == null) {
			Toast.makeText(this, "there was a problem sending videoTAG to video player", Toast.LENGTH_LONG).show()
			// finish does not end onCreate, so setup continues and showVideo returns early on the
			// null tag.
			finish()
		}

		val videoPlayerVideoView = findViewById<VideoView>(R.id.videoPlayerVideoView)
		videoPlayerVideoView.setOnErrorListener(this)
		videoPlayerVideoView.setOnPreparedListener(this)
		val mediaController = MediaController(this)
		videoPlayerVideoView.setMediaController(mediaController)
		videoPlayerVideoView.requestFocus()

		this.showVideo()
	}

	override fun onPause()
	{
		super.onPause()
		_position = findViewById<VideoView>(R.id.videoPlayerVideoView).currentPosition
	}

	override fun onDestroy()
	{
		super.onDestroy()
		findViewById<VideoView>(R.id.videoPlayerVideoView).suspend()
	}

	override fun onPrepared(mp: MediaPlayer?)
	{
		findViewById<ProgressBar>(R.id.videoPlayerProgressBar).visibility = View.INVISIBLE
		mp?.setVolume(100f, 100f)
		findViewById<VideoView>(R.id.videoPlayerVideoView).seekTo(_position)

		if (_position == 0){
			findViewById<VideoView>(R.id.videoPlayerVideoView).start()
		} else {
			findViewById<VideoView>(R.id.videoPlayerVideoView).pause()
		}
	}

	override fun onError(mp: MediaPlayer?, errorType: Int, extraCode: Int): Boolean
	{
		// Returning false leaves the error unhandled by this listener.
		val videoFileTag = _videoFileTag ?: return false

		val file = VideoDownloadController.getVideoFile(this, videoFileTag)
		if (file.exists())
		{
			// Deletes the local copy of the video that failed.
			VideoDownloadController.deleteVideoWithTag(this, videoFileTag)
		}

		val title = getString(R.string.uh_oh)
		val prompt = getString(R.string.error_playing_video)

		showDismissAlertWithCallback(title, prompt) {finish()}

		// True marks the error handled, so the VideoView shows no error dialog of its own besides
		// this alert.
		return true
	}

	private fun showVideo()
	{
		findViewById<ProgressBar>(R.id.videoPlayerProgressBar).visibility = View.VISIBLE

		val videoFileTag = _videoFileTag ?: return

		try
		{
			val path:String
			val videoPlayerVideoView = findViewById<VideoView>(R.id.videoPlayerVideoView)
			if (VideoDownloadController.isVideoDownloadComplete(this, videoFileTag))
			{
				val file = VideoDownloadController.getVideoFile(this, videoFileTag)
				val uri = Uri.fromFile(file)

				path = file.absolutePath
				videoPlayerVideoView.setVideoURI(uri)
			}
			else
			{
				// The streamed URL is the string resource followed by the tag and .mp4; this path
				// is also what the subtitle lookup uses.
				path = getString(R.string.video_url) + videoFileTag + ".mp4"
				val uri = Uri.parse(path)

				videoPlayerVideoView.setVideoURI(uri)
			}

			videoPlayerVideoView.addSubtitleSource(getSubtitleSource(path), MediaFormat.createSubtitleFormat("text/vtt", Locale.ENGLISH.language))
			videoPlayerVideoView.start()
		}
		catch (e: Error) {}
	}

	private fun getSubtitleSource(filepath:String):InputStream? {
		val baseDirEnd = filepath.lastIndexOf('.')
		// Strips the extension, so /videos/intro.mp4 gives /videos/intro.vtt; the check is on a
		// local File, so a streamed URL path finds a subtitle only if such a local file exists.
		val baseDir = filepath.substring(0, baseDirEnd)
		val subtitlePath = baseDir + ".vtt"
		val input = File(subtitlePath)

		if (!input.exists())
		{
			Log.d("devtag", "no close caption file " + subtitlePath)
			return null
		}
		
		// Stays null if opening fails, so the caller gets no subtitle stream.
		var fis:FileInputStream? = null
		try { fis = FileInputStream(input) }
		catch (e: Exception) {
			Log.d("devtag", "exception " + e)
		}
		return fis
	}
}
