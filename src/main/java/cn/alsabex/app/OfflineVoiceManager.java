/*
 * Manages offline voice packs that are listed in a bundled JSON catalog. It validates the catalog
 * on construction and gets a pack by copying it from app assets, downloading it from catalog URLs
 * or importing it from a picked ZIP. Every file is checked against its catalog length and SHA-256
 * in a ".partial" staging folder before the folder is moved into place and a synthesis self-test
 * runs. Long jobs run one at a time on the `files` executor through `start`, which owns the shared
 * `operation` slot; they report progress by updating fields under `lock` and calling `emit`, which
 * pushes a `status()` snapshot to the listener. Speech runs on the separate `audio` executor,
 * where text is chunked, synthesized under `engineLock` and streamed to an AudioTrack, and a
 * `generation` counter bumped by `stop` makes stale playback abort.
 */
package cn.alsabex.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Embedded, digest-verified offline text-to-speech management. */
public final class OfflineVoiceManager implements AutoCloseable {
 /**
  * Free space required on top of a pack's byte total before it is copied, downloaded or imported:
  * 64 << 20 = 67,108,864 bytes.
  */
 private static final long RESERVE = 64L << 20;
 /**
  * The constructor rejects a catalog with more pack entries than this.
  */
 private static final int MAX_PACKS = 8;
 /**
  * Voice id meaning "use system TTS" for a language slot; `packForVoice` returns null for it, so
  * `wantsLocal` reports false.
  */
 private static final String DEFAULT = "system";
 /**
  * `lock` guards the status fields and the `operation` slot. `engineLock` serializes every
  * LocalTts synthesis and unload, together with the file swaps that must not overlap them. `packs`
  * keeps catalog order for `status()`, and `lexicons` caches one VoiceLexicon per pack id, which
  * playback fills on first use.
  */
 private final Context context; private final File root; private final Object lock = new Object(); private final Object engineLock = new Object(); private final LinkedHashMap<String, Pack> packs = new LinkedHashMap<>(); private final ConcurrentHashMap<String, VoiceLexicon> lexicons = new ConcurrentHashMap<>();
 /**
  * A single thread, so activation, download, import, selection and removal never run at the same
  * time.
  */
 private final ExecutorService files = Executors.newSingleThreadExecutor();
/**
 * One worker with a queue of one: at most one speech task runs and one waits, and any further
 * request is rejected and reported by `play`.
 */
private final ThreadPoolExecutor audio = new ThreadPoolExecutor(1,1,0L,TimeUnit.SECONDS,new ArrayBlockingQueue<>(1));
 /**
  * Incremented by `stop`. Playback captures the value when it starts, aborts in `checkAudio` once
  * the value changes, and reports completion only while it is unchanged.
  */
 private final AtomicLong generation = new AtomicLong();
 /**
  * `listener` may be null; `emit` checks for that.
  */
 private final Listener listener; private final SharedPreferences prefs;
 /**
  * Non-null `operation` means a background job owns the manager; `status()` reports this as busy.
  */
 private volatile Operation operation; private String state = "idle", message = "优先系统 TTS；离线语音文件已内置，首次启用时校验并复制到私有空间。", activePack = "";
 /**
  * `received` and `total` are byte progress, and `lastEvent` throttles progress emits. `en` and
  * `zh` hold voice ids or DEFAULT. `track` is the AudioTrack currently playing, so `stop` can halt
  * it from another thread.
  */
 private long received,total,lastEvent; private volatile boolean fallback, closed; private volatile String en=DEFAULT, zh=DEFAULT; private volatile android.media.AudioTrack track;

