/*
 * Hosts one WebView that shows either pages bundled as app assets under a virtual HTTPS origin or
 * pages from a user-configured HTTPS server, with a top bar for switching between them and a menu.
 * Every page load passes through the WebViewClient, which bumps a document counter, runs a
 * 20-second timeout for remote loads, and raises one connection dialog on failure. When a load
 * finishes cleanly on an allowed origin, installBridge hands the page a message port and a
 * window.KyarAndroid API, and each message is dispatched to a native action. The document counter
 * lets callbacks from an earlier page be dropped, and the "server" preference holds the one
 * allowed remote origin. The pending* fields carry state across startActivityForResult round
 * trips, which onActivityResult completes.
 */
package mm.futurecode.myanmarkyar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * EXPORT and VIEW_ACCOUNT are activity request codes, like the literal 701 used for the file
     * chooser. onActivityResult offers every result to the updater before checking them.
     */
    private static final int EXPORT=702, VIEW_ACCOUNT=703, BG=Color.rgb(8,12,18), GOLD=Color.rgb(244,189,53);
    private static final String OFFLINE="https://appassets.androidplatform.net/";
    private WebView web; private TextView status; private SharedPreferences prefs; private DeviceAccountStore accounts;
    /**
     * document is incremented on every onPageStarted. Lambdas capture its value and compare it
     * later, so work started for one page is ignored after another page begins. failed marks the
     * current load as errored and blocks the bridge install and a duplicate timeout dialog.
     */
    private boolean failed=false; private int document=0;
    /**
     * Bound to the main looper, so the load-timeout runnable touches the WebView and dialogs on
     * the UI thread.
     */
    private final Handler loadHandler=new Handler(Looper.getMainLooper());
    private Runnable loadTimeout; private AlertDialog connectionDialog; private AlertDialog vpnDialog; private AlertDialog accountDialog;
    private WebMessagePort port; private AppUpdater updater;
    /**
     * Hold a saved-account request while the device credential screen is open. A non-null
     * pendingAccountOrigin marks a confirmation as outstanding, and confirmSavedAccount refuses to
     * start another.
     */
    private String pendingAccountOrigin, pendingAccountUser, pendingAccountId; private int pendingAccountDocument;
    /**
     * pendingExport holds the JSON text between exportJson and the document-picker result that
     * receives it.
     */
    private String pendingExport; private LinearLayout root; private boolean vpnNoticeShown=false; private OwnerNotices ownerNotices;

    @Override public void onCreate(Bundle s){
        super.onCreate(s);
        // On API 33 and later, back gestures go through this callback. Older versions reach
        // handleBack through onBackPressed.
        if(Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
        prefs=getSharedPreferences("kyar-config",MODE_PRIVATE);
        accounts=new DeviceAccountStore(this);
        // Seeds the server from the bundled config only when no server is stored yet and the
        // configured value normalizes to a bare HTTPS origin. A missing asset or bad JSON is
        // ignored and leaves the preference unchanged.
        try{
            JSONObject config=new JSONObject(readAsset("android-config.json"));
            String fixed=config.optString("serverUrl");
            if(prefs.getString("server","").isEmpty()&&!fixed.isEmpty()&&serverOrigin(fixed)!=null)
                prefs.edit().putString("server",serverOrigin(fixed)).apply();
        }catch(Exception ignored){}
        // Runs on every launch: whatever KyarServerMigration.select returns for the stored value,
        // including for an empty one, is written back as the server.
        prefs.edit().putString("server", KyarServerMigration.select(prefs.getString("server",""))).apply();
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        // Pads the root by the system-bar and cutout insets so the bar and WebView are not drawn
        // under them. API 30 and later use the typed Insets API, older versions use the per-edge
        // getters, and the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v,wi)->{ 
            if(Build.VERSION.SDK_INT >= 30){
                Insets i=wi.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());
                v.setPadding(i.left, i.top, i.right, i.bottom);
            } else {
                v.setPadding(wi.getSystemWindowInsetLeft(), wi.getSystemWindowInsetTop(), wi.getSystemWindowInsetRight(), wi.getSystemWindowInsetBottom());
            }
            return wi; 
        });
        LinearLayout bar=new LinearLayout(this); bar.setPadding(dp(8),0,dp(6),0); bar.setGravity(Gravity.CENTER_VERTICAL);
        status=new TextView(this); status.setTextColor(GOLD); status.setTextSize(12); status.setText("\u1019\u103c\u1014\u103a\u1019\u102c \u1000\u103b\u102c\u1038\u1000\u103d\u1000\u103a");
        bar.addView(status,new LinearLayout.LayoutParams(0,dp(42),1));
        bar.addView(button("Offline",v->switchMode(false))); bar.addView(button("Online",v->switchMode(true))); bar.addView(button("\u22ee",v->menu()));
        // The bar is added before createWebView so the WebView, which is given weight 1 and height
        // 0, fills the space below it.
        root.addView(bar); createWebView();
        // The updater is given a check that is true while a connection or account dialog is open.
        updater=new AppUpdater(this,web,()->connectionDialog!=null||accountDialog!=null);
        ownerNotices=new OwnerNotices(this);
        setContentView(root); root.requestApplyInsets();
        // Opens the server root only when a server is set and hasUsableNetwork agrees; otherwise
        // the bundled pages load. Because hasUsableNetwork returns true when the lookup throws, a
        // failed check still tries the server.
        String server=prefs.getString("server",""); if(!server.isEmpty()&&hasUsableNetwork())web.loadUrl(server+"/"); else loadOffline();
    }
    private boolean vpnActive(){
        // True if any known network, not only the active one, has the VPN transport. A missing
        // service or any exception gives false.
        try{ConnectivityManager cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE); if(cm==null)return false;for(Network n:cm.getAllNetworks()){NetworkCapabilities c=cm.getNetworkCapabilities(n);if(c!=null&&c.hasTransport(NetworkCapabilities.TRANSPORT_VPN))return true;}}catch(Exception ignored){}return false;
    }

    private Button button(String t,View.OnClickListener l){Button b=new Button(this);b.setText(t);b.setTextColor(GOLD);b.setTextSize(11);b.setAllCaps(false);b.setMinWidth(0);b.setMinimumWidth(0);b.setPadding(dp(8),0,dp(8),0);b.setBackgroundColor(BG);b.setOnClickListener(l);return b;}
    /**
     * Converts dp to pixels at the display density, rounded. For example, at density 2.75, dp(8)
     * is round(22.0) = 22 px.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}

    /**
     * Builds a fresh WebView and attaches the clients. It is also called from onRenderProcessGone
     * to replace a crashed view, so everything the view needs must be set here and not in
     * onCreate.
     */
    private void createWebView(){
        web=new WebView(this); web.setBackgroundColor(BG); root.addView(web,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        // LOAD_NO_CACHE makes every load fetch again, and the offline responses also send
        // no-store. File and content URL access stay off because local pages come only through
        // shouldInterceptRequest.
        WebSettings x=web.getSettings();x.setJavaScriptEnabled(true);x.setCacheMode(WebSettings.LOAD_NO_CACHE);x.setDomStorageEnabled(true);
        x.setAllowFileAccess(false);x.setAllowContentAccess(false);x.setAllowFileAccessFromFileURLs(false);x.setAllowUniversalAccessFromFileURLs(false);
        x.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);x.setSafeBrowsingEnabled(true);x.setSupportMultipleWindows(false);x.setJavaScriptCanOpenWindowsAutomatically(false);
        // Appends an app marker to the default user agent, so every request from this WebView
        // carries it.
        x.setUserAgentString(x.getUserAgentString()+" MyanmarKyarAndroid/4.2.30");
        // Only first-party cookies are accepted, and they are flushed in onPause.
        CookieManager.getInstance().setAcceptCookie(true);CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);WebView.setWebContentsDebuggingEnabled(false);
        web.setWebViewClient(new WebViewClient(){
            @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){
                if(!r.isForMainFrame())return false;Uri u=r.getUrl();
                if(trusted(u)&&!u.getPath().startsWith("/auth/"))return false;
                if("https".equals(u.getScheme()))openBrowser(u);else toast("\u1024\u101c\u1004\u1037\u103a\u1001\u103a\u1000\u102d\u102f app \u1011\u1032\u1019\u103e\u102c \u1016\u103d\u1004\u1037\u103a\u1019\u101b\u1015\u102b");return true;
            }
            // Serves the bundled offline pages and assets for the virtual offline origin.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){
                // Only requests whose https origin equals the virtual origin are answered;
                // returning null sends everything else to the network. An http URL to the same
                // host gets a null origin and is not served from here.
                Uri u=r.getUrl();if(!(OFFLINE.substring(0,OFFLINE.length()-1).equals(origin(u))))return null;
                // Maps an allowlist of paths to asset names, mostly by dropping the leading slash.
                // "/" and "/index.html" both serve index.html, and "/books-library" serves
                // books-library.html. Any other path on this origin leaves asset null and gets the
                // 404 below instead of a network fetch.
                String path=u.getPath(),asset=null,mime="text/plain";
                if("/kyar-theme.mp3".equals(path)){asset="kyar-theme.mp3";mime="audio/mpeg";}
                else if("/move-clack.wav".equals(path)){asset="move-clack.wav";mime="audio/wav";}
                else if("/".equals(path)||"/index.html".equals(path)){asset="index.html";mime="text/html";}
                else if("/manifest.json".equals(path)){asset="manifest.json";mime="application/manifest+json";}
                else if("/pro-trainer.html".equals(path)||"/master-book.html".equals(path)||"/formula-practice.html".equals(path)||"/traditional-puzzles.html".equals(path)||"/myanmar-kyarkwat-learn-v3.html".equals(path)||"/books-library.html".equals(path)||"/books-library".equals(path)||"/about.html".equals(path)||"/privacy.html".equals(path)||"/terms.html".equals(path)||"/support.html".equals(path)){asset="/books-library".equals(path)?"books-library.html":path.substring(1);mime="text/html";}
                else if("/board-rewards.js".equals(path)||"/piece-rewards.js".equals(path)||"/rating-board-assets.js".equals(path)||"/premium-piece-assets.js".equals(path)||"/piece-art.js".equals(path)||"/default-wood-assets.js".equals(path)||"/language-preview-ui.js".equals(path)||"/english-ui-phrases.js".equals(path)||"/english-locale-ui.js".equals(path)||"/formula-practice-ui.js".equals(path)||"/learning-ui.js".equals(path)||"/book-production-rules.js".equals(path)||"/book-formula-source.js".equals(path)){asset=path.substring(1);mime="application/javascript";}
                else if("/book-os2-pdf12-source.png".equals(path)||"/icon-192.png".equals(path)||"/icon-512.png".equals(path)){asset=path.substring(1);mime="image/png";}
                // Only GET requests receive the asset, with no-store and nosniff headers. If
                // AssetProtection.open throws, the request falls through to the 404.
                try{if(asset!=null&&"GET".equals(r.getMethod())){HashMap<String,String>h=new HashMap<>();h.put("Cache-Control","no-store");h.put("X-Content-Type-Options","nosniff");return new WebResourceResponse(mime,"UTF-8",200,"OK",h,AssetProtection.open(getAssets(),asset));}}catch(Exception ignored){}
                // An empty 404 body for unknown paths, non-GET methods and failed opens.
                return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",new HashMap<>(),new ByteArrayInputStream(new byte[0]));
            }
            @Override public void onPageStarted(WebView v,String u,Bitmap i){
                // Every new page invalidates the previous one: the document counter moves on, the
                // failure flag resets, and the account dialog, message port, pending timeout and
                // connection dialog are all cleared. The bridge is then installed again only from
                // onPageFinished.
                document++;failed=false; if(accountDialog!=null)accountDialog.dismiss(); closePort(); if(loadTimeout!=null)loadHandler.removeCallbacks(loadTimeout); if(connectionDialog!=null){connectionDialog.dismiss();connectionDialog=null;}
                // Remote loads get a 20000 ms timeout. It acts only if the same document is still
                // loading and no error has been reported, then stops the load and shows the
                // connection dialog. Offline loads never get a timeout.
                final int d=document; if(!u.startsWith(OFFLINE)){loadTimeout=()->{if(document==d&&!failed){failed=true;web.stopLoading();connectionError("\u1001\u103b\u102d\u1010\u103a\u1006\u1000\u103a\u101b\u1014\u103a \u1021\u1001\u103b\u102d\u1014\u103a\u1000\u103c\u102c\u101c\u103d\u1014\u103a\u1038\u1014\u1031\u1015\u102b\u101e\u100a\u103a\u104b",true);}};loadHandler.postDelayed(loadTimeout,20000);}
                status.setText(u.startsWith(OFFLINE)?"Offline \u00b7 \u1021\u1004\u103a\u1010\u102c\u1014\u1000\u103a\u1019\u101c\u102d\u102f":"Online \u00b7 \u1001\u103b\u102d\u1010\u103a\u1014\u1031\u101e\u100a\u103a\u2026");}
            // The bridge is installed only when the load did not fail, the URL is on an allowed
            // origin, and the finished URL is the view's current URL, which skips finish events
            // for URLs the view has already moved past.
            @Override public void onPageFinished(WebView v,String u){ if(loadTimeout!=null)loadHandler.removeCallbacks(loadTimeout); if(!failed&&trusted(Uri.parse(u))&&u.equals(v.getUrl())){installBridge();
                status.setText(u.startsWith(OFFLINE)?"Offline \u00b7 \u1021\u1004\u103a\u1010\u102c\u1014\u1000\u103a\u1019\u101c\u102d\u102f":"Online \u00b7 \u1019\u103c\u1014\u103a\u1019\u102c \u1000\u103b\u102c\u1038\u1000\u103d\u1000\u103a");}}
            // Certificate errors are always cancelled, never proceeded, and the load is marked
            // failed.
            @Override public void onReceivedSslError(WebView v,SslErrorHandler h,SslError e){h.cancel();failed=true;connectionError("Server \u101c\u102f\u1036\u1001\u103c\u102f\u1036\u101b\u1031\u1038 certificate \u1000\u102d\u102f \u1005\u1005\u103a\u1019\u101b\u1015\u102b\u104b \u1016\u102f\u1014\u103a\u1038\u101b\u1000\u103a\u1005\u103d\u1032\u1014\u103e\u1004\u1037\u103a \u1021\u1001\u103b\u102d\u1014\u103a\u1000\u102d\u102f \u1005\u1005\u103a\u1006\u1031\u1038\u1015\u102b\u104b",false);}
            // Only main-frame errors count; failed subresources do not raise the dialog.
            @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame()){failed=true;connectionError("Online server \u1000\u102d\u102f \u1019\u1001\u103b\u102d\u1010\u103a\u1014\u102d\u102f\u1004\u103a\u101e\u1031\u1038\u1015\u102b\u104b",true);}}
            // The HTTP status code is put into the dialog message.
            @Override public void onReceivedHttpError(WebView v,WebResourceRequest r,WebResourceResponse resp){if(r.isForMainFrame()){failed=true;connectionError("Server \u1000\u102d\u102f \u101a\u102c\u101a\u102e\u1021\u101e\u102f\u1036\u1038\u1015\u103c\u102f\u104d \u1019\u101b\u101e\u1031\u1038\u1015\u102b\u104b ("+resp.getStatusCode()+") \u1001\u100f\u1014\u1031\u101b\u1004\u103a \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u102b\u104b",false);}}
            // After a renderer crash the dead view cannot be reused. The port, view and updater
            // are torn down, a new WebView and updater are built, and the bundled pages load.
            // Returning true reports the crash as handled, so the app process is not ended with
            // it.
            @Override public boolean onRenderProcessGone(WebView v,RenderProcessGoneDetail d){closePort();root.removeView(web);web.destroy();if(updater!=null)updater.close();createWebView();updater=new AppUpdater(MainActivity.this,web,()->connectionDialog!=null||accountDialog!=null);updater.resume();loadOffline();toast("App \u1000\u102d\u102f \u1015\u103c\u1014\u103a\u1016\u103d\u1004\u1037\u103a\u1011\u102c\u1038\u1015\u102b\u101e\u100a\u103a");return true;}
        });
        web.setWebChromeClient(new WebChromeClient(){
            // Any earlier callback still waiting is answered with null before the new one is
            // stored. Image accept types open an image picker; otherwise JSON and plain text are
            // offered. The result arrives in onActivityResult under 701, and if no picker exists
            // the callback is answered with null at once.
            @Override public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> cb,FileChooserParams p){if(chooser!=null)chooser.onReceiveValue(null);chooser=cb;Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);String[] t=p!=null?p.getAcceptTypes():null;boolean image=false;if(t!=null)for(String x:t)if(x!=null&&(x.startsWith("image/")||x.equals("image/*")))image=true;if(image)i.setType("image/*");else{i.setType("*/*");i.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"application/json","text/plain"});}try{startActivityForResult(i,701);}catch(ActivityNotFoundException e){chooser.onReceiveValue(null);chooser=null;toast("File picker \u1019\u101b\u103e\u102d\u1015\u102b");}return true;}
        });
        // HTTPS downloads are handed to the browser; downloads with any other scheme only get a
        // toast.
        web.setDownloadListener((u,ua,cd,m,l)->{if(u.startsWith("https://"))openBrowser(Uri.parse(u)); else toast("Export \u1001\u101c\u102f\u1010\u103a\u1000\u102d\u102f \u101e\u102f\u1036\u1038\u104d \u1016\u102d\u102f\u1004\u103a\u101e\u102d\u1019\u103a\u1038\u1015\u102b");});
    }
    /**
     * Pending file-chooser callback. It is answered exactly once, from onActivityResult, from a
     * replacing chooser request, or with null in onDestroy.
     */
    private ValueCallback<Uri[]> chooser;
    /**
     * Reads a whole asset opened through AssetProtection into memory in 8 KB chunks and decodes it
     * as UTF-8.
     */
    private String readAsset(String name)throws Exception{try(InputStream in=AssetProtection.open(getAssets(),name);){ByteArrayOutputStream o=new ByteArrayOutputStream();byte[]b=new byte[8192];for(int n;(n=in.read(b))!=-1;)o.write(b,0,n);return new String(o.toByteArray(),StandardCharsets.UTF_8);}}
    static String origin(Uri u){return "https".equals(u.getScheme())&&u.getHost()!=null&&u.getUserInfo()==null?"https://"+u.getHost().toLowerCase(Locale.ROOT)+(u.getPort()>0&&u.getPort()!=443?":"+u.getPort():""):null;}
    static String serverOrigin(String value){try{Uri u=Uri.parse(value.trim());String o=origin(u);if(o==null||u.getHost().equalsIgnoreCase("appassets.androidplatform.net")||!u.getHost().matches("[A-Za-z0-9.-]+")||u.getPort()>65535||u.getQuery()!=null||u.getFragment()!=null)return null;if(u.getPath()!=null&&!u.getPath().isEmpty()&&!u.getPath().equals("/"))return null;return o;}catch(Exception e){return null;}}
    /**
     * Allowed origins are the virtual asset origin and the stored server. The stored value went
     * through serverOrigin, so a plain string comparison with origin() matches.
     */
    private boolean trusted(Uri u){String o=origin(u);return o!=null&&(o.equals(OFFLINE.substring(0,OFFLINE.length()-1))||o.equals(prefs.getString("server","")));}
    private void closePort(){if(port!=null){port.close();port=null;}}
    /**
     * Opens a new message channel for the current page, keeping end 0 on the native side. The page
     * origin and document number are captured so that messages arriving after a navigation can be
     * rejected.
     */
    private void installBridge(){closePort();final int d=document;final String pageOrigin=origin(Uri.parse(web.getUrl()));WebMessagePort[]ch=web.createWebMessageChannel();port=ch[0];
        // A message is ignored once the document has changed or the view has left an allowed
        // origin. The JSON "action" field chooses the handler. waitingNotice, shareInvite,
        // saveCredentials and showAccount act only when the page origin equals the stored server,
        // so the bundled pages cannot use them. auth opens the browser only for a URL on the
        // server whose path is exactly /auth/google. Only auth and saveCredentials reply, echoing
        // requestId with ok, and a failed auth adds a message. A parse or handler exception ends
        // in a toast.
        port.setWebMessageCallback(new WebMessagePort.WebMessageCallback(){@Override public void onMessage(WebMessagePort p,WebMessage m){if(d!=document||!trusted(Uri.parse(web.getUrl())))return;try{JSONObject j=new JSONObject(m.getData());String a=j.optString("action");boolean ok=true;WebMessage reply=null;if(a.equals("online"))switchMode(true);else if(a.equals("offline"))switchMode(false);else if(a.equals("settings"))configureServer();else if(a.equals("checkUpdate"))updater.check(true);else if(a.equals("waitingNotice")){if(pageOrigin.equals(prefs.getString("server","")))OwnerNotices.showWaiting(MainActivity.this,j.optString("name"));}else if(a.equals("auth")){Uri u=Uri.parse(j.optString("url"));String path=u.getPath();ok=prefs.getString("server","").equals(origin(u))&&path!=null&&path.matches("/auth/(google)")&&openBrowser(u);JSONObject r=new JSONObject().put("requestId",j.optString("requestId")).put("ok",ok);if(!ok)r.put("message","Google Login \u1001\u103b\u102d\u1010\u103a\u1006\u1000\u103a\u1019\u103e\u102f \u1019\u1015\u103c\u102e\u1038\u101e\u1031\u1038\u1015\u102b\u104b Username / Password \u1016\u103c\u1004\u1037\u103a \u101d\u1004\u103a\u1014\u102d\u102f\u1004\u103a\u1015\u102b\u101e\u100a\u103a\u104b");reply=new WebMessage(r.toString());}else if(a.equals("shareInvite")){if(!pageOrigin.equals(prefs.getString("server","")))return;Intent i=new Intent(Intent.ACTION_SEND);i.setType("text/plain");i.putExtra(Intent.EXTRA_TEXT,"\u1019\u103c\u1014\u103a\u1019\u102c\u1000\u103b\u102c\u1038\u1000\u103d\u1000\u103a \u1021\u1010\u1030\u1000\u1005\u102c\u1038\u1000\u103c\u101b\u1021\u1031\u102c\u1004\u103a\u104b\nAPK \u1012\u1031\u102b\u1004\u103a\u1038\u101c\u102f\u1015\u103a\u101b\u101a\u1030\u101b\u1014\u103a \u2014 https://downloads.example/app/");startActivity(Intent.createChooser(i,"\u1019\u103b\u103e\u101d\u1031\u101b\u1014\u103a"));}else if(a.equals("copyPayment")){ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);cm.setPrimaryClip(ClipData.newPlainText("KPay / Wave","09000000000"));toast("09000000000 \u1000\u102d\u102f Copy \u101a\u1030\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e");}else if(a.equals("saveCredentials")){try{if(!pageOrigin.equals(prefs.getString("server","")))throw new SecurityException();accounts.save(pageOrigin,j.optString("username"),j.optString("password"),j.optString("clientId"));}catch(Exception e){ok=false;}JSONObject r=new JSONObject().put("requestId",j.optString("requestId")).put("ok",ok);reply=new WebMessage(r.toString());}else if(a.equals("showAccount")){if(pageOrigin.equals(prefs.getString("server","")))confirmSavedAccount(pageOrigin,j.optString("username"),j.optString("clientId"));return;}else if(a.equals("export"))exportJson(j.optString("name"),j.optString("data"));if(reply!=null)p.postMessage(reply);}catch(Exception e){toast("\u101c\u102f\u1015\u103a\u1006\u1031\u102c\u1004\u103a\u1019\u103e\u102f\u1000\u102d\u102f \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u102b");}}});
        // Page-side half of the bridge. The script waits for one message whose data is
        // 'kyar-native-port' and that carries a port, then removes its listener so later messages
        // are ignored. It builds window.KyarAndroid on that port and fires kyar-native-ready. The
        // calls that return a promise register a requestId in a pending map and reject after 4000
        // ms without a reply. serverUrl is embedded with JSONObject.quote.
        String js="(function(){function receive(e){if(e.data!=='kyar-native-port'||!e.ports||!e.ports[0])return;window.removeEventListener('message',receive);const p=e.ports[0],pending=new Map();let sequence=0;const send=(action,extra)=>p.postMessage(JSON.stringify(Object.assign({action:action},extra||{})));p.onmessage=e=>{let d;try{d=JSON.parse(e.data);}catch{return;}const c=pending.get(d.requestId);if(c){clearTimeout(c.timer);pending.delete(d.requestId);d.ok?c.resolve():c.reject(Error(d.message||'Credential storage unavailable'));}};window.KyarAndroid={checkUpdate:()=>send('checkUpdate'),waitingNotice:name=>send('waitingNotice',{name:name}),copyPayment:()=>send('copyPayment'),shareInvite:()=>send('shareInvite'),openOnline:()=>send('online'),openOffline:()=>send('offline'),settings:()=>send('settings'),launchAuth:url=>new Promise((resolve,reject)=>{const requestId='auth-'+(++sequence),timer=setTimeout(()=>{pending.delete(requestId);reject(Error('Google Login browser \u1019\u1016\u103d\u1004\u1037\u103a\u1014\u102d\u102f\u1004\u103a\u1015\u102b\u104b Username / Password \u1016\u103c\u1004\u1037\u103a \u101d\u1004\u103a\u1014\u102d\u102f\u1004\u103a\u1015\u102b\u101e\u100a\u103a\u104b'));},4000);pending.set(requestId,{resolve:resolve,reject:reject,timer:timer});send('auth',{requestId:requestId,url:url});}),exportJson:(name,data)=>send('export',{name:name,data:data}),saveAccountCredentials:(username,password,clientId)=>new Promise((resolve,reject)=>{const requestId='cred-'+(++sequence),timer=setTimeout(()=>{pending.delete(requestId);reject(Error('Credential storage unavailable'));},4000);pending.set(requestId,{resolve:resolve,reject:reject,timer:timer});send('saveCredentials',{requestId:requestId,username:username,password:password,clientId:clientId});}),showSavedAccount:(username,clientId)=>send('showAccount',{username:username,clientId:clientId}),serverUrl:"+JSONObject.quote(prefs.getString("server",""))+",authProviders:['google'],version:'4.2.30'};window.dispatchEvent(new Event('kyar-native-ready'));}window.addEventListener('message',receive);})();";
        // After the script has run, end 1 of the channel is posted to the page, targeted at the
        // captured page origin. Nothing is posted if another document has started in the meantime.
        web.evaluateJavascript(js,r->{if(d==document)web.postWebMessage(new WebMessage("kyar-native-port",new WebMessagePort[]{ch[1]}),Uri.parse(pageOrigin));});
    }
    /**
     * Counts as usable only if the active network reports both internet and validated
     * capabilities. No active network gives false, but an exception gives true.
     */
    private boolean hasUsableNetwork(){try{ConnectivityManager cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);Network a=cm.getActiveNetwork();NetworkCapabilities c=a==null?null:cm.getNetworkCapabilities(a);return c!=null&&c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)&&c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);}catch(Exception e){return true;}}
    private void loadOffline(){web.loadUrl(OFFLINE);}
    /**
     * Only one request runs at a time. The account must exist in the store, and the device must
     * have a secure lock screen; otherwise a dialog offers the security settings. The origin,
     * user, client id and current document are kept for onActivityResult, which shows the account
     * after the device credential check.
     */
    private void confirmSavedAccount(String o,String u,String c){
        if(pendingAccountOrigin!=null||accountDialog!=null)return;
        try{if(!accounts.has(o,u,c)){toast("Password \u1000\u102d\u102f \u1019\u101e\u102d\u1019\u103a\u1038\u1011\u102c\u1038\u101b\u101e\u1031\u1038\u1015\u102b\u104b \u1019\u102d\u1019\u102d Password \u1016\u103c\u1004\u1037\u103a Login \u1015\u103c\u1014\u103a\u101d\u1004\u103a\u1015\u102b\u104b");return;}
            KeyguardManager k=(KeyguardManager)getSystemService(KEYGUARD_SERVICE);if(k==null||!k.isDeviceSecure()){new AlertDialog.Builder(this).setTitle("Password \u101c\u102f\u1036\u1001\u103c\u102f\u1036\u101b\u1031\u1038").setMessage("Password \u1000\u103c\u100a\u1037\u103a\u101b\u1014\u103a \u1016\u102f\u1014\u103a\u1038 PIN / Pattern / Password \u1000\u102d\u102f \u1021\u101b\u1004\u103a\u101e\u1010\u103a\u1019\u103e\u1010\u103a\u1015\u102b\u104b \u1019\u102d\u1019\u102d Password \u1016\u103c\u1004\u1037\u103a Login \u101d\u1004\u103a\u1014\u102d\u102f\u1004\u103a\u1015\u102b\u101e\u100a\u103a\u104b").setPositiveButton("\u1016\u102f\u1014\u103a\u1038\u101c\u102f\u1036\u1001\u103c\u102f\u1036\u101b\u1031\u1038 \u101e\u1010\u103a\u1019\u103e\u1010\u103a\u1019\u100a\u103a",(dl,w)->startActivity(new Intent("android.settings.SECURITY_SETTINGS"))).setNegativeButton("\u1015\u102d\u1010\u103a\u1019\u100a\u103a",null).show();return;}
            Intent intent=k.createConfirmDeviceCredentialIntent("\u101e\u102d\u1019\u103a\u1038\u1011\u102c\u1038\u101e\u1031\u102c\u1021\u1000\u1031\u102c\u1004\u1037\u103a","Password \u1000\u103c\u100a\u1037\u103a\u101b\u1014\u103a \u1016\u102f\u1014\u103a\u1038 PIN / Pattern / Password \u1016\u103c\u1004\u1037\u103a \u1021\u1010\u100a\u103a\u1015\u103c\u102f\u1015\u102b\u104b");
            if(intent==null){toast("\u1005\u1000\u103a\u101c\u102f\u1036\u1001\u103c\u102f\u1036\u101b\u1031\u1038 \u1021\u1010\u100a\u103a\u1015\u103c\u102f\u1019\u103e\u102f\u1000\u102d\u102f \u1019\u1016\u103d\u1004\u1037\u103a\u1014\u102d\u102f\u1004\u103a\u1015\u102b\u104b");return;}
            // Pending fields are set just before the credential screen starts, so a null intent or
            // a missing account leaves no request outstanding.
            pendingAccountOrigin=o;pendingAccountUser=u;pendingAccountId=c;pendingAccountDocument=document;startActivityForResult(intent,VIEW_ACCOUNT);
        }catch(Exception e){pendingAccountOrigin=null;toast("Password \u1000\u102d\u102f \u1000\u103c\u100a\u1037\u103a\u1019\u101b\u101e\u1031\u1038\u1015\u102b\u104b \u1019\u102d\u1019\u102d Password \u1016\u103c\u1004\u1037\u103a Login \u1015\u103c\u1014\u103a\u101d\u1004\u103a\u1015\u102b\u104b");}
    }
    /**
     * Reads the stored password into a non-focusable, non-selectable password field. FLAG_SECURE
     * is set on both the activity window and the dialog window while the dialog is open. The
     * positive button asks the page's App.authForm to open a login form for this user, with the
     * name quoted as a JavaScript string.
     */
    private void showSavedAccount(String origin,String user,String clientId){
        try{String password=accounts.password(origin,user,clientId); LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(20),dp(8),dp(20),dp(12));
            TextView who=new TextView(this); who.setText("Username \u00b7 "+user+"\n\nPassword"); box.addView(who);
            final EditText pass=new EditText(this); pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD); pass.setText(password); pass.setFocusable(false); pass.setLongClickable(false); pass.setTextIsSelectable(false); box.addView(pass);
            Button show=new Button(this); show.setText("Password \u1015\u103c / \u1016\u102f\u1036\u1038"); show.setOnClickListener(v->pass.setTransformationMethod(pass.getTransformationMethod() instanceof PasswordTransformationMethod?null:PasswordTransformationMethod.getInstance()));
            // Records whether the activity already had FLAG_SECURE, so the dismiss listener clears
            // the flag only when this dialog added it.
            box.addView(show); boolean secure=(getWindow().getAttributes().flags&WindowManager.LayoutParams.FLAG_SECURE)!=0; getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            accountDialog=new AlertDialog.Builder(this).setTitle("\u1012\u102e\u1005\u1000\u103a\u1019\u103e \u1016\u103d\u1004\u1037\u103a\u1011\u102c\u1038\u101e\u1031\u102c\u1021\u1000\u1031\u102c\u1004\u1037\u103a").setView(box).setPositiveButton("Login \u1015\u103c\u1014\u103a\u101d\u1004\u103a\u1019\u100a\u103a",(dl,w)->web.evaluateJavascript("if(typeof App!=='undefined')App.authForm('login',"+JSONObject.quote(user)+");",null)).setNegativeButton("\u1015\u102d\u1010\u103a\u1019\u100a\u103a",null).create();
            accountDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            // On dismiss the field is emptied and masked again, and accountDialog is reset so
            // later requests and the updater's check see no dialog.
            accountDialog.setOnDismissListener(d->{pass.setText("");pass.setTransformationMethod(PasswordTransformationMethod.getInstance());accountDialog=null;if(!secure)getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);} );
            accountDialog.show();
       }catch(Exception e){toast("Password \u1000\u102d\u102f \u1000\u103c\u100a\u1037\u103a\u1019\u101b\u101e\u1031\u1038\u1015\u102b\u104b Login \u1015\u103c\u1014\u103a\u101d\u1004\u103a\u104d \u101e\u102d\u1019\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u104b");}
    }
    /**
     * Online mode without a server opens the server dialog instead. Loading a URL that is already
     * shown and did not fail is skipped.
     */
    private void switchMode(boolean online){
        if(online&&prefs.getString("server","").isEmpty()){configureServer();return;}
        String request=online?prefs.getString("server","")+"/":OFFLINE;if(request.equals(web.getUrl())&&!failed)return;
        // Asks the page whether an unfinished online game is running. evaluateJavascript returns
        // the result JSON-encoded, hence the comparison with "\"active\"". In that case a
        // confirmation is shown first; either way Game.saveResume is called before the new URL
        // loads.
        web.evaluateJavascript("(typeof Game!=='undefined'&&Game.mode==='online'&&!Game.result)?'active':'ok'",result->{Runnable load=()->{web.evaluateJavascript("if(typeof Game!=='undefined')Game.saveResume()",null);web.loadUrl(request);};if("\"active\"".equals(result))new AlertDialog.Builder(MainActivity.this).setTitle("\u101c\u1000\u103a\u101b\u103e\u102d\u1015\u103d\u1032\u101b\u103e\u102d\u1015\u102b\u101e\u100a\u103a").setMessage("\u1005\u102c\u1019\u103b\u1000\u103a\u1014\u103e\u102c\u1015\u103c\u1031\u102c\u1004\u103a\u1038\u101e\u1031\u102c\u103a\u101c\u100a\u103a\u1038 Online \u1015\u103d\u1032\u1021\u1001\u103b\u102d\u1014\u103a \u1006\u1000\u103a\u101c\u100a\u103a\u1014\u1031\u1019\u100a\u103a\u104b").setPositiveButton("\u1015\u103c\u1031\u102c\u1004\u103a\u1038\u1019\u100a\u103a",(x,y)->load.run()).setNegativeButton("\u1006\u1000\u103a\u1000\u1005\u102c\u1038\u1019\u100a\u103a",null).show();else load.run();});
    }
    /**
     * The positive button's listener is attached in onShow, which replaces the default one that
     * would close the dialog, so invalid input keeps the dialog open with an error. A valid entry
     * is stored as its normalized origin and its root is loaded at once.
     */
    private void configureServer(){final EditText in=new EditText(this);in.setSingleLine(true);in.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_URI);in.setHint("https://your-kyar-server.onrender.com");in.setText(prefs.getString("server", ""));in.setPadding(dp(18),dp(12),dp(18),dp(12));final AlertDialog d=new AlertDialog.Builder(this).setTitle("\u1019\u103c\u1014\u103a\u1019\u102c \u1000\u103b\u102c\u1038\u1000\u103d\u1000\u103a Server").setMessage("Online server \u1010\u100a\u103a\u1006\u1031\u102c\u1000\u103a\u1015\u103c\u102e\u1038\u1014\u1031\u102c\u1000\u103a app \u1015\u102d\u102f\u1004\u103a\u101b\u103e\u1004\u103a\u1015\u1031\u1038\u101e\u1031\u102c HTTPS URL \u1000\u102d\u102f \u1011\u100a\u1037\u103a\u1015\u102b\u104b").setView(in).setPositiveButton("\u101e\u102d\u1019\u103a\u1038\u1015\u103c\u102e\u1038\u1001\u103b\u102d\u1010\u103a\u1019\u100a\u103a",null).setNegativeButton("Offline \u1000\u1005\u102c\u1038\u1019\u100a\u103a",null).create();d.setOnShowListener(x->d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v->{String o=serverOrigin(in.getText().toString());if(o==null){in.setError("HTTPS server origin \u1021\u1019\u103e\u1014\u103a\u1000\u102d\u102f \u1011\u100a\u1037\u103a\u1015\u102b");return;}prefs.edit().putString("server",o).apply();d.dismiss();web.loadUrl(o+"/");}));d.show();}
    /**
     * Item indexes: 0 goes online, 1 reloads the current page, 2 asks the updater to check, and
     * anything else shows the about dialog.
     */
    private void menu(){new AlertDialog.Builder(this).setTitle("\u1019\u103c\u1014\u103a\u1019\u102c \u1000\u103b\u102c\u1038\u1000\u103d\u1000\u103a").setItems(new String[]{"\u1021\u103d\u1014\u103a\u101c\u102d\u102f\u1004\u103a\u1038 \u1015\u103c\u1014\u103a\u1001\u103b\u102d\u1010\u103a\u1019\u100a\u103a","\u101c\u1000\u103a\u101b\u103e\u102d\u1005\u102c\u1019\u103b\u1000\u103a\u1014\u103e\u102c \u1015\u103c\u1014\u103a\u1016\u103d\u1004\u1037\u103a","Update \u1005\u1005\u103a\u1019\u100a\u103a","App \u1021\u1000\u103c\u1031\u102c\u1004\u103a\u1038"},(d,w)->{if(w==0)switchMode(true);else if(w==1)web.reload();else if(w==2)updater.check(true);else new AlertDialog.Builder(this).setTitle("\u1019\u103c\u1014\u103a\u1019\u102c \u1000\u103b\u102c\u1038\u1000\u103d\u1000\u103a").setMessage("\u1019\u103c\u1014\u103a\u1019\u102c \u1000\u103b\u102c\u1038\u1000\u103d\u1000\u103a\u101e\u100a\u103a \u1019\u103c\u1014\u103a\u1019\u102c\u1037\u101b\u102d\u102f\u1038\u101b\u102c \u1000\u103b\u102c\u1038\u1000\u1005\u102c\u1038\u1014\u100a\u103a\u1038\u1000\u102d\u102f \u1001\u103b\u1005\u103a\u1019\u103c\u1010\u103a\u1014\u102d\u102f\u1038\u101e\u1030\u1010\u102d\u102f\u1004\u103a\u1038\u1021\u1010\u103d\u1000\u103a \u1019\u103c\u1014\u103a\u1019\u102c\u1014\u102d\u102f\u1004\u103a\u1004\u1036\u1019\u103e \u1016\u1014\u103a\u1010\u102e\u1038\u1011\u102c\u1038\u101e\u1031\u102c \u1002\u102d\u1019\u103a\u1038\u1010\u1005\u103a\u1001\u102f \u1016\u103c\u1005\u103a\u1015\u102b\u101e\u100a\u103a\u104b\n\n\u1019\u103c\u1014\u103a\u1019\u102c\u1037\u1000\u102d\u102f\u101a\u103a\u1015\u102d\u102f\u1004\u103a \u1000\u103b\u102c\u1038\u101b\u103d\u103e\u1031\u1037\u1014\u100a\u103a\u1038\u104a \u1000\u1005\u102c\u1038\u1005\u100a\u103a\u1038\u1019\u103b\u1009\u103a\u1038\u1014\u103e\u1004\u1037\u103a \u1014\u100a\u103a\u1038\u1017\u103b\u1030\u101f\u102c\u1019\u103b\u102c\u1038\u1000\u102d\u102f \u1019\u1015\u103b\u1031\u102c\u1000\u103a\u1015\u103b\u1000\u103a\u1005\u1031\u1018\u1032 \u1011\u102d\u1014\u103a\u1038\u101e\u102d\u1019\u103a\u1038\u101b\u1014\u103a\u104a \u1019\u103b\u102d\u102f\u1038\u1006\u1000\u103a\u101e\u1005\u103a\u1019\u103b\u102c\u1038\u1011\u1036 \u101c\u1000\u103a\u1006\u1004\u1037\u103a\u1000\u1019\u103a\u1038\u101b\u1014\u103a\u1014\u103e\u1004\u1037\u103a \u1019\u103c\u1014\u103a\u1019\u102c\u1000\u103b\u102c\u1038\u101e\u1019\u102c\u1038\u1019\u103b\u102c\u1038\u1021\u1010\u103d\u1000\u103a \u1000\u102d\u102f\u101a\u103a\u1015\u102d\u102f\u1004\u103a\u1000\u1005\u102c\u1038\u1000\u103d\u1000\u103a\u1010\u1005\u103a\u1001\u102f \u101b\u103e\u102d\u1014\u1031\u1005\u1031\u101b\u1014\u103a \u101b\u100a\u103a\u101b\u103d\u101a\u103a\u1015\u102b\u101e\u100a\u103a\u104b\n\n\u1019\u103c\u1014\u103a\u1019\u102c\u1000\u103b\u102c\u1038\u101e\u1019\u102c\u1038\u1019\u103b\u102c\u1038 \u1019\u100a\u103a\u101e\u100a\u1037\u103a\u1014\u1031\u101b\u102c\u1010\u103d\u1004\u103a \u101b\u103e\u102d\u1014\u1031\u101e\u100a\u103a\u1016\u103c\u1005\u103a\u1005\u1031 \u1021\u1010\u1030\u1010\u1000\u103d \u1000\u1005\u102c\u1038\u1014\u102d\u102f\u1004\u103a\u101b\u1014\u103a\u104a \u101c\u1031\u1037\u101c\u102c\u101c\u1031\u1037\u1000\u103b\u1004\u1037\u103a\u1014\u102d\u102f\u1004\u103a\u101b\u1014\u103a\u1014\u103e\u1004\u1037\u103a \u1019\u102d\u1019\u102d\u1010\u102d\u102f\u1037\u104f \u1021\u101b\u100a\u103a\u1021\u1001\u103b\u1004\u103a\u1038\u1000\u102d\u102f \u1015\u103c\u101e\u1014\u102d\u102f\u1004\u103a\u101b\u1014\u103a \u1024\u1002\u102d\u1019\u103a\u1038\u1000\u102d\u102f \u1016\u1014\u103a\u1010\u102e\u1038\u1011\u102c\u1038\u1001\u103c\u1004\u103a\u1038 \u1016\u103c\u1005\u103a\u1015\u102b\u101e\u100a\u103a\u104b\n\n\u1019\u103c\u1014\u103a\u1019\u102c\u1000\u103b\u102c\u1038\u101e\u1019\u102c\u1038\u1019\u103e\u1014\u103a\u101b\u1004\u103a\n\u1019\u103c\u1014\u103a\u1019\u102c\u1037\u1000\u1005\u102c\u1038\u1014\u100a\u103a\u1038\u1005\u1014\u1005\u103a\u1021\u1010\u102d\u102f\u1004\u103a\u1038\n\u1019\u103c\u1014\u103a\u1019\u102c \u1000\u103b\u102c\u1038\u1000\u103d\u1000\u103a APK \u1019\u103e\u102c \u1000\u1005\u102c\u1038\u1000\u103c\u101e\u100a\u103a \u104b\n\nExample Studio").setPositiveButton("OK",null).show();}).show();}
    /**
     * Posted to the UI thread and shown only while the activity is alive and no connection dialog
     * is already open, so repeated errors for one load produce a single dialog. Retry reloads the
     * stored server root if one is set; the other button loads the bundled pages. Every way of
     * closing the dialog resets connectionDialog.
     */
    private void connectionError(String message,boolean retry){runOnUiThread(()->{if(isFinishing()||isDestroyed()||connectionDialog!=null)return;if(loadTimeout!=null)loadHandler.removeCallbacks(loadTimeout);status.setText("Online \u1001\u103b\u102d\u1010\u103a\u1019\u101b\u1015\u102b \u00b7 Offline \u1000\u1005\u102c\u1038\u1014\u102d\u102f\u1004\u103a\u101e\u100a\u103a");connectionDialog=new AlertDialog.Builder(this).setTitle("\u1001\u103b\u102d\u1010\u103a\u1006\u1000\u103a\u1019\u103e\u102f").setMessage(message).setPositiveButton("\u1015\u103c\u1014\u103a\u1001\u103b\u102d\u1010\u103a\u1019\u100a\u103a",(d,w)->{connectionDialog=null;String s=prefs.getString("server","");if(!s.isEmpty())web.loadUrl(s+"/");}).setNegativeButton("Offline \u1000\u1005\u102c\u1038\u1019\u100a\u103a",(d,w)->{connectionDialog=null;loadOffline();}).create();connectionDialog.setOnDismissListener(d->connectionDialog=null);connectionDialog.show();});}
    /**
     * Returns whether an activity accepted the URI; the auth action uses this to set its reply.
     */
    private boolean openBrowser(Uri u){try{startActivity(new Intent(Intent.ACTION_VIEW,u));return true;}catch(ActivityNotFoundException e){toast("Browser app \u1019\u101b\u103e\u102d\u1015\u102b");return false;}}
    /**
     * Data longer than 2,097,152 characters (2 × 1024 × 1024) is refused, and the text must parse
     * as a JSON array or object. The name is reduced to letters, digits, dots, underscores and
     * hyphens, cut to 80 characters, then given .json if missing; for example, "my game!" becomes
     * "my_game_.json". The data waits in pendingExport until the save-document picker returns.
     */
    private void exportJson(String name,String data){String err;if(data.length()>2097152)err="\u1016\u102d\u102f\u1004\u103a\u1021\u101b\u103d\u101a\u103a\u1021\u1005\u102c\u1038 \u1000\u103c\u102e\u1038\u101c\u103d\u1014\u103a\u1038\u1015\u102b\u101e\u100a\u103a";else{try{if(data.trim().startsWith("["))new JSONArray(data);else new JSONObject(data);}catch(Exception e){toast("JSON \u1016\u102d\u102f\u1004\u103a\u1019\u1019\u103e\u1014\u103a\u1015\u102b");return;}String safe=name.replaceAll("[^A-Za-z0-9._-]","_");if(safe.length()>80)safe=safe.substring(0,80);if(!safe.endsWith(".json"))safe+=".json";pendingExport=data;Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("application/json");i.putExtra(Intent.EXTRA_TITLE,safe);try{startActivityForResult(i,EXPORT);return;}catch(ActivityNotFoundException e){pendingExport=null;err="File picker \u1019\u101b\u103e\u102d\u1015\u102b";}}toast(err);}
    @Override protected void onActivityResult(int requestCode,int result,Intent data){super.onActivityResult(requestCode,result,data);
        // The updater is offered every result first, and a code it claims is handled by nothing
        // else.
        if(updater!=null&&updater.activityResult(requestCode))return;
        // The account is shown only if the credential check succeeded, the same document is still
        // loaded, and both the page origin and the stored server still equal the requested origin.
        // The pending fields are cleared in every case.
        if(requestCode==VIEW_ACCOUNT){if(result==RESULT_OK&&pendingAccountOrigin!=null&&pendingAccountDocument==document&&web!=null&&web.getUrl()!=null&&pendingAccountOrigin.equals(origin(Uri.parse(web.getUrl())))&&pendingAccountOrigin.equals(prefs.getString("server","")))showSavedAccount(pendingAccountOrigin,pendingAccountUser,pendingAccountId);pendingAccountOrigin=null;pendingAccountUser=null;pendingAccountId=null;return;}
        // A cancelled or empty pick is reported to the page as null, and the callback is released.
        if(requestCode==701&&chooser!=null){Uri[]out=result==RESULT_OK&&data!=null&&data.getData()!=null?new Uri[]{data.getData()}:null;chooser.onReceiveValue(out);chooser=null;}
        // Writes the held JSON as UTF-8 to the chosen document. pendingExport is cleared whether
        // the save succeeds, fails or is cancelled.
        if(requestCode==EXPORT){if(result==RESULT_OK&&data!=null&&data.getData()!=null&&pendingExport!=null){try(OutputStream o=getContentResolver().openOutputStream(data.getData())){o.write(pendingExport.getBytes(StandardCharsets.UTF_8));toast("\u1016\u102d\u102f\u1004\u103a\u101e\u102d\u1019\u103a\u1038\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e");}catch(Exception e){toast("\u1016\u102d\u102f\u1004\u103a\u101e\u102d\u1019\u103a\u1038\u1019\u101b\u1015\u102b");}}pendingExport=null;}
    }
    /**
     * Goes through runOnUiThread, so callers on any thread can use it.
     */
    private void toast(String s){runOnUiThread(()->Toast.makeText(MainActivity.this,s,Toast.LENGTH_SHORT).show());}
    /**
     * OwnerNotices' request code is forwarded to it with whether the first permission was granted;
     * an empty result counts as denied.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { super.onRequestPermissionsResult(requestCode, permissions, grantResults); if(requestCode == OwnerNotices.PERMISSION_REQUEST) { if(ownerNotices != null) ownerNotices.onPermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED); } }

    @Override public void onBackPressed() { handleBack(); }
    /**
     * The page gets the first chance at back. The script closes an open modal, navigates App back
     * to home, or clicks the reader's back button, and returns 'handled', 'root' for App already
     * on home, or 'history'.
     */
    private void handleBack() {
        if(web==null)return;
        final int d=document;
        web.evaluateJavascript("(function(){const m=document.getElementById('modal');if(m&&!m.hidden&&typeof closeModal==='function'){closeModal();return 'handled'}if(typeof App!=='undefined'){if(App.page!=='home'){App.back?App.back():App.nav('home');return 'handled'}return 'root'}const reader=document.getElementById('reader');if(reader&&!reader.classList.contains('hidden')){const b=document.getElementById('back');if(b){b.click();return 'handled'}}return 'history'})()",result->{
            // Nothing more happens if another document has started since the script ran, the
            // activity is finishing, or the page handled the press.
            if(d!=document||isFinishing()||"\"handled\"".equals(result))return;
            Uri u;try{u=Uri.parse(web.getUrl());}catch(Exception e){return;}
            // Home means the root page of an allowed origin, whether the path is "/",
            // "/index.html", empty or null.
            String path=u.getPath(); boolean home=trusted(u)&&("/".equals(path)||"/index.html".equals(path)||path==null||path.isEmpty());
            // Off the home page, or when the page asked for history, WebView history is used
            // first. With no history, a non-home page on an allowed origin loads that origin's
            // root, and a page on any other origin does nothing. For example, /pro-trainer.html on
            // the server with no history goes to the server root.
            if(!home||"\"history\"".equals(result)){
                if(web.canGoBack()){web.goBack();return;}
                if(trusted(u)&&!home){web.loadUrl(origin(u)+"/");return;}
                if(!home)return;
            }
            // Reached only on a home page: with 'root', or with 'history' and no history. The app
            // closes only after the confirmation dialog.
            if(home)new AlertDialog.Builder(this).setTitle("App \u1015\u102d\u1010\u103a\u1019\u100a\u103a").setMessage("Online \u1015\u103d\u1032\u101b\u103e\u102d\u101c\u103b\u103e\u1004\u103a server \u1021\u1001\u103b\u102d\u1014\u103a \u1006\u1000\u103a\u101c\u100a\u103a\u1014\u1031\u1019\u100a\u103a\u104b").setPositiveButton("\u1015\u102d\u1010\u103a\u1019\u100a\u103a",(x,y)->finish()).setNegativeButton("\u1006\u1000\u103a\u1000\u1005\u102c\u1038\u1019\u100a\u103a",null).show();
        });
    }
    /**
     * Dismisses the password dialog rather than leaving it open in the background. The page is
     * asked to save its game for resuming, and cookies are flushed to storage before the WebView
     * pauses.
     */
    @Override protected void onPause(){if(updater!=null)updater.pause();if(accountDialog!=null)accountDialog.dismiss();web.evaluateJavascript("if(typeof Game!=='undefined')Game.saveResume()",null);CookieManager.getInstance().flush();web.onPause();super.onPause();}
    /**
     * While a VPN is active, an open vpnDialog is dismissed. OwnerNotices and the updater resume,
     * and the page receives a kyar-resume event once the WebView is running again.
     */
    @Override protected void onResume(){super.onResume(); if(vpnActive()){ if(vpnDialog!=null){vpnDialog.dismiss(); vpnDialog=null;} } if(ownerNotices!=null) ownerNotices.onResume(); if(updater!=null)updater.resume();if(web!=null){web.onResume();web.evaluateJavascript("window.dispatchEvent(new Event('kyar-resume'))",null);}}
    /**
     * Removes every pending handler callback so the load timeout cannot fire after teardown. A
     * waiting file chooser is answered with null, and the WebView is stopped and destroyed last.
     */
    @Override protected void onDestroy(){if(ownerNotices!=null) ownerNotices.close(); if(updater!=null)updater.close();loadHandler.removeCallbacksAndMessages(null);if(connectionDialog!=null)connectionDialog.dismiss();if(accountDialog!=null)accountDialog.dismiss();closePort();if(chooser!=null)chooser.onReceiveValue(null);if(web!=null){web.stopLoading();web.destroy();}super.onDestroy();}
}
