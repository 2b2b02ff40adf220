package com.lanvodor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvodor.adapter.CheckAdapter;
import com.lanvodor.doc.Report;
import com.lanvodor.pdf.PdfFiller;

/**
 * The inspection report: the vessel, the date, the folders and the checklist, and Generate, which
 * writes the PDF and shows its progress.
 */
public class ReportActivity extends AppCompatActivity {
    EditText vesselName;
    EditText inspectionDate;
    EditText inputFolder;
    EditText outputFolder;
    TextView status;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            Report report = Report.getInstance();
            if (m.what == -1) {
                report.errorMessage = String.valueOf(m.obj);
                status.setText("Error: " + report.errorMessage);
            } else if (m.what == 120) {
                status.setText("Saved: " + report.outputDirectory + "/InsE_" + report.vesselName + "_" + report.inspectionDate + ".pdf");
            } else {
                status.setText("Generating... " + m.what + " / 120");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        vesselName = findViewById(R.id.vesselName);
        inspectionDate = findViewById(R.id.inspectionDate);
        inputFolder = findViewById(R.id.inputFolder);
        outputFolder = findViewById(R.id.outputFolder);
        status = findViewById(R.id.status);
        Report report = Report.getInstance();
        inputFolder.setText(report.inputDirectory);
        outputFolder.setText(report.outputDirectory);

        CheckAdapter adapter = new CheckAdapter();
        adapter.setItems(report.itemList);
        RecyclerView checkList = findViewById(R.id.checkList);
        checkList.setLayoutManager(new LinearLayoutManager(this));
        checkList.setAdapter(adapter);

        findViewById(R.id.generate).setOnClickListener(v -> generate());
    }

    private void generate() {
        Report report = Report.getInstance();
        report.vesselName = vesselName.getText().toString();
        report.inspectionDate = inspectionDate.getText().toString();
        if (!inputFolder.getText().toString().equals(report.inputDirectory)) {
            report.setInputDirectory(inputFolder.getText().toString());
        }
        if (!outputFolder.getText().toString().equals(report.outputDirectory)) {
            report.setOutputDirectory(outputFolder.getText().toString());
        }
        new Thread(() -> {
            try {
                PdfFiller.generatePdf(handler, getApplicationContext());
            } catch (Exception e) {
                handler.obtainMessage(-1, e.getMessage()).sendToTarget();
            }
        }).start();
    }
}
