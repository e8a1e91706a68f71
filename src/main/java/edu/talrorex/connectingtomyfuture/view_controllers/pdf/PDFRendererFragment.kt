package edu.talrorex.connectingtomyfuture.view_controllers.pdf

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.text.InputType
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.chrisbanes.photoview.PhotoView

import edu.talrorex.connectingtomyfuture.R
import edu.talrorex.connectingtomyfuture.misc.RVItemVerticalSpace
import edu.talrorex.connectingtomyfuture.misc.SwipeToDeleteCallback
import edu.talrorex.connectingtomyfuture.model_controllers.NotesJSONController
import edu.talrorex.connectingtomyfuture.model_controllers.PDFController
import edu.talrorex.connectingtomyfuture.models.PagesNotes

import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.Locale

import org.jetbrains.anko.windowManager

class PDFRendererFragment : Fragment() {

    /**
     * onAttach throws unless the host activity implements this interface.
     */
    interface PdfRendererFragmentInterface { //must be implemented by container activity
        fun reDownloadPDFDueToPDFRenderError()
        fun enableNextPreviousButtons(index: Int, pageCount: Int)
    }

    private var _listener: PdfRendererFragmentInterface? = null

    private lateinit var _photoView: PhotoView
    /**
     * Nothing shown here sets this flag, so it is always false and page numbers are always
     * adjusted.
     */
    private var _skipPageNumberAdjust = false

    private var _initialPageIndex =  0

    /**
     * * For openRenderer() and closeRenderer()
     */
    private lateinit var _fileDescriptor: ParcelFileDescriptor
    private lateinit var _pdfRenderer: PdfRenderer
    private lateinit var currentPage: PdfRenderer.Page
    private var _recyclerViewAdapter: PDFNotesRecyclerViewAdapter? = null
    private var _itemTouchHelper: ItemTouchHelper? = null
    private var _isAddNoteViewVisible = false
    private var openNotesView: Boolean = false

    /**
     * * For onSaveInstanceState() & onViewCreated()
     */
    private val _stateCurrentpageIndex = "current_page_index"

