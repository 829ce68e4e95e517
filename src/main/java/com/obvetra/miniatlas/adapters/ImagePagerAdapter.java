/*
 * Pages through edited images, making one ImageFragment per position whose arguments carry that
 * image's page and book. setData replaces the list and makes the pager recount its pages.
 * cleanAdapter walks the same list to take fragments off the fragment manager by tag.
 */
package com.obvetra.miniatlas.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.obvetra.miniatlas.fragments.ImageFragment;
import com.obvetra.miniatlas.utilities.Utils;
import com.obvetra.miniatlas.views.EditView;

import java.util.List;

/**
 * EditedImages Page Adapter
 */

public class ImagePagerAdapter extends FragmentStatePagerAdapter {

    private List<EditView.EditedImage> mEditedImages;
    private Context mContext;

    public ImagePagerAdapter(Context context, FragmentManager fm, List<EditView.EditedImage> editedImages ){
        super(fm);
        this.mContext = context;
        this.mEditedImages = editedImages;
    }

    @Override
    public int getCount() {
        return this.mEditedImages.size();

    }

    @Override
    public Fragment getItem(int position) {
        Fragment imageMenuFragment = new ImageFragment();
        Bundle bundle = new Bundle();

        // Both values come from the same list entry; getCount keeps position below its size.
        int currentImage = mEditedImages.get(position).getPage();
        int currentBook = mEditedImages.get(position).getBook();
        bundle.putInt(ImageFragment.MY_IMAGE_PARAMETER, currentImage);
        bundle.putInt(ImageFragment.MY_BOOK_PARAMETER, currentBook);
        imageMenuFragment.setArguments(bundle);

        return imageMenuFragment;
    }

    public void setData( List<EditView.EditedImage> editedImages){
        this.mEditedImages= editedImages;
        notifyDataSetChanged();
    }

    // Removes the pager's image fragments, one per edited image, from the fragment manager
    public void cleanAdapter(ViewPager viewPager, FragmentManager fragmentManager) {

        try {

            if (mEditedImages != null) {
                // Pager position of the current image, counted from 0, used to build the tag that
                // fragment was stored under.
                int fragPosition = 0;
                for (EditView.EditedImage editedImage : mEditedImages) {
                    String tag = Utils.makeFragmentName(viewPager.getId(), fragPosition);

                    //remove the fragment from the fragment manager
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    // A tag with no fragment behind it yields null; that position is skipped,
                    // while its empty transaction still commits.
                    Fragment frag = fragmentManager.findFragmentByTag(tag);
                    if (frag != null) {
                        ft.remove(frag);
                    }

                // One commit per image. FragmentTransaction.commit throws IllegalStateException
                // once the activity has saved its state; that lands in the catch below and ends
                // the loop at that image.
                ft.commit();
                ++fragPosition;
                }
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

}
