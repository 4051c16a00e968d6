/*
 * Shows a swipeable gallery of image and video pages for one meta id, built from the IndexModel
 * read from that id's directory. prepare loads the data, builds one ImageVideoData per arMap
 * entry, installs a GalleryItemPagerAdapter, sets up the page indicator tabs, and creates share
 * and download click listeners. Those listeners share the adapter's dataSource list and a
 * SelectedPageHolder with the pager. Every page change goes through selectPage, which records the
 * position, loads or resumes media on that page, pauses its neighbours and unloads pages further
 * away. The mute switch pushes its state to every page, and changing canPlayback re-runs
 * selectPage on the current page.
 */
package com.lanreno.app.gallery

import android.Manifest.permission
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.provider.MediaStore
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager
import com.lanreno.app.TextureLoader
import com.lanreno.app.api.IndexModel
import com.lanreno.app.getIDDirectoryURL
import com.lanreno.app.getIntPartOfQR
import com.lanreno.app.readDataFromIDDirectory
import com.lanreno.app.toast
import com.google.android.material.tabs.TabLayout
import java.io.File

/**
 * Вью пейджер для слайдера видео/изображений
 */
class GalleryItemViewPager: ViewPager,
    CompoundButton.OnCheckedChangeListener {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Stays null until prepare succeeds, because only initDownloaderListener assigns it, and only
     * when a GalleryItemPagerAdapter is set.
     */
    var downloadListener: DownloadListener? = null
    var shareListener: ShareListener? = null
    var onMute: ((v:CompoundButton, isMute:Boolean) -> Any)? = null

    /**
     * In selectPage, a page whose index differs from the selected one by less than this value
     * keeps its media but is paused. With 2, that is the pages at ±1; pages at distance 2 or more
     * are unloaded.
     */
    val unloadDistance: Int = 2
    /**
     * prepare resets this to true, and initDataSource copies it into each new ImageVideoData, so
     * freshly built pages start muted.
     */
    var isMuted: Boolean = true
    var metaId: Int = 0

    /**
     * The same instance is handed to ShareListener and DownloadListener. Because selectPage writes
     * the position here, those listeners act on the visible page without holding a reference to
     * the pager.
     */
    val selectedPageHolder: SelectedPageHolder = SelectedPageHolder()
    private var _canPLaybak: Boolean = true

    // Хранилище данных
    var data: IndexModel? = null

    //region public values
    var canPlayback: Boolean

        get() = _canPLaybak

        set(value) {
            // The current page is re-evaluated only when the flag actually changes. selectPage
            // gets the new value as an argument, so assigning _canPLaybak afterwards does not
            // affect that call.
            if (_canPLaybak != value) {
                if (adapter is GalleryItemPagerAdapter) {
                    val adapter = adapter as GalleryItemPagerAdapter
                    selectPage(adapter.currentPageIndex, value)
                }
            }
            _canPLaybak = value
        }
    //endregion public values

    class SelectedPageHolder() {
        /**
         * Starts at 0, which matches the pager's first page before any onPageSelected arrives.
         */
        var selectedPage: Int = 0
    }

    /**
     * On click, shares the selected page's video file through a FileProvider content URI and a
     * system chooser.
     */
    class ShareListener(val selectedPageHolder: SelectedPageHolder, val dataSource: ArrayList<ImageVideoData>)
        : OnClickListener {

        override fun onClick(v: View?) {

            var data = dataSource[selectedPageHolder.selectedPage]
            val path = data.videoPath.toString()

            // FileProvider only builds the URI when the authority matches a provider declared in
            // the manifest and the file lies in its configured paths. Otherwise it throws
            // IllegalArgumentException.
            val videoUri = FileProvider.getUriForFile(
                v!!.context,
                "com.lanreno.app.provider",
                File(path));

            // Share video by sending URI
            val share = Intent()
            share.setAction(Intent.ACTION_SEND)
            share.putExtra(Intent.EXTRA_STREAM, videoUri)
            // Without this grant, the receiving app could not read the content URI.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            share.setType("video/*")

            v.context.startActivity(Intent.createChooser(share, "Share video to.."))
        }
    }

    /**
     * Copies the selected page's image into the public Pictures directory and registers it with
     * MediaStore. If WRITE_EXTERNAL_STORAGE is not granted, it asks for it first.
     */
    class DownloadListener(val selectedPageHolder: SelectedPageHolder, val dataSource: ArrayList<ImageVideoData>)
        : OnClickListener {

        /**
         * Request code used both when requesting the permission and when matching the result in
         * the callback.
         */
        val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 334;

        override fun onClick(v: View?) {

            // Ignores clicks when the recorded page is outside the list, for example when the list
            // is empty.
            if (selectedPageHolder.selectedPage < 0 || selectedPageHolder.selectedPage >= dataSource.size)
            {
                return;
            }

            if (dataSource[selectedPageHolder.selectedPage]==null){
                return;
            }

            var imagePath = dataSource[selectedPageHolder.selectedPage].imagePath

            var srcFile = File(imagePath)
            var fileName = File(imagePath).getName()

            val dir: File = srcFile.getParentFile()

            val dirId = dir.name

            // Example: for an image at .../<dirId>/a.jpg, the destination name becomes
            // "<getIntPartOfQR(dirId)>_a.jpg".
            fileName = getIntPartOfQR(dirId).toString() + "_" + fileName

            val cannonicalSD= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).canonicalPath
            var destFile = File(cannonicalSD, fileName)

            // Returns silently when the click has no view. Everything below needs its context.
            val context = v?.context ?: return

            // A missing source file produces a toast and stops before any permission prompt is
            // shown.
            if (!(srcFile.exists() && srcFile.isFile)) {
                val s = context.getString(com.lanreno.app.R.string.photo_not_found)
                toast(context, s);
                return;
            }

            // Overwrites any existing destination file, then inserts it into MediaStore. Any
            // exception is reported as a toast of its message instead of propagating.
            val saveToGalleryDelegate = {
                try {
                    srcFile.copyTo(destFile, true)

                    MediaStore.Images.Media.insertImage(context.contentResolver, destFile.canonicalPath, fileName, "Image of " + fileName)
                    val s = context.getString(com.lanreno.app.R.string.photo_has_been_saved)
                    toast(context, s);

                } catch (e:Exception){
                    val s = e.localizedMessage
                    toast(context, s);
                }

            }

            // Builds the callback that saves the image only when the request code matches and the
            // first result is PERMISSION_GRANTED (0). A denial or an empty result does nothing.
            val getDelegateIfPermissionGranted = {
                ActivityCompat.OnRequestPermissionsResultCallback {
                    requestCode:Int, permissions:Array<out String>, grantResults:IntArray ->
                        when(requestCode) {
                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE -> {

                                if (grantResults.isNotEmpty() && grantResults[0] == 0) {
                                    saveToGalleryDelegate()
                                }
                            }
                        }

                    }
            }

            // When the permission is missing, the callback is stored in
            // GalleryActivity.permissionsResultCallback, and the save happens only if that
            // callback is invoked with a granted result. The context must be an Activity for the
            // cast below.
            if (ContextCompat.checkSelfPermission(v!!.context, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                (context as? GalleryActivity)?.permissionsResultCallback = getDelegateIfPermissionGranted()
                // When the system asks for a rationale, a non-cancelable dialog is shown, and its
                // only button issues the permission request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, permission.WRITE_EXTERNAL_STORAGE)){
                    val alertDialogBuilder = AlertDialog.Builder(v.context)
                    alertDialogBuilder.setCancelable(false)
                    alertDialogBuilder.setMessage(context.getString(com.lanreno.app.R.string.storage_permission_denied))
                    alertDialogBuilder.setPositiveButton(context.getString(com.lanreno.app.R.string.storage_open_permissions),
                        { dialog:DialogInterface?, which:Int -> ActivityCompat.requestPermissions(context, arrayOf(permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) })
                    alertDialogBuilder.show();
                } else {
                    ActivityCompat.requestPermissions(context, arrayOf(permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            } else {
                // Permission is already held, so the save runs immediately.
                saveToGalleryDelegate()
            }

        }
    }

    /**
     * Обновляем состояние переключателя
     */
    override fun onCheckedChanged(
        v: CompoundButton?,
        isChecked: Boolean) {

        // A checked switch means sound on, so the muted state is its inverse.
        this.isMuted = !isChecked

        if (adapter is GalleryItemPagerAdapter){

            val adapter = adapter as GalleryItemPagerAdapter
            val dataSource = adapter.dataSource

            Log.e("sound", "mute: " + (!isChecked) + " " + getIntPartOfQR(dataSource[0].fullModel.meta.id));
            // Applies the mute state both to the stored item and to the page's player through the
            // adapter, for every page.
            for ((index, data) in dataSource.withIndex()) {
                data.isMuted = !isChecked
                adapter.mute(!isChecked,index)
            }

        }

        // When sound is turned on, every other view holder in the hosting activity's adapter is
        // muted and has its switch unchecked. Only the switch that fired stays on.
        if (!isMuted && this.context is GalleryActivity){
            val context = this.context as GalleryActivity
            if (context.adapter != null){

                val adapter = context.adapter!!
                for(holder in adapter.viewHolders) {
                    if (holder != null && holder.muteButton != v) {

                        holder.pageViewController.isMuted = true
                        holder.muteButton.isChecked = false

                    }
                }
            }
        }

    }

    /**
     * Подготовка галереи к использованию
     */
    public fun prepare(id:Int){

        // Mute is reset before the data is built so that initDataSource creates muted items.
        this.metaId = id
        this.isMuted = true

        // If the directory data cannot be read, nothing else is initialised. The adapter and
        // listeners keep whatever they held before, which is null on the first call.
        if (!initData(id)){
            return;
        }

        // initAdapter must run before the share and download setup, because both read
        // adapter.dataSource.
        initAdapter(id)
        initChangePageListener()
        initShareListener()
        initDownloaderListener()

    }

    //region int stuff

    fun deinitAdapter() {
        setAdapter(null)
    }

    fun deinitData() {
        data = null
    }

    fun initData(metaId: Int): Boolean {
        // data becomes null when readDataFromIDDirectory returns null, and the return value
        // reports that.
        data = readDataFromIDDirectory(context, metaId)
        return data != null
    }

    /**
     * Создает адаптер по загруженным данным и настраивает индикаторы страниц
     */
    fun initAdapter(nmetaId: Int) {

        // The indicators are looked up in the grandparent view, so the pager must sit two levels
        // inside a ViewGroup that contains pageIndecatorsContainer. Example: 17 or more pages
        // gives scrollable tabs. Exactly 1 page hides them with INVISIBLE, which keeps their
        // layout space. Zero or 2 to 16 pages gives fixed, visible tabs.
        var dataSource = initDataSource(nmetaId);

        // Создаем адаптер
        val adapter = GalleryItemPagerAdapter(context, dataSource)

        // устанавливаем адаптер для ViewPager
        setAdapter(adapter)

        if (dataSource.count() > 16)
        {
            // Если страниц больше 16, включаем скролл индикаторов
            val pageIndicators = (parent.parent as ViewGroup)
                .findViewById<View>(R.id.pageIndecatorsContainer)
                .findViewById<TabLayout>(R.id.pageIndicators);
            pageIndicators.tabMode = TabLayout.MODE_SCROLLABLE;
            pageIndicators.visibility = View.VISIBLE;
        }
        else
        {
            if (dataSource.count() == 1)
            {
                val pageIndicators = (parent.parent as ViewGroup)
                    .findViewById<View>(R.id.pageIndecatorsContainer)
                    .findViewById<TabLayout>(R.id.pageIndicators);
                pageIndicators.visibility = View.INVISIBLE;
            }
            else
            {

                val pageIndicators = (parent.parent as ViewGroup)
                    .findViewById<View>(R.id.pageIndecatorsContainer)
                    .findViewById<TabLayout>(R.id.pageIndicators);
                pageIndicators.tabMode = TabLayout.MODE_FIXED;
                pageIndicators.visibility = View.VISIBLE;
            }
        }
    }

    /**
     * For each arMap entry, the image path is the mediaTable entry at marker_i, and the video path
     * is the entry at the first mediaContent index. Both are resolved to canonical paths under the
     * id directory. If data is null the list is empty; arMap and mediaTable must be non-null and
     * mediaContent non-empty, or this throws.
     */
    fun initDataSource(metaId: Int): ArrayList<ImageVideoData> {

        val dataList = ArrayList<ImageVideoData>()
        if (data == null) {
            return dataList
        }
        val root = getIDDirectoryURL(context, metaId)

        for (assingModel in data!!.arMap!!) {
            val imgPath = File(root,
                data!!.mediaTable!!.elementAt(assingModel.marker_i).relativePath).canonicalPath;
            val videoPath = File(root, data!!.mediaTable!!.elementAt(assingModel.mediaContent[0].toInt()).relativePath).canonicalPath;
            // Every item gets the current isMuted value and a reference to the same IndexModel.
            dataList.add(ImageVideoData(imgPath, videoPath, metaId, isMuted, data!!))
        }

        return dataList
    }

    fun initChangePageListener(){

        // Only onPageSelected acts. It forwards the new position with the current canPlayback
        // value.
        addOnPageChangeListener(object : OnPageChangeListener {


            override fun onPageSelected(position: Int) {

                selectPage(position, canPlayback);

            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }
        });

    }

    fun initShareListener() {
        if (adapter is GalleryItemPagerAdapter) {
            val adapter = adapter as GalleryItemPagerAdapter
            // Receives the same list object the adapter uses, so its indices match the pager's
            // pages.
            shareListener = ShareListener(selectedPageHolder, adapter.dataSource)
        }
    }

    fun initDownloaderListener() {
        if (adapter is GalleryItemPagerAdapter) {
            val adapter = adapter as GalleryItemPagerAdapter
            downloadListener = DownloadListener(selectedPageHolder, adapter.dataSource)
        }
    }

    /**
     * Установка видимой страницы и выполнение действий по действиям пейджера
     * кнопки паузы и плей при выходе со страницы его то ставить на паузу
     * контроль последовательной загрузки страниц документа
     */
    fun selectPage(position: Int, canPlayback:Boolean) {

        // Recorded before the adapter check, so share and download follow the page even if another
        // adapter type is set.
        selectedPageHolder.selectedPage = position

        Log.e("onPageSelected($position,$canPlayback)", "---------------------------------------------------")

        if (adapter is GalleryItemPagerAdapter) {

            val adapter = adapter as GalleryItemPagerAdapter
            adapter.currentPageIndex = position
            val dataSource = adapter.dataSource

            var imageIsPreparedStateLog = "imageIsPreparedState["

            for ((index, data) in dataSource.withIndex()) {

                // Pages without bound views have nothing to load or unload. They appear as -1 in
                // the log and are skipped.
                if (data.viewsReference == null){ imageIsPreparedStateLog+=" -1" ; continue}

                val vc = data.viewsReference!!
                imageIsPreparedStateLog += " " + vc.imageIsPreparedState
                if (index == position) {

                    val path = dataSource[position].imagePath
                    // The image's size is read from its file and passed to loadVideo for the
                    // selected page.
                    val size = TextureLoader.readSize(path, Int.MAX_VALUE)

                    // показываем (0 - не загружено)
                    if (vc.imageIsPreparedState == 0) {

                        // An unloaded image (state 0) is loaded, and its view is faded to alpha 1
                        // once loading completes.
                        adapter.loadImage(position) {
                            adapter.fadeTo(vc.imageView, 1f, 0, 300, null);
                        };
                    }

                    // The state codes used here are 0 for not loaded, 2 for playing and 3 for
                    // paused. With playback allowed, 0 starts loading and 3 resumes; any other
                    // state is left alone. With playback off, only a playing video is paused.
                    if (canPlayback) {


                        if (vc.videoIsPreparedState == 0) {
                            Log.e("loadVideo($index)","selectedPage = $position Загружаем видос")
                            adapter.loadVideo(position, null, size);
                        } else if (vc.videoIsPreparedState == 3) {
                            // 3 - видео на паузе
                            Log.e("resumeVideo($index)","selectedPage = $position снимаем с паузы")
                            adapter.resumeVideo(position);
                        }

                    } else {
                        // 2 - видео воспроизводится
                        if (vc.videoIsPreparedState == 2) {
                            Log.e("pauseVideo($index)","selectedPage = $position Выключаем видео (ставим на паузу)")
                            adapter.pauseVideo(index);
                        }
                    }

                } else {

                    // Example: position 5 with unloadDistance 2 keeps indices 4 and 6 (3 < index <
                    // 7), pausing them if they are playing. Indices 0 to 3 and 7 onward have their
                    // loaded video and image unloaded.
                    if (index > position - unloadDistance && index < position + unloadDistance) {
                        if (vc.videoIsPreparedState == 2) {
                            Log.e("pauseVideo($index)","selectedPage = $position Выключаем видео (ставим на паузу)")
                            adapter.pauseVideo(index);
                        }
                    } else {

                        if (vc.videoIsPreparedState != 0) {
                            adapter.unloadVideo(index);
                        }

                        if (vc.imageIsPreparedState != 0) {
                            adapter.unloadImage(index);
                        }
                    }
                }

            }

            imageIsPreparedStateLog += " ]"
            Log.e("onPageSelected($position,$canPlayback)", imageIsPreparedStateLog);
        }
    }

    /**
     * Остановка текущего видео
     */
    fun stopCurrentVideo() {
        // Uses the pager's currentItem, not selectedPageHolder.
        val position = currentItem

        stopVideo(position);
    }

    /**
     * Остановка видео на указанной странице
     */
    fun stopVideo(position:Int) {

        if (adapter is GalleryItemPagerAdapter){
            val adapter = adapter as GalleryItemPagerAdapter
            val dataSource = adapter.dataSource

            // Returns quietly when the page has no bound views or no media player. The player is
            // stopped, not released.
            if (dataSource[position]==null) return;
            if (dataSource[position].viewsReference==null) return;

            if (dataSource[position].viewsReference!!.mediaPLayer != null) {
                dataSource[position].viewsReference!!.mediaPLayer!!.stop()
            }

        }
    }

    //endregion int stuff

}
