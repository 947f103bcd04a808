/*
 * Gates app use on signed, device-bound licence certificates and obtains them from the licence and
 * games servers. Certificates are checked against bundled RSA public keys and must name the
 * SHA-256 of this device's Android Keystore EC public key. Server calls prove possession of that
 * key by signing a nonce the server issues. request stores a full licence under "license" or adds
 * a per-game certificate to "game_certificates" in private preferences, and grants rebuilds a
 * cached view of both whenever those strings change. ensure, boots and authorizeDownload read that
 * view to redirect activities, refuse boot paths and ask the games server before a download.
 */
package com.albeto.highsystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static; the shared state is the preferences file, the Keystore key under ALIAS
 * and the cached Grants.
 */
public final class AccessGate {
    static final String STORE = "https://store.example/";
    static final String FULL_CHECKOUT = "https://checkout.example/checkout/v5/CHECKOUT_ID";
    static final String SERVER = "https://licenses.example";
    static final String GAMES_SERVER = "https://games.example";
    static final String ALIAS = "HighSystemLicenseV1";
    /**
     * A single thread, so activation work submitted from ActivationActivity runs off the UI thread
     * and one request at a time.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Carries the HTTP status so callers can branch on it: request retries on 403 and
     * ActivationActivity shows a wait message on 429.
     */
    static final class ApiFailure extends IOException {
        final int status; ApiFailure(int status, String message) { super(message); this.status = status; }
    }

    static SharedPreferences pref(Context c) { return c.getSharedPreferences("highsystem_license_v1", Context.MODE_PRIVATE); }

