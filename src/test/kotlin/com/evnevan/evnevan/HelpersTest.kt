/*
 * Checks, under Robolectric, helpers used across the app: the notes database, image file naming
 * and gallery lookups, the content path helper, StringUtils, the size and music item animators,
 * BaseFragment's wiring to its presenter, and the default API callbacks. Content queries are
 * answered by cursors registered on the shadow content resolver, and animations run by idling the
 * main looper. NotesPresenter and NotesFragment form a minimal pair that exposes what BaseFragment
 * hands over.
 */
package com.evnevan.evnevan

import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import com.evnevan.evnevan.common.BaseFragment
import com.evnevan.evnevan.common.BasePresenter
import com.evnevan.evnevan.common.utils.EvneVanFileProvider
import com.evnevan.evnevan.common.utils.StringUtils
import com.evnevan.evnevan.common.utils.animators.SizeAnimator
import com.evnevan.evnevan.common.utils.image.CameraImageFile
import com.evnevan.evnevan.common.utils.image.GalleryImageFile
import com.evnevan.evnevan.interactors.api.APIInteractor
import com.evnevan.evnevan.interactors.api.BaseAPIInteractor
import com.evnevan.evnevan.interactors.database.DatabaseOpenHelper
import com.evnevan.evnevan.model.Category
import com.evnevan.evnevan.modules.muxer.MusicItemAnimator
import nucleus.factory.RequiresPresenter
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowLooper
import retrofit2.Call
import retrofit2.Response
import java.io.File
import java.util.concurrent.TimeUnit