    private var pageIndex: Int = _initialPageIndex

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is PdfRendererFragmentInterface) {
            _listener = context
        } else {
            throw RuntimeException("$context must implement pdfRendererFragmentInterface")
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_pdfrenderer, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if(context == null) return

        // configure RecyclerView layout
        requireView().findViewById<RecyclerView>(R.id.pdfFragmentNoteRecyclerView).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        val itemSpaceDecoration = RVItemVerticalSpace()
        itemSpaceDecoration.verticalSpacingDecoration(5)
        requireView().findViewById<RecyclerView>(R.id.pdfFragmentNoteRecyclerView).addItemDecoration(itemSpaceDecoration)

        // ensure addNoteView has zero height and is not visible
        changeHeightOfAddNoteView(0)

        /**
         * * Bind views
         */
        // Retain view references.
        _photoView = view.findViewById(R.id.pdfFragmentPhotoView)

        // Show the first page by default.
        pageIndex = savedInstanceState?.getInt(_stateCurrentpageIndex, _initialPageIndex) ?: _initialPageIndex

        arguments?.let {
            // The argument sets only the first page; an index restored from saved state is kept.
            if (savedInstanceState == null) {
                if (Locale.getDefault().displayLanguage == "español")  {
                    // The argument is a display page number, so the Spanish offset of 3 is added
                    // back to reach the PDF index. For example, page 5 opens index 8.
                    pageIndex = it.getInt("pageNumber", 1) + 3
                } else {
                    pageIndex = it.getInt("pageNumber", 1)
                }
            }
            openNotesView = it.getBoolean("openNotesView")
        }

        // listen for Enter button; if pressed, save note
        requireView().findViewById<EditText>(R.id.pdfFragmentNewNoteEditText).setOnEditorActionListener { _, actionId, _ ->
            // only save non empty notes
            if(actionId == EditorInfo.IME_ACTION_DONE && requireView().findViewById<EditText>(R.id.pdfFragmentNewNoteEditText).text.toString() != "") {
                // The note is stored under the display page number, not the raw index, so the same
                // key is used by fetchNotesForPage in openAddNoteView and in the page-turn
                // methods.
                NotesJSONController.saveNoteForPage(
                    requireContext(),
                    getCorrectDisplayPageNumber(),
                    Calendar.getInstance().time,
                    requireView().findViewById<EditText>(R.id.pdfFragmentNewNoteEditText).text.toString()
                )

                // The list is rebuilt from storage after saving, so it shows exactly what was
                // persisted.
                buildRecyclerView(NotesJSONController.fetchNotesForPage(requireContext(), getCorrectDisplayPageNumber()))
                requireView().findViewById<EditText>(R.id.pdfFragmentNewNoteEditText).text.clear()
                closeSoftKeyboard()
                true
            }
            else {
                false
            }
        }

        // listen for Cancel button
        requireView().findViewById<Button>(R.id.pdfFragmentCancelNoteButton).setOnClickListener {
            // The first press only clears typed text. A press on an empty field closes the panel.
            if(requireView().findViewById<EditText>(R.id.pdfFragmentNewNoteEditText).text.toString() != "") {
                requireView().findViewById<EditText>(R.id.pdfFragmentNewNoteEditText).text.clear()
            } else {
                closeAddNoteView()
            }

        }

        // open the notes view on draw when it was requested through the arguments
        view.viewTreeObserver.addOnDrawListener {

            // The draw listener fires on every frame. The flag is cleared after the first pass, so
            // the notes view opens only once per request from the arguments.
            if (openNotesView) {
                openAddNoteView()
            }

            openNotesView = false
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            // The renderer is opened here and closed in onStop, so the file descriptor is held
            // only while the fragment is visible. A failed open asks the activity to download the
            // PDF again.
            openRenderer(activity)
            renderPage(pageIndex)
        } catch (e: IOException) {
            _listener?.reDownloadPDFDueToPDFRenderError()
        }
    }

    override fun onStop() {
        try {
            closeRenderer()
        } catch (ex: IOException) {
            print(ex.toString())
        }

        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the index actually rendered, not the requested pageIndex. This requires that the
        // renderer has opened a page.
        outState.putInt(_stateCurrentpageIndex, currentPage.index)
        super.onSaveInstanceState(outState)
    }

    /**
     * * Sets up a [PdfRenderer] and related resources.
     */
    @Throws(IOException::class)
    private fun openRenderer(context: Context?) {
        // Without a context nothing is opened, so the lateinit renderer fields stay uninitialized
        // and renderPage would fail.
        context ?: return

        // copy the bundled PDF from the assets if it has not been saved yet
        val file = PDFController.getPDFFile(context)
        // The asset is copied only when the file is missing. An existing file, even a partial one,
        // is opened as is.
        if (!file.exists()) {
            val asset = context.assets.open(getString(R.string.pdf_file_name))

            val output = FileOutputStream(file)
            val buffer = ByteArray(1024)
            var size = asset.read(buffer)

            while (size != -1) {
                output.write(buffer, 0, size)
                size = asset.read(buffer)
            }
            asset.close()
            output.close()
        }

        // Read-only access is enough, because PdfRenderer only reads the document.
        _fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)

        // This is the PdfRenderer we use to render the PDF.
        _pdfRenderer = PdfRenderer(_fileDescriptor)

        // Open the requested page initially
        currentPage = _pdfRenderer.openPage(pageIndex)
    }

    /**
     * * Closes the [PdfRenderer] and related resources.
     */
    @Throws(IOException::class)
    private fun closeRenderer() {
        // Each close is guarded because openRenderer can stop partway, leaving later fields
        // uninitialized. Pages are closed before the renderer, and the renderer before its
        // descriptor.
        if (this::currentPage.isInitialized) {
            currentPage.close()
        }
        if (this::_pdfRenderer.isInitialized) {
            _pdfRenderer.close()
        }
        if (this::_fileDescriptor.isInitialized) {
            _fileDescriptor.close()
        }
    }

    /**
     * Renders a PDF into a bitmap
     * given a desired page
     */
    private fun renderPage(index: Int) {
        val pageCount = _pdfRenderer.pageCount
        // Returns before the current page is closed, so currentPage stays open and valid when the
        // request is out of range.
        if (pageCount <= index) {
            return
        }

        // Close the current page before opening another one.
        currentPage.close()

        // Use `openPage` to open a specific page in PDF.
        currentPage = _pdfRenderer.openPage(index)

        // Renders at three times the page's point size so zooming in PhotoView stays sharp. A
        // 600×800 page gives an 1800×2400 ARGB bitmap, about 17 MB.
        val width = currentPage.width * 3
        val height = currentPage.height * 3

        // Important: the destination bitmap must be ARGB (not RGB).
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        // Here, we render the page onto the Bitmap.
        // To render a portion of the page, use the second and third parameter. Pass null to render the whole page.
        // Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

        // Display the page
        _photoView.setImageBitmap(bitmap)
        updateUi()
    }

    /**
     * Updates the controls and text depending on state.
     */
    private fun updateUi() {
        val index = currentPage.index
        val pageCount = _pdfRenderer.pageCount

        _listener?.enableNextPreviousButtons(index, pageCount)

        val correctPageNumber = getCorrectDisplayPageNumber()
        // Display numbers of zero or below fall before page 1 and get a language-specific title
        // instead of a number.
        if (correctPageNumber > 0) {
            (requireActivity() as AppCompatActivity).supportActionBar?.subtitle = "Page $correctPageNumber"
        } else {
            if (Locale.getDefault().displayLanguage == "español") {
                (requireActivity() as AppCompatActivity).supportActionBar?.subtitle = "Introducción"
            } else {
                (requireActivity() as AppCompatActivity).supportActionBar?.subtitle = "Preface"

            }
        }

    }

    private fun closeSoftKeyboard() {
        if (activity != null) {
            //hide soft keyboard, if visible
            val inputMethodManager =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
            view?.clearFocus()
        }
    }

    /**
     * Does nothing when the panel is already hidden.
     */
    private fun closeAddNoteView() {
        // hide add note view layout
        if (_isAddNoteViewVisible) {
            changeHeightOfAddNoteView(0)

            //hide soft keyboard, if visible
            closeSoftKeyboard()

            _isAddNoteViewVisible = false
        }
    }

    private fun openAddNoteView() {  // shows addNoteView on top of current page and re-positions the pdfView accordingly
        if (!_isAddNoteViewVisible) { // don't repeat if already visible

            context ?: return

            val pagesNotes = NotesJSONController.fetchNotesForPage(requireContext(), getCorrectDisplayPageNumber()) // retrieve notes json model from file
            // find screen's height in pixels
            val size= DisplayMetrics()
            requireContext().windowManager.defaultDisplay.getMetrics(size)

            // The notes panel takes 40% of the screen height. On a 2000-pixel-high display that is
            // 800 pixels.
            changeHeightOfAddNoteView((size.heightPixels * 0.4).toInt())
            buildRecyclerView(pagesNotes)

            _isAddNoteViewVisible = true
        }
    }

    private fun buildRecyclerView(dataSet: PagesNotes?) {
        context ?: return;

        // prepare the view and adapter to receive new data
        _recyclerViewAdapter = null
        // The old adapter and swipe helper are detached first, so no helper stays attached to the
        // RecyclerView from an earlier build.
        requireView().findViewById<RecyclerView>(R.id.pdfFragmentNoteRecyclerView).adapter = null
        _itemTouchHelper?.attachToRecyclerView(null)
        _itemTouchHelper = null
        // update the width of the recyclerview to match the width of the photoview
        val pdfPhotoWidth = requireView().findViewById<PhotoView>(R.id.pdfFragmentPhotoView).width
        val layoutParams = requireView().findViewById<RecyclerView>(R.id.pdfFragmentNoteRecyclerView).layoutParams
        // Reads the PhotoView width as currently laid out. Before the first layout pass this is 0.
        layoutParams.width = pdfPhotoWidth
        requireView().findViewById<RecyclerView>(R.id.pdfFragmentNoteRecyclerView).layoutParams = layoutParams

        val recyclerViewAdapter = PDFNotesRecyclerViewAdapter(requireContext(), dataSet, this@PDFRendererFragment)
        _recyclerViewAdapter = recyclerViewAdapter
        requireView().findViewById<RecyclerView>(R.id.pdfFragmentNoteRecyclerView).adapter = recyclerViewAdapter

        context ?: return
        // swipe to delete note function
        val swipeHandler = object: SwipeToDeleteCallback(requireContext()) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The adapter captured here is the one built in this call, so swipes always act on
                // the current page's notes.
                recyclerViewAdapter.removeAt(viewHolder.adapterPosition)
            }
        }

        val swipeTouchHelper = ItemTouchHelper(swipeHandler)
        _itemTouchHelper = swipeTouchHelper

        swipeTouchHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.pdfFragmentNoteRecyclerView))
        // no suggestions while typing a note
        requireView().findViewById<EditText>(R.id.pdfFragmentNewNoteEditText).inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    }

    private fun changeHeightOfAddNoteView(newHeight: Int) {
        val addNoteLinearLayout = requireView().findViewById<LinearLayout>(R.id.pdfFragmentAddNoteLinearLayout)
        val layoutParams = addNoteLinearLayout.layoutParams
        // Setting the layout params again triggers a new layout pass. A height of 0 is what hides
        // the panel.
        layoutParams.height = newHeight
        addNoteLinearLayout.layoutParams = layoutParams // resize linearlayout to newHeight of screen

        // animate constraintlayout using layouttransitiontype to move photoview out of the way
        requireView().findViewById<ConstraintLayout>(R.id.pdfFragmentConstraintLayout).layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        // Enabling CHANGING on both layouts animates the height change and the PhotoView moving
        // aside.
        addNoteLinearLayout.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
    }

    fun previousPage() {
        context ?: return;
        closeSoftKeyboard()

        if (_isAddNoteViewVisible) {
            requireView().findViewById<EditText>(R.id.pdfFragmentNewNoteEditText).text.clear()
            // The notes for the neighbouring page are loaded before renderPage moves currentPage,
            // so the display number is shifted by one here by hand.
            val pagesNotes = NotesJSONController.fetchNotesForPage(requireContext(), getCorrectDisplayPageNumber() - 1) // retrieve notes json model from file
            buildRecyclerView(pagesNotes)
        }
        // renderPage returns without change when the index is at or beyond the page count, so the
        // last page stays shown.
        renderPage(currentPage.index - 1)
    }

    fun nextPage() {

        context ?: return;

        closeSoftKeyboard()

        if (_isAddNoteViewVisible) {
            requireView().findViewById<EditText>(R.id.pdfFragmentNewNoteEditText).text.clear()
            // Same ordering as in previousPage: the notes are fetched for the next display number
            // before the page itself changes.
            val pagesNotes = NotesJSONController.fetchNotesForPage(requireContext(), getCorrectDisplayPageNumber() + 1) // retrieve notes json model from file
            buildRecyclerView(pagesNotes)
        }
        renderPage(currentPage.index + 1)
    }

    fun addNoteButtonPressed() {

        requireView().findViewById<EditText>(R.id.pdfFragmentNewNoteEditText).text.clear()

        if (_isAddNoteViewVisible) {
            closeAddNoteView()
        } else {
            openAddNoteView()
        }
    }

    /**
     * Maps the zero-based PDF page index to the number shown to the user and used as the key for
     * stored notes. With a Spanish display language, index 10 becomes page 7; otherwise it becomes
     * page 2. Zero or less means a page before the numbered content.
     */
    private fun getCorrectDisplayPageNumber(): Int {
        // When set, the raw page index is returned unchanged, so notes and subtitles would be
        // keyed by index rather than by the adjusted number.
        if(_skipPageNumberAdjust) {
            return currentPage.index
        }

        var displayPageNumber = currentPage.index
        if (Locale.getDefault().displayLanguage == "español") {
            displayPageNumber -= 3
        } else {
            displayPageNumber -= 8
        }
        return displayPageNumber
    }

}