    /**
     * Creates the P-256 signing key on first use and reuses it afterwards; verified compares
     * certificates against a hash of this key, so a certificate issued for a different key is
     * rejected there.
     */
    static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).build());
            generator.generateKeyPair();
        }
        return ks;
    }

    static String publicKey() throws Exception {
        // X.509-encoded public key as standard Base64 without line breaks; signed sends it as
        // public_key.
        return Base64.encodeToString(keyStore().getCertificate(ALIAS).getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Returns 64 lowercase hex characters; the "& 255" makes a byte such as -1 print as "ff"
     * instead of a sign-extended value.
     */
    static String sha(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }

    /**
     * Both certificate parts use the URL-safe alphabet without padding.
     */
    static byte[] un64(String value) { return Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); }

    static JSONObject verified(Context c, String code) throws Exception {
        // Certificates are "payload.signature" with an RSA signature over the payload. Reject absent, oversized
        // or malformed values before doing any cryptography.
        if (code == null || code.length() > 8192) throw new Exception("Autorização inválida");
        // A literal dot split; "a.b.c" yields three parts and is rejected, as is a value with no
        // dot.
        String[] p = code.split("\\.");
        if (p.length != 2) throw new Exception("Autorização inválida");
        // The payload is parsed before the signature is checked, so malformed JSON throws here
        // first.
        JSONObject f = new JSONObject(new String(un64(p[0]), StandardCharsets.UTF_8));
        int version = f.getInt("v");
        if (version != 1 && version != 2) throw new Exception("Versão inválida");
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        // Version 1 (full licence) and version 2 (game certificate) are signed with different
        // keys.
        String asset = version == 1 ? "activation_public.der" : "games_public.der";
        try (InputStream in = c.getAssets().open(asset)) { byte[] b = new byte[4096]; int n; while ((n = in.read(b)) != -1) der.write(b, 0, n); }
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der.toByteArray()));
        // The signature covers the ASCII text of the encoded payload, not the decoded JSON bytes.
        Signature signature = Signature.getInstance("SHA256withRSA"); signature.initVerify(key); signature.update(p[0].getBytes(StandardCharsets.US_ASCII));
        if (!signature.verify(un64(p[1]))) throw new Exception("Assinatura inválida");
        // The certificate must be for this product, bound to this device's key hash and marked
        // permanent, or it is refused.
        if (!"highsystem-ps2".equals(f.getString("product")) || !f.getString("device").equals(sha(keyStore().getCertificate(ALIAS).getPublicKey().getEncoded())) || !f.getBoolean("permanent")) throw new Exception("Autorização de outro aparelho");
        if (version == 2) {
            JSONArray gameList = f.getJSONArray("games");
            // A game certificate must list between 1 and 128 games.
            if (!"games".equals(f.getString("scope")) || gameList.length() < 1 || gameList.length() > 128) throw new Exception("Jogos inválidos");
            for (int i = 0; i < gameList.length(); i++) {
                String name = gameList.getString(i);
                // Names must be bare file names because boots compares them with File.getName of
                // the boot path.
                if (name.length() > 512 || name.isEmpty() || name.contains("/") || name.contains("\\")) throw new Exception("Jogo inválido");
            }
        }
        return f;
    }

    /**
     * full comes only from the saved "license"; games and certificates come from the saved game
     * certificates, and certificates maps each game to the certificate that granted it, the later
     * one winning for a duplicate name.
     */
    static final class Grants {
        boolean full; String stamp; final Set<String> games = new HashSet<>(); final Map<String, String> certificates = new HashMap<>();
    }

    /**
     * Read and replaced only inside the synchronized grants method.
     */
    private static Grants cached;
    static synchronized Grants grants(Context c) {
        String active = pref(c).getString("license", ""); String games = pref(c).getString("game_certificates", "[]");
        // Any change to either stored string forces reverification; if both are unchanged the same
        // object is returned without any cryptography.
        String stamp = active + "|" + games;
        if (cached != null && stamp.equals(cached.stamp)) return cached;
        Grants g = new Grants(); g.stamp = stamp;
        // An empty or invalid licence throws and leaves full false; a version 2 certificate stored
        // here also gives false.
        try { g.full = verified(c, active).getInt("v") == 1; } catch (Exception ignored) {}
        try {
            JSONArray saved = new JSONArray(games);
            // Each entry has its own catch so one bad certificate does not drop the others; the
            // outer catch covers an unparseable array.
            for (int i = 0; i < saved.length(); i++) try {
                String code = saved.getString(i); JSONObject f = verified(c, code);
                if (f.getInt("v") == 2) {
                    JSONArray values = f.getJSONArray("games");
                    for (int j = 0; j < values.length(); j++) { g.games.add(values.getString(j)); g.certificates.put(values.getString(j), code); }
                }
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
        return cached = g;
    }
    /**
     * True with a full licence or at least one licensed game.
     */
    public static boolean valid(Context c) { Grants g = grants(c); return g.full || !g.games.isEmpty(); }
    public static boolean full(Context c) { return grants(c).full; }
    public static boolean allows(Context c, String game) { Grants g = grants(c); return g.full || g.games.contains(game); }

    /** Whether the game at path may boot: with a full licence any, else only a file directly inside roms that a licence allows. */
    public static boolean boots(Context c, String path) {
        try {
            // Canonical paths resolve ".." and links, and a missing parent throws and is handled like a refusal.
            File root = new File(c.getExternalFilesDir(null) != null ? c.getExternalFilesDir(null) : c.getFilesDir(), "roms");
            File iso = new File(path == null ? "" : path);
            // With "||" over "&&", a full licence allows any path. Otherwise, e.g.
            // ".../files/roms/Game.iso" has parent roms and is then checked with
            // allows("Game.iso"), while ".../roms/sub/Game.iso" has parent sub and is refused.
            return full(c) || path != null && iso.getCanonicalFile().getParentFile().equals(root.getCanonicalFile()) && allows(c, iso.getName());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true only when the calling activity may continue; on false it has already started
     * another activity and finished the caller.
     */
    public static boolean ensure(Activity activity) {
        if (valid(activity)) {
            // Without a full licence, the listed activity classes are redirected to the catalog.
            if (!full(activity) && activity.getClass().getName().equals("xyz.calvevia.android.MainActivity")) {
                activity.startActivity(new Intent(activity, CatalogActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); activity.finish(); return false;
            }
            if (activity.getClass().getName().equals("xyz.calvevia.android.EmulationActivity") && !boots(activity, activity.getIntent().getStringExtra("bootPath"))) {
                activity.startActivity(new Intent(activity, CatalogActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); activity.finish(); return false;
            }
            return true;
        }
        // An activity that is already finishing does not launch the activation screen again.
        if (activity.isFinishing()) return false;
        activity.startActivity(new Intent(activity, ActivationActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)); activity.finish(); return false;
    }

    static JSONObject post(String server, String path, JSONObject body) throws Exception {
        // Only the two fixed hosts are accepted, and redirects are disabled, so the body is never
        // sent elsewhere.
        if (!SERVER.equals(server) && !GAMES_SERVER.equals(server)) throw new IOException("Servidor inválido");
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(8000); c.setReadTimeout(12000); c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(data.length);
        try {
            try (OutputStream out = c.getOutputStream()) { out.write(data); }
            // Codes below 400 are read from the input stream and others from the error stream;
            // either body is parsed as JSON, so a non-JSON error body throws a JSONException
            // rather than an ApiFailure.
            int code = c.getResponseCode(); InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream(); if (in == null) throw new IOException("Servidor indisponível");
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // The response is capped at 65,536 bytes, checked before each chunk is appended.
            try (InputStream input = in) { byte[] b = new byte[2048]; int n; while ((n = input.read(b)) != -1) { if (text.size() + n > 65_536) throw new IOException("Resposta inválida"); text.write(b, 0, n); } }
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            // Any status other than 200, including 2xx and 3xx, becomes an ApiFailure carrying the
            // server's "error" text.
            if (code != 200) throw new ApiFailure(code, json.optString("error", "Não foi possível ativar"));
            return json;
        } finally { c.disconnect(); }
    }

    /**
     * Two round trips: the challenge returns a nonce, and the key then signs "highsystem-v1",
     * purpose, nonce and code joined by newlines. The returned object holds purpose, public_key,
     * nonce and signature, and callers add their own fields.
     */
    static JSONObject signed(Context context, String server, String purpose, String code) throws Exception {
        String key = publicKey();
        JSONObject challengeRequest = new JSONObject().put("purpose", purpose).put("public_key", key);
        String nonce = post(server, "/activation/challenge", challengeRequest).getString("nonce");
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign((PrivateKey) keyStore().getKey(ALIAS, null));
        signer.update(("highsystem-v1\n" + purpose + "\n" + nonce + "\n" + code).getBytes(StandardCharsets.UTF_8));
        challengeRequest.put("nonce", nonce).put("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        return challengeRequest;
    }

    static String server(String code) throws Exception { return SERVER; }

    // Activates a code and saves the returned certificate on this device. A full license replaces the saved one;
    // a game certificate replaces any saved certificate from the same payment and keeps the others.
    static JSONObject request(Context c, String server, String purpose, String code) throws Exception {
        // Try the license server first; a 403 there means the code belongs to the games server.
        JSONObject result;
        // activateAt runs the full challenge again on the games server, so a retry gets a fresh
        // nonce.
        try { result = activateAt(c, SERVER, code); }
        catch (ApiFailure first) {
            if (first.status != 403) throw first;
            result = activateAt(c, GAMES_SERVER, code);
        }
        // The returned certificate is verified locally before anything is saved.
        JSONObject verifiedLicense = verified(c, result.getString("license"));
        // The reported server time must match the signed issue time of the certificate.
        long serverTime = result.getLong("server_time");
        // The two values must be exactly equal, in the same units.
        if (serverTime != verifiedLicense.getLong("issued_at")) throw new Exception("Horário inválido");
        android.content.SharedPreferences.Editor e = pref(c).edit();
        String certificate = result.getString("license");
        if (verifiedLicense.getInt("v") == 1) e.putString("license", certificate).putString("server", SERVER);
        else {
            // Example: saved [A with payment p1, B with payment p2] and new C with payment p1
            // gives [B, C]. Saved entries that no longer verify are dropped.
            JSONArray old = new JSONArray(pref(c).getString("game_certificates", "[]")), keep = new JSONArray();
            for (int i = 0; i < old.length(); i++) try {
                String existing = old.getString(i);
                if (!verified(c, existing).getString("payment").equals(verifiedLicense.getString("payment"))) keep.put(existing);
            } catch (Exception ignored) {}
            keep.put(certificate); e.putString("game_certificates", keep.toString());
        }
        e.putLong("server_time", serverTime)
         .putLong("elapsed", SystemClock.elapsedRealtime()).putLong("last_seen", serverTime);
        // commit is synchronous, so a failed save is reported before the result is returned.
        if (!e.commit()) throw new IOException("Não foi possível salvar. Tente novamente neste aparelho.");
        return result;
    }
    static JSONObject activateAt(Context c, String server, String code) throws Exception {
        JSONObject req = signed(c, server, "activate", code); req.put("code", code);
        return post(server, "/activation/activate", req);
    }
    /**
     * A full licence skips the server; otherwise the certificate that granted the game is sent,
     * and the reply must set allowed and echo the same file name.
     */
    static void authorizeDownload(Context c, String game) throws Exception {
        if (full(c)) return;
        String certificate = grants(c).certificates.get(game);
        if (certificate == null) throw new IOException("Este jogo não está liberado.");
        JSONObject request = signed(c, GAMES_SERVER, "authorize", certificate);
        request.put("license", certificate).put("file", game);
        JSONObject result = post(GAMES_SERVER, "/games/authorize", request);
        if (!result.optBoolean("allowed") || !game.equals(result.optString("file"))) throw new IOException("Download não autorizado.");
    }

    /**
     * If no app can open the URL, the address is shown in a dialog instead.
     */
    static void openPurchase(Activity a, String url) {
        try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { new AlertDialog.Builder(a).setMessage("Abra este endereço no navegador:\n" + url).setPositiveButton("OK", null).show(); }
    }

    /**
     * Offers three choices: the full checkout, the activation screen with add_license set, or the
     * store page.
     */
    static void buy(Activity a, String name) {
        new AlertDialog.Builder(a).setTitle("Jogo bloqueado")
            .setMessage(name + "\n\nLibere todos os jogos do catálogo por apenas R$ 37,90")
            .setPositiveButton("Liberar agora", (d,w)->openPurchase(a, FULL_CHECKOUT))
            .setNeutralButton("Já comprei", (d,w)->a.startActivity(new Intent(a, ActivationActivity.class).putExtra("add_license", true)))
            .setNegativeButton("Comprar jogo avulso", (d,w)->openPurchase(a, STORE)).show();
    }
}
