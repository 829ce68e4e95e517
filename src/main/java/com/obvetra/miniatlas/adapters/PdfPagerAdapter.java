/*
 * Shows a PDF one page per pager position, all pages sharing the single PdfRenderer passed in.
 * Each PdfPageFragment gets its page index in its arguments and the renderer by setter, since a
 * PdfRenderer cannot be put into a Bundle.
 */
package com.obvetra.miniatlas.adapters;

import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.obvetra.miniatlas.fragments.PdfPageFragment;

/**
 * PDF pages PagerAdapter
 */

public class PdfPagerAdapter extends FragmentStatePagerAdapter{

    private PdfRenderer mPdfRenderer;

    public PdfPagerAdapter(FragmentManager fm, PdfRenderer pdfRenderer){
        super(fm);
        mPdfRenderer = pdfRenderer;

    }

    @Override
    public int getCount() {
        // The renderer must stay open while the adapter is in use, because the page count is read
        // from it on each call.
        return mPdfRenderer.getPageCount();
    }

    @Override
    public Fragment getItem(int position) {
        PdfPageFragment pdfPageFragment = new PdfPageFragment();
        Bundle bundle = new Bundle();
        // The index is zero-based and matches the pager position, so position 0 shows the first
        // page.
        bundle.putInt(PdfPageFragment.PDF_PAGE, position);
        pdfPageFragment.setArguments(bundle);
        pdfPageFragment.setPdfRenderer(mPdfRenderer);
        return pdfPageFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pages restored from saved state (a turned screen, a rebuilt page) skip getItem and need the renderer too.
        PdfPageFragment pdfPageFragment = (PdfPageFragment) super.instantiateItem(container, position);
        pdfPageFragment.setPdfRenderer(mPdfRenderer);
        return pdfPageFragment;
    }
}
