package com.lanvaza.vertice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Repassa a intent recebida (ação, dados, extras e ClipData) para a MainActivity
// e fecha em seguida.
public class ImportarActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent src = getIntent();
        Intent out = new Intent(this, MainActivity.class);
        // With no source intent, MainActivity is still launched, just without action, data or
        // extras.
        if (src != null) {
            out.setAction(src.getAction());
            out.setDataAndType(src.getData(), src.getType());
            if (src.getExtras() != null) out.putExtras(src.getExtras());
            if (src.getClipData() != null) out.setClipData(src.getClipData());
        }
        // SINGLE_TOP + CLEAR_TOP: reutiliza a MainActivity existente. NEW_TASK permite
        // abrir a partir deste contexto; GRANT_READ_URI_PERMISSION repassa a leitura do URI.
        out.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                   | Intent.FLAG_ACTIVITY_CLEAR_TOP
                   | Intent.FLAG_ACTIVITY_NEW_TASK
                   | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(out);
        } catch (Exception e) { /* melhor esforço */ }

        // Always closes, even if the start failed, so this forwarding screen never stays visible.
        finish();
    }
}
