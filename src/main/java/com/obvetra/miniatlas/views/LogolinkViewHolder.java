/*
 * Shows a logolink name in a RecyclerView row and opens the matching PDF when the overlay button
 * is clicked. The click first resolves the file through Utils and does nothing if that returns
 * null. Otherwise, below Lollipop it passes the file to Utils.openDocument, and from Lollipop on
 * it starts PdfPreviewActivity.
 */
package com.obvetra.miniatlas.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.activities.PdfPreviewActivity;
import com.obvetra.miniatlas.utilities.Utils;

import java.io.File;

/**
 * Provide views to RecyclerView with data to display
 */
public class LogolinkViewHolder extends RecyclerView.ViewHolder {
    TextView mTextView;

    public LogolinkViewHolder(View v) {
        super(v);
        mTextView = (TextView) v.findViewById(R.id.text);
    }

    public void bindLogolinkInfo(String logolinkName, String logolinkFile) {
        mTextView.setText(logolinkName);
        itemView.findViewById(R.id.button_overlay).setOnClickListener(new OnLogolinkClickListener(logolinkFile));
    }

    private class OnLogolinkClickListener implements View.OnClickListener {
        private String mLogolinkFile;

        public OnLogolinkClickListener(String logolinkFile) {
            mLogolinkFile = logolinkFile;
        }

        @Override
        public void onClick(View v) {
            // For example, API level 19 is below LOLLIPOP (21) and takes the openDocument branch,
            // while 21 and above open the preview activity.
            int currentApiVersion = Build.VERSION.SDK_INT;
            File pdfFile = Utils.getLogolinkPDF(itemView.getContext(), mLogolinkFile);
            if (pdfFile != null) {
                if (currentApiVersion < Build.VERSION_CODES.LOLLIPOP) {
                    Log.d("LogolinkViewHolder", "Pdf file[" + pdfFile.getAbsolutePath() + "]");
                    Utils.openDocument(itemView.getContext(), pdfFile);
                }else {
                    // The intent carries the logolink file name under
                    // PdfPreviewActivity.LOGOLINK_PDF, not the path resolved above.
                    Intent intent = new Intent(itemView.getContext(), PdfPreviewActivity.class);
                    intent.putExtra(PdfPreviewActivity.LOGOLINK_PDF, mLogolinkFile);
                    // The next line casts the context to Activity for the slide transition, so
                    // this holder must be inflated with an Activity context or the click throws
                    // ClassCastException.
                    itemView.getContext().startActivity(intent);
                    ((Activity) itemView.getContext()).overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
                }
            }
        }
    }
}
