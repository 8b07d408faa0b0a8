package com.ixreno.chargie.activities.Logger;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import com.ixreno.chargie.activities.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixreno.chargie.R;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the app log file. File work runs on a background HandlerThread, and adapter changes are
 * always posted back to the main thread.
 */
public class LoggerActivity extends BaseActivity {

    private Variables vars;
    private Functions fn;
    private RecyclerView logRecyclerView;
    private LogAdapter logAdapter;
    private Handler backgroundHandler;
    /**
     * The adapter is only touched through this main-thread handler.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    private long lastReadPosition = -1;
    private long currentFilePosition = 0; // Aktuální pozice ve frontě souboru


    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for UPDATELOG, and it replaces the whole list rather
            // than appending.
            if ("UPDATELOG".equals(intent.getAction())) {
                loadLogAsync();
            }
        }
    };
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log);

        vars = Variables.getInstance();
        fn = Functions.getInstance();
        setupBackgroundHandler();
        setupLogRecyclerView();

        setupControls();

        // Functions sends UPDATELOG locally, so the receiver is registered locally too.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("UPDATELOG"));

        logRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the bottom is reached, and dy > 0 limits
                // this to downward scrolls. This listener and the one in setupLogRecyclerView can
                // both start a load for the same scroll.
                if (!recyclerView.canScrollVertically(1) && dy > 0) { // Posun dolů
                    loadMoreLogLines();
                }
            }
        });
    }

    private void setupBackgroundHandler() {
        HandlerThread handlerThread = new HandlerThread("LoggerBackground");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
    }

    private void setupLogRecyclerView() {
        logRecyclerView = findViewById(R.id.logRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        logRecyclerView.setLayoutManager(layoutManager);

        logAdapter = new LogAdapter(new ArrayList<>());
        logRecyclerView.setAdapter(logAdapter);

        logRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // This loads when the end is within 10 rows, e.g. 50 items with the last visible
                // at 40 gives 50 <= 50. loading is cleared once the batch is handled, so this
                // listener starts one load at a time.
                if (!loading && totalItemCount <= (lastVisibleItem + 10)) {
                    loadMoreLogLines();
                    loading = true;
                }
            }
        });

        loadLogAsync();
    }

    /**
     * Scans backwards one byte at a time from the byte before position from and returns the offset
     * of the linesToRead-th '\n' found. For "a\nb\nc\n" from 5 with 2 lines it returns 1, the
     * newline itself rather than the byte after it. It returns -1 with fewer newlines, for a
     * missing file, a count of 0 or less, or an I/O error.
     */
    public long calculateBytes(File file, long from, int linesToRead) {
        if (!file.exists() || linesToRead <= 0) {
            return -1;
        }

        long fileSize = file.length();
        int lineCount = 0;

        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
            long position = from;
            // Pozice posledního nalezeného konce řádku (nebo velikost souboru)
            long lastLineStart = fileSize;

            while (position > 0) {
                position--;
                randomAccessFile.seek(position);
                if (randomAccessFile.readByte() == '\n') {
                    lineCount++;
                    lastLineStart = position;
                    if (lineCount == linesToRead) {
                        break; // Pozice posledních N řádků
                    }
                }
            }
            return lineCount == linesToRead ? lastLineStart : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private void loadMoreLogLines() {
        backgroundHandler.post(() -> {
            File logFile = new File(getApplicationContext().getFilesDir(), "log_chargie.txt");

            // Zero doubles as "not yet positioned". The last byte ends the newest line shown.
            if (currentFilePosition == 0) {
                currentFilePosition = logFile.length() - 1; // První načtení na konec souboru
            }

            int linesToRead = 100; // Počet řádků na dávku
            // currentFilePosition ends the newest line of the last batch, so the linesToRead-th
            // newline before it ends the line just above the oldest line shown.
            long byteOffset = calculateBytes(logFile, currentFilePosition, linesToRead);

            // A -1 (no older lines left) keeps the position and reads nothing.
            if (byteOffset >= 0) {
                currentFilePosition = byteOffset;
            }

            // Načti další data od aktuální pozice
            List<String> newLines = byteOffset < 0 ? new ArrayList<>() : fn.readMoreLogLines(logFile, currentFilePosition, linesToRead);

            uiHandler.post(() -> {
                // An empty batch causes no adapter notification.
                if (!newLines.isEmpty()) {
                    logAdapter.addLines(newLines);
                }
                loading = false;
            });
        });
    }

    private void setupControls() {
        CheckBox logEnabledCheckBox = findViewById(R.id.logEnabled);

        logEnabledCheckBox.setChecked(vars.logEnabled);
        logEnabledCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            vars.logEnabled = isChecked;
            // Unchecking logging also deletes the log file and empties the list.
            if (!isChecked) {
                clearLogAsync();
            }
        });

        CheckBox autoScrollCheckBox = findViewById(R.id.autoScroll);
        autoScrollCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Ticking it reloads the newest lines, which loadLogAsync then scrolls to.
            if (isChecked) {
                loadLogAsync();
            }
        });

        findViewById(R.id.btnSendDev).setOnClickListener(v -> sendLogToDeveloper());
        findViewById(R.id.btnClearLog).setOnClickListener(v -> clearLogAsync());
    }

    // Metoda pro načítání logu na pozadí
    private void loadLogAsync() {
        backgroundHandler.post(() -> {
            // The list restarts from the newest lines, and so do the older batches.
            currentFilePosition = 0;
            List<String> lines = fn.readLogLines();
            uiHandler.post(() -> {
                logAdapter.updateLogLines(lines);
                // The newest line is the last one read; each UPDATELOG reload scrolls to it again.
                if (((CheckBox) findViewById(R.id.autoScroll)).isChecked()) {
                    logRecyclerView.scrollToPosition(lines.size() - 1);
                }
            });
        });
    }

    // Metoda pro mazání logu na pozadí
    private void clearLogAsync() {
        backgroundHandler.post(() -> {
            fn.clearLogFile();
            uiHandler.post(() -> logAdapter.clearLog());
        });
    }

    private void sendLogToDeveloper() {
        // The body is built from vars.logText, not from the file read into the list.
        String emailBody = getString(R.string.email_body, fn.getAppVersion(getApplicationContext()), Build.MODEL,
                Build.VERSION.RELEASE, vars.logText);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        // message/rfc822 limits the chooser to apps that handle mail.
        emailIntent.setType("message/rfc822");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@devlab.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "User log " + Build.MODEL);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_email_clients_installed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. quitSafely still runs tasks that are already
        // due, so their uiHandler posts may arrive after this.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        backgroundHandler.getLooper().quitSafely();
    }
}
