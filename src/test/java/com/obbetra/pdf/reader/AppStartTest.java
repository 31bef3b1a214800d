package com.obbetra.pdf.reader;

import static org.junit.Assert.assertTrue;

import com.obbetra.pdf.reader.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

public class AppStartTest extends AppTest {

    @Test
    public void launcherListsThePdfsOfStorage() throws Exception {
        AppHost.copyToStorage(new File("samples"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The scan fills the list after setup returns, so poll for a name before reading the
        // screen.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(activity.getWindow().getDecorView()).contains("Report"), 10000));
        List<String> texts = AppHost.texts(activity.getWindow().getDecorView());
        // The texts as the message show what the screen held when an entry is missing.
        assertTrue(texts.toString(), texts.containsAll(List.of("Invoice", "582 B", "Report", "854 B", "All files", "Recent")));
    }
}
