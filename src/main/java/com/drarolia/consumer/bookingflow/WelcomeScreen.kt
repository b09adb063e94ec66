/*
 * Runs the same welcome page as a full activity: a muted, looping video from a raw resource on a
 * TextureView, sign-in and how-it-works buttons, and a nav button that opens the inherited drawer.
 * onCreate registers the activity as the texture listener, onSurfaceTextureAvailable then builds
 * and starts mMediaPlayer, and onDestroy releases it if it was ever built. onResume marks the
 * booking flow as being at its intro state whenever the screen returns to the foreground.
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
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.Button
import android.widget.ImageView
import com.drarolia.consumer.MainActivitySimple
import com.drarolia.consumer.R
import java.io.IOException

class WelcomeScreen : MainActivitySimple(), TextureView.SurfaceTextureListener {

    /**
     * Exists only after onSurfaceTextureAvailable has run; any earlier read throws.
     */
    lateinit var mMediaPlayer: MediaPlayer
    var srcWidth = -1
    var srcHeight = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_screen)
        var textureView = findViewById<TextureView>(R.id.textureView)
        textureView.setSurfaceTextureListener(this)

        findViewById<Button>(R.id.signIn).setOnClickListener {
            // Unlike the fragment's sign-in launch, this intent carries no extra.
            startActivity(Intent(this, SignInActivity::class.java))
        }

        findViewById<Button>(R.id.getStarted).setOnClickListener {
            startActivity(Intent(this, HowItWorksActivity::class.java))
        }

        findViewById<Button>(R.id.signIn).typeface = Typeface.createFromAsset(assets, "fonts/hhgrotesk_bold.otf")

        findViewById<Button>(R.id.getStarted).typeface = Typeface.createFromAsset(assets, "fonts/hhgrotesk_bold.otf")

        findViewById<ImageView>(R.id.navButton).setOnClickListener {
            // mDrawerLayout comes from MainActivitySimple; Gravity.LEFT opens the drawer attached
            // to the left edge.
            mDrawerLayout.openDrawer(Gravity.LEFT)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // mMediaPlayer is lateinit and exists only if the surface ever became available.
        if (::mMediaPlayer.isInitialized) mMediaPlayer.release()
    }

    @Throws(IOException::class)
    fun getVideoData() {
        val retriever = MediaMetadataRetriever()
        retriever.release()
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        val surface = Surface(surfaceTexture)
        mMediaPlayer = MediaPlayer()
        mMediaPlayer.setVolume(0f, 0f)
        // Builds an android.resource URI from this package's name and the raw resource id, which
        // MediaPlayer resolves to the bundled video.
        mMediaPlayer.setDataSource(this, Uri.parse("android.resource://" + packageName + "/" + R.raw.zeel_video))
        mMediaPlayer.setSurface(surface)
        // Asynchronous prepare; start() is called from the prepared listener set below.
        mMediaPlayer.prepareAsync()

        val scaleX = 1F
        val scaleY = 1F

        val matrix = Matrix()
        // Identity scale about the view centre, so the video frame is drawn unchanged.
        matrix.setScale(scaleX, scaleY!!, width / 2f, height / 2f)

        val textureView = findViewById<TextureView>(R.id.textureView)
        textureView.setTransform(matrix)

        mMediaPlayer.setOnPreparedListener(MediaPlayer.OnPreparedListener { it.start() })

        // Loop: restart the media when it reaches the end.
        mMediaPlayer.setOnCompletionListener(MediaPlayer.OnCompletionListener { it.start() })
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first, so returning here from a later screen sets the
        // shared tracker back to INTRO.
        BookingFlowProcessTracker.currentState = State.INTRO
    }

    /**
     * True hands release of the SurfaceTexture to the TextureView; the player itself is released
     * in onDestroy.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }

}
