package es.ellarix.gymup.io;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfUtil {

    /**
     * Renders every page of the PDF behind the descriptor into its own bitmap, in page order, at
     * the page's own size (1 pt = 1 px) on a white background. A PDF with no pages gives an empty
     * list. The descriptor is closed together with the renderer.
     */
    public static List<Bitmap> pdfToBitmap(ParcelFileDescriptor fileDescriptor) throws IOException {
        List<Bitmap> bitmaps = new ArrayList<>();
        PdfRenderer renderer = new PdfRenderer(fileDescriptor);
        try {
            int pageCount = renderer.getPageCount();
            for (int i = 0; i < pageCount; i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                try {
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    // Pages are rendered onto transparent pixels, so the paper is painted first.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    bitmaps.add(bitmap);
                } finally {
                    page.close();
                }
            }
        } finally {
            renderer.close();
        }
        return bitmaps;
    }
}
