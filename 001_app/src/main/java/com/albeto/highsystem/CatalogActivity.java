/*
 * Shows a grid of games read from a bundled manifest, narrowed by search text, a saved-only tab
 * and AccessGate rules, and lets the user launch a downloaded file or queue its download.
 * prepareEmulator initializes the native emulator through reflection and installs the bundled BIOS
 * before the catalog is used and again before each launch. The static download method runs one
 * download at a time and shares state with activity instances through static fields: the queued
 * file names, the active Job, a status message and a revision counter. While resumed, the activity
 * polls that state once per second and re-filters whenever the revision changes, so finished
 * downloads show up without a callback.
 */
package com.albeto.highsystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class CatalogActivity extends Activity {
    /**
     * One manifest row: file is the bare file name looked up under the roms directory, title is
     * the display text, cover is handed to CoverLoader, and url is a direct download address where
     * empty means resolve() picks one.
     */
    static final class Entry {
        String file;
        String title;
        String cover;
        String url;
        Entry(String f,String t,String c,String u){file=f;title=t;cover=c;url=u;}
    }

    /**
     * The same name is used for the asset path bios/<name>, for the installed file in the native
     * data directory and for the Filenames/BIOS preference, so all three must agree.
     */
    private static final String NATIVE_PS2_BIOS = "SCPH-90001_BIOS_V18_USA_230.bin";

    /**
     * entries keeps manifest order and is filled once by readCatalog; visible is rebuilt by
     * applyFilter, and grid positions in the adapter and click handlers index into visible, not
     * entries.
     */
    private final ArrayList<Entry> entries = new ArrayList<>();
    private final ArrayList<Entry> visible = new ArrayList<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private GridView grid;
    private EditText search;
    private TextView status;
    private ProgressBar progress;
    private Button pause, cancel, all, saved;
    private Adapter adapter;
    private File roms, coverDir;
    /**
     * Set by the Salvos tab and also after queuing a download, so the new item shows among saved
     * games.
     */
    private boolean onlySaved;
    /**
     * Set when emulator preparation or catalog reading fails; the refresh runnable shows it in
     * place of the normal status whenever no job is active.
     */
    private String initError;
    /**
     * Starts at -1 while revision starts at 0 and only increments, so the first refresh run after
     * start always re-filters.
     */
    private int lastRevision = -1;

    /**
     * Progress of one download, written by the download thread and read by the UI poll, hence
     * volatile fields; total of -1 means unknown size and makes the bar indeterminate.
     */
    static final class Job {
        final Entry entry; volatile long done; volatile long total=-1;
        volatile boolean paused, cancelled, extracting; volatile HttpURLConnection connection;
        Job(Entry e){entry=e;}
    }
    /**
     * File names that are queued or downloading; synchronized because the UI and download threads
     * both use it, and add() returning false is how enqueue detects duplicates.
     */
    static final Set<String> queued = Collections.synchronizedSet(new HashSet<>());
    /**
     * active is the job inside download(), message is the text shown when no job runs, and
     * revision is bumped after every download so open activities re-filter.
     */
    static volatile Job active; static volatile String message=""; static volatile int revision;
    // Polls the active download once per second and refreshes the status bar and list.
    private final Runnable refresh=new Runnable(){public void run(){Job j=active;if(j!=null){status.setVisibility(View.VISIBLE);String size=String.format(Locale.getDefault(),"%.0f MB",j.done/1_048_576d);int pct=j.total>0?(int)Math.min(100,j.done*100/j.total):0;status.setText((j.paused?"Pausado: ":j.extracting?"Preparando: ":"Baixando: ")+j.entry.title+" · "+size+(j.total>0?" · "+pct+"%":""));progress.setVisibility(View.VISIBLE);progress.setIndeterminate(j.total<=0);progress.setProgress(pct);pause.setVisibility(View.VISIBLE);cancel.setVisibility(View.VISIBLE);pause.setText(j.paused?"Continuar":"Pausar");}else{status.setVisibility(initError==null&&message.isEmpty()?View.GONE:View.VISIBLE);status.setText(initError!=null?initError:(!message.isEmpty()?message:visible.size()+" jogos · NetherSX2 Classic"));progress.setVisibility(View.GONE);pause.setVisibility(View.GONE);cancel.setVisibility(View.GONE);}if(lastRevision!=revision){lastRevision=revision;applyFilter();}ui.postDelayed(this,1000);}};

    // Invokes a static method of the emulator's native bridge via reflection.
    private Object nativeCall(String name, Class<?>[] types, Object... args) throws Exception {
        // The class is looked up on every call; a missing class or method, or an exception inside
        // the native method, propagates to the caller, the latter wrapped by reflection, which is
        // why launch shows getCause().
        return Class.forName("xyz.calvevia.android.NativeLibrary").getMethod(name,types).invoke(null,args);
    }
    /**
     * Converts dp to pixels with the screen density; at density 2.0, dp(12) gives 24.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    private TextView text(String s,int sp){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(0xffffffff);return t;}
    private Button button(String s){Button b=new Button(this);b.setText(s);b.setTextColor(0xffffffff);b.setTextSize(12);b.setAllCaps(false);b.setBackgroundColor(0xff292929);return b;}
    private void dialog(String title,String message){new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK",null).show();}

    /**
     * mutate() keeps the white tint on this copy so other users of the same drawable resource are
     * not recolored.
     */
    private android.graphics.drawable.Drawable icon(String name){int id=getResources().getIdentifier(name,"drawable",getPackageName());android.graphics.drawable.Drawable d=getResources().getDrawable(id,getTheme()).mutate();d.setTint(0xffffffff);return d;}
    private ImageButton iconButton(String name,String description){ImageButton b=new ImageButton(this);b.setImageDrawable(icon(name));b.setContentDescription(description);b.setPadding(dp(12),dp(12),dp(12),dp(12));b.setBackgroundColor(0);return b;}
    /**
     * The icon goes in the top compound slot, index 1, which is the slot selectTab reads back to
     * recolor.
     */
    private Button navButton(String label,String name){Button b=button(label);b.setMinHeight(0);b.setMinimumHeight(0);b.setPadding(dp(8),dp(8),dp(8),dp(8));android.graphics.drawable.Drawable d=icon(name);d.setBounds(0,0,dp(24),dp(24));b.setCompoundDrawables(null,d,null,null);b.setCompoundDrawablePadding(dp(4));return b;}
    private void selectTab(Button b,boolean selected){b.setTextColor(selected?0xffffffff:0xffaaaaaa);b.setBackgroundColor(selected?0xff242424:0xff101010);android.graphics.drawable.Drawable icon=b.getCompoundDrawables()[1];if(icon!=null)icon.setTint(selected?0xffffffff:0xffaaaaaa);}

    @Override public void onCreate(Bundle state){
        super.onCreate(state);
        // When the gate refuses, onCreate returns before any view is built, so fields like search
        // and adapter stay null; applyFilter guards against that.
        if(!AccessGate.ensure(this))return;
        getWindow().setStatusBarColor(Color.BLACK);getWindow().setNavigationBarColor(Color.BLACK);
        // ROMs go under the app's external files directory, or the internal files directory when
        // external storage is unavailable; covers use the cache directory.
        File external=getExternalFilesDir(null);roms=new File(external!=null?external:getFilesDir(),"roms");roms.mkdirs();coverDir=new File(getCacheDir(),"high_covers");coverDir.mkdirs();
        // A failed preparation does not stop the screen: the error text is kept and shown in the
        // status bar while the catalog still loads.
        try{prepareEmulator();}catch(Throwable e){initError=("Não foi possível preparar o emulador. Abra Ajustes para verificar a BIOS.");}
        // The loader is static and built from the application context, so one instance serves
        // every activity without holding this one.
        readCatalog(); if(coverLoader==null)coverLoader=new CoverLoader(getApplicationContext());
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(0xff101010);
        LinearLayout header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(dp(8),0,dp(4),0);
        ImageView logo=new ImageView(this);
        try{InputStream stream=getAssets().open("high_games_logo.png");logo.setImageBitmap(android.graphics.BitmapFactory.decodeStream(stream));stream.close();}catch(IOException ignored){}
        logo.setContentDescription("HIGH GAMES");header.addView(logo,new LinearLayout.LayoutParams(dp(40),dp(40)));
        TextView title=text("HighSystem PS2",20);title.setTypeface(null,android.graphics.Typeface.BOLD);title.setSingleLine(true);title.setEllipsize(android.text.TextUtils.TruncateAt.END);title.setPadding(dp(8),0,0,0);title.setGravity(Gravity.CENTER_VERTICAL);header.addView(title,new LinearLayout.LayoutParams(0,dp(56),1));
        ImageButton searchButton=iconButton("high_search","Buscar jogos");header.addView(searchButton,new LinearLayout.LayoutParams(dp(48),dp(48)));
        ImageButton settings=iconButton("high_settings","Configurações do NetherSX2");header.addView(settings,new LinearLayout.LayoutParams(dp(48),dp(48)));
        // Menu indices matter: 3 opens battery settings, 2 opens the license screen, 1 the
        // controller settings and 0 the system settings; the last two are started by class name,
        // so a failure shows a dialog instead of crashing.
        settings.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Configurações do emulador").setItems(new String[]{"Sistema, gráficos e áudio","Controles (Bluetooth e gamepad)","Liberar outro jogo","Downloads em segundo plano"},(d,which)->{if(which==3){DownloadService.batterySettings(this);return;}if(which==2){startActivity(new Intent(this,ActivationActivity.class).putExtra("add_license",true));return;}String cls=which==1?"xyz.calvevia.android.ControllerSettingsActivity":"xyz.calvevia.android.SettingsActivity";try{startActivity(new Intent().setClassName(this,cls));}catch(Exception e){dialog("Configurações","Não foi possível abrir esta configuração. Tente novamente.");}}).setNegativeButton("Cancelar",null).show());
        root.addView(header);
        search=new EditText(this);search.setSingleLine(true);search.setTextColor(0xffffffff);search.setHintTextColor(0xffaaaaaa);search.setHint("Buscar jogo");search.setTextSize(15);search.setPadding(dp(12),0,dp(12),0);search.setBackgroundColor(0xff242424);search.setVisibility(View.GONE);root.addView(search,new LinearLayout.LayoutParams(-1,dp(48)));
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){applyFilter();}public void afterTextChanged(Editable s){}});
        // Hiding the search box clears its text, which fires the watcher and restores the
        // unfiltered list.
        searchButton.setOnClickListener(v->{boolean show=search.getVisibility()!=View.VISIBLE;search.setVisibility(show?View.VISIBLE:View.GONE);InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);if(show){search.requestFocus();imm.showSoftInput(search,InputMethodManager.SHOW_IMPLICIT);}else{search.setText("");imm.hideSoftInputFromWindow(search.getWindowToken(),0);}});
        status=text("",12);status.setPadding(dp(16),dp(8),dp(16),dp(8));status.setVisibility(View.GONE);root.addView(status);
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progress.setMax(100);root.addView(progress,new LinearLayout.LayoutParams(-1,dp(4)));
        LinearLayout actions=new LinearLayout(this);pause=button("Pausar");cancel=button("Cancelar");actions.addView(pause,new LinearLayout.LayoutParams(0,dp(36),1));actions.addView(cancel,new LinearLayout.LayoutParams(0,dp(36),1));root.addView(actions);
        pause.setOnClickListener(v->DownloadService.togglePause(this));cancel.setOnClickListener(v->DownloadService.cancel(this));
        // Columns are screenWidthDp/160 clamped to 2..5; a 411dp screen gives 2, a 900dp screen
        // gives 5, and getView repeats the same formula to size covers.
        grid=new GridView(this);int columns=Math.max(2,Math.min(5,getResources().getConfiguration().screenWidthDp/160));grid.setNumColumns(columns);grid.setPadding(dp(8),dp(8),dp(8),dp(8));grid.setClipToPadding(false);grid.setHorizontalSpacing(dp(8));grid.setVerticalSpacing(dp(8));grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);adapter=new Adapter();grid.setAdapter(adapter);root.addView(grid,new LinearLayout.LayoutParams(-1,0,1));
        // Locked entries open the purchase flow; an existing file launches; otherwise the entry is
        // queued and the view switches to the saved tab where queued items are listed.
        grid.setOnItemClickListener((parent,view,position,id)->{Entry entry=visible.get(position);if(!AccessGate.allows(this,entry.file)){AccessGate.buy(this,entry.title);return;}if(new File(roms,entry.file).isFile())launch(entry);else{enqueue(entry);onlySaved=true;applyFilter();}});
        // Only the finished file is offered for deletion, not .part or .archive leftovers;
        // returning true consumes the long press even when nothing exists.
        grid.setOnItemLongClickListener((parent,view,position,id)->{Entry entry=visible.get(position);File file=new File(roms,entry.file);if(file.exists())new AlertDialog.Builder(this).setTitle("Excluir jogo baixado?").setMessage(entry.title).setPositiveButton("Excluir",(d,which)->{if(file.delete())applyFilter();else dialog("Arquivo","Não foi possível excluir o jogo.");}).setNegativeButton("Voltar",null).show();return true;});
        View divider=new View(this);divider.setBackgroundColor(0xff282828);root.addView(divider,new LinearLayout.LayoutParams(-1,dp(1)));
        LinearLayout tabs=new LinearLayout(this);tabs.setBackgroundColor(0xff101010);all=navButton("Catálogo","high_disc");saved=navButton("Salvos","high_download");tabs.addView(all,new LinearLayout.LayoutParams(0,dp(72),1));tabs.addView(saved,new LinearLayout.LayoutParams(0,dp(72),1));root.addView(tabs);
        all.setOnClickListener(v->{onlySaved=false;applyFilter();});saved.setOnClickListener(v->{onlySaved=true;applyFilter();});
        // Filtering runs only after search and adapter exist; restoreIfNeeded is called last,
        // after the views it may affect are built.
        setContentView(root);applyFilter();
        DownloadService.restoreIfNeeded(this);
    }

    // Initializes the native emulator, applies default settings once and installs the bundled BIOS.
    private void prepareEmulator() throws Exception {
        // Anything but Boolean.TRUE, including null, is treated as a failed native start.
        if(!Boolean.TRUE.equals(nativeCall("initializeOnce",new Class[]{Context.class,boolean.class},getApplicationContext(),false)))throw new IOException("Falha de inicialização nativa");
        SharedPreferences p=PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults are written only on the first successful run, marked by HighSystem/Configured;
        // commit() saves synchronously so the flag is stored before continuing.
        if(!p.getBoolean("HighSystem/Configured",false)){
            nativeCall("setDefaultSettings",new Class[]{boolean.class},false);nativeCall("setDefaultPadSettings",new Class[0]);
            p.edit().putBoolean("UI/HasRunWizard",true).putString("UI/Theme","dark").putBoolean("HighSystem/Configured",true).commit();
        }
        File bios=new File((String)nativeCall("getDataDirectory",new Class[0]),"bios");bios.mkdirs();File biosFile=new File(bios,NATIVE_PS2_BIOS);
        // The BIOS is copied when missing or when its length differs from the expected size, so a
        // truncated copy is replaced.
        if(!biosFile.exists()||biosFile.length()!=4_194_304L){
            // Copying into a .tmp file and renaming means the final name only ever holds a
            // complete copy; a leftover .tmp is simply overwritten next time.
            File temporary=new File(bios,NATIVE_PS2_BIOS+".tmp");
            try(InputStream in=getAssets().open("bios/"+NATIVE_PS2_BIOS);OutputStream out=new java.io.FileOutputStream(temporary)){byte[] buffer=new byte[65536];int n;while((n=in.read(buffer))!=-1)out.write(buffer,0,n);}
            if(!temporary.renameTo(biosFile))throw new IOException("Não foi possível preparar a BIOS");
        }
        // A null description from the native side is treated as an unusable BIOS.
        if(nativeCall("getBIOSDescription",new Class[]{String.class},biosFile.getAbsolutePath())==null)throw new IOException("BIOS inválida");
        // Settings are reapplied on every call, so each launch starts with the BIOS preference
        // set.
        p.edit().putString("Filenames/BIOS",NATIVE_PS2_BIOS).commit();nativeCall("applySettings",new Class[0]);
    }

    // Manifest lines: path|title|cover|url (with two fields the second is the cover).
    private void readCatalog() {
        try {
            try (BufferedReader reader=new BufferedReader(new InputStreamReader(getAssets().open("catalog_manifest_ps2.txt"),"UTF-8"))) {
                String line;
                while((line=reader.readLine())!=null){
                    if(!line.trim().isEmpty() && !line.startsWith("#")){
                        // The -1 limit keeps trailing empty fields, and only the last path segment
                        // is kept; "ps2/Game.iso|Game|c.png" yields file Game.iso, title Game,
                        // cover c.png and an empty url.
                        String[] p=line.split("\\|",-1);String file=new File(p[0]).getName();
                        // Lines naming anything other than .chd or .iso files are skipped
                        // silently.
                        if(!file.endsWith(".chd") && !file.endsWith(".iso"))continue;
                        String title=file.substring(0,file.lastIndexOf('.'));
                        // With two fields the second is the cover and the title comes from the
                        // file name, so "a/X.chd|c.png" gives title X; an empty title field also
                        // falls back to the name without extension.
                        entries.add(new Entry(file,p.length>2&&!p[1].isEmpty()?p[1]:title,p.length==2?p[1]:p.length>2?p[2]:"",p.length>3?p[3]:""));
                    }
                }
            }
        } catch(Exception e) { initError="Não foi possível carregar o catálogo."; }
    }
    /**
     * Returns early when onCreate stopped before building the views.
     */
    private void applyFilter(){
        if(search==null||adapter==null)return;
        String query=search.getText().toString().toLowerCase(Locale.ROOT);visible.clear();
        // The saved tab lists allowed entries that are finished, partly downloaded, awaiting
        // extraction, or queued.
        for(Entry entry:entries)if(entry.title.toLowerCase(Locale.ROOT).contains(query)&&(!onlySaved||(AccessGate.allows(this,entry.file)&&(new File(roms,entry.file).isFile()||new File(roms,entry.file+".part").isFile()||new File(roms,entry.file+".archive").isFile()||queued.contains(entry.file)))))visible.add(entry);
        // Without full access, allowed games are moved ahead of locked ones; Collections.sort is
        // stable, so manifest order holds within each group.
        if(!AccessGate.full(this))Collections.sort(visible,(left,right)->Boolean.compare(AccessGate.allows(this,right.file),AccessGate.allows(this,left.file)));
        selectTab(all,!onlySaved);selectTab(saved,onlySaved);adapter.notifyDataSetChanged();
    }
    private void launch(Entry entry){
        if(!AccessGate.ensure(this))return;if(!AccessGate.allows(this,entry.file)){AccessGate.buy(this,entry.title);return;}
        // Preparation is repeated before each launch so a missing or replaced BIOS is reinstalled
        // and checked first.
        try{prepareEmulator();if(!Boolean.TRUE.equals(nativeCall("isBIOSAvailable",new Class[0])))throw new IOException("A BIOS não está disponível.");
            startActivity(new Intent().setClassName(this,"xyz.calvevia.android.EmulationActivity").putExtra("bootPath",new File(roms,entry.file).getAbsolutePath()));}
        catch(Throwable e){Throwable cause=e.getCause();dialog("Não foi possível iniciar",(cause!=null?cause:e).toString());}
    }
    private void enqueue(Entry entry){
        if(!AccessGate.ensure(this))return;if(!AccessGate.allows(this,entry.file)){AccessGate.buy(this,entry.title);return;}
        // add() returns false when the file is already queued or downloading, so the same game
        // never gets two jobs.
        if(!queued.add(entry.file)){Toast.makeText(this,"O jogo já está na fila",Toast.LENGTH_SHORT).show();return;}
        message="Adicionado à fila: "+entry.title;
        // If the service cannot start, the queued mark is undone so a later tap can retry.
        try{DownloadService.enqueue(this,entry);DownloadService.explainBackground(this);}catch(RuntimeException ignored){queued.remove(entry.file);message="Não foi possível iniciar o download em segundo plano. Tente novamente com o app aberto.";}
        adapter.notifyDataSetChanged();
    }
    // Uses the entry's own URL, else asks the lookup service, else falls back to the default location.
    private static String resolve(Entry entry)throws Exception{
        // A manifest URL always wins and skips the network lookup.
        if(!entry.url.isEmpty())return entry.url;
        String fallback="https://huggingface.co/datasets/example-user/example-roms/resolve/main/roms/ps2/"+Uri.encode(entry.file);
        HttpURLConnection connection=null;
        try{
            connection=(HttpURLConnection)new URL("https://lookup.example/find_by_file?path="+Uri.encode(entry.file)+"&source_id=1&system=ps2").openConnection();connection.setConnectTimeout(20_000);connection.setReadTimeout(30_000);connection.setRequestProperty("User-Agent","Mozilla/5.0 (Android) RetroSystemPS2/1.0");
            if(connection.getResponseCode()==200)try(BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream()))){String line=reader.readLine();if(line!=null&&line.trim().startsWith("https://"))return line.trim();}
        }catch(IOException ignored){}finally{if(connection!=null)connection.disconnect();}
        return fallback;
    }
    // Throws when the job is interrupted or cancelled; blocks while it is paused.
    private static void checkJob(Job j)throws IOException{if(Thread.currentThread().isInterrupted())throw new IOException("Download interrompido. Abra o jogo para retomar.");if(j.cancelled)throw new IOException("Download cancelado.");while(j.paused){if(j.cancelled)throw new IOException("Download cancelado.");try{Thread.sleep(200);}catch(InterruptedException e){Thread.currentThread().interrupt();throw new IOException("Operação interrompida.");}}}
    // On retries, archive.org items are fetched from a fixed mirror node instead.
    private static String archiveMirror(String url,int attempt)throws IOException{if(attempt==0)return url;URL original=new URL(url);String host=original.getHost(),path=original.getPath();if(!host.equals("archive.org")&&!host.endsWith(".archive.org")||!path.contains("ps2.iso.br-y6/"))return url;String file=path.substring(path.lastIndexOf('/')+1);return"https://"+(attempt==1?"ia600702.us.archive.org":"ia800702.us.archive.org")+"/16/items/ps2.iso.br-y6/"+file;}
    /**
     * synchronized on the class, so a second call waits until the current download ends; the file
     * is marked queued again here for callers that did not go through enqueue.
     */
    static synchronized void download(Context appContext,File roms,Entry entry){
        // The job starts paused when the service's desired state says so; the wake lock has a
        // timeout so it cannot stay held past six hours.
        queued.add(entry.file);Job j=new Job(entry);j.paused=DownloadService.desiredPause;active=j;File part=new File(roms,entry.file+".part"),out=new File(roms,entry.file),archive=new File(roms,entry.file+".archive");PowerManager.WakeLock wake=((PowerManager)appContext.getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"highsystem:download");wake.acquire(6*60*60*1000L);
        try{
            // Whether the file needs extraction is decided by the lowercase URL path ending in
            // .zip or .rar.
            if(!AccessGate.valid(appContext))throw new IOException("Ativação necessária.");AccessGate.authorizeDownload(appContext,entry.file);String download=resolve(entry);String path=new URL(download).getPath().toLowerCase(Locale.ROOT);boolean compressed=path.endsWith(".zip")||path.endsWith(".rar");
            // A compressed file already saved as .archive skips downloading and goes straight to
            // extraction; otherwise up to three attempts run, each on archiveMirror's address for
            // that attempt, with 1.5 s between them, a cancel rethrowing at once and the last
            // error rethrown after the third failure.
            if(!compressed||!archive.isFile()){IOException last=null;boolean ready=false;for(int attempt=0;attempt<3&&!ready;attempt++){checkJob(j);try{DownloadTransport.fetch(archiveMirror(download,attempt),part,roms,new DownloadTransport.Control(){public void check()throws IOException{checkJob(j);}public void progress(long done,long total){j.done=done;j.total=total;}public void connection(HttpURLConnection c){j.connection=c;}});checkJob(j);if(!part.renameTo(compressed?archive:out))throw new IOException("Não foi possível salvar o arquivo.");new File(part.getPath()+".http").delete();ready=true;}catch(IOException e){last=e;if(j.cancelled)throw e;if(attempt<2)try{Thread.sleep(1500);}catch(InterruptedException interrupted){Thread.currentThread().interrupt();throw new IOException("Operação interrompida.");}}}if(!ready)throw last;}
            // Progress is reset to unknown for extraction; a failed archive is deleted unless
            // cancelled or out of space, so after freeing space a retry reuses it without
            // downloading again.
            if(compressed){j.extracting=true;j.done=0;j.total=-1;try{ArchiveInstaller.extract(archive,out,new ArchiveInstaller.Control(){public void check()throws IOException{checkJob(j);}public void progress(long done,long total){j.done=done;j.total=total;}});}catch(IOException error){if(!j.cancelled&&(error.getMessage()==null||!error.getMessage().startsWith("Espaço insuficiente")))archive.delete();throw error;}archive.delete();}
            message="Pronto para jogar: "+entry.title;
        }catch(Exception e){if(j.cancelled){part.delete();new File(part.getPath()+".http").delete();archive.delete();new File(out.getPath()+".extracting").delete();message="Download cancelado: "+entry.title;}else message=e instanceof IOException&&e.getMessage()!=null?e.getMessage():"Falha ao preparar o jogo. Toque para tentar novamente.";Log.w("HighSystem",e.toString());}
        finally{queued.remove(entry.file);if(active==j)active=null;revision++;if(wake.isHeld())wake.release();}
    }
    /**
     * Removing callbacks before posting ensures only one refresh chain runs after repeated
     * resumes.
     */
    @Override protected void onResume(){super.onResume();if(!AccessGate.ensure(this))return;applyFilter();ui.removeCallbacks(refresh);ui.post(refresh);}
    /**
     * Polling stops while paused; the static download state keeps changing and is read again on
     * resume.
     */
    @Override protected void onPause(){ui.removeCallbacks(refresh);super.onPause();}
    private class Adapter extends BaseAdapter {
        public int getCount(){return visible.size();}public Object getItem(int i){return visible.get(i);}public long getItemId(int i){return i;}
        public View getView(int i,View convert,ViewGroup parent){
            Entry entry=visible.get(i);LinearLayout card;ImageView image;TextView title,state,lock;
            // Recycled cells are read back by child index (image 0, badge 1, lock 2 in the frame;
            // title 1 in the card), so this lookup must match the build order; cover height is 1.5
            // times the column width, e.g. 411dp with 2 columns gives (411-16-8)/2=193 and
            // dp(290).
            if(convert==null){LinearLayout cell=new LinearLayout(CatalogActivity.this);cell.setOrientation(LinearLayout.VERTICAL);GradientDrawable card_bg=new GradientDrawable();card_bg.setColor(0xff202020);card_bg.setCornerRadius(dp(10));cell.setBackground(card_bg);FrameLayout frame=new FrameLayout(CatalogActivity.this);image=new ImageView(CatalogActivity.this);image.setScaleType(ImageView.ScaleType.FIT_CENTER);image.setBackgroundColor(0xff191919);frame.addView(image,new FrameLayout.LayoutParams(-1,-1));state=text("",10);state.setPadding(dp(5),dp(3),dp(5),dp(3));state.setBackgroundColor(0xcc444444);FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.RIGHT);params.setMargins(dp(4),dp(4),dp(4),dp(4));frame.addView(state,params);lock=text("🔒",28);lock.setGravity(Gravity.CENTER);lock.setBackgroundColor(0xdd101010);frame.addView(lock,new FrameLayout.LayoutParams(dp(60),dp(60),Gravity.CENTER));int cols=Math.max(2,Math.min(5,getResources().getConfiguration().screenWidthDp/160));int width=(getResources().getConfiguration().screenWidthDp-16-(cols-1)*8)/cols;cell.addView(frame,new LinearLayout.LayoutParams(-1,dp(Math.round(width*1.5f))));title=text("",12);title.setGravity(Gravity.CENTER);title.setMaxLines(2);title.setMinLines(2);title.setEllipsize(android.text.TextUtils.TruncateAt.END);title.setPadding(dp(6),dp(6),dp(6),dp(6));cell.addView(title);convert=card=cell;}else{card=(LinearLayout)convert;FrameLayout frame=(FrameLayout)card.getChildAt(0);image=(ImageView)frame.getChildAt(0);state=(TextView)frame.getChildAt(1);lock=(TextView)frame.getChildAt(2);title=(TextView)card.getChildAt(1);}
            // Badge precedence is locked, downloaded, queued, partial (Retomar), then available;
            // the image is cleared before loading so a recycled cell never shows the previous
            // game's cover.
            title.setText(entry.title);boolean downloaded=new File(roms,entry.file).isFile();boolean queuedItem=queued.contains(entry.file);boolean authorized=AccessGate.allows(CatalogActivity.this,entry.file);lock.setVisibility(authorized?View.GONE:View.VISIBLE);state.setVisibility(View.VISIBLE);state.setText(!authorized?"Bloqueado":downloaded?"Baixado":queuedItem?"Na fila":new File(roms,entry.file+".part").isFile()||new File(roms,entry.file+".archive").isFile()?"Retomar":"Liberado");image.setContentDescription(entry.title+(authorized?". Liberado":". Bloqueado. Liberar catálogo ou comprar jogo avulso"));image.setImageDrawable(null);coverLoader.load(entry.cover,image);return convert;
        }
    }
    /**
     * Shared by all instances and created once in onCreate, so the adapter assumes onCreate has
     * run first.
     */
    private static CoverLoader coverLoader;
}
