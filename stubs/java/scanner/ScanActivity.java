// Stand-in for the QR camera scanner (no camera here): the text typed in is returned as the scan result.
package scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ScanActivity extends Activity {
    /** The result extra holding the scanned text. */
    public static final String RESULT = "scan_result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText text = new EditText(this);
        Button button = new Button(this);
        button.setText("OK");
        button.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra(RESULT, text.getText().toString()));
            finish();
        });
        layout.addView(text);
        layout.addView(button);
        setContentView(layout);
    }
}