 /**
  * Keeps the application context, and stores packs under the no-backup files directory.
  */
 public OfflineVoiceManager(Context value, Listener callback){context=value.getApplicationContext();listener=callback;prefs=context.getSharedPreferences("offline-voices-v1",Context.MODE_PRIVATE);root=new File(context.getNoBackupFilesDir(),"offline-voices");
  // Saved selections are loaded first and checked against the catalog below.
  en=prefs.getString("en",DEFAULT); zh=prefs.getString("zh",DEFAULT); fallback=prefs.getBoolean("fallback",false);
  // The catalog read is capped at 128 << 10 = 131,072 bytes. Any failure lands in the catch, which
  // leaves no packs, state "error" and both slots on the system voice.
  try{if(!root.isDirectory()&&!root.mkdirs())throw new IOException("无法创建私有语音目录"); JSONObject catalog=new JSONObject(asset("voices/catalog.json",128<<10)); if(catalog.getInt("schemaVersion")!=1)throw new IOException("不支持的语音目录版本"); JSONArray array=catalog.getJSONArray("packs"); if(array.length()>MAX_PACKS)throw new IOException("语音包目录过多"); Set<String> voiceIds=new HashSet<>();
   // `put` returns the previous entry, which exposes a duplicate pack id.
   for(int i=0;i<array.length();i++){Pack pack=new Pack(array.getJSONObject(i)); if(packs.put(pack.id,pack)!=null)throw new IOException("语音包名称重复");
    // `child` is called on each file path only for its checks, and its result is discarded. Voice
    // ids must be unique across all packs, because `findVoice` and `packForVoice` take the first
    // match from any pack. `installed` comes from file sizes alone; `verified` stays false until
    // the digests are checked.
    for(Item item:pack.files)VoiceTransfer.child(folder(pack,false),item.path); for(int j=0;j<pack.voices.length();j++)if(!voiceIds.add(pack.voices.getJSONObject(j).getString("id")))throw new IOException("音色编号重复"); pack.installed=hasFiles(pack);}
    // A saved voice that is no longer in the catalog reverts to the system voice.
    if(!en.equals(DEFAULT)&&findVoice(en)==null)en=DEFAULT; if(!zh.equals(DEFAULT)&&findVoice(zh)==null)zh=DEFAULT;
  }catch(Exception error){packs.clear();state="error";message=error.getMessage();en=DEFAULT;zh=DEFAULT;}
  // Verify the packs of the currently selected voices in the background.
  Set<String> automatic=new LinkedHashSet<>(); Pack enPack=packForVoice(en), zhPack=packForVoice(zh);
  // A LinkedHashSet, so a pack that holds both selected voices is verified once, with the English
  // pack first.
  if(enPack!=null)automatic.add(enPack.id); if(zhPack!=null)automatic.add(zhPack.id);
  // The operation slot is claimed directly here, so a `start` call made while this runs only gets
  // the busy message.
  if(!automatic.isEmpty()){Operation verifying=operation=new Operation(); state="verifying"; message="正在后台校验已选声音。";
   // Each pack is marked verified only after its digests pass, and `play` refuses unverified
   // packs, so saved voices speak only once this finishes. `finally` clears the slot only if it
   // still holds this operation.
   files.execute(()->{try{for(String id:automatic){verifying.check(); Pack pack=packs.get(id); synchronized(lock){activePack=id;total=pack.bytes;}emit();verify(pack,folder(pack,false),verifying);pack.verified=true;}synchronized(lock){state="ready";message="已选声音文件校验完成。";}}catch(Exception error){fail(error.getMessage());}finally{synchronized(lock){if(operation==verifying)operation=null;}emit();}});}
 }
 /**
  * Reads the whole asset as UTF-8 and aborts once the next chunk would pass `max`; the comparison
  * `size > max - n` avoids overflowing `size + n`. Example: with max 131,072 and 130,000 bytes
  * buffered, a 4,096-byte read gives 130,000 > 126,976, so it throws.
  */
 private String asset(String name,int max)throws IOException{try(InputStream in=context.getAssets().open(name);ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] b=new byte[4096];int n;while((n=in.read(b))!=-1){if(out.size()>max-n)throw new IOException("许可或目录过大");out.write(b,0,n);}return new String(out.toByteArray(),StandardCharsets.UTF_8);}}
 /**
  * The folder name is the pack `key`, so a catalog change to the file list or digests yields a new
  * folder. `partial` selects the staging sibling. `hasFiles` checks only existence and length, not
  * digests.
  */
 private File folder(Pack pack,boolean partial)throws IOException{return VoiceTransfer.child(root,pack.key+(partial?".partial":""));} private boolean hasFiles(Pack pack)throws IOException{for(Item item:pack.files){File target=VoiceTransfer.child(folder(pack,false),item.path); if(!target.isFile()||target.length()!=item.bytes)return false;}return true;}
 /**
  * `findVoice` returns the voice JSON from any pack; `packForVoice` returns the owning pack, or
  * null for DEFAULT or an unknown id. The engine counts as usable only in a 64-bit process with
  * LocalTts available, and a LinkageError counts as unavailable.
  */
 private JSONObject findVoice(String id){for(Pack pack:packs.values())for(int i=0;i<pack.voices.length();i++){JSONObject v=pack.voices.optJSONObject(i);if(v!=null&&id.equals(v.optString("id")))return v;}return null;} private Pack packForVoice(String id){if(id==null||id.equals(DEFAULT))return null;for(Pack p:packs.values())for(int i=0;i<p.voices.length();i++)if(id.equals(p.voices.optJSONObject(i).optString("id")))return p;return null;} private static boolean engine(){try{return android.os.Process.is64Bit()&&LocalTts.available();}catch(LinkageError e){return false;}}
 /**
  * Built under `lock` so the progress fields are consistent with each other. Each pack entry is a
  * copy of its catalog metadata plus bytes, installed and ready (`verified`). A JSON error is
  * swallowed and whatever was filled in is returned.
  */
 public JSONObject status(){synchronized(lock){JSONObject o=new JSONObject();try{o.put("engineAvailable",engine()).put("engineError",engine()?"":LocalTts.availabilityError()).put("state",state).put("message",message).put("busy",operation!=null).put("packId",activePack).put("downloadedBytes",received).put("totalBytes",total).put("selectedEn",en).put("selectedZh",zh).put("fallback",fallback).put("freeDiskBytes",root.getUsableSpace());JSONArray array=new JSONArray();for(Pack p:packs.values())array.put(new JSONObject(p.metadata.toString()).put("bytes",p.bytes).put("embedded",true).put("installed",p.installed).put("ready",p.verified));o.put("packs",array);}catch(Exception ignored){}return o;}}
 /**
  * `emit` goes silent after close and swallows listener RuntimeExceptions so a worker thread keeps
  * going. `fail` substitutes a generic message when the text is null.
  */
 private void emit(){if(!closed&&listener!=null)try{listener.changed(status());}catch(RuntimeException ignored){}} private void fail(String text){synchronized(lock){state="error";message=text==null?"离线声音操作失败":text;}emit();}
 /**
  * An installed pack is re-verified in place and its first voice selected. If that fails, control
  * falls through to a fresh copy; `o.check()` keeps a cancellation from being swallowed. The space
  * check is skipped when the pack is installed.
  */
 public void activateEmbedded(String id){start(id,"verifying",o->{requireEngine(); Pack pack=packs.get(id);if(pack==null)throw new IOException("未知语音包"); if(root.getUsableSpace()<pack.bytes+RESERVE&&!pack.installed)throw new IOException("启用内置语音需要更多可用存储空间。"); if(pack.installed){try{verify(pack,folder(pack,false),o);pack.verified=true;selectFirst(pack);synchronized(lock){state="ready";message="内置语音已经校验，可选择音色。";}return;}catch(IOException ignored){o.check();}}
  // Each asset file is written to a ".part" temp and hashed while it is written. A staged file
  // that already has the right length and digest is skipped, so an interrupted copy resumes. The
  // test `written > item.bytes - length` rejects overlong input without overflow. The length and
  // digest are compared after `sync`, and only then is the file atomically renamed. `o.base =
  // done` makes progress cumulative: with files of 10 and 20 bytes, 5 bytes into the second
  // reports 15.
  File partial=folder(pack,true);if(!partial.isDirectory()&&!partial.mkdirs())throw new IOException("无法创建语音暂存目录");byte[] buffer=new byte[65536];long done=0;for(Item item:pack.files){o.check();File target=VoiceTransfer.child(partial,item.path),temporary=VoiceTransfer.child(partial,item.path+".part");target.getParentFile().mkdirs();boolean ready=false;if(target.isFile()&&target.length()==item.bytes){try{ready=VoiceTransfer.hash(target,item.bytes,o).equals(item.sha);}catch(IOException ignored){o.check();}}o.base=done;if(!ready){MessageDigest digest=MessageDigest.getInstance("SHA-256");long written=0;try(InputStream in=context.getAssets().open("voices/embedded/"+pack.id+"/"+item.path);FileOutputStream out=new FileOutputStream(temporary)){int length;while((length=in.read(buffer))!=-1){o.check();if(written>item.bytes-length)throw new IOException("内置声音文件长度不正确："+item.path);out.write(buffer,0,length);digest.update(buffer,0,length);written+=length;o.progress(written);}out.getFD().sync();}StringBuilder hex=new StringBuilder();for(byte value:digest.digest())hex.append(String.format(Locale.ROOT,"%02x",value&0xff));if(written!=item.bytes||!hex.toString().equals(item.sha)){VoiceTransfer.truncate(temporary); throw new IOException("内置声音校验失败："+item.path);}Files.move(temporary.toPath(),target.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);}done+=item.bytes;o.progress(item.bytes);}installAndConfigure(pack,partial,o);});}
 /**
  * Uses only the pack's first voice; its `lang` prefix decides which slot it fills, and both slots
  * are persisted either way.
  */
 private void selectFirst(Pack pack)throws Exception{JSONObject voice=pack.voices.getJSONObject(0); String language=voice.getString("lang").split("-")[0]; if(language.equals("en"))en=voice.getString("id"); else if(language.equals("zh"))zh=voice.getString("id"); prefs.edit().putString("en",en).putString("zh",zh).apply();}
 /**
  * A job body that runs on the `files` thread with its own Operation, which it uses for
  * cancellation and progress.
  */
 private interface Task{void run(Operation operation)throws Exception;}
 /**
  * When busy, only the message changes and is emitted. Any Exception, LinkageError or
  * OutOfMemoryError becomes an error state, or "cancelled" if the job was cancelled. `finally`
  * releases the slot only for this job, and a rejected submit after shutdown frees the slot as
  * well. Once closed, it returns without emitting.
  */
 private void start(String packId,String kind,Task task){Operation current;synchronized(lock){if(closed)return;if(operation!=null){message="已有声音操作进行中，请稍候或取消。";current=null;}else{current=operation=new Operation();activePack=packId;state=kind;received=0;Pack pack=packs.get(packId);total=pack==null?0:pack.bytes;message="正在准备声音包…";}}emit();if(current==null)return; Operation job=current; try{files.execute(()->{try{job.check();task.run(job);}catch(Exception|LinkageError|OutOfMemoryError error){synchronized(lock){state=job.cancelled?"cancelled":"error";message=job.cancelled?"已取消，已下载部分可续传。":error instanceof OutOfMemoryError?"声音配置内存不足，请关闭其他应用后重试。":error.getMessage();}}finally{synchronized(lock){if(operation==job)operation=null;}emit();}});}catch(RejectedExecutionException error){synchronized(lock){operation=null;}}}
 /**
  * Called first by every job that will load the engine, so the job fails with a readable message
  * instead of a linkage error.
  */
 private void requireEngine()throws IOException{if(!engine())throw new IOException("此安装包或设备无法加载离线语音引擎，仍可选择系统声音。");}
 /**
  * Requires at least 384 << 20 = 402,653,184 bytes of reported available memory before the
  * self-test loads a model; the check is skipped if there is no ActivityManager.
  */
 private void memory()throws IOException{ActivityManager manager=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);ActivityManager.MemoryInfo info=new ActivityManager.MemoryInfo();if(manager!=null){manager.getMemoryInfo(info);if(info.availMem<(384L<<20))throw new IOException("可用内存不足，请先关闭其他应用或选择系统声音。");}}
 /**
  * The staged copy is verified first. If the final folder exists and verifies, the staged copy is
  * discarded. Otherwise, under `engineLock`, the engine is unloaded, the old files are deleted and
  * the staged folder is moved in, so synthesis never reads files that are being replaced.
  * `verified` is set only after the self-test passes.
  */
 private void installAndConfigure(Pack pack,File partial,Operation o)throws Exception{verify(pack,partial,o);File target=folder(pack,false);if(target.isDirectory()){boolean valid=false;try{verify(pack,target,o);valid=true;}catch(IOException ignored){o.check();}if(valid)deleteKnown(pack,partial);else{stop();synchronized(engineLock){LocalTts.unload();pack.verified=false;deleteKnown(pack,target);Files.move(partial.toPath(),target.toPath(),StandardCopyOption.ATOMIC_MOVE);}}}else Files.move(partial.toPath(),target.toPath(),StandardCopyOption.ATOMIC_MOVE);pack.installed=true;test(pack,o);pack.verified=true;
  // The first English or Chinese voice of this pack takes its language slot unless that slot already uses this pack.
  for(int i=0;i<pack.voices.length();i++){JSONObject voice=pack.voices.getJSONObject(i);String lang=voice.getString("lang").split("-")[0].toLowerCase(Locale.ROOT);
   // The loop stops at the first English or Chinese voice, so a mixed pack fills only one slot. A
   // slot that already points at any voice of this pack is kept.
   if(lang.equals("en")){if(packForVoice(en)!=pack)en=voice.getString("id");break;}
   if(lang.equals("zh")){if(packForVoice(zh)!=pack)zh=voice.getString("id");break;}}
  // `received` is set to the full size so the UI shows the job as complete.
  prefs.edit().putString("en",en).putString("zh",zh).apply();synchronized(lock){state="ready";message="声音包已校验并自动配置，可试听和切换音色。";received=pack.bytes;}}
 /**
  * Staged files that are already valid are kept, so a download resumes. Each file tries the
  * catalog URLs in order: the first that downloads and hashes correctly is renamed into place, and
  * a failure moves on to the next URL. `o.check()` in the catch makes a cancellation stop the job
  * instead of trying more URLs. If every URL fails, the last error is thrown. The state shows
  * "verifying" while hashing and then "downloading" again.
  */
 public void download(String id){start(id,"downloading",o->{requireEngine();Pack pack=packs.get(id);if(pack==null)throw new IOException("未知语音包");if(root.getUsableSpace()<pack.bytes+RESERVE)throw new IOException("语音包需要更多可用存储空间。");File partial=folder(pack,true);if(!partial.isDirectory()&&!partial.mkdirs())throw new IOException("无法创建声音暂存目录");long done=0;for(Item item:pack.files){o.check();File target=VoiceTransfer.child(partial,item.path);target.getParentFile().mkdirs();boolean ready=false;if(target.isFile()&&target.length()==item.bytes){try{ready=VoiceTransfer.hash(target,item.bytes,o).equals(item.sha);}catch(IOException ignored){o.check();}}o.base=done;if(!ready){File temporary=VoiceTransfer.child(partial,item.path+".part");IOException last=null;for(String url:item.urls){o.check();try{VoiceTransfer.download(url,temporary,item.bytes,o);synchronized(lock){state="verifying";message="正在校验 "+item.path;}emit();if(!VoiceTransfer.hash(temporary,item.bytes,o).equals(item.sha)){VoiceTransfer.truncate(temporary);throw new IOException("声音文件 SHA-256 校验失败");}Files.move(temporary.toPath(),target.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);last=null;break;}catch(IOException error){last=error;o.check();synchronized(lock){state="downloading";}}}if(last!=null)throw last;}done+=item.bytes;o.progress(item.bytes);synchronized(lock){state="downloading";message="正在下载声音资源…";}}installAndConfigure(pack,partial,o);});}
 public void importPack(Uri uri){start("", "verifying",o->{requireEngine();if(uri==null||!"content".equalsIgnoreCase(uri.getScheme()))throw new IOException("请使用系统文件选择器导入语音 ZIP 包。");try(InputStream raw=context.getContentResolver().openInputStream(uri)){if(raw==null)throw new IOException("无法读取语音包");try(ZipInputStream zip=new ZipInputStream(raw)){ZipEntry first=zip.getNextEntry();if(first==null||!"voice-pack.json".equals(first.getName()))throw new IOException("不是本应用支持的声音 ZIP 包。");ByteArrayOutputStream manifestBytes=new ByteArrayOutputStream();byte[] buffer=new byte[65536];int read;while((read=zip.read(buffer))!=-1){o.check();if(manifestBytes.size()+read>16<<10)throw new IOException("语音包清单过大");manifestBytes.write(buffer,0,read);}JSONObject manifest=new JSONObject(new String(manifestBytes.toByteArray(),StandardCharsets.UTF_8));if(manifest.getInt("schemaVersion")!=1)throw new IOException("不支持的声音包版本");Pack pack=packs.get(manifest.getString("packId"));if(pack==null)throw new IOException("声音包未列入本应用可信目录。");synchronized(lock){activePack=pack.id;total=pack.bytes;message="正在导入并校验声音包…";}if(root.getUsableSpace()<pack.bytes+RESERVE)throw new IOException("导入声音包需要更多空闲空间");File partial=folder(pack,true);if(!partial.isDirectory()&&!partial.mkdirs())throw new IOException("无法创建导入暂存目录");Map<String,Item> expected=new HashMap<>();for(Item item:pack.files)expected.put(item.path,item);Set<String> seen=new HashSet<>();int entries=0;long doneBytes=0,extra=0;while((first=zip.getNextEntry())!=null){o.check();if(++entries>40)throw new IOException("声音包文件数量超出限制");String name=first.getName();VoiceTransfer.child(partial,name.endsWith("/")?name.substring(0,name.length()-1):name);if(!seen.add(name))throw new IOException("声音包含重复文件");if(first.isDirectory()){if(name.equals("licenses/"))continue;throw new IOException("声音包目录不受支持");}Item item=expected.get(name);if(item==null){if(!name.equals("NOTICE.txt")&&!(name.startsWith("licenses/")&&name.endsWith(".txt")))throw new IOException("声音包含未知文件："+name);while((read=zip.read(buffer))!=-1){o.check();extra+=read;if(extra>2L<<20)throw new IOException("声音包附属说明过大");}continue;}File output=VoiceTransfer.child(partial,item.path+".part");output.getParentFile().mkdirs();long written=0;try(FileOutputStream out=new FileOutputStream(output)){while((read=zip.read(buffer))!=-1){o.check();if(written>item.bytes-read)throw new IOException("声音文件超过固定目录大小");out.write(buffer,0,read);written+=read;o.base=doneBytes;o.progress(written);}out.getFD().sync();}if(written!=item.bytes||!VoiceTransfer.hash(output,item.bytes,o).equals(item.sha))throw new IOException("声音包文件校验失败："+name);Files.move(output.toPath(),VoiceTransfer.child(partial,item.path).toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);doneBytes+=written;}for(Item item:pack.files)if(!seen.contains(item.path))throw new IOException("声音包缺少必要文件："+item.path);installAndConfigure(pack,partial,o);}}});}
 /**
  * Hashes each catalog file inside `directory` and throws on the first mismatch, checking for
  * cancellation between files.
  */
 private void verify(Pack pack,File directory,Operation o)throws Exception{for(Item item:pack.files){o.check();if(!VoiceTransfer.hash(VoiceTransfer.child(directory,item.path),item.bytes,o).equals(item.sha))throw new IOException("声音文件校验失败："+item.path);}}
 /**
  * State "testing" is what lets `Operation.cancel` interrupt the synthesis, while `stop` leaves it
  * alone. The self-test synthesizes a short greeting with the first voice's `sid` at rate 1, in
  * Chinese if that voice's lang starts with "zh".
  */
 private void test(Pack pack,Operation o)throws Exception{memory();stop();synchronized(lock){state="testing";message="正在离线加载声音并合成自检…";}emit();synchronized(engineLock){o.check();JSONObject first=pack.voices.getJSONObject(0);LocalTts.AudioResult result=LocalTts.synthesize(folder(pack,false).getPath(),pack.family,first.getString("lang").startsWith("zh")?"你好。":"Hello.",first.getInt("sid"),1f,2);o.check();validateAudio(result);}}
 /**
  * Accepts 8,000–48,000 Hz and a non-empty result of at most 60 seconds; at 22,050 Hz the limit is
  * 1,323,000 samples. The `60L` keeps the product in long arithmetic.
  */
 private static void validateAudio(LocalTts.AudioResult result)throws IOException{if(result==null||result.samples==null||result.sampleRate<8000||result.sampleRate>48000||result.samples.length==0||result.samples.length>result.sampleRate*60L)throw new IOException("声音合成结果为空或超过时长限制");}
 /**
  * Only "en" and "zh" are accepted. Choosing the system voice applies at once with no background
  * job; it resets the state to idle only when no operation is running.
  */
 public void select(String language,String id){if(!language.equals("en")&&!language.equals("zh")){fail("仅支持中英文声音设置");return;}if(id.equals(DEFAULT)){stop();if(language.equals("en"))en=id;else zh=id;prefs.edit().putString(language,id).apply();synchronized(lock){if(operation==null){state="idle";message="已切换为系统声音；独立声音包仍保留。";}}emit();return;}
  Pack pack=packForVoice(id); JSONObject voice=findVoice(id);
  // The voice's lang prefix must match the slot being set.
  if(pack==null||voice==null||!voice.optString("lang").split("-")[0].equals(language)){fail("不支持此音色");return;}
  if(!pack.installed){fail("请先下载此音色所属声音包。");return;}
  // Digests are re-checked on every selection, and the self-test runs only for a pack that is not
  // yet verified.
  start(pack.id,"verifying",o->{requireEngine();verify(pack,folder(pack,false),o);if(!pack.verified)test(pack,o);o.check();pack.verified=true;
   // The slot and prefs change only after every check has passed.
   if(language.equals("en"))en=id;else zh=id;prefs.edit().putString(language,id).apply();synchronized(lock){state="ready";message="音色已选择。";}});}
 /**
  * A language starting with "zh" in any case uses the zh slot; everything else, including null,
  * uses en.
  */
 public void setFallback(boolean value){fallback=value;prefs.edit().putBoolean("fallback",value).apply();emit();} public boolean fallbackAllowed(){return fallback;} public boolean wantsLocal(String language){return !(language!=null&&language.toLowerCase(Locale.ROOT).startsWith("zh")?zh:en).equals(DEFAULT);}
 /**
  * Receives the request tag and an error text, which is empty on success. It is not called for
  * playback that was superseded or cut off by close.
  */
 public interface Completion{void done(String activeTag,String error);}
 /**
  * Picks the slot by the same rule as `wantsLocal`.
  */
 public void speak(String tag,String text,String language,float rate,Completion completion){String selected=language!=null&&language.toLowerCase(Locale.ROOT).startsWith("zh")?zh:en;play(selected,tag,text,rate,completion);}
 /** Starts a voice preview without changing the persisted English/Chinese reader selection. */
 public void preview(String voiceId,Completion completion){JSONObject voice=findVoice(voiceId); if(voice==null){completion.done("preview","未知音色");return;} String text=voice.optString("lang").startsWith("zh")?"你好，这是离线中文声音试听。":"Hello, this is a reading test."; play(voiceId,"preview",text,1f,completion);}
 /**
  * `stop` runs first so the new request supersedes any current one, and `owner` is read after that
  * increment. Validation failures are reported on the caller's thread; text must be 1–16,000
  * characters and not blank.
  */
 private void play(String id,String tag,String text,float rate,Completion completion){stop();long owner=generation.get();Pack pack=packForVoice(id);JSONObject voice=findVoice(id);if(pack==null||voice==null||!pack.verified){completion.done(tag,"声音包尚未完成校验，请到设置下载或重新选择音色。");return;}if(text==null||text.trim().isEmpty()||text.length()>16000){completion.done(tag,"朗读文字为空或过长。");return;}
  try{
   // `error` stays empty on success. Chunks are 60 characters for a Chinese voice and 160
   // otherwise. The break search looks back through at most 39 positions: with start 0 and end
   // 160, it scans indexes 159 down to 121, and a '.' at 140 makes the chunk end at 141. The end
   // also moves back to avoid splitting a surrogate pair. The rate is clamped to 0.5–1.8.
   audio.execute(()->{String error="";
    // Split the prepared text into chunks, preferring to break after whitespace or sentence punctuation.
    try{VoiceLexicon lexicon=lexicons.get(pack.id);if(lexicon==null){lexicon=new VoiceLexicon(folder(pack,false),voice.optString("lang").startsWith("zh"));lexicons.put(pack.id,lexicon);}String prepared=lexicon.prepare(text);for(int start=0,length=prepared.length();start<length;){checkAudio(owner);int step=voice.optString("lang").startsWith("zh")?60:160,end=Math.min(start+step,length);if(end<length){for(int found=end-1;found>Math.max(start,end-40);found--)if(Character.isWhitespace(prepared.charAt(found))||"。！？.!?；;".indexOf(prepared.charAt(found))>=0){end=found+1;break;}if(Character.isHighSurrogate(prepared.charAt(end-1)))end--;}String segment=lexicon.prepare(prepared.substring(start,end));LocalTts.AudioResult result;synchronized(engineLock){checkAudio(owner);result=LocalTts.synthesize(folder(pack,false).getPath(),pack.family,segment,voice.optInt("sid"),Math.max(.5f,Math.min(1.8f,rate)),2);}checkAudio(owner);validateAudio(result);playPcm(result,owner);start=end;}}catch(Exception|LinkageError|OutOfMemoryError e){error=e instanceof OutOfMemoryError?"声音合成内存不足，请关闭其他应用或切换系统声音。":e.getMessage()==null?"离线声音合成或播放失败":e.getMessage();}finally{if(!closed&&generation.get()==owner)completion.done(tag,error);} });
  }catch(RejectedExecutionException e){completion.done(tag,"声音合成任务忙，请稍后重试。");}
 }
 /**
  * Playback aborts on close, when a newer request or `stop` changes the generation, or when the
  * thread is interrupted.
  */
 private void checkAudio(long owner)throws IOException{if(closed||generation.get()!=owner||Thread.currentThread().isInterrupted())throw new IOException("朗读已取消");}
 /**
  * Samples are scaled to 16-bit with NaN mapped to 0 and clamped to ±32767; 0.5 becomes
  * round(16383.5) = 16384. The buffer is at least sampleRate/2 bytes, a quarter second of mono
  * 16-bit audio. On losing focus, the listener pauses and flags the track, and the write loop then
  * throws. Writes go in blocks of 4,096 samples, then it polls every 15 ms until the unsigned
  * 32-bit head position reaches the sample count, with a deadline of 10 seconds plus the audio
  * length. `finally` releases the track and the focus.
  */
 private void playPcm(LocalTts.AudioResult result,long owner)throws Exception{short[] pcm=new short[result.samples.length];for(int i=0;i<pcm.length;i++){float v=result.samples[i];pcm[i]=(short)(Float.isNaN(v)?0:Math.max(-32767,Math.min(32767,Math.round(v*32767f))));}int min=android.media.AudioTrack.getMinBufferSize(result.sampleRate,android.media.AudioFormat.CHANNEL_OUT_MONO,android.media.AudioFormat.ENCODING_PCM_16BIT);if(min<=0)throw new IOException("设备不支持此音频格式");android.media.AudioTrack current=new android.media.AudioTrack.Builder().setAudioAttributes(new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_MEDIA).setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH).build()).setAudioFormat(new android.media.AudioFormat.Builder().setSampleRate(result.sampleRate).setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT).setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO).build()).setBufferSizeInBytes(Math.max(min,result.sampleRate/2)).setTransferMode(android.media.AudioTrack.MODE_STREAM).build();android.media.AudioManager manager=(android.media.AudioManager)context.getSystemService(Context.AUDIO_SERVICE);boolean focused=false;AtomicBoolean interrupted=new AtomicBoolean();android.media.AudioManager.OnAudioFocusChangeListener listener=change->{if(change==android.media.AudioManager.AUDIOFOCUS_LOSS||change==android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){interrupted.set(true);try{current.pause();current.flush();current.stop();}catch(RuntimeException ignored){}}};try{checkAudio(owner);if(current.getState()!=android.media.AudioTrack.STATE_INITIALIZED)throw new IOException("音频播放器初始化失败");if(manager!=null){focused=manager.requestAudioFocus(listener,android.media.AudioManager.STREAM_MUSIC,android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)==android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED;if(!focused)throw new IOException("无法获取音频焦点，请稍后重试");}track=current;current.play();for(int offset=0;offset<pcm.length;){checkAudio(owner);if(interrupted.get())throw new IOException("音频焦点已变化，已暂停朗读。");int wrote=current.write(pcm,offset,Math.min(4096,pcm.length-offset),android.media.AudioTrack.WRITE_BLOCKING);if(wrote<=0)throw new IOException(interrupted.get()?"音频焦点已变化，已暂停朗读。":"音频输出失败");offset+=wrote;}long playbackDeadline=SystemClock.elapsedRealtime()+10_000L+pcm.length*1000L/result.sampleRate;while((current.getPlaybackHeadPosition()&0xffffffffL)<pcm.length){checkAudio(owner);if(interrupted.get())throw new IOException("音频焦点已变化，已暂停朗读。");if(SystemClock.elapsedRealtime()>playbackDeadline)throw new IOException("音频播放超时");Thread.sleep(15);}}finally{if(track==current)track=null;try{current.stop();}catch(RuntimeException ignored){}current.release();if(focused&&manager!=null)manager.abandonAudioFocus(listener);}
 }
 /**
  * Invalidates current playback and drops any queued speech task. LocalTts.cancel is skipped while
  * a "testing" operation runs, so a playback stop never aborts a pack self-test.
  */
 public void stop(){generation.incrementAndGet();audio.getQueue().clear();boolean ttsCancellable=false;synchronized(lock){ttsCancellable=operation!=null&&"testing".equals(state);}
  // Halts the track that is playing now; its write loop then fails and the generation check ends
  // the task.
  if(!ttsCancellable)try{LocalTts.cancel();}catch(LinkageError ignored){}android.media.AudioTrack current=track;if(current!=null)try{current.pause();current.flush();current.stop();}catch(RuntimeException ignored){}}
 /**
  * Only sets the flag and disconnects any open connection; the job stops at its next `check()`.
  */
 public void cancelWork(){Operation current=operation;if(current!=null)current.cancel();}
 /**
  * The engine is unloaded and the files deleted under `engineLock`, so no synthesis is reading
  * them. Slots that used this pack revert to the system voice.
  */
 public void remove(String id){start(id,"verifying",o->{Pack pack=packs.get(id);if(pack==null)throw new IOException("未知声音包");stop();synchronized(engineLock){o.check();LocalTts.unload();deleteKnown(pack,folder(pack,false));deleteKnown(pack,folder(pack,true));pack.installed=false;pack.verified=false;}if(packForVoice(en)==pack)en=DEFAULT;if(packForVoice(zh)==pack)zh=DEFAULT;prefs.edit().putString("en",en).putString("zh",zh).apply();synchronized(lock){state="idle";message="声音包已删除，原书和词典未更改。";}});}
 /**
  * Deletes only catalog-listed files and their ".part" temps. The folder is then deleted, which
  * throws if any other file is still inside.
  */
 private void deleteKnown(Pack pack,File directory)throws IOException{for(Item item:pack.files){Files.deleteIfExists(VoiceTransfer.child(directory,item.path).toPath());Files.deleteIfExists(VoiceTransfer.child(directory,item.path+".part").toPath());}if(directory.isDirectory()&&!directory.delete())throw new IOException("声音目录仍有其他文件，未继续删除");}
 /**
  * `licenseAsset` must be a plain name made of letters, digits, '.', '_' or '-'. Each text is
  * capped at 256 KiB. Packs of family vits-vctk append five extra notices and other packs one. A
  * missing engine notice is left out.
  */
 public JSONObject license(String id)throws Exception{Pack pack=packs.get(id);if(pack==null)throw new IOException("未知声音包");JSONObject result=new JSONObject(pack.metadata.toString());String licenseAsset=pack.metadata.getString("licenseAsset");if(!licenseAsset.matches("[A-Za-z0-9._-]+"))throw new IOException("许可路径无效");StringBuilder builder=new StringBuilder(asset("voices/"+licenseAsset,256<<10));for(String extra:pack.family.equals("vits-vctk")?new String[]{"Apache-2.0.txt","VITS-MIT.txt","ODC-By-1.0.txt","CC-BY-4.0.txt","cmudict-LICENSE.txt"}:new String[]{"Apache-2.0.txt"})builder.append("\n\n===== ").append(extra).append(" =====\n").append(asset("voices/"+extra,256<<10));result.put("licenseText",builder.toString());try{result.put("engineLicenseText",asset("voices/ENGINE-NOTICE.txt",256<<10));}catch(IOException ignored){}return result;}
 /**
  * `closed` is set first so emits and completions go silent. `shutdownNow` interrupts file work.
  * The unload is queued after the queue is cleared, so it runs after any synthesis in progress,
  * and `shutdown` still lets it run.
  */
 @Override public void close(){closed=true;cancelWork();stop();files.shutdownNow();audio.getQueue().clear();try{audio.execute(()->{synchronized(engineLock){try{LocalTts.unload();}catch(LinkageError ignored){}}});}catch(RejectedExecutionException ignored){}audio.shutdown();}
 /**
  * May be called from either worker thread or from the caller's thread.
  */
 public interface Listener{void changed(JSONObject status);}
 /**
  * `check()` throws on close, cancellation or interrupt. A connection registered after
  * cancellation is disconnected at once, so a request started late still ends.
  */
 private final class Operation implements VoiceTransfer.Control{volatile boolean cancelled;volatile HttpURLConnection connection;long base;public void check()throws IOException{if(closed||cancelled||Thread.currentThread().isInterrupted())throw new IOException("操作已取消，下载可稍后续传。");}public void connection(HttpURLConnection value){connection=value;if(cancelled&&value!=null)value.disconnect();}
  /**
   * `received` is always updated, but emits are throttled to one per 300 ms through the shared
   * `lastEvent`. `cancel` also interrupts the engine while a self-test is running.
   */
  @Override public void progress(long done){long now=SystemClock.elapsedRealtime();synchronized(lock){received=base+done;if(now-lastEvent<300)return;lastEvent=now;}emit();}void cancel(){cancelled=true;HttpURLConnection value=connection;if(value!=null)value.disconnect();synchronized(lock){if("testing".equals(state))try{LocalTts.cancel();}catch(LinkageError ignored){}}}}
 /**
  * Pack rules: the id matches the pattern, the family is vits-aishell3 or vits-vctk, there are
  * 3–20 files and 1–200 voices, the total is at most 768 MiB, and model.onnx, tokens.txt and
  * lexicon.txt are present. `key` is the id, '-', then the first 20 hex digits of the SHA-256 of
  * "family|path:sha|…". Each voice needs a unique id, a sid from 0 to 300, and a lang of en or zh
  * with optional subtags.
  */
 private static final class Pack{final String id,family;volatile boolean installed;volatile boolean verified;final JSONArray voices;final JSONObject metadata;final List<Item>files=new ArrayList<>();final long bytes;final String key;Pack(JSONObject value)throws Exception{metadata=new JSONObject(value.toString());id=value.getString("id");family=value.getString("family");voices=value.getJSONArray("voices");if(!id.matches("[a-z0-9-]{1,64}")||(!family.equals("vits-aishell3")&&!family.equals("vits-vctk")))throw new IOException("不支持的语音目录类型");JSONArray array=value.getJSONArray("files");if(array.length()<3||array.length()>20||voices.length()<1||voices.length()>200)throw new IOException("语音目录数量不受支持");Set<String>seen=new HashSet<>();StringBuilder signature=new StringBuilder(family);long total=0;for(int i=0;i<array.length();i++){Item item=new Item(array.getJSONObject(i));if(!seen.add(item.path))throw new IOException("语音目录文件重复");files.add(item);total+=item.bytes;signature.append('|').append(item.path).append(':').append(item.sha);}if(total>768L*1024*1024||!seen.contains("model.onnx")||!seen.contains("tokens.txt")||!seen.contains("lexicon.txt"))throw new IOException("语音目录文件不完整或过大");bytes=total;byte[]digest=MessageDigest.getInstance("SHA-256").digest(signature.toString().getBytes(StandardCharsets.UTF_8));StringBuilder hex=new StringBuilder();for(byte b:digest)hex.append(String.format(Locale.ROOT,"%02x",b&255));key=id+"-"+hex.substring(0,20);Set<String>voiceIds=new HashSet<>();for(int i=0;i<voices.length();i++){JSONObject voice=voices.getJSONObject(i);if(!voice.getString("id").matches("[a-z0-9-]{1,80}")||!voiceIds.add(voice.getString("id"))||voice.getInt("sid")<0||voice.getInt("sid")>300||!voice.getString("lang").matches("(?i)(en|zh)(-[a-z0-9]{2,8})*"))throw new IOException("音色目录字段不正确");}}}
 /**
  * The digest is lower-cased and must be 64 hex digits, and the size must be 1 byte to 512 MiB.
  * Every URL goes through ModelTransfer.https, and at least one URL is required even for embedded
  * packs.
  */
 private static final class Item{final String path,sha;final long bytes;final List<String>urls=new ArrayList<>();Item(JSONObject value)throws Exception{path=value.getString("path");sha=value.getString("sha256").toLowerCase(Locale.ROOT);bytes=value.getLong("bytes");if(!sha.matches("[0-9a-f]{64}")||bytes<1||bytes>VoiceTransfer.MAX_FILE)throw new IOException("语音目录校验字段不正确");JSONArray array=value.getJSONArray("urls");for(int i=0;i<array.length();i++)urls.add(ModelTransfer.https(array.getString(i)).toString());if(urls.isEmpty())throw new IOException("语音目录缺少下载地址");}}
}
