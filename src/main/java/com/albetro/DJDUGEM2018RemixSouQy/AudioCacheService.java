/*
 * Keeps an in-memory map of cached audio items, keyed by source URI, and moves it between named
 * cache files. AudioCacheLoader and AudioCacheSaver load and save those files, FileDownloader
 * fetches the audio, and AudioCacheUpdater marks finished downloads in files other than the
 * current one. Their replies come back as local broadcasts to four inner receivers. The receivers
 * update shared fields (currentFileName, loadingFileName, savingFileName, pendingFileName,
 * inProgressUrls, activeTransfers) and re-broadcast AudioCache.* events to local listeners. Maps
 * are registered by file name in a static registry that getCache reads. activeTransfers counts
 * foreground entries: finishTransfer decrements it and, at zero, saves any unsaved changes and
 * leaves the foreground.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a bound service (onBind returns a LocalBinder around this instance) and as a
 * started service driven by the actions in onStartCommand. All receivers are registered in
 * onCreate and unregistered in onDestroy, so broadcasts are handled only while the instance is
 * alive.
 */
public class AudioCacheService extends Service
        implements AudioCacheApi {
    /**
     * Handles AudioCacheLoader replies. Loads started by mergeCache carry the MERGE_AND_DELETE
     * flag and fold another file into the current map. Loads started by startLoading carry no flag
     * and are matched against currentFileName or loadingFileName before they change any state.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.albetro.DJDUGEM2018RemixSouQy.AudioCacheLoader.broadcast.LOADED"
                    .equals(action) == true) {
                String fileName = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.MERGE_AND_DELETE",
                            false);
                    if (mergeAndDelete == true) {
                        // mergeCachedItem returns false when fileName is the current file or has
                        // no registered map, and then nothing is broadcast and lastChangeTime
                        // stays as it was.
                        boolean merged = mergeCachedItem(AudioCacheService.this, fileName);
                        if (merged == true) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName) == true) {
                        // loadingFileName still equals fileName during this call, so if
                        // switchToFile finds no registered map and calls startLoading, that call
                        // is skipped instead of starting the same load again. That holds only
                        // because loadingFileName is cleared after this line.
                        switchToFile(fileName, true);
                        // A deferred request for the same file is now satisfied, so it is dropped
                        // and not started again when the saver finishes.
                        if (fileName.equals(pendingFileName) == true) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.albetro.DJDUGEM2018RemixSouQy.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action) == true) {
                String fileName = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FILENAME");
                // Only the load currently in flight may report a cancellation; replies for older
                // names are dropped.
                if (fileName != null && fileName.equals(loadingFileName) == true) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.albetro.DJDUGEM2018RemixSouQy.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action) == true) {
                String fileName = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.MERGE_AND_DELETE",
                        false);
                // Merge loads never set loadingFileName, so they are not reported to listeners;
                // the missing file is recorded instead, and mergeCache skips it on later calls.
                if (mergeAndDelete == true) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName) == true) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.albetro.DJDUGEM2018RemixSouQy.AudioCacheLoader.broadcast.ERROR".equals
                    (action) == true) {
                String fileName = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.MERGE_AND_DELETE",
                        false);
                // Errors from merge loads are dropped silently; only the tracked regular load
                // turns into an ERROR broadcast.
                if (mergeAndDelete == false) {
                    if (fileName != null && fileName.equals(loadingFileName) == true) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheSaver replies for the file in savingFileName. Each of the three outcomes
     * clears savingFileName and starts any deferred load. Only SAVED moves lastSaveTime, so after
     * a cancelled or failed save hasUnsavedChanges still reports the changes.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.albetro.DJDUGEM2018RemixSouQy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName) == true) {
                    // The time is taken when the reply arrives. A change made while the save ran
                    // but before this point counts as saved, and any later change makes
                    // lastChangeTime larger again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.albetro.DJDUGEM2018RemixSouQy.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // The saver is idle now, so a load deferred while it was writing can start;
                    // the name is cleared afterwards so it runs once.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.albetro.DJDUGEM2018RemixSouQy.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action) == true) {
                String fileName = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName) == true) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.albetro.DJDUGEM2018RemixSouQy.AudioCacheSaver.broadcast.ERROR".
                    equals(action) == true) {
                String fileName = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName) == true) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater replies about downloads recorded in another cache file. On SAVED
     * it fires any autoplay PendingIntent and broadcasts DOWNLOADED. On every outcome it releases
     * the transfer if the key is still tracked in inProgressUrls.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.albetro.DJDUGEM2018RemixSouQy.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action) == true) {
                String keyName = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.KEY");
                if (keyName != null && keyName.length() > 0) {
                    String filePath = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.AUTOPLAY", false);
                    // The PendingIntent travelled in the extras that sendSetDownloaded copied from
                    // the downloader's intent. A CanceledException means its target no longer
                    // accepts it, and playback is simply skipped.
                    if (autoplay == true) {
                        PendingIntent autoplayArgs = intent.getParcelableExtra(
                                "com.albetro.DJDUGEM2018RemixSouQy.extra.AUTOPLAY_INTENT");
                        if (autoplayArgs != null) {
                            try {
                                autoplayArgs.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // здесь ничего не делаем
                            }
                        }
                    }
                    // Listeners hear DOWNLOADED either way. finishTransfer runs only for a key
                    // still counted here, so one finished download lowers activeTransfers once
                    // even if both this receiver and FileDownloaderReceiver see it.
                    boolean inProgress = isInProgress(keyName);
                    if (inProgress == true) {
                        removeInProgress(AudioCacheService.this, keyName);
                        broadcastDownloaded(keyName, filePath);
                        finishTransfer(AudioCacheService.this);
                    } else {
                        broadcastDownloaded(keyName, filePath);
                    }
                }
            } else if ("com.albetro.DJDUGEM2018RemixSouQy.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action) == true) {
                String keyName = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.KEY");
                if (keyName != null && keyName.length() > 0) {
                    // A cancelled or failed update only releases the transfer slot; no broadcast
                    // goes to listeners.
                    boolean inProgress = isInProgress(keyName);
                    if (inProgress == true) {
                        removeInProgress(AudioCacheService.this, keyName);
                        finishTransfer(AudioCacheService.this);
                    }
                }
            } else if ("com.albetro.DJDUGEM2018RemixSouQy.AudioCacheUpdater.broadcast.ERROR".
                    equals(action) == true) {
                String keyName = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.KEY");
                if (keyName != null && keyName.length() > 0) {
                    boolean inProgress = isInProgress(keyName);
                    if (inProgress == true) {
                        removeInProgress(AudioCacheService.this, keyName);
                        finishTransfer(AudioCacheService.this);
                    }
                }
            }
        }
    }
    /**
     * Static registry of maps by cache file name, shared by every instance and created lazily by
     * registerCache. It stays null until the first registration, and getCache returns null until
     * then. ConcurrentHashMap rejects null keys and values, and registerCache filters both out.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Turns deletions reported by a map into DELETED broadcasts, or into an error message naming
     * the path. switchToFile and mergeCachedItem attach this same listener to each map that
     * becomes current.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String keyName, String filePath, boolean success) {
            if (success == true) {
                broadcastDeleted(keyName, filePath);
            } else {
                broadcastErrorMessage(keyName, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Current map. It is created at construction with the default capacity and replaced by
     * switchToFile and mergeCachedItem. onDestroy sets it to null, which is why every accessor
     * below checks it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    /**
     * An empty name means no cache file chosen yet; switchFile then adopts the current map under
     * the new name instead of saving it first.
     */
    private String currentFileName = "";
    /**
     * Set to "" when the loader receiver is registered. startLoading skips a name equal to it, so
     * the same file is not loaded twice at once.
     */
    private String loadingFileName; // файл на загрузке
    /**
     * Set to "" when the saver receiver is registered. startSaving skips a name equal to it, and
     * saver replies for other names are ignored.
     */
    private String savingFileName; // сохраняется
    /**
     * Optional outside listener; cacheStatusListener forwards each state change to it when it is
     * non-null.
     */
    private AudioCacheApi.StatusListener statusListener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager localBroadcastManager;  // рассылка статусов загрузки локальным слушателям
    /**
     * Compared with lastSaveTime in hasUnsavedChanges. Both start at 0, so nothing is saved until
     * a change has been recorded.
     */
    private long lastChangeTime; // метка времени последнего изменения в кэше
    private long lastSaveTime;   // метка времени последнего сохранения кэша
    private String pendingFileName = ""; // отложенное имя файла на загрузку в память
    /**
     * Attached to each map that becomes current. Each state change first bumps lastChangeTime, so
     * the next saveIfChanged writes the file, then broadcasts STATUS_CHANGE and informs the
     * outside listener.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChange(String fileName, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(fileName, state);
            if (statusListener != null) {
                statusListener.onStatusChange(fileName, state);
            }
        }
    };

    /**
     * Handles FileDownloader events. An event is acted on only when it was started for the current
     * file (frontCache) or its URI is in the current map. Events for other files and other URIs
     * change nothing, apart from the sendSetDownloaded hand-off below.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.AUDIO_CACHE_FILENAME");
            // startDownload and cancelDownload tag their intents with currentFileName. After a
            // switch from file A to file B, an event tagged A has frontCache false and is handled
            // only if B's map also holds the URI.
            boolean frontCache = false;
            if (fileName != null) {
                frontCache = fileName.equals(currentFileName);
            }
            // The URI is added to inProgressUrls again; ArraySet ignores the duplicate when
            // startDownload already added it, so the transfer is still released once.
            if ("com.albetro.DJDUGEM2018RemixSouQy.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action) == true) {
                String uriStr = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (frontCache == true || cache.contains(uriStr) == true) {
                        String toPath = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.TO_PATH");
                        cache.setState(uriStr, CacheItem.CacheState.DOWNLOADING);
                        addInProgress(uriStr);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.albetro.DJDUGEM2018RemixSouQy.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FROM_URI", uriStr);
                        downloadingIntent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // This is a separate if, not an else-if; since DOWNLOADING and DOWNLOADED are
            // different actions, at most one of the two blocks runs per broadcast.
            if ("com.albetro.DJDUGEM2018RemixSouQy.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action) == true) {
                String uriStr, toPath;
                // needFinish must be worked out before removeInProgress, because isInProgress is
                // false for the URI once it has been removed.
                boolean needFinish = false;
                uriStr = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (frontCache == true || cache.contains(uriStr) == true) {
                        toPath = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.TO_PATH");
                        // The item is flagged cached before its state becomes DOWNLOADED, so the
                        // flag is already set when the state change reaches listeners through the
                        // status listener.
                        cache.setCached(uriStr, true);
                        cache.setState(uriStr, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.AUTOPLAY", false);
                        if (autoplay == true) {
                            PendingIntent autoplayArgs = intent.getParcelableExtra(
                                    "com.albetro.DJDUGEM2018RemixSouQy.extra.AUTOPLAY_INTENT");
                            if (autoplayArgs != null) {
                                try {
                                    autoplayArgs.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // здесь ничего не делаем
                                }
                            }
                        }
                        needFinish = false;
                        // Releases the foreground slot only when this service counted the
                        // download: either it belongs to the current file or it is still tracked
                        // in inProgressUrls.
                        if (frontCache == true || isInProgress(uriStr) == true) {
                            needFinish = true;
                        }
                        // Removal runs even for an untracked URI; removing an absent key from the
                        // set does nothing.
                        removeInProgress(AudioCacheService.this, uriStr);
                        broadcastDownloaded(uriStr, toPath);
                        if (needFinish == true) {
                            finishTransfer(AudioCacheService.this);
                        }
                    }
                    // A download started for a different cache file is still recorded in that
                    // file: AudioCacheUpdater is asked to mark it there, and its reply reaches
                    // AudioCacheUpdaterReceiver. sendSetDownloaded needs a non-empty file name, so
                    // nothing is sent when the extra is missing.
                    if (frontCache == false) {
                        // toPath is read again here because the earlier assignment happens only
                        // inside the front-cache branch.
                        toPath = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.TO_PATH");
                        sendSetDownloaded(AudioCacheService.this, fileName, uriStr, toPath, intent);
                    }
                }
            } else if ("com.albetro.DJDUGEM2018RemixSouQy.FileDownloader.broadcast.PROGRESS".
                    equals(action) == true) {
                String uriStr = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (frontCache == true || cache.contains(uriStr) == true) {
                        // Both byte counts default to 0 and are cast to int for the progress bar,
                        // so sizes above the int range wrap.
                        long progress = intent.getLongExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.TO_PATH");
                        String contentText = "";
                        if (toPath != null) {
                            // The notification shows only the last path segment of the target
                            // file, for example "c.mp3" for "/x/y/c.mp3".
                            contentText = getFileName(toPath);
                        }
                        Notification notification = getNotificationBuilder().
                                setContentText(contentText).
                                setProgress((int) total, (int) progress, false).
                                build();
                        // The id is the same as the one used by startForeground, so each progress
                        // update replaces the foreground notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.albetro.DJDUGEM2018RemixSouQy.FileDownloader.broadcast.CANCELLED".
                    equals(action) == true) {
                String uriStr = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (frontCache == true || cache.contains(uriStr) == true) {
                        // A cancelled download only changes the item's state and releases its
                        // transfer slot; no broadcast goes to listeners from here.
                        cache.setState(uriStr, CacheItem.CacheState.CANCELLED);
                        boolean needFinish = false;
                        if (frontCache == true || isInProgress(uriStr) == true) {
                            needFinish = true;
                        }
                        if (needFinish == true) {
                            removeInProgress(AudioCacheService.this, uriStr);
                            finishTransfer(AudioCacheService.this);
                        }
                    }
                }
            } else if ("com.albetro.DJDUGEM2018RemixSouQy.FileDownloader.broadcast.ERROR".
                    equals(action) == true) {
                String uriStr = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (frontCache == true || cache.contains(uriStr) == true) {
                        // The state is set to ERROR first. The error broadcast then carries the
                        // URI in its FILE extra, with the downloader's message when it sent a
                        // non-empty one.
                        cache.setState(uriStr, CacheItem.CacheState.ERROR);
                        String errorMsg = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            broadcastErrorMessage(uriStr, errorMsg);
                        } else {
                            broadcastError();
                        }
                        boolean needFinish = false;
                        if (frontCache == true || isInProgress(uriStr) == true) {
                            needFinish = true;
                        }
                        if (needFinish == true) {
                            removeInProgress(AudioCacheService.this, uriStr);
                            finishTransfer(AudioCacheService.this);
                        }
                    }
                }
            }
        }
    }
    // активированные загрузки, чтобы знать, когда выключить службу
    private int activeTransfers;
    /**
     * Built once by getNotificationBuilder and reused; each use overwrites the content text and
     * progress on this shared builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Fetched in onCreate; every notification update goes through it.
     */
    private NotificationManager notificationManager;
    /**
     * Reset to null when it becomes empty, and created again by addInProgress, so a null set means
     * nothing is in flight.
     */
    private Set<String> inProgressUrls; // файлы, в настоящее время загружаемые в кэш
    // Запуск AudioCacheUpdater для отметки загруженного файла в кэше
    static void sendSetDownloaded(AudioCacheService service,
                                  String fileName,
                                  String urlPath,
                                  String filePath,
                                  Intent intent) {
        // All three values must be non-empty, otherwise nothing is started. The downloader's
        // extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT travel on to AudioCacheUpdater.
        // The three explicit puts then override any copies of the same keys.
        if (fileName != null && fileName.length() > 0) {
            if (urlPath != null && urlPath.length() > 0) {
                if (filePath != null && filePath.length() > 0) {
                    Intent newIntent = new Intent(
                        "com.albetro.DJDUGEM2018RemixSouQy.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null,
                        service.getApplicationContext(),
                        AudioCacheUpdater.class
                    );
                    if (intent != null) {
                        newIntent.putExtras(intent.getExtras());
                    }
                    newIntent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.AUDIO_CACHE_FILENAME", fileName);
                    newIntent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.KEY", urlPath);
                    newIntent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.PATH", filePath);
                    // Started as a foreground service because it may be launched while the app is
                    // in the background.
                    ContextCompat.startForegroundService(service,
                            newIntent
                    );
                }
            }
        }
    }
    // Ёмкость кэша по умолчанию
    static int getDefaultCapacity() {
        // Capacity given to every map this service creates, both at construction and in onCreate
        // and switchToFile.
        return 1024;
    }
    /*
     * Регистрация кэша в списке по имени соответствующего файла
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // An empty or null name is ignored. A null map removes the entry for the name, and a
        // non-null map replaces any earlier map with that name.
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }
    /**
     * Returns null for an empty name, before any registration, or for an unregistered name.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0 && caches != null) {
            result = caches.get(fileName);
        }
        return result;
    }
    // Пометка в настройках, что такого файла нет
    private static void markNotFound(Context context, String fileName) {
        // The flag key is "notfound_" plus the file name, for example "notfound_x" for "x";
        // mergeCache reads the same key. apply() writes the change in the background.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String PREF_KEY = "notfound_";
                    editor.putBoolean(PREF_KEY.concat(fileName), true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * This and the three setters below do nothing once onDestroy has cleared the map.
     */
    public final void setItemProgress(String keyName, int progress) {
        if (cache != null) {
            cache.setProgress(keyName, progress);
        }
    }
    public final void setProgressAndStatus(String uriStr, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressAndState(uriStr, progress, state);
        }
    }
    public final void setItemStatus(String keyName, CacheItem.CacheState value) {
        if (cache != null) {
            cache.setState(keyName, value);
        }
    }
    public final void setItemFlag(String keyName, boolean flag) {
        if (cache != null) {
            cache.setCached(keyName, flag);
        }
    }
    /**
     * Returns true when the URI is already downloading, is served from an existing file, or a
     * download was started. Returns false when there is no map, the URI is empty, or NetworkUtils
     * reports no network.
     */
    public final boolean startDownload(String uriStr,
                                       boolean overwrite,
                                       boolean autoplay,
                                       PendingIntent autoplayIntent) {
        boolean result = false;
        // A repeat request for a running download returns before entering the foreground, so
        // activeTransfers is not increased a second time.
        boolean inProgress = isInProgress(uriStr);
        if (inProgress == true) {
            result = true;
        } else {
            // Enters the foreground and counts one active transfer before any of the checks below;
            // when no download starts (the URI is not in progress), finishTransfer takes it back.
            showForegroundNotification(getNotificationBuilder().
                    setContentText("").
                    build());
            if (cache != null) {
                if (uriStr != null && uriStr.length() > 0) {
                    // Without overwrite, an item flagged as cached whose file still exists is
                    // marked READY and reported as ALREADY_IN_CACHE. If the flag is set but the
                    // file is gone, the code falls through and downloads it again.
                    if (overwrite == false) {
                        boolean cached = cache.isCached(uriStr);
                        if (cached == true) {
                            String filePath = cache.getFilePath(uriStr);
                            File file = new File(filePath);
                            boolean exists = file.exists();
                            if (exists == true) {
                                cache.setState(uriStr, CacheItem.CacheState.READY);
                                broadcastAlreadyInCache(uriStr, filePath);
                                result = true;
                            }
                        }
                    }
                    if (result == false) {
                        if (NetworkUtils.isAvailable() == true) {
                            cache.setState(uriStr, CacheItem.CacheState.QUEUED);
                            // mkdirs creates any missing parent directories; its result is not
                            // checked, and an existing directory is fine.
                            File dir = new File(cache.getDirectory());
                            dir.mkdirs();
                            // A new target path is generated and stored on the item, and the
                            // intent reads it back from the map.
                            String toPath = cache.generateFilePath(uriStr);
                            cache.setFilePath(uriStr, toPath);
                            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                            intent.putExtra(
                                    "com.albetro.DJDUGEM2018RemixSouQy.extra.FROM_URI",
                                    uriStr
                            );
                            intent.putExtra(
                                    "com.albetro.DJDUGEM2018RemixSouQy.extra.TO_PATH",
                                    cache.getFilePath(uriStr)
                            );
                            intent.putExtra(
                                    "com.albetro.DJDUGEM2018RemixSouQy.extra.ACCEPT_HEADER",
                                    "audio/*"
                            );
                            intent.putExtra(
                                    "com.albetro.DJDUGEM2018RemixSouQy.extra.AUTOPLAY",
                                    autoplay
                            );
                            // The downloader echoes this name back, and FileDownloaderReceiver
                            // uses it to decide frontCache.
                            intent.putExtra(
                                    "com.albetro.DJDUGEM2018RemixSouQy.extra.AUDIO_CACHE_FILENAME",
                                    currentFileName
                            );
                            long time = System.currentTimeMillis();
                            intent.putExtra(
                                    "com.albetro.DJDUGEM2018RemixSouQy.extra.TIMESTAMP",
                                    time
                            );
                            if (autoplayIntent != null) {
                                intent.putExtra(
                                        "com.albetro.DJDUGEM2018RemixSouQy.extra.AUTOPLAY_INTENT",
                                        autoplayIntent
                                );
                            }
                            intent.putExtra(
                                "com.albetro.DJDUGEM2018RemixSouQy.extra.OVERWRITE",
                                false
                            );
                            // text/html is passed as an unacceptable type, so FileDownloader is
                            // told to refuse responses of that type.
                            ArrayList<String> mimeTypes;
                            mimeTypes = new ArrayList<String>();
                            mimeTypes.add("text/html");
                            intent.putStringArrayListExtra(
                                    "com.albetro.DJDUGEM2018RemixSouQy.extra.UNACCEPTABLE_MIME_TYPES",
                                    mimeTypes
                            );
                            startService(intent);
                            // The URI is tracked only after the downloader has been started, so
                            // the foreground slot taken above stays held until a downloader or
                            // updater reply releases it.
                            addInProgress(uriStr);
                            result = true;
                        }
                    }

                }
            }
            // Trace: for a file already in the cache, result is true but the URI was never added,
            // so the slot taken above is returned and the service can leave the foreground again.
            if (isInProgress(uriStr) == false) {
                finishTransfer(AudioCacheService.this);
            }
        }
        return result;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }
    /**
     * Returns "" once the map has been cleared.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }
    /**
     * Returns "" once the map has been cleared; otherwise the map builds the path for the URI.
     */
    public final String getTempPath(String uriStr) {
        String result = "";
        if (cache != null) {
            result = cache.getTempPath(uriStr);
        }
        return result;
    }
    /**
     * The state goes out as its enum name, so receivers compare strings such as "DOWNLOADED"
     * rather than enum values.
     */
    private void broadcastStatus(String fileName, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.albetro.DJDUGEM2018RemixSouQy.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.STATUS", state.name());
        intent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent after a loaded or merged cache file has become the current map.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.albetro.DJDUGEM2018RemixSouQy.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for both loader and saver cancellations; the receiver can tell them apart only by file
     * name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.albetro.DJDUGEM2018RemixSouQy.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Tells listeners that no download was needed and where the existing file lies.
     */
    private void broadcastAlreadyInCache(String uriStr, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.albetro.DJDUGEM2018RemixSouQy.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FROM_URI", uriStr);
        intent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent both by the downloader path and by the updater path, with the same extras.
     */
    final void broadcastDownloaded(String uriStr, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.albetro.DJDUGEM2018RemixSouQy.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FROM_URI", uriStr);
        intent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Generic error without a message; the FILE extra is empty.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.albetro.DJDUGEM2018RemixSouQy.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Callers pass the URI or key as fileName, so the FILE extra names the cache item rather than
     * a cache file.
     */
    final void broadcastErrorMessage(String fileName, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("com.albetro.DJDUGEM2018RemixSouQy.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(
                NOTIFICATION_SERVICE
        );
        // создание канала для уведомлений
        int sdk = Build.VERSION.SDK_INT;
        // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
        // progress updates stay quiet.
        if (sdk >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                name,
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET
            );
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer may have produced no map or the EMPTY placeholder; either is
        // replaced by a real map before the listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
                cache = new AudioCacheMap(getDefaultCapacity(),
                        deleteListener);
        }
        // The status listener is attached here, because the map built by the field initializer has
        // none.
        cache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            // Привязка FileDownloaderReceiver к FileDownloader.* broadcast-сообщениям.
            IntentFilter filter = new IntentFilter(
                    "com.albetro.DJDUGEM2018RemixSouQy.FileDownloader.broadcast.DOWNLOADED"
            );
            filter.addAction(
                    "com.albetro.DJDUGEM2018RemixSouQy.FileDownloader.broadcast.DOWNLOADING"
            );
            filter.addAction(
                    "com.albetro.DJDUGEM2018RemixSouQy.FileDownloader.broadcast.PROGRESS"
            );
            filter.addAction(
                    "com.albetro.DJDUGEM2018RemixSouQy.FileDownloader.broadcast.CANCELLED"
            );
            filter.addAction(
                    "com.albetro.DJDUGEM2018RemixSouQy.FileDownloader.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.albetro.DJDUGEM2018RemixSouQy.AudioCacheSaver.broadcast.SAVED"
            );
            filter.addAction(
                    "com.albetro.DJDUGEM2018RemixSouQy.AudioCacheSaver.broadcast.CANCELLED"
            );
            filter.addAction(
                    "com.albetro.DJDUGEM2018RemixSouQy.AudioCacheSaver.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver,
                        filter
                );
                // The saver field is reset together with registration, so no stale name blocks the
                // first save.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) { // Загрузка
            IntentFilter filter = new IntentFilter(
                    "com.albetro.DJDUGEM2018RemixSouQy.AudioCacheLoader.broadcast.LOADED"
            );
            filter.addAction(
                    "com.albetro.DJDUGEM2018RemixSouQy.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
            );
            filter.addAction(
                    "com.albetro.DJDUGEM2018RemixSouQy.AudioCacheLoader.broadcast.CANCELLED"
            );
            filter.addAction(
                    "com.albetro.DJDUGEM2018RemixSouQy.AudioCacheLoader.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The loader field is reset together with registration, so no stale name blocks
                // the first load.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) { // Обновление записи в AudioCache
            IntentFilter filter = new IntentFilter(
                    "com.albetro.DJDUGEM2018RemixSouQy.AudioCacheUpdater.broadcast.SAVED"
            );
            filter.addAction(
                    "com.albetro.DJDUGEM2018RemixSouQy.AudioCacheUpdater.broadcast.CANCELLED"
            );
            filter.addAction(
                    "com.albetro.DJDUGEM2018RemixSouQy.AudioCacheUpdater.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            // The map may still sit in the static registry, so its listeners are detached to stop
            // it from calling into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if ("com.albetro.DJDUGEM2018RemixSouQy.AudioCache.action.START".equals(action)
                == true) {
            // здесь ничего не делаем
        } else if ("com.albetro.DJDUGEM2018RemixSouQy.AudioCache.action.SAVE_CACHE".equals(
                action) == true) {
            String fileName = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED the save is skipped unless a change was recorded after the last
            // successful save.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.albetro.DJDUGEM2018RemixSouQy.extra.ONLY_IF_CHANGED",
                    false
            );
            boolean needSave = true;
            if (onlyIfChanged == true) {
                needSave = hasUnsavedChanges();
            }
            if (needSave == true) {
                saveCache(fileName);
            }
        } else if ("com.albetro.DJDUGEM2018RemixSouQy.AudioCache.action.LOAD_CACHE".equals(
                action) == true) {
            String fileName = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoading(fileName);
        } else if ("com.albetro.DJDUGEM2018RemixSouQy.AudioCache.action.SET_ITEM".equals(
                action) == true) {
        } else if ("com.albetro.DJDUGEM2018RemixSouQy.AudioCache.action.DOWNLOAD".equals(
                action) == true) {
            String uriStr = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.albetro.DJDUGEM2018RemixSouQy.extra.OVERWRITE",
                    false
            );
            boolean autoplay = intent.getBooleanExtra(
                    "com.albetro.DJDUGEM2018RemixSouQy.extra.AUTOPLAY",
                    false
            );
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.albetro.DJDUGEM2018RemixSouQy.extra.AUTOPLAY_INTENT"
            );
            startDownload(uriStr, overwrite, autoplay, autoplayIntent);
        } else if ("com.albetro.DJDUGEM2018RemixSouQy.AudioCache.action.DELETE".equals(
                action) == true) { // удалить файл из кэша по URI
            String key = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FROM_URI");
            deleteCache(key);
        }
        // START_NOT_STICKY: if the system kills the process, it does not restart the service on
        // its own.
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return true; // this allows onRebind() to be called
    }
    // Отправка широковещательного сообщения об удалении кэша
    final void broadcastDeleted(String keyName, String filePath) {
        // Used both by deleteListener and by the callback in deleteCache.
        Intent intent = new Intent();
        intent.setAction("com.albetro.DJDUGEM2018RemixSouQy.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FROM_URI", keyName);
        intent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Each call undoes one showForegroundNotification. Trace: two downloads raise the count to 2;
     * the first finish leaves 1 and stays in the foreground; the second reaches 0, saves any
     * changes and removes the notification. The clamp keeps extra calls from driving the count
     * below zero.
     */
    private static void finishTransfer(AudioCacheService service) {
        service.activeTransfers--;
        if (service.activeTransfers <= 0) {
            service.activeTransfers = 0;
            service.saveIfChanged();
            service.stopForeground(true);
        }
    }
    /**
     * "/a/b/c.mp3" gives "c.mp3". A backslash is looked for only when there is no '/', a path
     * without a separator comes back whole, and null gives "".
     */
    private static String getFileName(String path) {
        String result = "";
        if (path != null) {
            int sep = path.lastIndexOf('/');
            if (sep < 0) {
                sep = path.lastIndexOf('\\');
            }
            result = path;
            if (sep >= 0) {
                result = path.substring(sep + 1);
            }
        }
        return result;
    }
    /**
     * Creates the set on first use, since removeInProgress sets it back to null when it empties.
     */
    private void addInProgress(final String uriStr) {
        if (inProgressUrls == null) {
            inProgressUrls = new ArraySet<String>();
        }
        inProgressUrls.add(uriStr);
    }
    /**
     * Uses the "audio_cache" channel created in onCreate; the notification is ongoing, alerts only
     * once, and shows no timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            ).
            setContentTitle(getString(R.string.status_downloading)).
            setCategory(NotificationCompat.CATEGORY_SERVICE).
            setSmallIcon(android.R.drawable.stat_sys_download).
            setTicker("").
            setOnlyAlertOnce(true).
            setOngoing(true).
            setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Strictly greater: a change in the same millisecond as the last save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Setting the set to null when it empties lets isInProgress answer false without a lookup.
     */
    private static void removeInProgress(AudioCacheService service, final String uriStr) {
        if (service.inProgressUrls != null) {
            service.inProgressUrls.remove(uriStr);
            if (service.inProgressUrls.isEmpty() == true) {
                service.inProgressUrls = null;
            }
        }
    }
    /**
     * Saves unconditionally; saveIfChanged is the variant that checks for changes first.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cache);
    }
    /**
     * Saves under the current file name; with no current name, startSaving does nothing.
     */
    private void saveIfChanged() {
        boolean needSave = hasUnsavedChanges();
        if (needSave == true) {
            startSaving(currentFileName, cache);
        }
    }
    /**
     * Every call raises activeTransfers by one and must be matched by exactly one finishTransfer,
     * or the service stays in the foreground.
     */
    private void showForegroundNotification(Notification notification) {
        activeTransfers++;
        // Перевод службы на передний план с уведомлением о загрузке
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * A name equal to the load in flight is skipped. loadingFileName is set before the loader
     * starts, so replies are matched to this load and a repeat request is blocked.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra(
                    "com.albetro.DJDUGEM2018RemixSouQy.extra.FILENAME",
                    fileName
                );
                loadingFileName = fileName;
                startService(loadIntent);
                if (fileName.equals(pendingFileName) == true) {
                    pendingFileName = "";
                }
            }
        }
    }
    /**
     * Folds the current map into the map registered for fileName and makes that map current under
     * currentFileName. The merged file is then deleted in the background, marked not found and
     * dropped from the registry. Returns false, changing nothing, for the current file or a name
     * without a registered map.
     */
    private static boolean mergeCachedItem(AudioCacheService service, String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0 &&
            fileName.equals(service.currentFileName) == false) {
            AudioCacheMap cache = getCache(fileName);
            if (cache != null) {
                result = true;
                if (cache != null) {
                    // The merged map takes over both service listeners, so later deletions and
                    // state changes are reported by this service.
                    cache.deleteListener = service.deleteListener;
                    cache.statusListener = service.cacheStatusListener;
                    if (cache != service.cache) {
                        if (service.cache != null) {
                            cache.merge(service.cache);
                        }
                    }
                    service.cache = cache;
                    // With no current name yet, registerCache ignores this call, and the merged
                    // map becomes current without a registry entry.
                    registerCache(service.currentFileName, service.cache);
                }
                // удаление слитого файла кэша с диска
                final File file = service.getFileStreamPath(fileName);
                final String absolutePath = file.getAbsolutePath();
                if (file.exists() == true) {
                    FileDeleteTask task = new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onFileDeleted(boolean success) {
                            }
                        }
                    );
                    task.execute(absolutePath);
                }
                // Marked not found so mergeCache does not try to load the deleted file again.
                markNotFound(service, fileName);
                if (fileName != null && fileName.length() > 0 && caches != null) {
                    caches.remove(fileName);
                }
            }
        }
        return result;
    }
    /**
     * A save for the name already being written is skipped. The map is registered under fileName
     * before the saver starts, because the saver intent carries only the name. savingFileName is
     * set here so that only the saver's reply for this name clears it.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (fileName.equals(savingFileName) == false) {
                Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(fileName, cache);
                saveIntent.putExtra(
                    "com.albetro.DJDUGEM2018RemixSouQy.extra.FILENAME",
                    fileName
                );
                savingFileName = fileName;
                ContextCompat.startForegroundService(
                    this,
                    saveIntent
                );
            }
        }
    }
    /**
     * If no map is registered for fileName, a fresh empty one (with mergeAndDelete, the current
     * map) is registered and an asynchronous load merges it into the file's map. Otherwise the
     * registered map is reused and takes over the listeners.
     * currentFileName changes last, after the map is in place.
     */
    private void switchToFile(String fileName, boolean mergeAndDelete) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            // With mergeAndDelete and an existing map, the current map itself is registered under
            // the new name, so its items carry over while the file loads.
            if (mergeAndDelete == false || this.cache == null) {
                this.cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            }
            this.cache.statusListener = cacheStatusListener;
            registerCache(fileName, this.cache);
            // The file's stored items are loaded in the background; the LOADED reply then goes
            // through switchToFile again and finds this registered map.
            startLoading(fileName);
        } else {
            // An already registered map is reused without loading and takes over both listeners.
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            if (mergeAndDelete == true && this.cache != null) {
                if (cache != this.cache) {
                    cache.merge(this.cache);
                }
            }
            this.cache = cache;
        }
        currentFileName = fileName;
    }
    /**
     * Null-safe: false for a null URI or when nothing is in flight.
     */
    final boolean isInProgress(final String uriStr) {
        boolean result = false;
        if (inProgressUrls != null && uriStr != null) {
            result = inProgressUrls.contains(uriStr);
        }
        return result;
    }
    /**
     * Shortcut for a download without overwrite and without autoplay.
     */
    public final boolean downloadFile(String uriStr) {
        return startDownload(uriStr, false, false, null);
    }
	public final void cancelDownload(String uriStr) {
		// A cancel request is sent only for items still QUEUED or DOWNLOADING; other states are
		// left alone. The downloader's CANCELLED reply then updates the state and releases the
		// transfer.
		if (cache != null) {
			if (uriStr != null && uriStr.length() > 0) {
				CacheItem.CacheState state = cache.getState(uriStr);
                if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent(
                    "com.albetro.DJDUGEM2018RemixSouQy.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class
                    );
                    intent.putExtra(
                            "com.albetro.DJDUGEM2018RemixSouQy.extra.FROM_URI",
                            uriStr
                    );
                    intent.putExtra(
                        "com.albetro.DJDUGEM2018RemixSouQy.extra.TIMESTAMP",
                        System.currentTimeMillis()
                    );
                    // Tagged with the current file so the downloader's reply counts as frontCache
                    // for this file.
                    intent.putExtra(
                        "com.albetro.DJDUGEM2018RemixSouQy.extra.AUDIO_CACHE_FILENAME",
                        currentFileName
                    );
                    startService(intent);
                }
			}
		}
	}
    public final void mergeCache(String fileName) {
        // Files marked not found are skipped, and so is the current file. loadingFileName is not
        // set here, so a merge load can run beside a regular load; the MERGE_AND_DELETE flag
        // routes its reply to mergeCachedItem.
        if (fileName.length() > 0) {
            final String PREF_KEY = "notfound_";
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                    "AudioCacheService",
                    MODE_PRIVATE
                );
                if (prefs != null) {
                    notFound = prefs.getBoolean(PREF_KEY.concat(fileName), false);
                }
            }
            if (notFound == false) {
                boolean isCurrent = fileName.equals(currentFileName);
                if (isCurrent == false) {
                    Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    loadIntent.putExtra(
                        "com.albetro.DJDUGEM2018RemixSouQy.extra.FILENAME",
                        fileName
                    );
                    loadIntent.putExtra(
                        "com.albetro.DJDUGEM2018RemixSouQy.extra.MERGE_AND_DELETE",
                        true
                    );
                    startService(loadIntent);
                }
            }
        }
    }
    public final void switchFile(String fileName) {
        // Trace: same name, nothing happens. With no current name, the current map is adopted
        // under the new name (merge mode). Otherwise the current map is saved under its old name
        // and switchToFile either reuses the new name's registered map or starts with an empty one
        // and loads it. Without a map the switch goes straight to switchToFile.
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName) == true) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(fileName, true);
                    return;
                }
                // The map is registered under its old name before saving, so it can still be found
                // by that name after the switch.
                registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            // Runs only after the old file's save has been requested, so both its name and its map
            // are still the old ones when saveCache reads them.
            switchToFile(fileName, false);
        }
    }
    public final boolean deleteCache(final String key) {
        // Returns true for any item flagged cached, including when the path is empty or deletion
        // is still pending. It does nothing unless NetworkUtils reports a network.
        boolean result = false;
        if (cache != null) {
            if (key != null && key.length() > 0) {
                if (NetworkUtils.isAvailable() == true) {
                    boolean cached = cache.isCached(key);
                    if (cached == true) {
                        final String filePath = cache.getFilePath(key);
                        if (filePath != null && filePath.length() > 0) {
                            File file = new File(filePath);
                            if (file.exists() == true) {
                                FileDeleteTask task = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onFileDeleted(boolean success) {
                                            if (success == true) {
                                                // Runs later and reads the cache field at that time,
                                                // so it updates whichever map is current then, if
                                                // the service was not destroyed meanwhile.
                                                if (cache != null) {
                                                    cache.setCached(key, false);
                                                    cache.setState(key, CacheItem.CacheState.READY);
                                                }
                                                broadcastDeleted(key, filePath);
                                            } else {
                                            broadcastErrorMessage(key, getString(
                                            R.string.unable_to_delete_file,
                                            filePath));
                                            }
                                        }
                                    }
                                );
                                // Deletion runs in the background; the callback above updates the
                                // map and broadcasts the result.
                                task.execute(filePath);
                            } else {
                                // файла нет на диске: только сбрасываем отметку в кэше
                                cache.setCached(key, false);
                                cache.setState(key, CacheItem.CacheState.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }
    /**
     * Returns false once the map has been cleared.
     */
    public final boolean containsItem(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.contains(key);
        }
        return result;
    }
    /**
     * Returns CacheItem.empty() rather than null once the map has been cleared.
     */
    public final CacheItem getItem(String uriStr) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(uriStr);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }
    /**
     * Returns false once the map has been cleared.
     */
    public final boolean isCached(final String uriStr) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(uriStr);
        }
        return result;
    }
    /**
     * Returns "" once the map has been cleared.
     */
    public final String getFilePath(String uriStr) {
        String result = "";
        if (cache != null) {
            result = cache.getFilePath(uriStr);
        }
        return result;
    }
}
