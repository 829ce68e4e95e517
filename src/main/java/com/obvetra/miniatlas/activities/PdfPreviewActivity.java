/*
 * Shows one PDF as swipeable pages in a ViewPager, together with a typed page-number field and
 * previous/next arrows that stay in step with the pager. The PDF is either a logolink file or the
 * PDF of an article page in a book, chosen by the intent extras. All three ways of moving
 * (swiping, tapping an arrow, typing a number) write the zero-based index mCurrentPage and then
 * refresh the arrows and the field. A selected arrow means there is no page further that way, and
 * taps on a selected arrow are ignored. The renderer is opened in onCreate, shared with the
 * adapter, and closed in onDestroy.
 */
package com.obvetra.miniatlas.activities;

import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.adapters.PdfPagerAdapter;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.utilities.Utils;
import com.obvetra.miniatlas.views.ViewPager;

import java.io.File;

public class PdfPreviewActivity extends BaseActivity {

    /**
     * Intent extra keys. When LOGOLINK_PDF is present it takes precedence, and its string value
     * picks the file; otherwise ARTICLE_PAGE and BOOK_PAGE select the article PDF.
     */
    public static String ARTICLE_PAGE = "ARTICLE_PAGE";
    public static String BOOK_PAGE = "BOOK_PAGE";
    /**
     * Bundle key under which the zero-based page index survives activity recreation, for example
     * on rotation.
     */
    private static String CURRENT_PAGE = "CURRENT_PAGE";

    public static String LOGOLINK_PDF = "LOGOLINK_PDF";

    /**
     * Stays null when the file is missing or cannot be opened; onCreate finishes the activity in
     * that case.
     */
    private PdfRenderer mPdfRenderer;

