package com.obbetra.pdf.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obbetra.pdf.reader.DAO.UserRoomDatabase;
import com.obbetra.pdf.reader.activity.MainActivity;
import com.obbetra.pdf.reader.activity.ReadPDFActivity;
import com.obbetra.pdf.reader.fragment.RecentFileFragment;
import com.obbetra.pdf.reader.model.Data;
import com.obbetra.pdf.reader.model.ItemPDFModel;
import com.obbetra.pdf.reader.ulti.ConstantSPKey;
import com.obbetra.pdf.reader.ulti.FileStorage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Reading a PDF as the settings say, and the recent files tab. */
public class ReadingTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void copySamples() throws Exception {
        AppHost.copyToStorage(new File("samples"));
    }

    private void setting(String key, boolean value) {
        // commit writes synchronously, before the next activity is built.
        context.getSharedPreferences(ConstantSPKey.ACTIVITY_SETTING_KEY, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    private ReadPDFActivity read(String name) {
        // A model built from the file, as the reader's intent carries it.
        ItemPDFModel model = FileStorage.Companion.toModel(new File(storage, name));
        Intent intent = new Intent(context, ReadPDFActivity.class).putExtra(ConstantSPKey.INFO_PDF, model);
        ReadPDFActivity activity = Robolectric.buildActivity(ReadPDFActivity.class, intent).setup().get();
        // The wait is not asserted: callers check whether the reader closed or shows pages.
        AppHost.waitFor(() -> activity.isFinishing() || activity.getPages().size() > 0, 20000);
        return activity;
    }

    private RecyclerView pages(ReadPDFActivity activity) {
        return activity.findViewById(R.id.rv_pages);
    }

    private List<String> recentPaths() throws Exception {
        List<String> paths = new ArrayList<>();
        // Room refuses queries on the main thread, so the read runs on its own thread; join makes
        // the paths visible here.
        Thread reader = new Thread(() -> {
            try (Cursor cursor = UserRoomDatabase.Companion.getDatabase(context).query("SELECT path FROM table_favorite", null)) {
                while (cursor.moveToNext()) {
                    paths.add(cursor.getString(0));
                }
            }
        });
        reader.start();
        reader.join();
        return paths;
    }

    @Test
    public void tappingAFileOpensItsPagesAndRecordsItAsRecent() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(() -> AppHost.texts(main.getWindow().getDecorView()).contains("Report"), 10000);
        RecyclerView list = main.findViewById(R.id.recycler_allfiles);
        // Child 1 is the Report row, and its card takes the tap.
        list.getChildAt(1).findViewById(R.id.card).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        ReadPDFActivity activity = Robolectric.buildActivity(ReadPDFActivity.class, started).setup().get();
        // Report.pdf has two pages.
        assertTrue(AppHost.waitFor(() -> activity.getPages().size() == 2, 20000));
        assertEquals("Report", activity.getSupportActionBar().getTitle());
        assertEquals(2, pages(activity).getAdapter().getItemCount());
        // The recent entry is written in the background; a failed query counts as not yet.
        assertTrue(AppHost.waitFor(() -> {
            try {
                return recentPaths().contains(new File(storage, "Report.pdf").getPath());
            } catch (Exception e) {
                return false;
            }
        }, 5000));
    }

    @Test
    public void defaultSettingsScrollVerticallyWithZoomControlsThatScaleThePages() {
        ReadPDFActivity activity = read("Report.pdf");
        assertEquals(RecyclerView.VERTICAL, ((LinearLayoutManager) pages(activity).getLayoutManager()).getOrientation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zoom_controls).getVisibility());
        // Width before zooming, to compare after one zoom-in tap, which gives zoom 1.25.
        int before = pages(activity).getChildAt(0).getLayoutParams().width;
        activity.findViewById(R.id.zoom_in).performClick();
        AppHost.settle(100);
        assertEquals(1.25f, activity.getZoom(), 0.001f);
        assertTrue(pages(activity).getChildAt(0).getLayoutParams().width > before);
    }

    @Test
    public void readerSettingsChangeTheLayout() {
        setting(ConstantSPKey.HORIZONTAL_SCROLL_MODE, true);
        setting(ConstantSPKey.SWIPE_MODE, true);
        setting(ConstantSPKey.HIDE_ZOOM_MODE, true);
        setting(ConstantSPKey.NIGHT_MODE, true);
        ReadPDFActivity activity = read("Report.pdf");
        assertEquals(RecyclerView.HORIZONTAL, ((LinearLayoutManager) pages(activity).getLayoutManager()).getOrientation());
        // Swipe mode shows as a fling listener on the list.
        assertNotNull(pages(activity).getOnFlingListener());
        View page = pages(activity).getChildAt(0);
        // In horizontal mode a page fills the width; night mode puts a colour filter on its image.
        assertEquals(RecyclerView.LayoutParams.MATCH_PARENT, page.getLayoutParams().width);
        assertNotNull(((ImageView) page).getColorFilter());
        assertEquals(View.GONE, activity.findViewById(R.id.zoom_controls).getVisibility());
        // getCurrentTheme() is true under night mode.
        assertTrue(activity.getCurrentTheme());
    }

    @Test
    public void aFileThatIsNoPdfSaysSoAndCloses() throws Exception {
        // Named .pdf but not a PDF inside.
        Files.write(new File(storage, "Broken.pdf").toPath(), "not a pdf at all".getBytes());
        ReadPDFActivity activity = read("Broken.pdf");
        assertTrue(activity.isFinishing());
        assertEquals(context.getString(R.string.error_read_pdf), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recentTabListsExistingRecentFilesAndItsMenuForgetsOne() throws Exception {
        String report = new File(storage, "Report.pdf").getPath();
        // Room again needs a thread off the main one; Gone.pdf is recorded but never exists on
        // disk.
        Thread writer = new Thread(() -> {
            UserRoomDatabase.Companion.getDatabase(context).dataDao().insert(new Data(report));
            UserRoomDatabase.Companion.getDatabase(context).dataDao().insert(new Data(new File(storage, "Gone.pdf").getPath()));
        });
        writer.start();
        writer.join();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fragment 1 is the recent tab.
        RecentFileFragment recent = (RecentFileFragment) main.getSupportFragmentManager().getFragments().get(1);
        RecyclerView list = recent.requireView().findViewById(R.id.recycler_allfiles);
        // One row: the recent entry whose file is missing is not shown.
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 10000));

        // The menu of a recent item forgets it without a dialog; only that record is dropped, and
        // Gone.pdf stays recorded.
        recent.onItemMenuClick(FileStorage.Companion.toModel(new File(report)));
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 0, 10000));
        assertEquals(List.of(new File(storage, "Gone.pdf").getPath()), recentPaths());
    }
}