/** The helpers that callers use. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun databaseCreatesTheNotesTable() {
        // Asking for a writable database creates the schema, so the notes table exists on first
        // use.
        val database = DatabaseOpenHelper(application).writableDatabase
        database.execSQL("INSERT INTO notes (text, creation_date) VALUES (?, ?)", arrayOf("first", "2026-12-17"))
        database.rawQuery("SELECT _id, text, creation_date FROM notes", null).use {
            assertTrue(it.moveToFirst())
            // The database assigns _id, and the first insert into the empty table gets 1.
            assertEquals(1, it.getInt(0))
            assertEquals("first", it.getString(1))
        }
    }

    @Test
    fun imageFilesAreNamedByTimeOrReadFromTheGallery() {
        val root = File(application.cacheDir, "photos").path + "/"
        val image = CameraImageFile(root)
        // Constructing CameraImageFile creates the root folder.
        assertTrue(File(root).isDirectory)
        // The name is eight date digits, an underscore, six time digits and .jpg.
        assertTrue(image.file.name.matches(Regex("\\d{8}_\\d{6}\\.jpg")))
        assertEquals(Uri.fromFile(image.file), image.uri)

        val picked = Uri.parse("content://com.example.gallery/images/7")
        // The resolver answers the picked URI with a one-row cursor that holds the file path in
        // the DATA column.
        shadowOf(application.contentResolver).setCursor(picked, ColumnCursor(MediaStore.Images.Media.DATA, "/sdcard/DCIM/7.jpg"))
        assertEquals("/sdcard/DCIM/7.jpg", GalleryImageFile(Intent().setData(picked), application.contentResolver).absolutePath)
        // A URI with no registered cursor gives a null path.
        assertNull(GalleryImageFile(Intent().setData(Uri.parse("content://com.example.gallery/none/1")), application.contentResolver).absolutePath)
        val withoutData = ColumnCursor(MediaStore.Images.Media.TITLE, "7")
        shadowOf(application.contentResolver).setCursor(picked, withoutData)
        // A cursor without the DATA column also gives null, and the helper must still close it.
        assertNull(GalleryImageFile(Intent().setData(picked), application.contentResolver).absolutePath)
        assertTrue(withoutData.isClosed)
    }

    @Test
    fun realPathComesFromTheDataColumnElseTheUriPath() {
        val uri = Uri.parse("content://com.example.gallery/videos/3")
        shadowOf(application.contentResolver).setCursor(uri, ColumnCursor("_data", "/sdcard/DCIM/3.mp4"))
        // A content URI is resolved through its _data column.
        assertEquals("/sdcard/DCIM/3.mp4", EvneVanFileProvider.getRealPathFromURI(application, uri))
        // A file URI gives its own path.
        assertEquals("/sdcard/clip.mp4", EvneVanFileProvider.getRealPathFromURI(application, Uri.parse("file:///sdcard/clip.mp4")))
    }

    @Test
    fun stringUtilsRules() {
        // An https link counts; an ftp link does not.
        assertTrue(StringUtils.containsHttp("see https://example.org"))
        assertFalse(StringUtils.containsHttp("ftp://example.org"))
        // Blank text and null both count as empty.
        assertTrue(StringUtils.isEmpty("  "))
        assertTrue(StringUtils.isEmpty(null))
        // isNull ignores surrounding spaces but needs the whole word, so nullable is not null.
        assertTrue(StringUtils.isNull(" null "))
        assertFalse(StringUtils.isNull("nullable"))
    }

    @Test
    fun animatorsMoveViewsAndRunTheirActions() {
        val view = View(application).apply { layoutParams = android.view.ViewGroup.LayoutParams(10, 10) }
        // Two animators on different axes run together; after a second of idling, both 100 ms
        // animations have reached their targets.
        SizeAnimator.ofInt(view, SizeAnimator.WIDTH, 10, 120).apply { duration = 100 }.start()
        SizeAnimator.ofInt(view, SizeAnimator.HEIGHT, 10, 60).apply { duration = 100 }.start()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(120, view.layoutParams.width)
        assertEquals(60, view.layoutParams.height)

        // A real cell_music_track layout is inflated, because the animator works on its
        // iconLayout.
        val cell = LayoutInflater.from(application).inflate(R.layout.cell_music_track, null)
        val icon = cell.findViewById<View>(R.id.iconLayout)
        val middle = mutableListOf<Float>()
        val end = mutableListOf<Float>()
        // Each Runnable records the icon's vertical offset when it runs: 400 midway and 0 at the
        // end, each called exactly once.
        MusicItemAnimator().createSingleStep(application, cell, Runnable { middle += icon.translationY },
            Runnable { end += icon.translationY }).start()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(listOf(400f), middle)
        assertEquals(listOf(0f), end)
    }

    /**
     * Keeps the Bundle passed to initData so the test can read it back.
     */
    class NotesPresenter : BasePresenter<NotesFragment>() {
        var data: Bundle? = null

        override fun initData(context: Context, data: Bundle?) {
            // super.initData runs first, so the base presenter still gets its context, which the
            // assertSame checks rely on.
            super.initData(context, data)
            this.data = data
        }
    }

    @RequiresPresenter(NotesPresenter::class)
    class NotesFragment : BaseFragment<NotesPresenter>() {
        var viewsSetUp = false

        /**
         * Borrows the splash layout, whose contentLayout lets setUpViews confirm that the view was
         * inflated.
         */
        override fun getLayoutId() = R.layout.activity_splash

        override fun setUpViews() {
            // view!! relies on setUpViews being called only after the fragment's view exists.
            viewsSetUp = view!!.findViewById<View>(R.id.contentLayout) != null
        }
    }

    @Test
    fun fragmentGetsItsLayoutItsPresentersDataAndItsViews() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = NotesFragment().apply { arguments = Bundle().apply { putString("note", "hello") } }
        // commitNow runs the fragment through creation immediately, so the checks below need no
        // looper idling.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        assertTrue(fragment.viewsSetUp)
        // The fragment's arguments reach the presenter as the Bundle given to initData.
        assertEquals("hello", fragment.presenter.data!!.getString("note"))
        assertSame(activity, fragment.presenter.context)
        // The presenter's context is the host activity, and its view is the fragment.
        assertSame(fragment, fragment.presenter.view)
    }

    @Test
    fun apiCallbacksReportSuccessTheServersDetailOrTheFallback() {
        // An anonymous subclass, since only the callbacks BaseAPIInteractor builds are under test.
        val interactor = object : BaseAPIInteractor<Category>(application) {}
        val answers = mutableListOf<Pair<Boolean, String?>>()
        val simple = object : APIInteractor.APIResponseSimpleCallback {
            override fun onResponse(success: Boolean, errorMessage: String?) {
                answers.add(Pair(success, errorMessage))
            }
        }
        // Any real Call works here: responses are handed to the callbacks directly and the call is
        // never executed.
        @Suppress("UNCHECKED_CAST")
        val call = APIInteractor.getUserAPIInteractor(application).postUserToken(
            com.evnevan.evnevan.model.User("t", null, "ANDROID", "35", "")) as Call<ResponseBody>
        val json = MediaType.parse("application/json")
        val callback = interactor.getDefaultSimpleCallback(simple, "Offline")
        callback.onResponse(call, Response.success(ResponseBody.create(json, "{}")))
        callback.onResponse(call, Response.error(409, ResponseBody.create(json, "{\"detail\":\"Already there\"}")))
        callback.onResponse(call, Response.error(500, ResponseBody.create(json, "oops")))
        callback.onFailure(call, RuntimeException())
        interactor.getDefaultSimpleCallback(simple).onFailure(call, RuntimeException())
        // Success gives (true, null); an error body with a detail gives that detail; an unreadable
        // body gives the response's own message, Response.error(); a failure gives the supplied
        // message, or the unknown-error string when none was supplied.
        assertEquals(listOf(Pair(true, null), Pair(false, "Already there"), Pair(false, "Response.error()"),
            Pair(false, "Offline"), Pair(false, application.getString(R.string.error_unknown))), answers)

        val entities = mutableListOf<Triple<Boolean, Any?, String?>>()
        val data = object : APIInteractor.APIResponseDataCallback {
            override fun onResponse(success: Boolean, any: Any?, errorMessage: String?) {
                entities.add(Triple(success, any, errorMessage))
            }
        }
        val category = Category("c1", "", "Chill", "Chill", "o", 1)
        @Suppress("UNCHECKED_CAST")
        val entityCallback = interactor.getEntityDataCallback(data)
        // The entity callback passes the parsed object through on success.
        entityCallback.onResponse(call as Call<Category>, Response.success(category))
        entityCallback.onResponse(call, Response.error(404, ResponseBody.create(json, "{\"detail\":\"Missing\"}")))
        // The default data callback reports failure with the supplied message even for a
        // successful [] body.
        interactor.getDefaultDataCallback(data, "Offline").onResponse(call, Response.success(ResponseBody.create(json, "[]")))
        assertEquals(listOf(Triple(true, category, null), Triple(false, null, "Missing"), Triple(false, null, "Offline")), entities)
    }

    /** One row with one column, as a media provider answers. */
    class ColumnCursor(private val column: String, private val value: String) : BaseCursor() {
        /**
         * The overridden methods forward to this one-row MatrixCursor; isClosed lets a test
         * confirm that the helper closed it.
         */
        private val cursor = MatrixCursor(arrayOf(column)).apply { addRow(arrayOf(value)) }

        override fun moveToFirst() = cursor.moveToFirst()
        override fun getColumnIndex(columnName: String) = cursor.getColumnIndex(columnName)
        override fun getString(columnIndex: Int): String = cursor.getString(columnIndex)
        override fun close() = cursor.close()
        override fun isClosed() = cursor.isClosed
    }
}
