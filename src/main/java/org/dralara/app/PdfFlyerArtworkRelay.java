/*
 * Keeps a signed flyer manifest and its two JPEG faces in step between this device and relay
 * hosts. refresh reads one host's manifest and compares it with the local one by revision, then
 * id. If the local one is newer, or the host has none, it pushes local artwork to the host.
 * Otherwise it fetches any missing faces, trying the host first and then up to two sampled routes,
 * and installs them. publish offers one given pair to sampled hosts until one acknowledges it.
 * Every exchange goes through IO, whose Live implementation validates the request, runs on a
 * bounded pool and is polled for cancellation. Runs share the busy flag, the start time and the
 * stored keys attempt, cursor and lastHost.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PdfFlyerArtworkRelay {
    /**
     * Preferences file that holds attempt (last background attempt, wall clock), cursor (rotation
     * position) and lastHost (last host that succeeded).
     */
    private static final String PREFS="pdf-artwork-relay230";
    /**
     * FLOOR is the minimum gap between background attempts, WORK_BUDGET caps one run, and
     * HOST_BUDGET caps one host.
     */
    static final long FLOOR=60_000L; static final long WORK_BUDGET=20_000L; static final long HOST_BUDGET=6_500L;
    /**
     * In bytes: MAX_FACE is 163840, MAX_METADATA is 16384, and MAX_POST is 491520.
     */
    static final int MAX_FACE=160*1024; static final int MAX_METADATA=16*1024; static final int MAX_POST=480*1024; static final int MAX_ROUTES=48;
    /**
     * True from the moment request claims the slot until its task ends or an early return clears
     * it, so only one background run exists at a time.
     */
    private static final AtomicBoolean busy=new AtomicBoolean();
    /**
     * Long.MIN_VALUE means no background run started in this process.
     */
    private static final AtomicLong started=new AtomicLong(Long.MIN_VALUE);
    /**
     * One thread, so at most one background refresh runs at once.
     */
    private static final ExecutorService BACKGROUND=pool(1,"pdf-artwork-background");
    /**
     * At most four concurrent network exchanges, the limit that await's submit can hit.
     */
    private static final ExecutorService HTTP=pool(4,"pdf-artwork-https");
    /**
     * Two threads for disconnects, kept apart from the HTTP pool so closing never uses up exchange
     * threads.
     */
    private static final ExecutorService CLOSER=pool(2,"pdf-artwork-close");
    private PdfFlyerArtworkRelay(){}
    /**
     * Core size zero with a SynchronousQueue and AbortPolicy means nothing is ever queued: once
     * all n daemon threads are busy, the next submit throws RejectedExecutionException, which
     * callers turn into a retry message. Idle threads exit after 30 seconds.
     */
    private static ExecutorService pool(int n,String name){return new ThreadPoolExecutor(0,n,30L,TimeUnit.SECONDS,
        new SynchronousQueue<>(),task->{Thread t=new Thread(task,name);t.setDaemon(true);return t;},
        new ThreadPoolExecutor.AbortPolicy());}
    /**
     * Null orders lowest, then by revision, then by id. A positive result means local orders after
     * remote.
     */
    static int compare(PdfFlyerArtwork.SignedManifest local,PdfFlyerArtwork.SignedManifest remote){
        // Example: a local revision of 5 against a remote revision of 4 gives a positive result.
        // Equal revisions fall through to the id strings, so "a" against "b" is negative.
        if(local==null) return remote==null?0:-1; if(remote==null) return 1;
        int c=Long.compare(local.revision,remote.revision); return c==0?local.id.compareTo(remote.id):c; }
    /**
     * Outcome of refresh or publish. acknowledgedRoutes is an unmodifiable copy, and
     * acknowledgements is its size, which is 0 or 1 here. A null id or error becomes "".
     */
    static final class Result{
        final boolean ready; final String manifestId; final List<String> acknowledgedRoutes; final int acknowledgements; final String error;
        Result(boolean ready,String manifestId,Collection<String> routes,String error){
            this.ready=ready; this.manifestId=manifestId==null?"":manifestId;
            this.acknowledgedRoutes=Collections.unmodifiableList(new ArrayList<>(routes));
            this.acknowledgements=this.acknowledgedRoutes.size(); this.error=error==null?"":error;}
    }
    /**
     * alternate is true when at least one face was fetched from a route other than the first host.
     */
    private static final class Completion{final PdfFlyerArtwork.Pair pair;final boolean alternate;
        Completion(PdfFlyerArtwork.Pair p,boolean alternate){pair=p;this.alternate=alternate;}}
    /**
     * Prefers the application context and falls back to c only when getApplicationContext returns
     * null.
     */
    private static Context application(Context c){Context a=c.getApplicationContext();return a!=null?a:c;}
    /**
     * A null token counts as cancelled.
     */
    private static void check(long end,BoundedHttps.CancelToken token)throws IOException{
        // Cancellation is tested before the deadline, so a cancelled and expired transfer reports
        // cancellation. The deadline case throws SocketTimeoutException, which is also an
        // IOException.
        if(token==null||token.cancelled||Thread.currentThread().isInterrupted())
            throw new IOException("انتقال برگه لغو شد؛ نسخهٔ قبلی حفظ شده است.");
        if(System.currentTimeMillis()>=end)throw new SocketTimeoutException("مهلت انتقال برگه تمام شد؛ دوباره تلاش کنید.");
    }
    /**
     * The earlier of the caller's budget and now + WORK_BUDGET. A budget 60 s out becomes 20 s.
     */
    private static long end(long budget){return Math.min(budget,System.currentTimeMillis()+WORK_BUDGET);}
    /**
     * A null route gives an empty list and so zero acknowledgements.
     */
    private static Result result(boolean ready,String manifestId,String route){return new Result(ready,manifestId,route==null?Collections.<String>emptyList():Collections.singletonList(route),"");}
    /**
     * Not ready, no routes, and a retry message. Callers use it when a newer local manifest or a
     * failed install means the transfer must wait.
     */
    private static Result waiting(String manifestId){
        return new Result(false,manifestId,Collections.<String>emptyList(),
            "دریافت برگهٔ تازه هنوز کامل نشده است؛ دوباره تلاش کنید.");}
    private static IOException incomplete(){return new IOException("دریافت برگهٔ تازه کامل نشد؛ برای دریافت نسخهٔ به\u200cروز دوباره تلاش کنید.");}
    private static PdfFlyerArtwork.SignedManifest verified(Context c,JSONObject manifestJson) throws Exception{
        // Measured as the UTF-8 bytes of the re-serialized JSON, before signature verification.
        if(manifestJson.toString().getBytes(StandardCharsets.UTF_8).length>MAX_METADATA)
            throw new IOException("مشخصات برگه بیش از حد مجاز است.");
        // The signature check and parse happen in PdfFlyerArtwork.verify, which may throw.
        return PdfFlyerArtwork.verify(c,manifestJson);}

    /**
     * The refresh and publish overloads take this interface so that every network exchange runs
     * through one method; Live is the network-backed implementation.
     */
    interface IO{byte[] exchange(String url,String method,byte[] body,String accept,int max,long deadline,BoundedHttps.CancelToken token)throws Exception;}
    static final class Live implements IO{@Override public byte[] exchange(String url,String method,byte[] body,String accept,int max,long deadline,BoundedHttps.CancelToken token)throws Exception{
        // Validation runs on the caller's thread before anything is submitted, so a bad request
        // never uses a pool thread. active lets await's cancel callback disconnect the connection
        // from another thread.
        validateRequest(url,method,body,accept,max); final AtomicReference<HttpsURLConnection> active=new AtomicReference<>();
        return await(()->{HttpsURLConnection c=null;
            // Checked again on the worker because time passes between submission and start.
            try{check(deadline,token);c=(HttpsURLConnection)new URL(url).openConnection();active.set(c);
                long remaining=deadline-System.currentTimeMillis();
                // The timeouts are clamped to at least 1 ms because zero means no timeout. Connect
                // is capped at 3 s and read at 4 s, even when more time remains.
                c.setConnectTimeout((int)Math.max(1L,Math.min(3_000L,remaining)));
                c.setReadTimeout((int)Math.max(1L,Math.min(4_000L,remaining)));
                // Redirects are off so the request never leaves the validated route.
                c.setInstanceFollowRedirects(false);c.setUseCaches(false);c.setRequestMethod(method);
                // Identity encoding keeps the byte count equal to what is checked against max. Any
                // other Content-Encoding in the response is rejected.
                c.setRequestProperty("Cache-Control","no-cache");c.setRequestProperty("Accept-Encoding","identity");
                c.setRequestProperty("Accept",accept);
                // Fixed-length streaming sends the exact Content-Length and avoids buffering the
                // body. The body is at most MAX_POST, as validateRequest allows.
                if(body!=null){c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json; charset=utf-8");
                    c.setFixedLengthStreamingMode(body.length);try(OutputStream o=c.getOutputStream()){o.write(body);}}
                // Only 200 is accepted. Any other code becomes a StatusException that carries the
                // code, which publish inspects for 409.
                check(deadline,token);int s=c.getResponseCode();if(s!=200)throw new StatusException(s);
                String encoding=c.getHeaderField("Content-Encoding"),contentType=c.getContentType();
                // Only the media type before any parameters is compared, so "application/json;
                // charset=utf-8" matches an accept of "application/json".
                if((encoding!=null&&!"identity".equalsIgnoreCase(encoding))||contentType==null
                    ||!accept.equalsIgnoreCase(contentType.split(";",2)[0].trim()))
                    throw new IOException("نوع پاسخ برگهٔ میزبان معتبر نیست.");
                // An unknown length is -1 and passes here. The read loop enforces max anyway.
                long contentLength=c.getContentLengthLong();if(contentLength>max)throw new IOException("پاسخ برگه بیش از حد مجاز است.");
                // Reads in 8 KiB chunks and checks cancellation and the deadline after each one,
                // so a slow stream stops within one read timeout.
                try(InputStream in=c.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){
                    byte[] b=new byte[8192];for(int n;(n=in.read(b))!=-1;){check(deadline,token);
                        // Written as n > max - size so the comparison cannot overflow.
                        if(n>max-out.size())throw new IOException("پاسخ برگه بیش از حد مجاز است.");out.write(b,0,n);}
                    // A final check discards a body finished after cancellation. In the finally,
                    // compareAndSet clears active only if it still holds this connection, and
                    // close hands the disconnect to CLOSER.
                    check(deadline,token);return out.toByteArray();}
            }finally{active.compareAndSet(c,null);close(c);}
            },deadline,token,()->close(active.getAndSet(null)));}}

    /**
     * Runs the work on the HTTP pool and polls it in slices of at most 150 ms, so cancellation is
     * seen within about that time. Any failure, including timeout or cancel, cancels the future
     * and runs cancel so a blocked connection is disconnected from outside its worker.
     */
    private static <T> T await(Callable<T> work,long deadline,BoundedHttps.CancelToken token,Runnable cancel) throws Exception{
        // Converts the wall-clock deadline to elapsedRealtime, so a wall-clock change cannot
        // stretch the wait. The remaining time is at least 1 ms.
        check(deadline,token); long monotonic=SystemClock.elapsedRealtime()+Math.max(1L,deadline-System.currentTimeMillis());
        // Submission fails when all four HTTP threads are busy, for example while earlier
        // connections are still closing. Nothing waits in a queue.
        Future<T> future;try{future=HTTP.submit(work);}
        catch(RejectedExecutionException e){throw new IOException("مسیرهای انتقال قبلی هنوز بسته می\u200cشوند؛ دوباره تلاش کنید.",e);}
        // Each pass re-checks the token and the wall clock, then waits the smaller of the
        // remaining monotonic time and 150 ms. The outer catch takes Throwable so that even an
        // Error cancels the future and runs the cancel callback before it is rethrown.
        try{for(;;){check(deadline,token);long wait=monotonic-SystemClock.elapsedRealtime();if(wait<=0)throw new SocketTimeoutException("مهلت انتقال برگه تمام شد.");
                // The check after get discards a value that arrived after cancellation or the
                // deadline.
                try{T value=future.get(Math.min(wait,150L),TimeUnit.MILLISECONDS);check(deadline,token);return value;}
                catch(TimeoutException ignored){}catch(ExecutionException e){Throwable cause=e.getCause();if(cause instanceof Exception)throw (Exception)cause;throw new IOException("انتقال برگه کامل نشد.",cause);}}
        }catch(Throwable failure){future.cancel(true);cancel.run();throw failure;}}
    /**
     * Disconnect runs on the CLOSER pool so a slow disconnect never blocks the caller. If both
     * closer threads are busy, this disconnect is skipped.
     */
    private static void close(HttpsURLConnection connection){ if(connection==null)return; try{CLOSER.execute(()->{try{connection.disconnect();}catch(RuntimeException ignored){}});}catch(RejectedExecutionException ignored){}}
    /**
     * Carries the HTTP status; its message includes the status for display.
     */
    static final class StatusException extends IOException{final int status;StatusException(int status){super("میزبان انتقال برگه را تأیید نکرد ("+status+").");this.status=status;}}
    /**
     * The URL must be a canonical route plus exactly "action=public-artwork", optionally
     * "&sha256=" and 64 lowercase hex digits. A sha256 query is an image fetch: GET only,
     * image/jpeg, max up to MAX_FACE. Otherwise the request is metadata: application/json, max up
     * to MAX_METADATA, and a POST body of 1 to MAX_POST bytes.
     */
    static void validateRequest(String url,String method,byte[] body,String accept,int max)throws Exception{
        // The scheme, authority and path, stripped of query and fragment, must pass route
        // canonicalization; a failure there propagates as an exception.
        URI raw=new URI(url);route(new URI(raw.getScheme(),raw.getRawAuthority(),raw.getRawPath(),null,null).toASCIIString());
        String query=raw.getRawQuery();
        if(raw.getRawFragment()!=null||query==null||!query.matches("action=public-artwork(?:&sha256=[a-f0-9]{64})?")
            ||(!"GET".equals(method)&&!"POST".equals(method)))
            throw new IOException("مسیر انتقال برگه معتبر نیست.");
        // Safe as a mode switch because the regex above allows sha256 only in that exact position.
        boolean fetch=query.contains("&sha256=");
        // Example: a fetch with max 200000 is rejected because it exceeds MAX_FACE, 163840. A
        // metadata GET that carries a body is rejected, and so is any POST to a fetch URL.
        if(max<1||max>(fetch?MAX_FACE:MAX_METADATA)||!accept.equals(fetch?"image/jpeg":"application/json")||("GET".equals(method)&&body!=null)
            ||("POST".equals(method)&&(fetch||body==null||body.length<1||body.length>MAX_POST)))
            throw new IOException("بودجهٔ انتقال برگه معتبر نیست.");}
    private static String route(String stored) throws Exception {return RelayRouteCache.canonical(stored);} 
    /**
     * For example, base plus sha gives the canonical route + "?action=public-artwork&sha256=" +
     * sha; a null sha gives the metadata URL.
     */
    private static String url(String base,String sha) throws Exception{return route(base)+"?action=public-artwork"+(sha==null?"":"&sha256="+sha);}
    /**
     * Due when never attempted (last <= 0), when the clock went backwards, or after FLOOR. For
     * example, now=100000 and last=50000 is not due, because the gap is 50000 ms.
     */
    static boolean due(long now,long last){return last<=0||now<last||now-last>=FLOOR;}
    /**
     * Background refresh with two throttles: an in-process monotonic start time and a persisted
     * wall-clock attempt that survives restarts. Every early return clears busy, because the
     * finally only covers the submitted task.
     */
    static void request(Context context){if(context==null||context instanceof Ledger.LegacyPreviewContext)return;
        // compareAndSet makes concurrent callers return at once instead of starting a second run.
        if(!busy.compareAndSet(false,true))return;try{final Context app=application(context);final long wall=System.currentTimeMillis(),mono=SystemClock.elapsedRealtime();
        // In-process throttle on elapsedRealtime. With previous=10000 and mono=40000 the gap is
        // 30000 ms, under FLOOR, so the call returns. The mono>=previous guard ignores a start
        // time that lies in the future.
        final long previous=started.get();if(previous!=Long.MIN_VALUE&&mono>=previous&&mono-previous<FLOOR){busy.set(false);return;}final SharedPreferences p=app.getSharedPreferences(PREFS,Context.MODE_PRIVATE);
        // started is set before the submission, so even a rejected submission counts toward the
        // in-process throttle. The outer catches clear busy if the preferences or the submission
        // throw.
        if(!due(wall,p.getLong("attempt",0))){busy.set(false);return;}started.set(mono);try{BACKGROUND.execute(()->{
                // The attempt is committed synchronously before any network use, so a crash still
                // counts it. If the commit fails, the run stops.
                try{if(!SyncEngine.hasInternet(app)||!p.edit().putLong("attempt",System.currentTimeMillis()).commit())return;
                    // The run has its own token, which nothing here cancels, so only the 20 s end
                    // bounds it.
                    final long end=System.currentTimeMillis()+WORK_BUDGET;BoundedHttps.CancelToken token=new BoundedHttps.CancelToken();
                    // The sample depends on the stored lastHost and cursor, so successive runs
                    // rotate through the routes.
                    final List<String> routes=candidates(app);final RelayRouteCache.Sample sample=sample(app,routes);
                    // The cursor is saved before each host so the next run resumes the rotation.
                    // Each host gets min(end, now + HOST_BUDGET), and the loop stops at the 20 s
                    // end.
                    for(int i=0;i<sample.routes.size()&&System.currentTimeMillis()<end;i++){final String url=sample.routes.get(i);
                        p.edit().putInt("cursor",sample.cursorAfter.get(i)).apply();
                        // The sampled routes also serve as the fetch inventory, so alternate face
                        // sources come from the same list.
                        try{Result result=refresh(app,url,Math.min(end,System.currentTimeMillis()+HOST_BUDGET),token,new Live(),sample.routes);
                        // A per-host failure is swallowed so the next host is tried. Only a ready
                        // result updates lastHost.
                        if(result.ready)p.edit().putString("lastHost",url).apply();}catch(Exception rejected){}}
                }finally{busy.set(false);}});
        }catch(RejectedExecutionException rejected){busy.set(false);}}catch(RuntimeException rejected){busy.set(false);}}
    /**
     * Routes are canonicalized and deduplicated in order, capped at MAX_ROUTES. Unparseable ones
     * are skipped.
     */
    static List<String> candidates(Context c){LinkedHashSet<String> out=new LinkedHashSet<>();for(String raw:InvitationHostRoute.candidates(c)){try{if(out.size()<MAX_ROUTES)out.add(route(raw));else break;}catch(Exception ignored){}}return new ArrayList<>(out);}
    /**
     * Reads lastHost with a default of "" and cursor with a default of 0.
     */
    private static RelayRouteCache.Sample sample(Context c,Collection<String> routes){SharedPreferences p=c.getSharedPreferences(PREFS,Context.MODE_PRIVATE);return RelayRouteCache.sample(routes,p.getString("lastHost",""),p.getInt("cursor",0));}

    /**
     * Uses the Live network implementation.
     */
    static Result refresh(Context context,String host,long budget,BoundedHttps.CancelToken token)throws Exception{return refresh(context,host,budget,token,new Live());}
    /**
     * The route inventory comes from the app's candidate routes.
     */
    static Result refresh(Context context,String host,long budget,BoundedHttps.CancelToken token,IO io)throws Exception{return refresh(context,host,budget,token,io,candidates(application(context)));}
    /**
     * When the host has no manifest or the local one is newer, local artwork is completed and
     * pushed to the host. Otherwise the host's manifest is completed and installed locally.
     */
    static Result refresh(Context rawContext,String rawHost,long budget,BoundedHttps.CancelToken token,IO io,Collection<String> routeInventory)throws Exception{
        // The budget is clamped to at most WORK_BUDGET, and the host is canonicalized before the
        // metadata GET, whose reply metadata checks for version 1.
        Context c=application(rawContext);long end=end(budget);check(end,token);String host=route(rawHost);JSONObject body=metadata(io.exchange(url(host,null),"GET",null,"application/json",MAX_METADATA,end,token));
        // A JSON null manifest means the host has none. Otherwise it must pass the size limit and
        // signature verification before it is used.
        check(end,token);PdfFlyerArtwork.SignedManifest fetched=body.isNull("manifest")?null:verified(c,body.getJSONObject("manifest"));
        // The fetched manifest is remembered before latest and the snapshot are read.
        if(fetched!=null)PdfFlyerArtwork.remember(c,fetched);check(end,token);
        // original is the installed pair, which complete searches for reusable faces before
        // fetching.
        PdfFlyerArtwork.SignedManifest editable=PdfFlyerArtwork.latest(c);PdfFlyerArtwork.Pair original=PdfFlyerArtwork.snapshotPair(c);
        // When neither side has a manifest, the result is ready with an empty id.
        if(fetched==null||compare(editable,fetched)>0){if(editable==null)return result(true,"",null);PdfFlyerArtwork.remember(c,editable);
            Completion completion=complete(c,host,editable,original,routeInventory,end,token,io);PdfFlyerArtwork.Pair repaired=completion.pair;
                // Push first, then install locally. Ready only if install succeeds and both the
                // latest manifest and the snapshot carry the id; otherwise incomplete is thrown.
                upload(c,host,repaired,end,token,io);check(end,token);if(PdfFlyerArtwork.install(c,editable,repaired.face(0),repaired.face(1))
                    &&current(c,editable.id))return result(true,editable.id,host);throw incomplete();}
        // Remote branch, which includes equal manifests (compare == 0), so an equal host manifest
        // still has its faces completed and installed.
        Completion completion=complete(c,host,fetched,original,routeInventory,end,token,io);PdfFlyerArtwork.Pair pair=completion.pair;
        // An upload happens only when some face came from another route, since the host may lack
        // it. The route is reported only in that case.
        check(end,token);if(completion.alternate)upload(c,host,pair,end,token,io);if(!PdfFlyerArtwork.install(c,pair.signed,pair.face(0),pair.face(1))){throw incomplete();}
        // The final current check confirms that the install took effect before ready is reported.
        check(end,token);if(!current(c,fetched.id))throw incomplete();return result(true,fetched.id,completion.alternate?host:null);}
    /**
     * After a successful publish, request schedules a background refresh, subject to its
     * throttles.
     */
    static Result publish(Context context,PdfFlyerArtwork.Pair pair,long budget,BoundedHttps.CancelToken token)throws Exception{
        Result result=publish(context,pair,candidates(application(context)),budget,token,new Live());if(result.ready)request(application(context));return result;}
    static Result publish(Context rawContext,PdfFlyerArtwork.Pair pair,Collection<String> routeInventory,long budget,BoundedHttps.CancelToken token,IO io)throws Exception{
        if(pair==null)throw new IOException("برگهٔ امضاشده برای انتشار آماده نیست.");Context c=application(rawContext);
        // The manifest is re-verified from its wire form, and verifiedPair checks both faces
        // against it before anything is sent.
        long end=end(budget);check(end,token);PdfFlyerArtwork.SignedManifest manifest=verified(c,pair.signed.wire());
        PdfFlyerArtwork.Pair exact=PdfFlyerArtwork.verifiedPair(manifest,pair.face(0),pair.face(1));PdfFlyerArtwork.remember(c,manifest);
        // Only a strictly newer local manifest defers publishing. An equal one continues.
        PdfFlyerArtwork.SignedManifest editable=PdfFlyerArtwork.latest(c);if(compare(editable,manifest)>0)return waiting(manifest.id);
        // Canonicalized, deduplicated in order and capped at MAX_ROUTES, in the same way as
        // candidates.
        LinkedHashSet<String> routes=new LinkedHashSet<>();
        for(String raw:routeInventory){try{if(routes.size()<MAX_ROUTES)routes.add(route(raw));else break;}catch(Exception ignored){}}
        // last starts as a "no known host confirmed storage" message and is replaced by each later
        // failure's message.
        RelayRouteCache.Sample sample=sample(c,routes);String last="هیچ میزبان شناخته\u200cشده\u200cای ذخیرهٔ برگه را تأیید نکرد؛ دوباره تلاش کنید.";
        // Each host gets min(end, now + HOST_BUDGET). The check at the top of the loop stops the
        // loop on cancellation or at the overall end, and the cursor is saved before each try.
        for(int i=0;i<sample.routes.size();i++){check(end,token);String url=sample.routes.get(i);
            c.getSharedPreferences(PREFS,Context.MODE_PRIVATE).edit().putInt("cursor",sample.cursorAfter.get(i)).apply();
            try{upload(c,url,exact,Math.min(end,System.currentTimeMillis()+HOST_BUDGET),token,io);check(end,token);
                // A failed local install, or one not reflected as current, returns waiting instead
                // of an error, because the host already stored the pair.
                if(!PdfFlyerArtwork.install(c,manifest,exact.face(0),exact.face(1))||!current(c,manifest.id))
                    return waiting(manifest.id);
                check(end,token);c.getSharedPreferences(PREFS,Context.MODE_PRIVATE).edit().putString("lastHost",url).apply();
                return result(true,manifest.id,url);}
            catch(StatusException rejected){if(rejected.status==409){try{refresh(c,url,Math.min(end,System.currentTimeMillis()+HOST_BUDGET),token,io);}
                    catch(Exception ignored){}PdfFlyerArtwork.SignedManifest current=PdfFlyerArtwork.latest(c);
                    if(compare(current,manifest)>0)return waiting(manifest.id);}
                last=rejected.getMessage();}
            catch(Exception rejected){if(token.cancelled)throw rejected;if(rejected.getMessage()!=null)last=rejected.getMessage();}}
        // Reached only after every sampled host failed; the result carries the last failure
        // message.
        return new Result(false,manifest.id,Collections.<String>emptyList(),last);}
    /**
     * Both the latest manifest and the snapshot pair must carry id.
     */
    private static boolean current(Context c,String id)throws Exception{PdfFlyerArtwork.SignedManifest manifest=PdfFlyerArtwork.latest(c);PdfFlyerArtwork.Pair pair=PdfFlyerArtwork.snapshotPair(c);return manifest!=null&&pair!=null&&id.equals(manifest.id)&&id.equals(pair.signed.id);}
    /**
     * A face is matched by sha256 and size from either previous face, so swapped faces are reused
     * without a fetch.
     */
    private static byte[] reuse(PdfFlyerArtwork.Pair previous,PdfFlyerArtwork.Descriptor desired){if(previous==null)return null;
        // Both previous faces are checked for each desired face. If the desired front matches the
        // previous back by hash and size, the previous back bytes are returned.
        for(int face=0;face<2;face++){PdfFlyerArtwork.Descriptor old=previous.signed.manifest.face(face);if(old!=null&&old.sha256.equals(desired.sha256)&&old.bytes==desired.bytes)return previous.face(face);}return null;}
    private static Completion complete(Context c,String first,PdfFlyerArtwork.SignedManifest signed,PdfFlyerArtwork.Pair original,Collection<String> inventory,long end,BoundedHttps.CancelToken token,IO io)throws Exception{
        // The first host always leads. Other routes are canonicalized, exclude the first host and
        // duplicates, and are capped at MAX_ROUTES before sampling; unparseable ones are skipped.
        LinkedHashSet<String> routes=new LinkedHashSet<>();routes.add(first);List<String> fetchInventory=new ArrayList<>();for(String raw:inventory){try{String route=route(raw);if(!route.equals(first)&&!fetchInventory.contains(route)&&fetchInventory.size()<MAX_ROUTES)fetchInventory.add(route);}catch(Exception ignored){}}
        // At most 3 routes: the first host plus up to two sampled ones, excluding the first host
        // and duplicates.
        RelayRouteCache.Sample sample=sample(c,fetchInventory);for(int i=0;i<sample.routes.size()&&routes.size()<3;i++){routes.add(sample.routes.get(i));c.getSharedPreferences(PREFS,Context.MODE_PRIVATE).edit().putInt("cursor",sample.cursorAfter.get(i)).apply();}
        // faces is indexed 0 for front and 1 for back, the same indices PdfFlyerArtwork uses.
        byte[][] faces=new byte[2][];boolean alternate=false;
        // A face with no descriptor is skipped and stays null; otherwise a matching face in the
        // original pair is reused.
        for(int face=0;face<2;face++){PdfFlyerArtwork.Descriptor descriptor=signed.manifest.face(face);if(descriptor==null)continue;faces[face]=reuse(original,descriptor);
            // Each face fetch gets its own 3 s cap inside end, and the bytes must match the signed
            // size and hash.
            if(faces[face]!=null)continue;for(String route:routes){check(end,token);try{byte[] got=io.exchange(url(route,descriptor.sha256),"GET",null,"image/jpeg",MAX_FACE,Math.min(end,System.currentTimeMillis()+3_000L),token);
                // A size or hash mismatch is thrown inside the try, so it is caught and the next
                // route is tried. Only cancellation escapes. alternate is set when a route other
                // than the first supplied the face.
                if(got==null||got.length!=descriptor.bytes||!PdfFlyerArtwork.hash(got).equals(descriptor.sha256))throw new IOException("Artwork hash/size mismatch");faces[face]=got;alternate=alternate||!route.equals(first);break;}catch(Exception failure){if(token.cancelled)throw failure;}}
            // A null descriptor leaves the face absent. A described face that no route supplied
            // fails the whole refresh.
            if(faces[face]==null)throw incomplete();}
        // verifiedPair checks the assembled faces against the signed manifest once more.
        check(end,token);return new Completion(PdfFlyerArtwork.verifiedPair(signed,faces[0],faces[1]),alternate);}
    private static void upload(Context c,String host,PdfFlyerArtwork.Pair pair,long end,BoundedHttps.CancelToken token,IO io)throws Exception{
        // The manifest and faces are re-verified before sending.
        check(end,token);PdfFlyerArtwork.SignedManifest signed=verified(c,pair.signed.wire());byte[] front=pair.face(0),back=pair.face(1);PdfFlyerArtwork.verifiedPair(signed,front,back);
        // The payload is a JSON object with v=1, the manifest wire form, and each face as base64
        // or JSON null when absent.
        byte[] payload=Ledger.obj("v",1,"manifest",signed.wire(),"front",front==null?JSONObject.NULL:Ledger.b64(front),"back",back==null?JSONObject.NULL:Ledger.b64(back)).toString().getBytes(StandardCharsets.UTF_8);
        // The host must echo this manifest's id with stored=true.
        if(payload.length>MAX_POST)throw new IOException("اندازهٔ انتقال برگه بیش از حد مجاز است.");check(end,token);acknowledgement(io.exchange(url(host,null),"POST",payload,"application/json",MAX_METADATA,end,token),signed.id);check(end,token);}
    /**
     * Requires v to be exactly 1 and manifest to be null or an object; the field list also goes
     * through EnrollmentLink.fields.
     */
    static JSONObject metadata(byte[] body)throws Exception{JSONObject object=json(body);EnrollmentLink.fields(object,"v","manifest");if(Ledger.exactLong(object,"v")!=1||!(object.isNull("manifest")||object.opt("manifest") instanceof JSONObject))throw new IOException("فهرست برگهٔ میزبان معتبر نیست.");return object;}
    /**
     * Requires v to be 1, stored to be the Boolean true and not a string, and id to be a string
     * equal to the manifest id sent.
     */
    static void acknowledgement(byte[] body,String manifestId)throws Exception{JSONObject object=json(body);EnrollmentLink.fields(object,"v","stored","id");if(Ledger.exactLong(object,"v")!=1||!Boolean.TRUE.equals(object.opt("stored"))||!(object.opt("id") instanceof String)||!manifestId.equals(object.getString("id")))throw new IOException("میزبان ذخیرهٔ همین برگه را تأیید نکرد.");}
    /**
     * Strict UTF-8: malformed bytes are rejected, not replaced.
     */
    private static JSONObject json(byte[] body)throws Exception{if(body==null||body.length<1||body.length>MAX_METADATA)throw new IOException("پاسخ برگه بیش از حد مجاز است.");String text=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body)).toString();return new JSONObject(text);}
}
