/*
 * Fills one RecyclerView row for a Chapter with an image, the chapter name and a click listener on
 * the overlay button. bindChaptersInfo runs for each reuse of the row, and it must run before a
 * click can reach the adapter's onChapterClicked callback.
 */
package com.obvetra.miniatlas.views;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.adapters.ChaptersRecyclingAdapter;
import com.obvetra.miniatlas.data.Chapter;
import com.obvetra.miniatlas.utilities.Utils;

import java.io.File;

/**
 * Provide views to RecyclerView with data to display
 */
public class ChaptersViewHolder extends RecyclerView.ViewHolder {
    ImageView mImageView;
    TextView mTextView;

    public ChaptersViewHolder(View v) {
        super(v);
        mImageView = (ImageView) v.findViewById(R.id.image);
        mTextView = (TextView) v.findViewById(R.id.chapter_title_text);
    }

    public void bindChaptersInfo(Chapter chapter, ChaptersRecyclingAdapter adapter){

        File image = Utils.getChapterFile(itemView.getContext(), chapter.chapter);
        // Both a null result and a returned file that does not exist on disk fall back to the
        // get_image placeholder, so a missing file is never passed to decodeFile.
        if(image != null && image.exists()) {
            mImageView.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
        } else{
            mImageView.setImageDrawable(itemView.getResources().getDrawable(R.drawable.get_image));
        }
        mTextView.setText(chapter.name);
        // Each bind sets a listener tied to this chapter, in place of the previous one.
        itemView.findViewById(R.id.button_overlay).setOnClickListener(new OnChapterClickListener(chapter, adapter));
    }

    private class OnChapterClickListener implements View.OnClickListener {
        private Chapter mChapter;
        private ChaptersRecyclingAdapter mAdapter;

        private OnChapterClickListener(Chapter chapter, ChaptersRecyclingAdapter adapter) {
            mChapter = chapter;
            mAdapter = adapter;
        }

        @Override
        public void onClick(View v) {
            // The chapter and its current adapter position go through the adapter's
            // onChapterClicked callback.
            mAdapter.getOnClickStartIntent().onChapterClicked(mChapter, getAdapterPosition());
        }
    }
}
