package com.obbetra.pdf.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obbetra.pdf.reader.activity.MainActivity;
import com.obbetra.pdf.reader.activity.SettingActivity;
import com.obbetra.pdf.reader.adapter.AllFilesAdapter;
import com.obbetra.pdf.reader.fragment.AllFilesFragment;
import com.obbetra.pdf.reader.model.ItemPDFModel;
import com.obbetra.pdf.reader.ulti.ConstantSPKey;
import com.obbetra.pdf.reader.ulti.FileStorage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The list of all files, search and the file menu, through MainActivity. */
public class ReaderTest extends AppTest {
    private final File storage = Environment.getExternalStorageDirectory();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void copySamples() throws Exception {
        AppHost.copyToStorage(new File("samples"));
        // Agenda.pdf sits in a subfolder, so the scan must go into folders; notes.txt must be left
        // out.
        File docs = new File(storage, "Docs");
        docs.mkdirs();
        Files.copy(new File("samples/Invoice.pdf").toPath(), new File(docs, "Agenda.pdf").toPath());
        Files.write(new File(docs, "notes.txt").toPath(), "not a pdf".getBytes());
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The scan runs in the background, and the adapter is set when it ends.
        assertTrue(AppHost.waitFor(() -> recycler().getAdapter() != null, 10000));
    }

    private AllFilesFragment fragment() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AllFilesFragment) {
                return (AllFilesFragment) fragment;
            }
        }
        throw new AssertionError("no AllFilesFragment");
    }

    private RecyclerView recycler() {
        return fragment().requireView().findViewById(R.id.recycler_allfiles);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // The adapter's list is what is shown after a search; item() looks in the fragment's full
        // list instead.
        for (ItemPDFModel item : ((AllFilesAdapter) recycler().getAdapter()).getMList()) {
            names.add(item.getName());
        }
        return names;
    }

    private ItemPDFModel item(String name) {
        for (ItemPDFModel item : fragment().getMListItem()) {
            if (name.equals(item.getName())) {
                return item;
            }
        }
        throw new AssertionError("no item " + name);
    }

    /** Opens the item's menu and picks the entry: 0 Delete, 1 Share, 2 Rename. */
    private Dialog pickMenu(String name, int which) {
        fragment().onItemMenuClick(item(name));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        // Position and id both take the entry's index.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        // Lets the dialog the entry opens be shown before it is read.
        AppHost.settle(100);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsEveryPdfUnderStorageWithThePlaceholderAtIndexTwo() {
        launch();
        // The entries come in this order, with the null placeholder at index 2: Agenda, Invoice,
        // null, Report.
        assertEquals(List.of("Agenda", "Invoice", "Report"), List.of(names().get(0), names().get(1), names().get(3)));
        assertNull(names().get(2));
        // Without the grid setting the list is linear.
        assertFalse(recycler().getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void aScanThatEndsAfterTheScreenIsLeftIsDropped() {
        List<Runnable> scans = new ArrayList<>();
        // The scans are held back and run only after the activity is gone; the test passes if
        // their results land without a crash.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().stop().destroy();
        scans.forEach(Runnable::run);
        AppHost.settle(100);
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void gridModeLaysOutThreeColumnsAndSettingsChangeReLaysTheList() {
        launch();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        // The switch writes the setting from another screen; the pause and resume make
        // MainActivity read it again.
        settings.get().findViewById(R.id.switch_grid_mode).performClick();
        controller.pause().resume();
        AppHost.settle(200);
        assertEquals(3, ((GridLayoutManager) recycler().getLayoutManager()).getSpanCount());
    }

    @Test
    public void aResumeAfterAFileWasAddedShowsIt() throws Exception {
        launch();
        Files.copy(new File("samples/Report.pdf").toPath(), new File(storage, "Later.pdf").toPath());
        // A resume rescans storage; the new file brings the new_data toast.
        controller.pause().resume();
        assertTrue(AppHost.waitFor(() -> names().contains("Later"), 10000));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.new_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFiltersByNameIgnoringCase() {
        launch();
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Mixed case: "rEpO" must still match "Report".
        search.setQuery("rEpO", false);
        assertEquals(List.of("Report"), names());
        search.setQuery("", false);
        // An empty query brings back all four entries, the placeholder too.
        assertEquals(4, names().size());
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndItsRow() {
        launch();
        AlertDialog confirm = (AlertDialog) pickMenu("Invoice", 0);
        assertEquals("Delete Invoice?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // In this dialog the negative button is the one that deletes.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.settle(100);
        assertFalse(new File(storage, "Invoice.pdf").exists());
        assertFalse(names().contains("Invoice"));
        assertEquals(activity.getString(R.string.delete_file_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteOfAFileAlreadyGoneSaysNotFound() {
        launch();
        // The file is gone from disk while its row is still listed.
        new File(storage, "Invoice.pdf").delete();
        ((AlertDialog) pickMenu("Invoice", 0)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.settle(100);
        assertEquals(activity.getString(R.string.error_not_found_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsThePdfThroughTheFileProvider() {
        launch();
        pickMenu("Report", 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The file goes out as a content URI of the FileProvider authority, not as a file path.
        assertEquals("io.pdftool.pdf.reader.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/Report.pdf"));
    }

    @Test
    public void renameRenamesTheFileAndRefusesAnEmptyName() {
        launch();
        AlertDialog dialog = (AlertDialog) pickMenu("Report", 2);
        EditText name = dialog.findViewById(R.id.newName);
        assertEquals("Report", name.getText().toString());
        // An empty name must leave the file as it is.
        name.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        assertTrue(new File(storage, "Report.pdf").exists());

        // A new rename dialog is opened for the second try.
        dialog = (AlertDialog) pickMenu("Report", 2);
        ((EditText) dialog.findViewById(R.id.newName)).setText("Annual");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        // The extension is added to the typed name: "Annual" becomes Annual.pdf.
        assertTrue(new File(storage, "Annual.pdf").exists());
        assertFalse(new File(storage, "Report.pdf").exists());
        assertTrue(names().contains("Annual"));
    }

    @Test
    public void scanFindsOnlyPdfsAndGivesReadableSizes() {
        // Runs the scan alone, without an activity: three PDFs, notes.txt left out,
        // Docs/Agenda.pdf first.
        List<ItemPDFModel> found = new FileStorage().getList(storage);
        assertEquals(3, found.size());
        assertEquals(new File(storage, "Docs/Agenda.pdf").getPath(), found.get(0).getPath());
        // 1536 / 1024 gives 1.5 KB; 2 × 1024 × 1024 bytes gives 2.0 MB, each with one decimal.
        assertEquals("1.5 KB", FileStorage.Companion.readableSize(1536));
        assertEquals("2.0 MB", FileStorage.Companion.readableSize(2L * 1024 * 1024));
    }
}
