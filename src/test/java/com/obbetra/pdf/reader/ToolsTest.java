package com.obbetra.pdf.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import com.obbetra.pdf.reader.activity.OrganizeImagesActivity;
import com.obbetra.pdf.reader.activity.PDFToolsActivity;
import com.obbetra.pdf.reader.activity.SelectImagesActivity;
import com.obbetra.pdf.reader.activity.SelectPDFActivity;
import com.obbetra.pdf.reader.ulti.Action;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The PDF tools, from the grid as the drawer reaches it. */
public class ToolsTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void prepare() throws Exception {
        AppHost.copyToStorage(new File("samples"));
        // PDFBox on Android loads its resources only after this init.
        PDFBoxResourceLoader.init(context);
    }

    /** A PDF of one page that shows a noisy lossless image (which JPEG shrinks). */
    private void writeImagePdf(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Seeded, so the image and the file sizes compared later are the same each run.
        java.util.Random random = new java.util.Random(1);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // Red follows x and green follows y (0 to 199), and blue is noise, which keeps the
                // lossless size up.
                bitmap.setPixel(x, y, Color.rgb(x, y, random.nextInt(256)));
            }
        }
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            // Stored lossless, so re-encoding it as JPEG must come out smaller.
            PDImageXObject image = LosslessFactory.createFromImage(document, bitmap);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.drawImage(image, 50, 50, 200, 200);
            }
            // Written into storage so the file picker lists it.
            document.save(new File(storage, name));
        }
    }

    /** Taps the tool's cell in the tools grid and returns the screen it starts. */
    private Intent tapTool(int index) {
        PDFToolsActivity tools = Robolectric.buildActivity(PDFToolsActivity.class).setup().get();
        RecyclerView grid = tools.findViewById(R.id.rv_tools);
        // Grid cells: 0 split, 1 merge, 2 extract images, 3 images to PDF, 4 PDF to images, 5
        // compress; only laid-out cells are children.
        grid.getChildAt(index).performClick();
        return shadowOf(tools).getNextStartedActivity();
    }

    private SelectPDFActivity selectPdf(int toolIndex) {
        SelectPDFActivity activity = Robolectric.buildActivity(SelectPDFActivity.class, tapTool(toolIndex)).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_select_pdf);
        // The file list arrives in the background.
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null, 10000));
        return activity;
    }

    private void tapFile(SelectPDFActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.rv_select_pdf);
        // Only rows laid out on screen are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).findViewById(R.id.card).performClick();
                return;
            }
        }
        throw new AssertionError("no file " + name);
    }

    private File awaitResult(String tool) {
        // The tools end with a toast; 30 s allow for slow rendering.
        assertTrue(AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 30000));
        File out = new File(storage, "PDFTools/" + tool);
        // The toast must begin with saved_to filled with the output folder; the message shows what
        // it said instead.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.saved_to, out.getPath())));
        return out;
    }

    private static int pages(File pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            return document.getNumberOfPages();
        }
    }

    private static List<File> files(File folder) {
        File[] files = folder.listFiles();
        // Copied, since List.of is immutable and sort would throw; listFiles gives no order.
        List<File> list = new ArrayList<>(List.of(files));
        // Natural File order, by path, so get(0) is the same file each run.
        list.sort(null);
        return list;
    }

    @Test
    public void splitWritesOnePdfPerPage() throws Exception {
        SelectPDFActivity activity = selectPdf(0);
        assertEquals(Action.SPLIT_PDF, activity.getAction());
        tapFile(activity, "Report");
        List<File> out = files(awaitResult(Action.SPLIT_PDF));
        // Report's two pages give two files of one page each.
        assertEquals(2, out.size());
        assertEquals(1, pages(out.get(0)));
        assertEquals(1, pages(out.get(1)));
    }

    @Test
    public void mergeJoinsThePickedFilesInOrderAndNeedsTwo() throws Exception {
        SelectPDFActivity activity = selectPdf(1);
        tapFile(activity, "Report");
        activity.findViewById(R.id.bt_merge).performClick();
        // One picked file alone is refused.
        assertEquals(context.getString(R.string.merge_need_two), ShadowToast.getTextOfLatestToast());
        // So awaitResult waits for the merge's toast, not this one.
        ShadowToast.reset();
        tapFile(activity, "Invoice");
        activity.findViewById(R.id.bt_merge).performClick();
        File merged = files(awaitResult(Action.MERGE_PDF)).get(0);
        try (PDDocument document = PDDocument.load(merged)) {
            // Two pages of Report plus one of Invoice make three; Report, picked first, leads.
            assertEquals(3, document.getNumberOfPages());
            assertTrue(new com.tom_roush.pdfbox.text.PDFTextStripper().getText(document).trim().startsWith("Report page 1"));
        }
    }

    @Test
    public void extractImagesWritesEachEmbeddedImage() throws Exception {
        writeImagePdf("Photo.pdf");
        tapFile(selectPdf(2), "Photo");
        List<File> out = files(awaitResult(Action.EXTRACT_IMG));
        assertEquals(1, out.size());
        Bitmap image = BitmapFactory.decodeFile(out.get(0).getPath());
        // The image comes out at its own 200 px width.
        assertEquals(200, image.getWidth());
    }

    @Test
    public void pdfToImagesRendersEveryPageToAPng() throws Exception {
        tapFile(selectPdf(4), "Report");
        List<File> out = files(awaitResult(Action.PDF_TO_IMG));
        assertEquals(2, out.size());
        Bitmap page = BitmapFactory.decodeFile(out.get(0).getPath());
        int dark = 0;
        // Every second pixel; red below 128 counts as dark, and more than 20 such pixels means the
        // text was drawn.
        for (int x = 0; x < page.getWidth(); x += 2) {
            for (int y = 0; y < page.getHeight(); y += 2) {
                if (Color.red(page.getPixel(x, y)) < 128) {
                    dark++;
                }
            }
        }
        assertTrue("page is blank", dark > 20);
    }

    @Test
    public void compressReEncodesImagesAndIsNoLarger() throws Exception {
        writeImagePdf("Photo.pdf");
        tapFile(selectPdf(5), "Photo");
        File result = files(awaitResult(Action.COMPRESS_PDF)).get(0);
        assertTrue(result.length() < new File(storage, "Photo.pdf").length());
        try (PDDocument document = PDDocument.load(result)) {
            // The page's first XObject is the drawn image; suffix "jpg" means it is now JPEG.
            PDImageXObject image = (PDImageXObject) document.getPage(0).getResources()
                    .getXObject(document.getPage(0).getResources().getXObjectNames().iterator().next());
            assertEquals("jpg", image.getSuffix());
        }
    }

    @Test
    public void aFileThatIsNoPdfEndsInAnErrorMessage() throws Exception {
        Files.write(new File(storage, "Broken.pdf").toPath(), "junk".getBytes());
        tapFile(selectPdf(0), "Broken");
        assertTrue(AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 30000));
        // The error toast comes in place of saved_to.
        assertEquals(context.getString(R.string.error_read_pdf), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imagesToPdfWritesAPageForEachPickedImage() throws Exception {
        File pictures = new File(storage, "Pictures");
        pictures.mkdirs();
        for (String name : new String[]{"a.png", "b.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(pictures, name))) {
                // 40 × 30 pixels; b.jpg is JPEG at quality 90, a.png is PNG.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
                        .compress(name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        SelectImagesActivity select = Robolectric.buildActivity(SelectImagesActivity.class, tapTool(3)).setup().get();
        RecyclerView grid = select.findViewById(R.id.recycler_view_select_images);
        assertTrue(AppHost.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 2, 10000));
        // Tap b, then long-press a: the long press adds a and starts the organize screen, keeping
        // the order picked.
        grid.getChildAt(1).performClick();
        grid.getChildAt(0).performLongClick();
        Intent organize = shadowOf(select).getNextStartedActivity();
        List<String> picked = organize.getStringArrayListExtra(Action.IMAGE_URIS);
        assertEquals(List.of(new File(pictures, "b.jpg").getPath(), new File(pictures, "a.png").getPath()), picked);

        OrganizeImagesActivity activity = Robolectric.buildActivity(OrganizeImagesActivity.class, organize).setup().get();
        activity.findViewById(R.id.bt_create_pdf).performClick();
        // This tool's folder is "img_to_pdf".
        File out = awaitResult("img_to_pdf");
        File pdf = files(out).get(0);
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(2, document.getNumberOfPages());
            // The page is sized to the image: 40 px wide gives a 40 pt page.
            assertEquals(40f, document.getPage(0).getMediaBox().getWidth(), 0.01f);
        }
    }
}
