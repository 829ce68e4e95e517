/*
 * Renders one page of a PdfRenderer into a bitmap and shows it in a TouchImageView. onCreate reads
 * the page index from the PDF_PAGE argument. setPdfRenderer must be called before the view first
 * lays out, because the listener added in onCreateView renders on the first global layout. That
 * listener keeps the bitmap for getBitmap and unregisters itself only after a successful render.
 */
package com.obvetra.miniatlas.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.views.TouchImageView;

public class PdfPageFragment extends Fragment {
    public static String PDF_PAGE = "PDF_PAGE";

    private PdfRenderer mPdfRenderer;
    private int mPage;
    private Bitmap mBitmap;
    /**
     * Held in a field so that the listener can later unregister the same instance it registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here; a missing PDF_PAGE key reads as 0, the first page.
        mPage = this.getArguments().getInt(PDF_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_pdf_page, container, false);

        mLayoutListener = new OnViewMeasuredListener();
        // the page is rendered once the view has been measured; the listener removes itself afterwards
        v.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);

        return v;
    }

    @Override
    public void onDestroyView() {
        Log.d("PdfPageFragment", "onDestroyView() mPage[" + mPage+"]");
        // Only the image view is cleared; mBitmap still references the last render, so getBitmap
        // keeps returning it.
        if(getView() != null) {
            ((TouchImageView) getView().findViewById(R.id.pdf_page)).setImageBitmap(null);
        }
        super.onDestroyView();
    }

    public void setPdfRenderer(PdfRenderer pdfRenderer) {
        this.mPdfRenderer = pdfRenderer;
    }

    public Bitmap getBitmap() { return this.mBitmap; }

    private class OnViewMeasuredListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        @SuppressLint("NewApi")
        public void onGlobalLayout() {
            if(getActivity() != null){
                // onGlobalLayout already runs on the UI thread, so runOnUiThread runs this body at
                // once rather than posting it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PdfRenderer.Page page = null;
                        try {
                            TouchImageView imageView = (TouchImageView) getView().findViewById(R.id.pdf_page);
                            page = mPdfRenderer.openPage(mPage );
                            Bitmap.Config bConfig = Bitmap.Config.ARGB_8888;
                            // Bitmap width is the view height times the page aspect ratio,
                            // truncated: a 595×842 page in a 1000-pixel-high view gives a
                            // proportion of 0.7067 and a 706×1000 bitmap.
                            float proportion = (float)page.getWidth() / (float)page.getHeight();
                            // A view height of 0 makes createBitmap throw, and so does a null
                            // renderer at openPage. Either lands in the catch before the listener
                            // is removed, so the next layout pass tries again.
                            mBitmap = Bitmap.createBitmap((int) (getView().getHeight() * proportion), getView().getHeight(), bConfig);
                            // Null clip and transform let PdfRenderer scale the page to fill the
                            // whole bitmap.
                            page.render(mBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            imageView.setImageBitmap(mBitmap);
                            // remove listeners
                            getView().getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        finally {
                            // PdfRenderer allows only one open page at a time, so the page must be
                            // closed, after a failure too, before any render can open a page again.
                            if (page != null) {
                                page.close();
                            }
                        }
                    }
                });
            }
        }

    }

}
