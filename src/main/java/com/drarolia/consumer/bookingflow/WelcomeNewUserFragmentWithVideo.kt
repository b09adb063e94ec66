/*
 * Shows a welcome page inside a fragment: a muted video from a raw resource plays in a loop on a
 * TextureView, two buttons open the sign-in and how-it-works screens, and a third opens the host's
 * drawer. onCreateView registers the fragment as the texture listener, so playback is set up only
 * once onSurfaceTextureAvailable fires. That callback creates mMediaPlayer, which onDestroy later
 * releases. getVideoData separately reads the video's pixel size into srcWidth and srcHeight.
 */
package com.drarolia.consumer.bookingflow

import android.content.Intent
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.drarolia.consumer.MainActivity
import com.drarolia.consumer.R
import java.io.IOException

class WelcomeNewUserFragmentWithVideo : Fragment(), TextureView.SurfaceTextureListener {

    /**
     * Assigned only in onSurfaceTextureAvailable, so reading it before the surface exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mMediaPlayer: MediaPlayer
    private var mViewPager: ViewPager? = null
    /**
     * Hold -1 until getVideoData fills them from the video's metadata.
     */
    var srcWidth = -1
    var srcHeight = -1


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var view = inflater.inflate(R.layout.activity_welcome_screen, container, false)
        var textureView = view.findViewById<TextureView>(R.id.textureView)
        // The player needs a Surface to draw on, so its setup waits for the listener callbacks
        // below instead of running here.
        textureView.setSurfaceTextureListener(this)


        view.findViewById<Button>(R.id.signIn).setOnClickListener {

            val intent = Intent(activity, SignInActivity::class.java)
            intent.putExtra(SignInActivity.IS_FROM_WELCOME_SCREEN, true)
            activity?.startActivity(intent)
        }

        view.findViewById<Button>(R.id.getStarted).setOnClickListener {
            activity?.startActivity(Intent(activity, HowItWorksActivity::class.java))
        }

        view.findViewById<Button>(R.id.signIn).typeface = Typeface.createFromAsset(activity?.assets, "fonts/hhgrotesk_bold.otf")

        view.findViewById<Button>(R.id.getStarted).typeface = Typeface.createFromAsset(activity?.assets, "fonts/hhgrotesk_bold.otf")

        // Casts the host to MainActivity, so the fragment must be attached to one; any other host
        // makes the cast throw ClassCastException.
        view.findViewById<ImageView>(R.id.navButton).setOnClickListener {
            (activity as MainActivity).showDrawer()
        }
        return view


    }

    /**
     * mMediaPlayer is lateinit and is set only in onSurfaceTextureAvailable, so it is released
     * only if the surface became available.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::mMediaPlayer.isInitialized) mMediaPlayer.release()
    }

    /**
     * Opens the same raw video through MediaMetadataRetriever and parses the width and height
     * strings with Integer.valueOf, which throws NumberFormatException on a non-numeric value.
     */
    @Throws(IOException::class)
    fun getVideoData() {
        val retriever = MediaMetadataRetriever()
        val afd = resources.openRawResourceFd(R.raw.zeel_video)
        retriever.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        srcWidth =
            Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
        srcHeight =
            Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
        retriever.release()
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // Wraps the view's SurfaceTexture so the player's frames are rendered into the
        // TextureView.
        val surface = Surface(surfaceTexture)
        mMediaPlayer = MediaPlayer()
        // Volume 0 on both channels mutes the audio.
        mMediaPlayer.setVolume(0f, 0f)
        mMediaPlayer.setDataSource(
            context!!,
            Uri.parse("android.resource://" + context?.packageName + "/" + R.raw.zeel_video)
        )
        mMediaPlayer.setSurface(surface)
        // Preparation runs in the background; playback begins in the prepared listener set below,
        // not here.
        mMediaPlayer.prepareAsync()

        val scaleX = 1F
        val scaleY = 1F

        val matrix = Matrix()
        // A scale of 1 about the view centre leaves the picture unchanged; for a 1080x1920 view
        // the pivot is (540, 960) and every point maps to itself.
        matrix.setScale(scaleX, scaleY!!, width / 2f, height / 2f)

        // view!! assumes the fragment's view still exists when the surface callback fires.
        val textureView = view!!.findViewById<TextureView>(R.id.textureView)
        textureView.setTransform(matrix)

        mMediaPlayer.setOnPreparedListener(MediaPlayer.OnPreparedListener { it.start() })

        // Loop: restart the media when it reaches the end.
        mMediaPlayer.setOnCompletionListener(MediaPlayer.OnCompletionListener { it.start() })
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself once it is destroyed.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }

    companion object {

        private val WHERE_WE_ZEEL_PAGE = "whereWeZeel"
    }
}
