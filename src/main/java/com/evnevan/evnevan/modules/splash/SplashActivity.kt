/*
 * Full-screen splash screen backed by SplashPresenter. onCreate sets up the rate-this-app prompt
 * and hides the system bars. On Android M and later it requests the INTERNET permission when that
 * is not granted and no rationale is due. The camera screen opens when onResume marks the
 * presenter accessible (navigation runs at once if the splash timer has already run out) or when a
 * result for the Play Services request code comes back RESULT_OK.
 */
package com.evnevan.evnevan.modules.splash

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import com.kobakei.ratethisapp.RateThisApp
import com.evnevan.evnevan.R
import com.evnevan.evnevan.common.BaseActivity
import com.evnevan.evnevan.common.Navigator
import kotlinx.android.synthetic.main.activity_splash.*
import nucleus.factory.RequiresPresenter

@RequiresPresenter(SplashPresenter::class)
class SplashActivity : BaseActivity<SplashPresenter>() {

    companion object {
        private const val PLAY_SERVICES_REQUEST_CODE  = 0
        private const val INTERNET_PERMISSION_REQUEST_CODE = 1
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun setUpViews(savedInstanceState: Bundle?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // init must set the prompt criteria before onCreate counts this launch toward them.
        RateThisApp.init(RateThisApp.Config(3, 3))
        RateThisApp.onCreate(this)

        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists only from KitKat (API 19), so older devices get
        // the same flags without it.
        val visibility = when{
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LOW_PROFILE
            }
            else -> {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LOW_PROFILE
            }
        }
        contentLayout.systemUiVisibility = visibility

        // Runtime permission checks apply only from Android M; below that the install-time grant
        // stands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                // When a rationale should be shown, no request is made and no rationale is
                // displayed either.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.INTERNET )) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.INTERNET), INTERNET_PERMISSION_REQUEST_CODE)
                }
            }
        }
    }

    /**
     * Only the Play Services request code with RESULT_OK moves on; any other code or result leaves
     * the splash open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            PLAY_SERVICES_REQUEST_CODE ->{
                if (resultCode == RESULT_OK){
                    navigateToMainActivity()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode){
            INTERNET_PERMISSION_REQUEST_CODE->{
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The presenter's setter navigates at once if the splash timer already ran out; otherwise
        // the timer callback navigates when it fires.
        presenter.mainActivityAccessible = true
    }

    /**
     * Reached from the presenter's two paths and from onActivityResult; it opens the camera screen
     * through Navigator.
     */
    fun navigateToMainActivity(){
        Navigator.startCameraActivity(this)
    }
}
