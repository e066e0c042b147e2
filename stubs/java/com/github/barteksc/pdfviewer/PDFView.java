// Stand-in for com.github.barteksc:android-pdf-viewer (not served, and it needs pdfium's native
// code): shows each page of a PDF as an image under the last, rendered by the platform's
// PdfRenderer, with only the members the app calls.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class PDFView extends ScrollView {
    private final LinearLayout pages;

    public PDFView(Context context) { this(context, null); }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        addView(pages);
    }

    public Configurator fromUri(Uri uri) { return new Configurator(uri); }

    public class Configurator {
        private final Uri uri;

        Configurator(Uri uri) { this.uri = uri; }

        /**
         * The pages are rendered right away on the calling thread, all at screen width, and any
         * failure is swallowed, unlike the library, which decodes the document in the background.
         */
        public void load() {
            pages.removeAllViews();
            if (uri == null) return;
            int width = Math.max(getResources().getDisplayMetrics().widthPixels, 1);
            try (ParcelFileDescriptor fd = getContext().getContentResolver().openFileDescriptor(uri, "r");
                 PdfRenderer renderer = new PdfRenderer(fd)) {
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(width * page.getHeight() / Math.max(page.getWidth(), 1), 1), Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        ImageView image = new ImageView(getContext());
                        image.setAdjustViewBounds(true);
                        image.setImageBitmap(bitmap);
                        pages.addView(image);
                    }
                }
            } catch (Exception ignored) {
                // An unreadable file leaves the view empty.
            }
        }
    }
}
