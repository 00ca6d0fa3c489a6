/*
 * Finds a public HTTPS origin that can serve the app, proves it is genuine and caches it. verify
 * checks one origin in a fixed order: the signed paper grant, the profile it names, the signed
 * release manifest and the landing page. It then checks the APK's length and SHA-256, either by
 * streaming it or, for a recent match, with a HEAD size check. choose tries candidates until one
 * passes verify and an extra check. The synchronized resolve gathers candidates from stored
 * configs, the cached route, a bundled seed and the landing origin, then atomically saves the
 * winner to the file that cached re-verifies.
 */
package org.dralara.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The only signerSha256 value release() accepts; any other value in a signed manifest rejects it.
 */
final class PublicDownloadRoute{static final String SIGNER="30e580b4710d5c5485f01c177474fc2311502c1bf65e41770e14cc37c89612e2";
/**
 * Holds the raw JSON text as fetched, so it can be re-parsed and stored later. checkedAt is the
 * verification time: resolve reuses a route for 60 seconds after it, and Live.apk trusts the same
 * APK for six hours after it.
 */
static final class Route{final String origin,paper,discovery,release,entry;final long checkedAt;Route(String o,String p,String d,String r,String e,long c){origin=o;paper=p;discovery=d;release=r;entry=e;checkedAt=c;}
/**
 * Re-parses each raw string so the cache file holds nested objects rather than quoted strings.
 * entry is not written; cached recomputes it from paper and discovery.
 */
String packet()throws Exception{return Ledger.obj("origin",origin,"paper",new JSONObject(paper),"discovery",new JSONObject(discovery),"release",new JSONObject(release),"checkedAt",checkedAt).toString();}}
/**
 * Both deadlines are absolute wall-clock milliseconds. apk must throw unless the file matches the
 * expected byte count and lowercase SHA-256 hex.
 */
interface Fetcher{String text(String url,long deadline)throws Exception;void apk(String url,long expected,String sha,long deadline)throws Exception;}
static String origin(String raw)throws Exception{URI u=new URI(raw);if(!"https".equals(u.getScheme())||u.getHost()==null||u.getRawUserInfo()!=null||u.getPort()!=-1||u.getRawQuery()!=null||u.getRawFragment()!=null||!"/".equals(u.getRawPath())||!u.getHost().contains("."))throw new IOException("Invalid download origin");return u.toASCIIString();}
static String routeOrigin(String raw)throws Exception{return origin("https://"+new URI(raw).getHost()+"/");}
/**
 * The signature is checked first, then every field. versionName may be at most 80 characters and
 * bytes must lie between 1 and 104,857,600 (100 MiB). createdAt may be at most five minutes ahead
 * of now, which allows for clock skew.
 */
static JSONObject release(String raw,String trusted,long now)throws Exception{JSONObject r=EnrollmentLink.verify(new JSONObject(raw),trusted);EnrollmentLink.fields(r,"v","kind","package","versionCode","versionName","bytes","sha256","signerSha256","apk","createdAt");if(Ledger.exactLong(r,"v")!=1||!"android-release".equals(r.getString("kind"))||!"org.dralara.app".equals(r.getString("package"))||Ledger.exactLong(r,"versionCode")<1||r.getString("versionName").length()>80||!r.getString("sha256").matches("[0-9a-f]{64}")||!SIGNER.equals(r.getString("signerSha256"))||!"./app.apk".equals(r.getString("apk"))||Ledger.exactLong(r,"bytes")<1||Ledger.exactLong(r,"bytes")>100*1024*1024||Ledger.exactLong(r,"createdAt")<1||Ledger.exactLong(r,"createdAt")>now+5*60_000)throw new IOException("Invalid signed Android release");return r;}
/**
 * Paths are appended directly because origin() guarantees a trailing "/". A non-empty wanted
 * profile must equal the grant's profile. The APK is fetched last, so the cheap text checks reject
 * a bad origin first. The fetched profile text is stored as the route's discovery.
 */
static Route verify(String base,String trusted,String wanted,long now,long deadline,Fetcher f)throws Exception{String o=origin(base),paperRaw=f.text(o+"paper.json",deadline);JSONObject paper=EnrollmentLink.validateGrant(new JSONObject(paperRaw),trusted,now);String profile=paper.getString("profile");if(!wanted.isEmpty()&&!wanted.equals(profile))throw new IOException("Different campaign");String profileRaw=f.text(o+"profiles/"+profile+".json",deadline),entry=OfficialEnrollment.entry(paperRaw,profileRaw,trusted,now);String releaseRaw=f.text(o+"release.json",deadline);JSONObject release=release(releaseRaw,trusted,now);String landing=f.text(o,deadline);if(!landing.contains("app.mjs")||!landing.contains("id=\"download\""))throw new IOException("Download landing is missing");f.apk(o+"app.apk",release.getLong("bytes"),release.getString("sha256"),deadline);return new Route(o,paperRaw,profileRaw,releaseRaw,entry,now);}
/**
 * Uses a check that accepts every route.
 */
static Route choose(List<String> input,String trusted,String wanted,long now,long deadline,Fetcher f)throws Exception{return choose(input,trusted,wanted,now,deadline,f,r->{});}
/**
 * Runs after verify succeeds; throwing rejects that candidate and choose moves on to the next.
 */
interface CandidateCheck{void accept(Route route)throws Exception;}
/**
 * LinkedHashSet drops duplicates but keeps first-seen order. The loop stops once the clock reaches
 * the deadline, even if candidates remain. Only the last failure is kept as the cause, and it is
 * null if nothing was tried.
 */
static Route choose(List<String> input,String trusted,String wanted,long now,long deadline,Fetcher f,CandidateCheck check)throws Exception{Exception last=null;for(String raw:new LinkedHashSet<>(input)){if(System.currentTimeMillis()>=deadline)break;try{Route r=verify(raw,trusted,wanted,now,deadline,f);check.accept(r);return r;}catch(Exception e){last=e;}}throw new IOException("هیچ مسیر معتبر و در دسترس برای دریافت برنامه پیدا نشد؛ اینترنت را بررسی و دوباره تلاش کنید.",last);}
/**
 * The route is kept in the cache directory, so the system may remove it; saved then returns null.
 */
private static File cache(Context c){return new File(c.getCacheDir(),"public-download-route.json");}
/**
 * Returns null for files over 256 KiB and for any read or parse error, including a missing file.
 */
private static JSONObject saved(Context c){try{File f=cache(c);if(f.length()>256*1024)return null;return new JSONObject(new String(Files.readAllBytes(f.toPath()),StandardCharsets.UTF_8));}catch(Exception e){return null;}}
/**
 * Re-checks the stored route offline against now. The release must still validate, and entry is
 * recomputed. The campaign must match the enrolled profile, and the discovery must agree with the
 * stored network and discovery configs. Returns null only when nothing is saved and throws when a
 * saved route no longer validates.
 */
static Route cached(Context c,long now)throws Exception{JSONObject s=saved(c);if(s==null)return null;String trusted=EnrollmentLink.trustedKey(c),paper=s.getJSONObject("paper").toString(),discovery=s.getJSONObject("discovery").toString(),release=s.getJSONObject("release").toString();release(release,trusted,now);String entry=OfficialEnrollment.entry(paper,discovery,trusted,now),profile=EnrollmentClient.state(c).getString("profile","");DiscoveryConfig.Discovery d=DiscoveryConfig.parse(discovery,trusted);if(!profile.isEmpty()&&!profile.equals(d.profile))throw new IOException("Cached campaign differs");DiscoveryConfig.validateAgainstFull(d,NetworkConfig.load(c));DiscoveryConfig.validateUpdate(DiscoveryConfig.load(c),d);return new Route(origin(s.getString("origin")),paper,discovery,release,entry,s.getLong("checkedAt"));}
/**
 * Falls back to the landing origin whenever the cache is missing or fails validation.
 */
static String cachedOrigin(Context c)throws Exception{try{Route r=cached(c,System.currentTimeMillis());if(r!=null)return r.origin;}catch(Exception ignored){}return EnrollmentClient.landingOrigin(c);}
/**
 * Reads the bundled seed with a 256 KiB cap, then validates its release, paper signature and
 * discovery, and requires their profiles to match. It adds the discovery route's root before the
 * seed origin and returns the seed profile. A missing asset adds nothing and returns "".
 */
private static String addPublicSeed(List<String> out,Context c)throws Exception{try(InputStream in=c.getAssets().open("public-download-seed.json")){ByteArrayOutputStream b=new ByteArrayOutputStream();byte[] x=new byte[4096];int n;while((n=in.read(x))!=-1){if(b.size()+n>256*1024)throw new IOException("Seed too large");b.write(x,0,n);}JSONObject s=new JSONObject(b.toString("UTF-8"));String trusted=EnrollmentLink.trustedKey(c);release(s.getJSONObject("release").toString(),trusted,System.currentTimeMillis());JSONObject paper=EnrollmentLink.verify(s.getJSONObject("paper"),trusted);DiscoveryConfig.Discovery d=DiscoveryConfig.parse(s.getJSONObject("discovery").toString(),trusted);if(!paper.getString("profile").equals(d.profile))throw new IOException("Seed profile mismatch");out.add(routeOrigin(d.route.url));out.add(origin(s.getString("origin")));return d.profile;}catch(FileNotFoundException e){return "";}}
/**
 * Both give a 45-second deadline; resolveFresh also skips the 60-second reuse of a cached route.
 */
static Route resolve(Context c)throws Exception{return resolve(c,System.currentTimeMillis()+45000);}static Route resolveFresh(Context c)throws Exception{return resolve(c,System.currentTimeMillis()+45000,null,true);}
static Route resolve(Context c,long deadline)throws Exception{return resolve(c,deadline,null);}
/**
 * The cancel token is checked on entry and by Live before each connection and after each chunk
 * read.
 */
static Route resolve(Context c,long deadline,BoundedHttps.CancelToken cancel)throws Exception{return resolve(c,deadline,cancel,false);}
// Candidate origins in priority order: live network config, discovery, saved route, public seed, landing; at most nine are tried.
private static synchronized Route resolve(Context c,long deadline,BoundedHttps.CancelToken cancel,boolean fresh)throws Exception{if(cancel!=null&&cancel.cancelled)throw new IOException("Route request cancelled");long now=System.currentTimeMillis();Route old=null;try{old=cached(c,now);}catch(Exception ignored){}if(!fresh&&old!=null&&now>=old.checkedAt&&now-old.checkedAt<60_000)return old;List<String> candidates=new ArrayList<>();String profile=EnrollmentClient.state(c).getString("profile","");try{NetworkConfig.Config n=NetworkConfig.load(c);if(n!=null){SyncPolicy.Window w=n.policy.activeWindow(now);if(w!=null){NetworkConfig.Endpoint e=n.endpoint(w.epochIndex,now);if(e!=null)for(NetworkConfig.Endpoint route:e.routes())candidates.add(routeOrigin(route.url));}}}catch(Exception ignored){}try{DiscoveryConfig.Discovery d=DiscoveryConfig.load(c);if(d!=null&&d.endpoint(now)!=null)candidates.add(routeOrigin(d.route.url));}catch(Exception ignored){}if(old==null)try{JSONObject s=saved(c);if(s!=null){String trusted=EnrollmentLink.trustedKey(c);JSONObject paper=EnrollmentLink.verify(s.getJSONObject("paper"),trusted);DiscoveryConfig.Discovery d=DiscoveryConfig.parse(s.getJSONObject("discovery").toString(),trusted);release(s.getJSONObject("release").toString(),trusted,now);if(!paper.getString("profile").equals(d.profile)||(!profile.isEmpty()&&!profile.equals(d.profile)))throw new IOException("Historical campaign differs");candidates.add(origin(s.getString("origin")));candidates.add(routeOrigin(d.route.url));}}catch(Exception ignored){}if(old!=null)candidates.add(old.origin);try{String seedProfile=addPublicSeed(candidates,c);if(profile.isEmpty())profile=seedProfile;}catch(Exception ignored){}candidates.add(EnrollmentClient.landingOrigin(c));if(candidates.size()>9)candidates=candidates.subList(0,9);Route chosen=choose(candidates,EnrollmentLink.trustedKey(c),profile,now,Math.min(deadline,45_000+now),new Live(old,cancel),r->{DiscoveryConfig.Discovery d=DiscoveryConfig.parse(r.discovery,EnrollmentLink.trustedKey(c));DiscoveryConfig.validateAgainstFull(d,NetworkConfig.load(c));DiscoveryConfig.validateUpdate(DiscoveryConfig.load(c),d);});AtomicFile af=new AtomicFile(cache(c));FileOutputStream o=null;try{o=af.startWrite();o.write(chosen.packet().getBytes(StandardCharsets.UTF_8));af.finishWrite(o);PublicInstaller.prepareAsync(c);return chosen;}catch(Exception e){if(o!=null)af.failWrite(o);throw e;}}
/**
 * old lets apk skip a full download of an unchanged, recently verified APK.
 */
private static final class Live implements Fetcher{final Route old;final BoundedHttps.CancelToken cancel;Live(Route old,BoundedHttps.CancelToken cancel){this.old=old;this.cancel=cancel;}
/**
 * Cancellation is polled, so it only takes effect between these checks.
 */
private void active()throws IOException{if(cancel!=null&&cancel.cancelled)throw new IOException("Route request cancelled");}
/**
 * Redirects are off, so a 3xx reply fails the callers' status-200 check and the fetch stays on the
 * candidate origin. Each timeout is capped by the time left: with 2000 ms remaining, both become
 * 2000. The int cast cannot overflow because min() is at most 5000.
 */
private HttpsURLConnection open(String raw,long deadline)throws Exception{active();long remaining=deadline-System.currentTimeMillis();if(remaining<=0)throw new IOException("Download check timed out");HttpsURLConnection c=(HttpsURLConnection)new URL(raw).openConnection();c.setInstanceFollowRedirects(false);c.setUseCaches(false);c.setRequestProperty("Cache-Control","no-cache");c.setConnectTimeout((int)Math.min(3500,remaining));c.setReadTimeout((int)Math.min(5000,remaining));return c;}
/**
 * The timer disconnects at the deadline (at least 1 ms ahead), which bounds the total time; read
 * timeouts only bound each read. Bodies over 64 KiB are rejected. The strict decoder throws on
 * malformed UTF-8 instead of substituting characters.
 */
public String text(String raw,long deadline)throws Exception{HttpsURLConnection c=open(raw,deadline);ScheduledFuture<?> stop=TIMER.schedule(c::disconnect,Math.max(1,deadline-System.currentTimeMillis()),TimeUnit.MILLISECONDS);try{if(c.getResponseCode()!=200)throw new IOException("Public file not available");ByteArrayOutputStream b=new ByteArrayOutputStream();try(InputStream i=c.getInputStream()){byte[] x=new byte[4096];int n;while((n=i.read(x))!=-1){active();if(b.size()+n>64*1024||System.currentTimeMillis()>deadline)throw new IOException("Public file exceeds bounds");b.write(x,0,n);}}return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b.toByteArray())).toString();}finally{stop.cancel(false);c.disconnect();}}
// The same APK verified within the last six hours is only re-checked by size with a HEAD request.
public void apk(String raw,long expected,String sha,long deadline)throws Exception{boolean reuse=false;try{JSONObject cached=old==null?null:new JSONObject(new JSONObject(old.release).getString("body"));reuse=old!=null&&raw.equals(old.origin+"app.apk")&&System.currentTimeMillis()>=old.checkedAt&&System.currentTimeMillis()-old.checkedAt<6*60*60_000&&sha.equals(cached.getString("sha256"))&&expected==cached.getLong("bytes");}catch(Exception ignored){reuse=false;}HttpsURLConnection c=open(raw,deadline);if(reuse)c.setRequestMethod("HEAD");ScheduledFuture<?> stop=TIMER.schedule(c::disconnect,Math.max(1,deadline-System.currentTimeMillis()),TimeUnit.MILLISECONDS);try{if(c.getResponseCode()!=200)throw new IOException("APK unavailable");if(reuse){if(c.getContentLengthLong()!=expected)throw new IOException("APK size changed");return;}MessageDigest m=MessageDigest.getInstance("SHA-256");long total=0;try(InputStream i=c.getInputStream()){byte[] x=new byte[64*1024];int n;while((n=i.read(x))!=-1){active();total+=n;if(total>expected||System.currentTimeMillis()>deadline)throw new IOException("APK exceeds bounds");m.update(x,0,n);}}if(total!=expected||!hex(m.digest()).equals(sha))throw new IOException("APK integrity failed");}finally{stop.cancel(false);c.disconnect();}}}
/**
 * A single daemon thread shared by all fetches, so pending disconnects never keep the process
 * alive.
 */
private static final ScheduledExecutorService TIMER=Executors.newSingleThreadScheduledExecutor(r->{Thread t=new Thread(r,"public-download-cutoff");t.setDaemon(true);return t;});
/**
 * Two lowercase digits per byte; b&255 turns -1 into 255, giving "ff". This matches the lowercase
 * pattern release() requires.
 */
static String hex(byte[] raw){StringBuilder s=new StringBuilder();for(byte b:raw)s.append(String.format(Locale.US,"%02x",b&255));return s.toString();}
}
