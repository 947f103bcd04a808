/*
 * Shows the activation form, normalises the typed code and hands it to AccessGate.request on the
 * shared worker thread. On success it opens the catalog; on failure it re-enables the form and
 * shows a message chosen from the exception. With a licence already valid and no add_license
 * extra, it skips the form and goes straight to the catalog.
 */
package com.albeto.highsystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

public final class ActivationActivity extends Activity {
    /**
     * busy blocks a second submit while a request is in flight and is cleared only on failure.
     */
    private EditText code; private Button activate; private TextView status; private volatile boolean busy;
    /**
     * Converts dp to pixels, e.g. at density 2.75 dp(24) is round(66.0) = 66.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int sizeSp) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sizeSp);
        view.setTextColor(Color.WHITE); view.setPadding(0, dp(8), 0, dp(8)); return view;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // add_license, set by AccessGate.buy, lets a user who already has grants add another code.
        if (AccessGate.valid(this) && !getIntent().getBooleanExtra("add_license", false)) { open(); return; }
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(24), dp(24), dp(24)); root.setBackgroundColor(0xFF101010);
        scroll.addView(root);

        ImageView logo = new ImageView(this); logo.setContentDescription("NORTHWIND PLAY");
        try (InputStream in = getAssets().open("high_games_logo.png")) {
            logo.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception ignored) {}
        root.addView(logo, new LinearLayout.LayoutParams(-1, dp(150)));

        TextView title = text("Ative seu HighSystem PS2", 24); title.setTypeface(null, Typeface.BOLD); root.addView(title);
        root.addView(text("Cole o código recebido após sua compra. Os jogos já liberados serão mantidos.", 15));
        root.addView(text("Sua licença", 14));
        code = new EditText(this); code.setSingleLine(); code.setTextColor(Color.WHITE);
        code.setHintTextColor(0xFF999999); code.setHint("HIGH-XXXXX-XXXXX-XXXXX-XXXXX");
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Keep the typed code out of the saved instance state.
        code.setSaveEnabled(false); root.addView(code);

        activate = new Button(this); activate.setText("Ativar neste aparelho"); root.addView(activate,
                new LinearLayout.LayoutParams(-1, dp(56)));
        status = text("Você precisa de internet apenas para ativar. Depois, o acesso é permanente neste aparelho.", 14);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(status);
        root.addView(text("Se trocar de celular ou perder a ativação ao reinstalar, entre em contato com a loja.", 12));

        setContentView(scroll);
        activate.setOnClickListener(v -> submit());
    }

    private void submit() {
        if (busy) return;
        // Spaces and dashes are removed and letters uppercased, so "high-abcde-fghij-klmno-pqrst"
        // becomes "HIGHABCDEFGHIJKLMNOPQRST": HIGH followed by 20 characters from A-Z and 2-7.
        String value = code.getText().toString().replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        if (!value.matches("HIGH[A-Z2-7]{20}")) { status.setText("Confira a licença recebida e tente novamente."); return; }
        // The button and field stay disabled until the worker reports back.
        busy = true; activate.setEnabled(false); code.setEnabled(false); status.setText("Confirmando sua licença…");
        // The worker reads preferences, assets and the Keystore through the application context.
        Context app = getApplicationContext();
        AccessGate.worker.execute(() -> {
            try {
                AccessGate.request(app, AccessGate.SERVER, "activate", value);
                // No navigation happens if the user left the screen during the request.
                runOnUiThread(() -> { if (!isFinishing()) open(); });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    busy = false; activate.setEnabled(true); code.setEnabled(true);
                    // Network failures get a connection message, a 429 ApiFailure a wait message,
                    // and anything else shows the exception's own message when it has one.
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) status.setText("Não foi possível conectar. Confira sua internet e tente novamente.");
                    else if (e instanceof AccessGate.ApiFailure && ((AccessGate.ApiFailure) e).status == 429) status.setText("Aguarde um minuto antes de tentar novamente.");
                    else status.setText(e.getMessage() == null ? "Não foi possível ativar. Tente novamente." : e.getMessage());
                });
            }
        });
    }
    /**
     * finish removes the activation screen so Back does not return to it.
     */
    private void open() { startActivity(new Intent(this, CatalogActivity.class)); finish(); }
}
