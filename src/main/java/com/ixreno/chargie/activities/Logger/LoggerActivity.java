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
import androidx.appcompat.app.AppCompatActivity;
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
public class LoggerActivity extends AppCompatActivity {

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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(updateReceiver, new IntentFilter("UPDATELOG"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, new IntentFilter("UPDATELOG"));
        }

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
                int visibleItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // This loads when the end is within 10 rows, e.g. 50 items with the last visible
                // at 40 gives 50 <= 50. loading is never cleared in this class, so this listener
                // starts at most one load.
                if (!loading && visibleItemCount <= (lastVisibleItem + 10)) {
                    loadMoreLogLines();
                    loading = true;
                }
            }
        });

        loadLogAsync();
    }

    /**
     * Scans backwards one byte at a time and returns the offset of the linesToRead-th '\n' from
     * the end. For "a\nb\nc\n" with 2 lines it returns 3, the newline itself rather than the byte
     * after it. With fewer newlines it returns the earliest one found, and with none it returns
     * the file size. It returns -1 for a missing file, a count of 0 or less, or an I/O error.
     */
    public long calculateBytes(File file, int linesToRead) {
        if (!file.exists() || linesToRead <= 0) {
            return -1;
        }

        long fileSize = file.length();
        int lineCount = 0;

        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
            long position = fileSize;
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
            return lastLineStart;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private void loadMoreLogLines() {
        backgroundHandler.post(() -> {
            File logFile = new File(getApplicationContext().getFilesDir(), "log_chargie.txt");

            // Zero doubles as "not yet positioned".
            if (currentFilePosition == 0) {
                currentFilePosition = logFile.length(); // První načtení na konec souboru
            }

            int linesToRead = 100; // Počet řádků na dávku
            long byteOffset = calculateBytes(logFile, linesToRead);

            // The offset is always counted from the current file end, not from
            // currentFilePosition. A -1 keeps the previous position.
            if (byteOffset >= 0) {
                currentFilePosition = byteOffset;
            }

            // Načti další data od aktuální pozice
            List<String> newLines = fn.readMoreLogLines(logFile, currentFilePosition, linesToRead);

            uiHandler.post(() -> {
                // An empty batch causes no adapter notification.
                if (!newLines.isEmpty()) {
                    logAdapter.addLines(newLines);
                }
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
            // Tady by mohla být logika pro auto-scroll.
        });

        findViewById(R.id.btnSendDev).setOnClickListener(v -> sendLogToDeveloper());
        findViewById(R.id.btnClearLog).setOnClickListener(v -> clearLogAsync());
    }

    // Metoda pro načítání logu na pozadí
    private void loadLogAsync() {
        backgroundHandler.post(() -> {
            List<String> lines = fn.readLogLines();
            uiHandler.post(() -> logAdapter.updateLogLines(lines));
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
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. quitSafely still runs tasks that are already
        // due, so their uiHandler posts may arrive after this.
        unregisterReceiver(updateReceiver);
        backgroundHandler.getLooper().quitSafely();
    }
}