    /**
     * Zero-based index of the page on screen; the field shows it plus one.
     */
    private int mCurrentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_preview);

        if (savedInstanceState != null) {
            mCurrentPage    = savedInstanceState.getInt(CURRENT_PAGE);
        }

        hideFooter();

        File file;
        // The extras bundle must be present, because both branches read from it without a null
        // check.
        if (getIntent().getExtras().containsKey(LOGOLINK_PDF)) {
            editHeaderTitle(false, false, true, "", getResources().getString(R.string.logolink_header_title));
            file = Utils.getLogolinkPDF(this, getIntent().getExtras().getString(LOGOLINK_PDF));
        } else {
            int page = getIntent().getExtras().getInt(ARTICLE_PAGE);
            int book = getIntent().getExtras().getInt(BOOK_PAGE);

            editHeaderTitle(false, false, true, "", DataModel.getInstance().getArticle(page).title);

            file = Utils.getPDFFile(this, book, page);
        }
        // A null file means the PDF is not on the device, so no renderer is built and the check
        // after this block finishes the activity.
        if (file != null) {
            Uri uri = Uri.parse("file://" + file.getAbsolutePath());

            // create new renderer
            try {
                // PdfRenderer needs a seekable descriptor, so the file URI is opened read-only
                // through the content resolver.
                ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                mPdfRenderer = new PdfRenderer(fileDescriptor);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A PDF that cannot be read has no page to show.
            if (mPdfRenderer == null) {
                finish();
                return;
            }

            ViewPager viewPagerPdf = (ViewPager) findViewById(R.id.pdf_view_pager);

            PdfPagerAdapter pagerAdapter = new PdfPagerAdapter(getSupportFragmentManager(), mPdfRenderer);

            viewPagerPdf.setAdapter(pagerAdapter);
            // Swipes reach mCurrentPage and the arrows only through this listener.
            viewPagerPdf.setOnPageChangeListener(new OnPageChangeListener());
        }
        // Nor has a PDF that is not there (not downloaded yet).
        if (mPdfRenderer == null) {
            finish();
            return;
        }

        ((TextView)findViewById(R.id.number_of_pages)).setText("" + mPdfRenderer.getPageCount());
        ((EditText)findViewById(R.id.current_pdf_page)).setText("" + mCurrentPage);
        ((EditText)findViewById(R.id.current_pdf_page)).addTextChangedListener(new OnChangePageNumber());

        findViewById(R.id.next).setOnClickListener(new OnArrowClickListener());
        findViewById(R.id.previous).setOnClickListener(new OnArrowClickListener());

        // checkArrowsState only ever sets arrows to selected, so both are cleared first. With a
        // one-page PDF, index 0 is both first and last, and both arrows end up selected.
        findViewById(R.id.previous).setSelected(false);
        findViewById(R.id.next).setSelected(false);
        checkArrowsState();

        ((ViewPager)findViewById(R.id.pdf_view_pager)).setCurrentItem(mCurrentPage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onDestroy also runs after the early finish() calls, when no renderer was ever created.
        if (mPdfRenderer != null) {
            mPdfRenderer.close();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_PAGE, mCurrentPage);
    }

    private class OnPageChangeListener implements android.support.v4.view.ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The pager reports the new index. The arrows are cleared and then recomputed, because
            // checkArrowsState cannot unselect them.
            mCurrentPage = position;
            findViewById(R.id.previous).setSelected(false);
            findViewById(R.id.next).setSelected(false);
            checkArrowsState();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Marks an arrow selected at either end and writes the one-based number into the field. That
     * setText reaches OnChangePageNumber, which maps the number back to the same index.
     */
    private void checkArrowsState() {
        if (mCurrentPage == 0) {
            findViewById(R.id.previous).setSelected(true);
        }

        if (mCurrentPage == mPdfRenderer.getPageCount() - 1) {
            findViewById(R.id.next).setSelected(true);
        }

        ((EditText)findViewById(R.id.current_pdf_page)).setText("" + (mCurrentPage + 1));
    }

    private class OnArrowClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // A selected arrow is at its end of the document, so the tap does nothing.
            if (!findViewById(id).isSelected()) {

                findViewById(R.id.previous).setSelected(false);
                findViewById(R.id.next).setSelected(false);

                if (id == R.id.previous) {
                    // The clamp keeps the index at 0 or above even if the arrow state were out of
                    // step. It then reselects previous on reaching the first page.
                    mCurrentPage--;
                    if (mCurrentPage < 0) {
                        mCurrentPage = 0;
                    }

                    if (mCurrentPage == 0) {
                        findViewById(R.id.previous).setSelected(true);
                    }
                } else if (id == R.id.next) {
                    // Example: with 5 pages, moving from index 3 to 4 reaches count - 1, so next
                    // becomes selected and further taps are ignored.
                    mCurrentPage++;
                    if (mCurrentPage >= mPdfRenderer.getPageCount()) {
                        mCurrentPage = mPdfRenderer.getPageCount() - 1;
                    }

                    if (mCurrentPage == mPdfRenderer.getPageCount() - 1) {
                        findViewById(R.id.next).setSelected(true);
                    }
                }

                ((EditText)findViewById(R.id.current_pdf_page)).setText("" + (mCurrentPage + 1));

                ((ViewPager)findViewById(R.id.pdf_view_pager)).setCurrentItem(mCurrentPage);
            }
        }
    }

    /**
     * The user types a one-based page number, so "3" selects index 2. Empty text, text equal to
     * the last value handled, and numbers outside 1 to getPageCount() (or beyond an int) are ignored.
     */
    private class OnChangePageNumber implements TextWatcher {

        /**
         * The last text acted on. Setting the field to the number it already holds is then skipped
         * instead of moving the pager again.
         */
        private String mCurrentText;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();

            // Empty text is skipped, so the user can clear the field before typing a new number.
            if (!text.equals("") && !text.equals(mCurrentText)) {
                mCurrentText = text;

                int pageNumber;
                try {
                    pageNumber = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    return;
                }
                // Converts to zero-based: "1" becomes index 0, and "0" becomes -1, which the range
                // check below rejects.
                pageNumber--;

                if (pageNumber >=0 && pageNumber < mPdfRenderer.getPageCount()) {
                    mCurrentPage = pageNumber;

                    // setCurrentItem fires onPageSelected when the page changes. That clears the
                    // arrows and rewrites the field with the same number, which mCurrentText then
                    // ignores.
                    PdfPreviewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ViewPager) findViewById(R.id.pdf_view_pager)).setCurrentItem(mCurrentPage);

                            // These lines only set arrows to selected. Clearing is left to
                            // onPageSelected.
                            if (mCurrentPage == 0) {
                                findViewById(R.id.previous).setSelected(true);
                            }

                            if (mCurrentPage == mPdfRenderer.getPageCount() - 1) {
                                findViewById(R.id.next).setSelected(true);
                            }
                        }
                    });
                }
            }
        }
    }
}
