// Stand-in for android.graphics.pdf.PdfRenderer, which Robolectric lacks: a Robolectric shadow of PdfRenderer and
// PdfRenderer.Page backed by Apache PDFBox that renders the real page into the given Bitmap.
// Registered in src/test/resources/robolectric.properties.
package com.obvetra.miniatlas.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument document;
    private ParcelFileDescriptor input;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[] {PdfRenderer.class, int.class},
                new Object[] {realRenderer, index});
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer pdfRenderer, int index) {
            this.renderer = Shadow.extract(pdfRenderer);
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        /** In points (1/72 inch), as on Android. */
        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        /** The page is scaled to fill the bitmap (callers pass a new bitmap, no clip and no transform). */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            int width = destination.getWidth();
            int height = destination.getHeight();
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            // Unpainted parts of the page stay transparent, as on Android (PDFBox clears with the background colour).
            graphics.setBackground(new Color(0, 0, 0, 0));
            new PDFRenderer(renderer.document).renderPageToGraphics(index, graphics,
                    width / box().getWidth(), height / box().getHeight());
            graphics.dispose();
            destination.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
        }

        private PDRectangle box() {
            return renderer.document.getPage(index).getCropBox();
        }
    }
}
