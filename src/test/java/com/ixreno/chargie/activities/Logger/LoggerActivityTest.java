/*
 * Checks the log viewer and Functions' log reading against a file written directly into the app's
 * files directory. The first test opens LoggerActivity with ten taps on the control screen and
 * pages older lines in by scrolling. It then enables logging and appends lines through Functions,
 * checking that the list shows them, that the send button puts them in a mail intent and that
 * turning logging off empties the list. Reading and appending run on other threads, so until polls
 * a condition while idling the LoggerBackground looper and the main looper. The second test traces
 * readMoreLogLines over byte offsets and the 100-line cap of readLogLines.
 */
package com.ixreno.chargie.activities.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Control.ControlActivity;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;
import com.ixreno.chargie.stubs.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoggerActivityTest {
    private AndroidHost host;
    /**
     * A process-wide singleton, which is why setUp repoints its context at each test's app.
     */
    private final Functions fn = Functions.getInstance();
    private File log;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // Functions keeps the App of the first test run in this JVM; the log belongs to this one.
        Field context = Functions.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(fn, host.app);
        // The file that Functions reads and appends to; write() replaces its contents.
        log = new File(host.app.getFilesDir(), "log_chargie.txt");
    }

    @Test
    public void tenTapsOpenTheLogWhichLoadsOlderLinesOnceAndShowsNewOnes() throws Exception {
        StringBuilder text = new StringBuilder();
        // 250 numbered lines: one page of 100 on opening, then older pages to scroll through.
        for (int i = 1; i <= 250; i++) text.append("line ").append(i).append('\n');
        write(text.toString());
        Variables.getInstance().isControlEngineActive = true; // a device is connected and controlled
        host.settle();
        ControlActivity control = host.launch(ControlActivity.class, new Intent(host.app, ControlActivity.class));
        // Ten taps on the email label open the log screen.
        for (int i = 0; i < 10; i++) control.findViewById(R.id.tvEmail).performClick();
        host.settle();
        LoggerActivity logger = (LoggerActivity) host.top().get();
        RecyclerView list = logger.findViewById(R.id.logRecyclerView);
        // The first load shows the newest 100 lines, 151 to 250.
        until(() -> list.getAdapter().getItemCount() == 100);

        List<String> expected = new ArrayList<>();
        // This is the order the adapter holds: the newest page, then each older page added after
        // it as scrolling loads it, first 51–150 and then the remaining 1–50.
        for (int[] block : new int[][]{{151, 250}, {51, 150}, {1, 50}}) {
            for (int i = block[0]; i <= block[1]; i++) expected.add("line " + i);
        }
        // Three scrolls for two older pages: the third finds nothing left, and the full comparison
        // proves no page was added twice.
        for (int scroll = 0; scroll < 3; scroll++) {
            list.scrollBy(0, 1_000_000);
            idleLogger();
        }
        assertEquals(expected, rows(list));

        CheckBox enabled = logger.findViewById(R.id.logEnabled);
        enabled.setChecked(true);
        ((CheckBox) logger.findViewById(R.id.autoScroll)).setChecked(true);
        fn.appendLog("charging paused");
        fn.appendLog("charging resumed");
        // Appended lines carry a prefix before the colon, so only the ending is matched.
        until(() -> rows(list).stream().anyMatch(row -> row.endsWith(": charging resumed")));
        assertEquals(99, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition()); // the newest line
        logger.findViewById(R.id.btnSendDev).performClick();
        // The send button starts an activity whose EXTRA_INTENT holds the mail intent, and that
        // mail's text carries the log.
        Intent mail = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("charging paused\n"));
        enabled.setChecked(false); // logging off clears the log
        until(() -> list.getAdapter().getItemCount() == 0);
        // Reset because Variables is a singleton that outlives this test.
        Variables.getInstance().isControlEngineActive = false;
    }

    @Test
    public void logLinesAreReadBackwardsFromAnOffset() throws Exception {
        // Mixes CRLF, LF and an empty line; the results show \r dropped and empty lines skipped.
        write("one\r\ntwo\n\nthree\n");
        assertEquals(Arrays.asList("one", "two", "three"), fn.readLogLines());
        // 0 o, 3 \r, 4 \n, 5 t, 8 \n, 9 \n, 10 t, 15 \n
        assertEquals(Arrays.asList("one", "two"), fn.readMoreLogLines(log, 8, 5));
        // The call above reads back from the newline at 8 and finds only two lines although it
        // asks for five. Here -1 reads from the end of the file and returns the last two non-empty
        // lines.
        assertEquals(Arrays.asList("two", "three"), fn.readMoreLogLines(log, -1, 2));
        // An offset past the end, 99 in a 16-byte file, behaves like the end, and a count of 1
        // gives the last line.
        assertEquals(Arrays.asList("three"), fn.readMoreLogLines(log, 99, 1));

        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 150; i++) text.append(i).append('\n');
        write(text.toString());
        List<String> last = fn.readLogLines();
        // 150 lines are capped to the newest 100, so the result runs from 51 to 150.
        assertEquals(100, last.size());
        assertEquals("51", last.get(0));
        assertEquals("150", last.get(99));
    }

    private void write(String text) throws Exception {
        try (FileWriter writer = new FileWriter(log)) {
            writer.write(text);
        }
    }

    private static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A holder is created and bound for every position, because the RecyclerView only lays
            // out visible rows and items off screen would otherwise be missed.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView).getText().toString());
        }
        return rows;
    }

    /** Waits for the log screen's file thread, then runs what it handed to the main thread. */
    private void idleLogger() throws Exception {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only a live LoggerBackground thread's looper is idled; other loopers are skipped,
            // and host.settle then runs what was posted to the main thread.
            if (looper.getThread().getName().equals("LoggerBackground") && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
        host.settle();
    }

    /** Log writes run on Functions' own worker thread. */
    private void until(BooleanSupplier done) throws Exception {
        // At most 300 tries of 10 ms, about three seconds, before the final assertion fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idleLogger();
        }
        assertTrue(done.getAsBoolean());
    }
}
